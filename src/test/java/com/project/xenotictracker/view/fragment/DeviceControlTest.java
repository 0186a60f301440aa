/*
 * Logs in as the e-mail user and finds device rows in DeviceListFragment's RecyclerView after
 * forcing a layout. The control screen is opened with a dispatched tap on a row followed by a
 * click on its "Control" entry. Helpers choose a command type, tick a radio, type inputs and pick
 * a send-via entry, then press Send and return the message of the next AlertDialog, which carries
 * the server's reply. refused instead asserts that no dialog opened and returns the toast. Some
 * tests hold the StubServer's store lock to delay answers, and serverDevice edits the server's
 * device list through reflection.
 */
package com.project.xenotictracker.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.R;
import com.project.xenotictracker.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.device.CommandMenuBuilder;
import stubserver.StubServer;

/**
 * The control screen that a device row's "Control" entry opens, every command type it sends,
 * turns off and queries, and the car remote of a device row. Sara's "Family car" is an online X3-PRO,
 * the model with every command type. (An unsupported model's message: MainScreenTest.)
 */
public class DeviceControlTest extends AppTest {

    /** What the direction pad's top, left, right and bottom send (the remote dialog's buttons likewise). */
    private static final String[] PAD_COMMANDS = {"ARMCAR#", "DISARMCAR#", "SEARCHCAR#", "SILENTCAR#"};
    /**
     * main is set by logInSara and screen by openControl. Every helper that finds views depends on
     * these having run, in that order.
     */
    private MainActivity main;
    private View screen;

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void logInSara() {
        // With telephony off, the login screen uses e-mail mode, which fits the e-mail account
        // that logIn is given.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        main = logIn(EMAIL_USER, EMAIL_PASSWORD);
        // the device tabs are rebuilt shortly after the screen's device fetch is answered
        ViewPager pager = main.findViewById(R.id.pager);
        // The current adapter is remembered, and the clock is advanced in 50 ms steps inside the
        // condition until a new adapter replaces it. Only then does the list hold the rebuilt
        // rows.
        Object before = pager.getAdapter();
        waitUntil(() -> {
            idleFor(50);
            return pager.getAdapter() != before;
        });
    }

    /** The row of the device list that shows this text in the view textId, laid out. */
    private View row(int textId, String text) {
        Fragment tab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DeviceListFragment).findFirst().get();
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        // The list is measured and laid out by hand at 480 by 4000 pixels so that its rows exist
        // as children with real positions. Only rows laid out within that height are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            // contentEquals compares against the CharSequence from getText without converting it.
            // A row without the view textId is skipped.
            if (label != null && text.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the device's row, which opens its entries, then its "Control" entry. */
    private void openControl(String deviceName) {
        View device = row(R.id.l_name, deviceName);
        RecyclerView list = (RecyclerView) device.getParent();
        long t = SystemClock.uptimeMillis();
        // The down and up events are sent through the list 50 ms apart, at x 10 and 10 px below
        // the row's top, so the list's own touch handling sees a tap on that row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, device.getTop() + 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, device.getTop() + 10, 0));
        // Half a second lets the row open its entries, which become further rows in the same list.
        idleFor(500);
        // The "Control" entry is found by its child text like any other row. Its l_container is
        // what gets the click.
        row(R.id.l_childText, main.getString(R.string.control)).findViewById(R.id.l_container).performClick();
        idleFor(100);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The fragment's string form becomes the failure message, so a wrong screen is named in
        // the report.
        assertTrue(String.valueOf(shown), shown instanceof ControlFragment);
        screen = shown.getView();
    }

    private void choose(int typeLabel) {
        Spinner types = screen.findViewById(R.id.spinnerType);
        for (int i = 0; i < types.getCount(); i++) {
            // Items are compared as strings against the label resource. The first match is
            // selected, and a missing label fails the test.
            if (main.getString(typeLabel).equals(types.getItemAtPosition(i))) {
                types.setSelection(i);
                idleFor(100);
                return;
            }
        }
        throw new AssertionError("no command type " + main.getString(typeLabel));
    }

    /** Ticks the radio (0: none), types the inputs (id, text, id, text ...) and picks "send via" entry sendVia (0: none). */
    private void fill(int radioId, int sendVia, Object... idsAndTexts) {
        // Zero means no radio is ticked, which is how refused(0, 0) and the custom command send
        // without a mode.
        if (radioId != 0) {
            screen.findViewById(radioId).performClick();
            idleFor(100);
        }
        // The varargs alternate a view id (an auto-boxed Integer) and its text. An odd count would
        // read past the end.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        ((Spinner) screen.findViewById(R.id.spinnerType2)).setSelection(sendVia);
        idleFor(100);
    }

    /** Presses the button and returns the text of the message dialog that the server's reply opens. */
    private static String reply(View button) {
        // The dialog from before the click is recorded, so a dialog left over from an earlier step
        // is not taken for the reply.
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        return messageAfter(before);
    }

    private static String messageAfter(Dialog before) {
        // A new dialog that is not an AlertDialog does not end the wait. Only a fresh AlertDialog
        // counts as the reply.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is dismissed before its message is read. This keeps it from lingering for the
        // next step, and the shadow still holds the message.
        dialog.dismiss();
        idleFor(10);
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private String send(int radioId, int sendVia, Object... idsAndTexts) {
        fill(radioId, sendVia, idsAndTexts);
        return reply(screen.findViewById(R.id.send));
    }

    /** What the chosen type's status query reports: "Vibration alarm of Family car: on, mode 2." gives "on, mode 2". */
    private String status() {
        String text = send(R.id.radioCheck, 0);
        // The text from ": " onward, minus its last character, is taken, which drops the closing
        // period. If the reply had no ": ", indexOf would give -1 and the cut would start at index
        // 1.
        return text.substring(text.indexOf(": ") + 2, text.length() - 1);
    }

    /** Turns the chosen type on with the inputs, then off; the status query reports each state. */
    private void onOff(String onState, int sendVia, Object... idsAndTexts) {
        // sendVia and the inputs apply only to the enable step. Disable and the status check send
        // with entry 0.
        assertTrue(send(R.id.radioEnable, sendVia, idsAndTexts).endsWith(" sent to Family car."));
        assertEquals(onState, status());
        assertTrue(send(R.id.radioDisable, 0).endsWith(" sent to Family car."));
        assertEquals("off", status());
    }

    /** Fills the inputs, presses Send and returns the toast; nothing is sent (no dialog opens). */
    private String refused(int radioId, int sendVia, Object... idsAndTexts) {
        fill(radioId, sendVia, idsAndTexts);
        Dialog before = ShadowDialog.getLatestDialog();
        // Toasts are reset so a null return means that no toast was shown at all.
        ShadowToast.reset();
        screen.findViewById(R.id.send).performClick();
        idleFor(300);
        // assertSame proves that pressing Send opened no dialog, so no request reached the server.
        assertSame(before, ShadowDialog.getLatestDialog());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Ticks "remote control": the direction pad grows in over 2 s. */
    private void openPad() {
        screen.findViewById(R.id.radio_x3).performClick();
        // Two seconds of looper time let the pad finish growing in before its buttons are clicked.
        idleFor(2000);
    }

    /** Holds the pad's centre button for the given time and lets it go. */
    private void holdCentre(long millis) {
        View centre = screen.findViewById(R.id.btn_center);
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN is sent, the clock is advanced by millis, and ACTION_UP is stamped t +
        // millis, so the button sees a real hold. 3100 ms sends TRUNKCAR#, while 1000 ms only
        // shows the trunk_long_click toast.
        centre.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(millis);
        centre.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void controlEntryOpensTheScreenWithTheCommandTypesOfTheModel() {
        logInSara();
        openControl("Family car");
        assertEquals("358899051234564", ((TextView) screen.findViewById(R.id.imei)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.name)).getText().toString().endsWith(" Family car"));
        Spinner types = screen.findViewById(R.id.spinnerType);
        // The expected labels come from the app's own CommandMenuBuilder for model "X3-PRO". Its
        // 13 entries, order included, must match the spinner exactly.
        String[] expected = new CommandMenuBuilder(main).getMenuOptions("X3-PRO");
        assertEquals(13, expected.length); // "select" and every command type
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], types.getItemAtPosition(i));
        }
        assertEquals(expected.length, types.getCount());
        // The input container stays hidden until a command type other than the first entry is
        // chosen.
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutContainer).getVisibility());

        choose(R.string.power_cut_warning);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayoutContainer).getVisibility());
        assertEquals(main.getString(R.string.warning_power_device_cut_off), ((TextView) screen.findViewById(R.id.text)).getText().toString());
        for (int id : new int[]{R.id.parent1, R.id.parent2, R.id.parent4, R.id.send}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }

    @Test
    public void everyCommandTypeSendsTurnsOffAndQueries() {
        logInSara();
        openControl("Family car");
        choose(R.string.emergency_numbers);
        // The empty second number shows as "-" in the reply, while the first and third are echoed.
        assertEquals("SOS numbers (SOS,A) sent to Family car: 1) 09121110001, 2) -, 3) 09121110003.",
                send(R.id.radioEnable, 0, R.id.edit1, "09121110001", R.id.edit2, "", R.id.edit3, "09121110003"));
        fill(R.id.radioDisable, 0);
        // parentRadio3 marks number 3 for deletion. The status afterwards shows it as "-" next to
        // the untouched first number.
        screen.findViewById(R.id.parentRadio3).performClick();
        assertTrue(reply(screen.findViewById(R.id.send)).startsWith("Delete SOS number(s) 3 (SOS,D) sent to Family car"));
        assertEquals("1) 09121110001, 2) -, 3) -", status());

        choose(R.string.unauthorized_speed_warning);
        onOff("on, speed 120, time 30, mode 1", 2, R.id.edit1, "30", R.id.edit2, "120");
        choose(R.string.vibration_warning);
        onOff("on, mode 2", 3);
        choose(R.string.movement_alert);
        onOff("on, mode 0, radius 500", 1, R.id.edit1, "500");
        choose(R.string.power_cut_warning);
        onOff("on, mode 1, time1 10, time2 100", 2, R.id.edit1, "10", R.id.edit2, "100");
        choose(R.string.low_battery_alert);
        onOff("on, mode 0", 1);
        choose(R.string.acc_warning);
        onOff("on", 2, R.id.edit4, "30");
        choose(R.string.door_open_alert);
        onOff("on", 3);

        choose(R.string.disconnect_reconnect_vehicle_power); // the password goes encrypted; the server checks it
        // Here radioDisable cuts the engine (RELAY,1) and radioEnable restores it (RELAY,0). The
        // status reads "cut off", then "connected".
        assertEquals("Engine cut-off (RELAY,1) sent to Family car.", send(R.id.radioDisable, 0, R.id.edit1, EMAIL_PASSWORD));
        assertEquals("cut off", status());
        assertEquals("Engine restore (RELAY,0) sent to Family car.", send(R.id.radioEnable, 0, R.id.edit1, EMAIL_PASSWORD));
        assertEquals("connected", status());

        choose(R.string.change_device_time_zone);
        // The time zone is enabled with send-via entry 2 and no typed input. The reply is matched
        // only on its start.
        assertTrue(send(R.id.radioEnable, 2).startsWith("Time zone GMT E 3:30 "));
        assertEquals("GMT E 3:30", status());

        choose(R.string.custom_commands);
        assertEquals("Command WHERE# sent to Family car.", send(0, 0, R.id.edit1, "WHERE#"));

        // Choosing this type opens a notice dialog at once, so the dialog shown before choose is
        // recorded first.
        Dialog before = ShadowDialog.getLatestDialog();
        choose(R.string.alarm_interface);
        assertEquals(main.getString(R.string.use_feature_purchased_device), messageAfter(before));
        onOff("on, mode 1", 2);
        openPad();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_menu).getVisibility());
        // When the pad is shown, Send is hidden. Each pad button sends its own command and opens
        // its own reply dialog.
        assertEquals(View.GONE, screen.findViewById(R.id.send).getVisibility());
        int[] pad = {R.id.btn_top, R.id.btn_left, R.id.btn_right, R.id.btn_bottom};
        for (int i = 0; i < pad.length; i++) {
            assertEquals("Command " + PAD_COMMANDS[i] + " sent to Family car.", reply(screen.findViewById(pad[i])));
        }
        Dialog beforeTrunk = ShadowDialog.getLatestDialog();
        holdCentre(3100);
        assertEquals("Command TRUNKCAR# sent to Family car.", messageAfter(beforeTrunk));
    }

    @Test
    public void refusedInputsShowTheirMessageAndSendNothing() {
        logInSara();
        openControl("Family car");
        choose(R.string.emergency_numbers);
        assertEquals(main.getString(R.string.at_least_one_number_must_be_entered), refused(R.id.radioEnable, 0));
        fill(R.id.radioDisable, 0);
        screen.findViewById(R.id.parentRadio2).performClick();
        assertTrue(reply(screen.findViewById(R.id.send)).startsWith("Delete SOS number(s) 2 "));
        // With nothing ticked, no toast appears and no dialog opens, so refused returns null.
        assertNull(refused(0, 0)); // no row ticked: nothing to send
        choose(R.string.unauthorized_speed_warning);
        assertEquals(main.getString(R.string.warning_time_should_between_5_and_600_seconds),
                refused(R.id.radioEnable, 1, R.id.edit1, "700", R.id.edit2, "120"));
        choose(R.string.vibration_warning);
        // Send-via entry 0 is refused for this type, because a way of sending is required.
        assertEquals(main.getString(R.string.specify_how_to_send), refused(R.id.radioEnable, 0));
        choose(R.string.movement_alert);
        // A radius of 50 is below the 100 to 1000 range.
        assertEquals(main.getString(R.string.number_entered_not_between_100_1000), refused(R.id.radioEnable, 1, R.id.edit1, "50"));
        choose(R.string.power_cut_warning);
        assertEquals(main.getString(R.string.first_time_between_2_and_60_seconds),
                refused(R.id.radioEnable, 1, R.id.edit1, "61", R.id.edit2, "100"));
        choose(R.string.acc_warning);
        assertEquals(main.getString(R.string.time_should_not_more_60_less_than_1), refused(R.id.radioEnable, 1, R.id.edit4, "70"));
        choose(R.string.change_device_time_zone);
        assertEquals(main.getString(R.string.please_specify_range), refused(R.id.radioEnable, 0));
        choose(R.string.custom_commands);
        assertEquals(main.getString(R.string.no_command_entered), refused(0, 0));

        choose(R.string.disconnect_reconnect_vehicle_power);
        assertEquals(main.getString(R.string.enter_your_password), refused(R.id.radioEnable, 0));
        assertEquals("Wrong password: the engine cut-off command was not sent to Family car.",
                send(R.id.radioEnable, 0, R.id.edit1, "wrong-password"));

        choose(R.string.alarm_interface);
        openPad();
        holdCentre(1000);
        assertEquals(main.getString(R.string.trunk_long_click), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void padCommandAfterACancelledOneShowsItsReply() throws Exception {
        logInSara();
        openControl("Family car");
        choose(R.string.alarm_interface);
        openPad();
        // While the test holds the server's store lock, the server cannot answer. The top button's
        // request is made and then cancelled through tv_exit in the wait dialog.
        synchronized (field(server, "store")) { // the server is slow to answer: the user cancels the wait
            screen.findViewById(R.id.btn_top).performClick();
            idleFor(10);
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_exit).performClick();
            idleFor(10);
            Thread.sleep(300); // the cancelled request ends
        }
        idleFor(10);
        // After the lock is released, the next pad command must show its own reply (DISARMCAR#),
        // not one left over from the cancelled request.
        assertEquals("Command DISARMCAR# sent to Family car.", reply(screen.findViewById(R.id.btn_left)));
    }

    @Test
    public void remoteIconOfAnOnlineRowWithARemoteSendsThePadCommands() throws ReflectiveOperationException {
        // The server's record is changed before login, so the row shows the remote icon. The
        // finally block restores "0" because the server state is shared by later tests.
        Map<String, Object> car = serverDevice(8);
        car.put("hasDev", "1"); // the server reports a car remote on this device
        try {
            logInSara();
            View icon = row(R.id.l_name, "Family car").findViewById(R.id.img_remote_xt);
            assertEquals(View.VISIBLE, icon.getVisibility());
            icon.performClick();
            idleFor(100);
            Dialog remote = ShadowDialog.getLatestDialog();
            assertEquals("Family car", ((TextView) remote.findViewById(R.id.tv_remote_name)).getText().toString());
            TextView result = remote.findViewById(R.id.tv_remote_result);
            int[] buttons = {R.id.btn_remote_arm, R.id.btn_remote_disarm, R.id.btn_remote_search, R.id.btn_remote_silent};
            for (int i = 0; i < buttons.length; i++) {
                remote.findViewById(buttons[i]).performClick();
                // The result text shows pls_wait until the reply arrives, so the test polls until
                // the text changes.
                waitUntil(() -> !main.getString(R.string.pls_wait).contentEquals(result.getText()));
                assertEquals("Command " + PAD_COMMANDS[i] + " sent to Family car.", result.getText().toString());
            }
            remote.findViewById(R.id.btn_remote_trunk).performClick();
            // A plain click on the trunk button only shows the long-click hint and sends nothing.
            // The long click below sends TRUNKCAR#.
            assertEquals(main.getString(R.string.trunk_long_click), result.getText().toString());
            remote.findViewById(R.id.btn_remote_trunk).performLongClick();
            waitUntil(() -> !main.getString(R.string.pls_wait).contentEquals(result.getText()));
            assertEquals("Command TRUNKCAR# sent to Family car.", result.getText().toString());
        } finally {
            car.put("hasDev", "0");
        }
    }

    /** The stand-in server's record of a device (what a real server reports about the tracker). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverDevice(int id) throws ReflectiveOperationException {
        // Reflection reaches StubServer's private "store" and then that object's "devices" list.
        // Ids are read as Number, so any numeric type matches. get() throws if no device has the
        // id.
        Field storeField = StubServer.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(server);
        Field devices = store.getClass().getDeclaredField("devices");
        devices.setAccessible(true);
        return ((List<Map<String, Object>>) devices.get(store)).stream()
                .filter(d -> ((Number) d.get("id")).intValue() == id).findFirst().get();
    }
}
