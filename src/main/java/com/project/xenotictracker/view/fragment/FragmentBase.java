/*
 * Declares an abstract class with no members, so subclasses inherit nothing from it.
 */
package com.project.xenotictracker.view.fragment;

public abstract class FragmentBase {
}
