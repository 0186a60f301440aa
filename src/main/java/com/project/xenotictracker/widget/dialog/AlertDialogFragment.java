/*
 * Builds one AlertDialog from values set in newInstance. Each text is a String or a string
 * resource id, and onCreateDialog resolves it through text(). The title is dropped when empty, and
 * the negative button exists only when its text is non-null. A positive click calls onPositive. A
 * negative click and a cancel (back, or a tap outside when allowed) both call onNegative, and
 * every close, whatever the cause, also calls onDismiss.
 */
package com.project.xenotictracker.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

/**
 * A plain alert: optional title, a message, a positive and an optional negative button. Each text
 * is a String or a string resource id. The buttons and a cancel (back) reach the DialogCallback.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Held as Object so each can be an Integer resource id or a CharSequence.
     */
    private Object title, message, positive, negative;
    private boolean cancelOnTouchOutside;
    private DialogCallback callback;

    /**
     * cancelable decides whether back closes the dialog; cancelOnTouchOutside is applied to the
     * built dialog in onCreateDialog.
     */
    static AlertDialogFragment newInstance(Object title, Object message, Object positive, Object negative,
                                           boolean cancelable, boolean cancelOnTouchOutside,
                                           DialogCallback callback) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.title = title;
        dialog.message = message;
        dialog.positive = positive;
        dialog.negative = negative;
        dialog.cancelOnTouchOutside = cancelOnTouchOutside;
        dialog.callback = callback;
        dialog.setCancelable(cancelable);
        return dialog;
    }

    private static CharSequence text(Context context, Object value) {
        // An Integer is looked up with getText, which keeps the resource's styling; anything else
        // is cast, so null stays null.
        if (value instanceof Integer) {
            return context.getText((Integer) value);
        }
        return (CharSequence) value;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CharSequence titleText = text(context, title);
        // A null title resolves to null, and isEmpty treats that as empty, so the dialog has no
        // title.
        if (!TextUtils.isEmpty(titleText)) {
            builder.setTitle(titleText);
        }
        builder.setMessage(text(context, message));
        builder.setPositiveButton(text(context, positive), (d, which) -> {
            if (callback != null) {
                callback.onPositive();
            }
        });
        // Without a negative text the dialog has only the positive button.
        if (negative != null) {
            builder.setNegativeButton(text(context, negative), (d, which) -> {
                if (callback != null) {
                    callback.onNegative();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel is reported as a negative answer, so the callback cannot tell back apart from
        // the negative button.
        if (callback != null) {
            callback.onNegative();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after every close, so a cancel reaches the callback as onNegative and then
        // onDismiss.
        if (callback != null) {
            callback.onDismiss();
        }
    }
}
