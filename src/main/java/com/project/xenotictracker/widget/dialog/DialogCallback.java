package com.project.xenotictracker.widget.dialog;

/**
 * Answers of a confirm dialog. The dialog calls onPositive, onNegative, onNeutral and onDismiss;
 * callers override whichever names they use: onPositive hands on to onConfirm, onNegative to
 * onCancel and onDismiss to onClose.
 */
public interface DialogCallback {

    default void onPositive() {
        onConfirm();
    }

    default void onConfirm() {
    }

    default void onNegative() {
        onCancel();
    }

    default void onCancel() {
    }

    default void onNeutral() {
    }

    default void onDismiss() {
        onClose();
    }

    default void onClose() {
    }
}
