/*
 * Fills the message with the new phone number from the arguments and, on OK, sends the trimmed
 * code that was typed in as a local broadcast; Cancel sends nothing. LocalBroadcastManager reaches
 * only receivers registered with it inside this app process, so the receiver must already be
 * registered for the action when OK is pressed.
 */
package com.project.xenotictracker.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.project.xenotictracker.R;

/**
 * Asks for the code that was sent to the new phone number after a profile change. A non-empty
 * code goes out as the local broadcast "ACTIVITY_CODE_EDIT_PROFILE" with the extra "code", which
 * EditProfileFragment receives.
 */
public class VerificationDialog extends DialogFragment {

    private static final String ARG_NEW_PHONE = "newPhone";

    /**
     * The number rides in the arguments, so it is still there if the fragment is recreated.
     */
    static VerificationDialog newInstance(String newPhone) {
        VerificationDialog dialog = new VerificationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_NEW_PHONE, newPhone);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_verification, null);
        TextView messageText = view.findViewById(R.id.tv_verification_message);
        EditText codeEdit = view.findViewById(R.id.et_verification_code);
        // The string resource takes the number as its format argument.
        messageText.setText(getString(R.string.verification_code_sent_to, getArguments().getString(ARG_NEW_PHONE)));
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.ok, (d, which) -> {
                    String code = codeEdit.getText().toString().trim();
                    // Trimming first means "  4821 " goes out as "4821", while a field holding
                    // only spaces sends nothing; the dialog closes either way.
                    if (code.length() > 0) {
                        Intent intent = new Intent("ACTIVITY_CODE_EDIT_PROFILE");
                        intent.putExtra("code", code);
                        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
