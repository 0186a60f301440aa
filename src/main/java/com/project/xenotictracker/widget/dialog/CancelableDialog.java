package com.project.xenotictracker.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.project.xenotictracker.R;

/**
 * The loading dialog shown while a request runs: a progress bar, a message and a cancel text
 * (loder_dialog, the layout LoadingDialog uses).
 * Cancelling (the button or back) tells the listener onCancel(true); every close tells it
 * onDismiss().
 */
public class CancelableDialog extends DialogFragment {

    /**
     * onCancel is the cancel notice.
     */
    public interface DialogActionListener {
        void onDismiss();

        default void onCancel(boolean hasCancelled) {
        }
    }

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_RES = "messageRes";

    private DialogActionListener listener;

    static CancelableDialog newInstance(String message, int messageRes) {
        CancelableDialog dialog = new CancelableDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_MESSAGE_RES, messageRes);
        dialog.setArguments(args);
        return dialog;
    }

    public void setDialogActionListener(DialogActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loder_dialog, container, false);
        TextView messageText = view.findViewById(R.id.tv_describe);
        String message = getArguments().getString(ARG_MESSAGE);
        int messageRes = getArguments().getInt(ARG_MESSAGE_RES);
        if (message != null) {
            messageText.setText(message);
        } else if (messageRes != 0) {
            messageText.setText(messageRes);
        }
        // The layout hides its exit text (LoadingDialog shows it with the retry text after a failed
        // request); here it is the cancel button, shown from the start.
        TextView cancelText = view.findViewById(R.id.tv_exit);
        cancelText.setText(R.string.cancel);
        cancelText.setVisibility(View.VISIBLE);
        cancelText.setOnClickListener(v -> getDialog().cancel());
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel(true);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
