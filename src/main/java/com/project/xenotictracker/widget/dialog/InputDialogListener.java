package com.project.xenotictracker.widget.dialog;

/**
 * Receives the value a dialog was accepted with.
 */
public interface InputDialogListener {
    void onInput(String value);
}
