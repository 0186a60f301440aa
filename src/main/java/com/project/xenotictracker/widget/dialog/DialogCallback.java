package com.project.xenotictracker.widget.dialog;

/**
 * Answers of a confirm dialog. The dialog calls onPositive, onNegative, onNeutral and onDismiss;
 * callers override the ones they use.
 */
public interface DialogCallback {

    default void onPositive() {
    }

    default void onNegative() {
    }

    default void onNeutral() {
    }

    default void onDismiss() {
    }
}
