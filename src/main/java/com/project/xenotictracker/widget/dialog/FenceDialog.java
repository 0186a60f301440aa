/*
 * Shows a name field and two spinners, preselects them from the values newInstance stored, and on
 * OK maps the chosen spinner positions back through MODES and ALARM_TYPES to the listener. Both
 * arrays are read by position, so their order must match the order of the spinner labels built in
 * onCreateDialog; Cancel calls nothing.
 */
package com.project.xenotictracker.widget.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.project.xenotictracker.R;

/**
 * Fence settings of a safe zone: its name, when it alarms (mode "in", "out" or "both") and how
 * the alarm is sent (alarm type 1 site, 2 site and SMS). Opens filled with the current values and
 * hands the confirmed ones to the listener.
 */
public class FenceDialog extends DialogFragment {

    static final String[] MODES = {"in", "out", "both"};
    static final int[] ALARM_TYPES = {1, 2};

    private FenceDialogListener listener;
    private Integer alarmType;
    private String mode, fenceName;

    /**
     * The values live in plain fields, not in the fragment's arguments.
     */
    static FenceDialog newInstance(FenceDialogListener listener, Integer alarmType, String mode, String fenceName) {
        FenceDialog dialog = new FenceDialog();
        dialog.listener = listener;
        dialog.alarmType = alarmType;
        dialog.mode = mode;
        dialog.fenceName = fenceName;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_fence, null);
        EditText nameEdit = view.findViewById(R.id.et_fence_name);
        Spinner modeSpinner = view.findViewById(R.id.sp_fence_mode);
        Spinner alarmTypeSpinner = view.findViewById(R.id.sp_fence_alarm_type);

        modeSpinner.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.row_spn, new String[]{
                getString(R.string.fence_mode_in), getString(R.string.fence_mode_out), getString(R.string.fence_mode_both)}));
        alarmTypeSpinner.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.row_spn, new String[]{
                getString(R.string.site), getString(R.string.site_sMS)}));

        if (fenceName != null) {
            nameEdit.setText(fenceName);
        }
        // A mode not in MODES, null included, selects nothing, so the spinner keeps position 0 and
        // OK reports "in".
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) {
                modeSpinner.setSelection(i);
            }
        }
        for (int i = 0; i < ALARM_TYPES.length; i++) {
            // The null check guards the unboxing done by ==; alarmType 2 selects position 1, while
            // null or an unknown type keeps position 0, which OK reports as 1.
            if (alarmType != null && ALARM_TYPES[i] == alarmType) {
                alarmTypeSpinner.setSelection(i);
            }
        }

        // The spinners are read at click time: mode position 2 and alarm position 0 give
        // onFenceSet(1, "both", name), with the name as typed, even if empty.
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.ok, (d, which) -> listener.onFenceSet(
                        ALARM_TYPES[alarmTypeSpinner.getSelectedItemPosition()],
                        MODES[modeSpinner.getSelectedItemPosition()],
                        nameEdit.getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
