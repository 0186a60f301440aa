/*
 * End-to-end tests of the settings screen and the add-device form, driven through a MainActivity
 * logged in by phone against the test server. openSettings posts the same DeviceSelectEvent a
 * device row does and returns the SettingFragment shown, and tab finds one of its child fragments
 * by class. Tests that change server data set it back at the end, because the server keeps its
 * state across every test of the run.
 */
package com.project.xenotictracker.e2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.view.fragment.AddDeviceFragment;
import com.project.xenotictracker.view.fragment.SettingFragment;
import com.project.xenotictracker.view.fragment.SettingFragmentNotification;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import api.ApiClient;
import events.DeviceSelectEvent;

/** Device settings (edit tab and alarm switches) and adding a device (user 09121234567). */
public class DeviceSettingsTest extends AppTest {

    /** What a device row's "setting" entry posts (DeviceAdapter). */
    private static SettingFragment openSettings(MainActivity main, int deviceId) {
        EventBus.getDefault().post(new DeviceSelectEvent(DeviceInformation.getDeviceWithId(main, deviceId), "setting"));
        // Idling the main looper runs the event's subscriber and its fragment transaction before
        // content_frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof SettingFragment);
        return (SettingFragment) shown;
    }

    private static <T extends Fragment> T tab(SettingFragment settings, Class<T> type) {
        for (Fragment f : settings.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Failing here with the name of the missing class is clearer than a later null
        // dereference.
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static void setText(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void settingOpensTwoTabsAndEditingSavesTheDevice() throws IOException {
        MainActivity main = NotificationsTest.logInByPhone();
        SettingFragment settings = openSettings(main, 6);
        ViewPager pager = settings.getView().findViewById(R.id.viewPager);
        // The settings pager holds two pages: the device form at 0 and the alarm switches at 1.
        assertEquals(2, pager.getAdapter().getCount());
        View form = tab(settings, AddDeviceFragment.class).getView();
        assertEquals("Volvo truck", ((TextView) form.findViewById(R.id.et_device_name)).getText().toString());
        assertEquals("45C678-22", ((TextView) form.findViewById(R.id.et_device_plate)).getText().toString());
        setText(form, R.id.et_device_name, "Volvo FH16");
        form.findViewById(R.id.btn_save_device).performClick();
        // Saving goes to the server asynchronously, so the test polls until getDeviceWithId
        // reports the new name for device 6.
        waitUntil(() -> "Volvo FH16".equals(DeviceInformation.getDeviceWithId(main, 6).getDeviceName()));
        // the server is shared by all tests of the run: put the seed name back
        ApiClient.getInstance().editDevice(6, "Volvo truck", "truck", "09351110002", "blue", "45C678-22",
                "Ali Rezaei", "02188001234", "09121234567").execute();
    }

    @Test
    public void alarmSwitchIsSentAndReadBack() throws IOException {
        MainActivity main = NotificationsTest.logInByPhone();
        RecyclerView list = alarmSwitches(main);
        // Device 5's list holds 11 alarm types; row 0 is SOS, switched on, and row 3 is Vibration,
        // switched off.
        assertEquals(11, list.getAdapter().getItemCount());
        assertFalse(((Switch) list.getChildAt(3).findViewById(R.id.switch_notification)).isChecked()); // Vibration off
        Switch sos = list.getChildAt(0).findViewById(R.id.switch_notification);
        assertTrue(sos.isChecked());
        sos.performClick();
        // The switch change has no visible result to poll for, so the looper runs for a fixed
        // second to let the request finish.
        idleFor(1000);
        // a fresh settings screen reads the switch back from the server
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving and reopening builds a fresh alarm tab that loads its switches again, so an
        // unchecked SOS shows that the server kept the change.
        assertFalse(((Switch) alarmSwitches(main).getChildAt(0).findViewById(R.id.switch_notification)).isChecked());
        ApiClient.getInstance().setAlarmSetting(5, 1, true).execute(); // back to the seed state
    }

    @Test
    public void anOfflineSwitchGoesBackAndTheListStaysAsItWas() {
        MainActivity main = NotificationsTest.logInByPhone();
        RecyclerView list = alarmSwitches(main);
        // With the shadow ConnectivityManager reporting no active network, the click below happens
        // offline.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.getChildAt(1).findViewById(R.id.switch_notification).performClick(); // Low battery, on
        // Laying out again rebinds the rows, so the checks below read the list after the failed
        // change.
        NotificationsTest.layout(list);
        assertEquals(main.getString(R.string.check_your_internet), ShadowToast.getTextOfLatestToast());
        // The Low battery switch is checked again after the toast, and row 0 still reads SOS, so
        // the rows kept their order.
        assertTrue(((Switch) list.getChildAt(1).findViewById(R.id.switch_notification)).isChecked());
        assertEquals("SOS", ((TextView) list.getChildAt(0).findViewById(R.id.tv_notification_title)).getText().toString());
    }

    /** Opens device 5's settings on its alarm tab and returns its list of switches once shown. */
    private static RecyclerView alarmSwitches(MainActivity main) {
        SettingFragment settings = openSettings(main, 5);
        // Page 1 of the settings pager is the alarm tab; idling lets its fragment create its view.
        settings.getView().<ViewPager>findViewById(R.id.viewPager).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = tab(settings, SettingFragmentNotification.class).getView()
                .findViewById(R.id.recyclerview_notification_list_device);
        // At least four rows must be bound, because callers read the switch in row 3.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 3);
        return list;
    }

    /**
     * Unlike waitUntil, this has no condition and no timeout assertion: it runs posted main-looper
     * work every 20 ms until the time is up.
     */
    private static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void addButtonAddsADeviceThatShowsInTheList() {
        MainActivity main = NotificationsTest.logInByPhone();
        click(main, R.id.add);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof AddDeviceFragment);
        View form = shown.getView();
        // An empty form stops at the name check with a toast, and once a name is given it stops at
        // the IMEI check, so the form checks the name before the IMEI.
        form.findViewById(R.id.btn_save_device).performClick();
        assertEquals(main.getString(R.string.enter_device_name), ShadowToast.getTextOfLatestToast());
        setText(form, R.id.et_device_name, "New van");
        form.findViewById(R.id.btn_save_device).performClick();
        assertEquals(main.getString(R.string.enter_device_imei), ShadowToast.getTextOfLatestToast());
        setText(form, R.id.et_device_imei, "358899059999991");
        form.findViewById(R.id.btn_save_device).performClick();
        // The save is asynchronous, so the test polls getAll until a device named New van appears.
        waitUntil(() -> DeviceInformation.getAll(main).stream().anyMatch(d -> "New van".equals(d.getDeviceName())));
    }
}
