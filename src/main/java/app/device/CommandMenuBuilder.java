/*
 * Builds the command menu shown for a tracker model. Each supported model code maps to a 12-slot
 * flag array whose slot i enables optionLabels[i] when its value is positive. getMenuOptions
 * resolves the flags, then returns the localized "select" label followed by the enabled labels in
 * fixed order. isSupportedModel accepts the same twelve codes that getFlagsForModel recognises;
 * the other DeviceModel values are rejected and fall back to a select-only menu.
 */
package app.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.resources.StringRes;

public final class CommandMenuBuilder {

    private final Context context;
    /**
     * Every per-model array has 12 slots matching optionLabels. Only whether a value is above zero
     * matters, and 0 marks a hidden command.
     */
    private final Integer[] x3Flags;
    private final Integer[] x3ProFlags;
    private final Integer[] st30Flags;
    private final Integer[] st30ProFlags;
    private final Integer[] gt06Flags;
    private final Integer[] gt06ProFlags;
    private final Integer[] gt06ProPlusFlags;
    private final Integer[] b3Flags;
    private final Integer[] at1Flags;
    private final Integer[] mt1Flags;
    private final Integer[] vg03Flags;
    private final Integer[] bt03Flags;
    /**
     * Reused by every getMenuOptions call and cleared at its start, so results from earlier calls
     * are not carried over.
     */
    private final List<String> options;
    private final String[] optionLabels;

    public CommandMenuBuilder(Context context) {
        this.context = context;
        x3Flags = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 11, 12};
        x3ProFlags = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        st30Flags = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 11, 12};
        st30ProFlags = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        gt06Flags = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 11, 0};
        gt06ProFlags = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 11, 12};
        gt06ProPlusFlags = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 11, 12};
        b3Flags = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        at1Flags = new Integer[]{1, 2, 3, 4, 0, 6, 0, 8, 9, 0, 0, 0};
        mt1Flags = new Integer[]{1, 2, 3, 4, 0, 6, 0, 8, 9, 0, 0, 0};
        vg03Flags = new Integer[]{1, 2, 3, 4, 5, 6, 7, 0, 9, 0, 11, 0};
        bt03Flags = new Integer[]{1, 2, 3, 4, 5, 6, 7, 0, 9, 0, 11, 0};
        options = new ArrayList<>();
        // The order here must stay aligned with the flag slots; inserting or moving a label shifts
        // which command each flag enables.
        optionLabels = new String[]{
                context.getString(StringRes.emergency_numbers),
                context.getString(StringRes.unauthorized_speed_warning),
                context.getString(StringRes.vibration_warning),
                context.getString(StringRes.movement_alert),
                context.getString(StringRes.power_cut_warning),
                context.getString(StringRes.low_battery_alert),
                context.getString(StringRes.disconnect_reconnect_vehicle_power),
                context.getString(StringRes.change_device_time_zone),
                context.getString(StringRes.custom_commands),
                context.getString(StringRes.alarm_interface),
                context.getString(StringRes.acc_warning),
                context.getString(StringRes.door_open_alert)
        };
    }

    /**
     * Matching is by exact, case-sensitive code string. For example, "x3" matches nothing and
     * falls through to the last branch.
     */
    private Integer[] getFlagsForModel(String model) {
        if (Objects.equals(model, DeviceModel.X3.getCode()))
            return x3Flags;
        else if (Objects.equals(model, DeviceModel.X3_PRO.getCode()))
            return x3ProFlags;
        else if (Objects.equals(model, DeviceModel.ST30.getCode()))
            return st30Flags;
        else if (Objects.equals(model, DeviceModel.ST30_PRO.getCode()))
            return st30ProFlags;
        else if (Objects.equals(model, DeviceModel.GT06.getCode()))
            return gt06Flags;
        else if (Objects.equals(model, DeviceModel.GT06_PRO.getCode()))
            return gt06ProFlags;
        else if (Objects.equals(model, DeviceModel.GT06_PRO_PLUS.getCode()))
            return gt06ProPlusFlags;
        else if (Objects.equals(model, DeviceModel.B3.getCode()))
            return b3Flags;
        else if (Objects.equals(model, DeviceModel.AT1.getCode()))
            return at1Flags;
        else if (Objects.equals(model, DeviceModel.MT1.getCode()))
            return mt1Flags;
        else if (Objects.equals(model, DeviceModel.VG03.getCode()))
            return vg03Flags;
        else if (Objects.equals(model, DeviceModel.BT03.getCode()))
            return bt03Flags;
        else
            return new Integer[]{0};
    }

    public final String[] getMenuOptions(String model) {
        // A null model fails here with a NullPointerException before any lookup.
        Objects.requireNonNull(model, "model");
        Integer[] flags = getFlagsForModel(model);
        String selectLabel = this.context.getString(StringRes.select);
        Objects.requireNonNull(selectLabel, "getString(...)");
        options.clear();
        options.add(selectLabel);
        int i = 0;
        // a positive flag enables the label at the same position
        for (Integer flag : flags) {
            // Worked example for AT1: slots 1–4, 6, 8 and 9 are positive, so the menu is "select"
            // plus emergency numbers, speed, vibration, movement, low battery, time zone and
            // custom commands, eight entries in all.
            if (flag > 0) {
                // The index is safe only while no flag array is longer than optionLabels, which
                // has 12 entries.
                options.add(optionLabels[i]);
            }
            i++;
        }
        // Copies the shared list into a new array, so later calls do not change an array already
        // returned.
        return options.toArray(new String[0]);
    }


    public final boolean isSupportedModel(String model) {
        Objects.requireNonNull(model, "model");
        if (Objects.equals(model, DeviceModel.X3.getCode())) {
            return true;
        } else if (Objects.equals(model, DeviceModel.X3_PRO.getCode())) {
            return true;
        } else if (Objects.equals(model, DeviceModel.ST30.getCode())) {
            return true;
        } else if (Objects.equals(model, DeviceModel.ST30_PRO.getCode())) {
            return true;
        } else if (Objects.equals(model, DeviceModel.GT06.getCode())) {
            return true;
        } else if (Objects.equals(model, DeviceModel.GT06_PRO.getCode())) {
            return true;
        } else if (Objects.equals(model, DeviceModel.GT06_PRO_PLUS.getCode())) {
            return true;
        } else if (Objects.equals(model, DeviceModel.B3.getCode())) {
            return true;
        } else if (Objects.equals(model, DeviceModel.AT1.getCode())) {
            return true;
        } else if (Objects.equals(model, DeviceModel.MT1.getCode())) {
            return true;
        } else if (Objects.equals(model, DeviceModel.VG03.getCode())) {
            return true;
        } else {
            // The last branch returns the comparison directly, so MO_PLUS, F_303, Q_BIT, V_TRACK
            // and unknown codes all give false.
            return Objects.equals(model, DeviceModel.BT03.getCode());
        }
    }
}
