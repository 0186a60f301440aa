/*
 * Drives the safe-zone screens end to end under Robolectric. Each test logs in, picks a map
 * provider and opens one device's fence list, then works the list, the fence editor and its dialog
 * through real clicks. Results are checked on the views and on the server's own fence list, read
 * through the API client. Server checks go through waitUntil, because the app's requests land
 * asynchronously. The main looper is advanced by hand: idle runs posted work, and idleFor covers
 * work the screens schedule after a delay, so the order of these calls matters.
 */
package com.project.xenotictracker.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.Fence;
import com.project.xenotictracker.view.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.neshan.common.model.LatLng;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Circle;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import api.ApiClient;
import bus.RxBus;
import events.DeviceSelectEvent;
import util.AppSettings;

/** A device's safe zones, adding and editing one on the Neshan map, the Google variant. */
public class SafeZoneTest extends AppTest {

    /**
     * Set by openList and read by openEditor and the tests, so every test must call openList
     * before anything else.
     */
    private MainActivity main;

    /** Logs in, picks the map and takes the "safe zone" action of device 8 (seeded fence "School"). */
    private ListOfSafeZoneFragment openList(String mapProvider) {
        main = logIn(EMAIL_USER, EMAIL_PASSWORD);
        // The provider is stored before the device event is posted, so the screens opened from
        // that event see the chosen provider.
        AppSettings.setMapProvider(main, mapProvider);
        EventBus.getDefault().post(new DeviceSelectEvent(DeviceInformation.getDeviceWithId(main, 8), "safe"));
        // Runs the fragment transaction the event causes, so content_frame holds the list before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListOfSafeZoneFragment list = (ListOfSafeZoneFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Rows are built from a network reply, so the list is returned only once at least one row
        // exists; a device with no fences would never satisfy this.
        waitUntil(() -> rows(list).getChildCount() > 0);
        return list;
    }

    /**
     * Needs the fragment's view, so this is only valid after the fragment has been created.
     */
    private static LinearLayout rows(Fragment list) {
        return list.getView().findViewById(R.id.fence_list);
    }

    /**
     * Linear search on the shown fence name. It returns null when no row carries the name, which
     * is how a fence's absence is asserted.
     */
    private static View row(Fragment list, String name) {
        for (int i = 0; i < rows(list).getChildCount(); i++) {
            View row = rows(list).getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_fence_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Reads the fence list straight from the server and parses the body with Gson, returning the
     * first fence with this name or null. It shows what was saved, not what the screen displays.
     */
    private static Fence serverFence(String name) throws Exception {
        for (Fence fence : new Gson().fromJson((String) ApiClient.getInstance().getFences().execute().body(), Fence[].class)) {
            if (name.equals(fence.getFenceName())) {
                return fence;
            }
        }
        return null;
    }

    /**
     * Takes either the add button or a fence row. It runs the resulting transaction and finds the
     * Neshan editor by its tag; the assertion fails at once if the click opened something else.
     */
    private SafeZoneFragment2 openEditor(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SafeZoneFragment2 editor = (SafeZoneFragment2) main.getSupportFragmentManager().findFragmentByTag("SafeZoneFragmentNeshan");
        assertNotNull(editor);
        return editor;
    }

    @Test
    public void listShowsTheDeviceFencesSwitchesOneAndAnswersTheGuideLink() throws Exception {
        ListOfSafeZoneFragment list = openList("neshan");
        assertNotNull(row(list, "School"));
        // Only the device's own fences are expected as rows, so no row named Home exists.
        assertEquals(null, row(list, "Home"));
        assertEquals(ListOfSafeZoneFragment.class.getName(), AppSettings.getCurrentFragment(main));
        Switch school = row(list, "School").findViewById(R.id.switch_active);
        // The starting state is read first so the check below works either way: a checked switch
        // must become 0 on the server, an unchecked one 1.
        boolean active = school.isChecked();

        school.performClick();
        waitUntil(() -> {
            try {
                // The condition cannot throw a checked exception, so serverFence's exception is
                // rethrown unchecked and fails the test.
                return serverFence("School").getIsActive() == (active ? 0 : 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Requests the guide directly on the bus with argument 9, then expects its OK button to be
        // shown once the looper has run.
        RxBus.getInstance().showSafeZoneGuide(9);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.guide_ok).isShown());
    }

    @Test
    public void addsAFenceOnTheNeshanMap() throws Exception {
        ListOfSafeZoneFragment list = openList("neshan");
        // Row count before adding, so the wait below can recognise the new fence as exactly one
        // extra row.
        int fences = rows(list).getChildCount();
        SafeZoneFragment2 editor = openEditor(list.getView().findViewById(R.id.btn_add_fence));

        // The fence dialog opens by itself 0.5 s after the screen, the circles 3 s after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The latest dialog is the fence dialog the editor opened by itself during the idle above.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_fence_name)).setText("Gym");
        ((Spinner) dialog.findViewById(R.id.sp_fence_mode)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.sp_fence_alarm_type)).setSelection(1);
        // Confirms the name and the two spinner choices at index 1, which the server check below
        // expects as mode "out" and alarm type 2.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The user pans the map and sets 3 km: the circle follows.
        MapView map = editor.getView().findViewById(R.id.map);
        // MapView.moveCamera calls the camera-move and camera-idle listeners at once, so the
        // editor redraws around the new centre with no looper idle.
        map.moveCamera(new LatLng(35.75, 51.41), 0.5f);
        ((SeekBar) editor.getView().findViewById(R.id.seekBar)).setProgress(3);
        // Each redraw adds the fence circle, then the centre dot.
        Circle fenceCircle = map.getCircles().get(map.getCircles().size() - 2);
        // Seek bar progress 3 means 3 km, so the radius is 3 × 1000 = 3000 metres.
        assertEquals(3000, fenceCircle.getRadius(), 0);
        assertEquals(35.75, fenceCircle.getLatLng().getLatitude(), 0);

        editor.getView().findViewById(R.id.send).performClick();
        // Send returns to the list, which reloads; one extra row shows the new fence arrived.
        waitUntil(() -> list.isResumed() && rows(list).getChildCount() == fences + 1);
        Fence gym = serverFence("Gym");
        // The server keeps the coordinates as strings equal to the camera target, and the radius
        // in metres.
        assertEquals("35.75", gym.getLatitude());
        assertEquals("51.41", gym.getLongitude());
        assertEquals(3000, (int) gym.getRadius());
        assertEquals("out", gym.getMode());
        assertEquals(2, (int) gym.getAlarmType());
    }

    @Test
    public void editsAFenceOnTheNeshanMap() throws Exception {
        ListOfSafeZoneFragment list = openList("neshan");
        int fences = rows(list).getChildCount();
        // Tapping a row instead of the add button opens the editor on that fence.
        SafeZoneFragment2 editor = openEditor(row(list, "School"));
        MapView map = editor.getView().findViewById(R.id.map);
        // The screen opens without waiting for its circles: they are drawn 3 s later.
        int drawn = map.getCircles().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(map.getCircles().size() > drawn);
        // The camera is expected on the stored centre of the School fence.
        assertEquals(32.6546, map.getCameraTargetPosition().getLatitude(), 0);
        assertEquals(51.6680, map.getCameraTargetPosition().getLongitude(), 0);
        // The first drawing adds the centre dot, then the fence circle.
        assertEquals(500, map.getCircles().get(map.getCircles().size() - 1).getRadius(), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((SeekBar) editor.getView().findViewById(R.id.seekBar)).setProgress(5);
        editor.getView().findViewById(R.id.send).performClick();
        // An edit leaves the row count unchanged. On the server the radius becomes 5 × 1000 = 5000
        // and the latitude stays the same.
        waitUntil(() -> list.isResumed() && rows(list).getChildCount() == fences);
        assertEquals(5000, (int) serverFence("School").getRadius());
        assertEquals("32.6546", serverFence("School").getLatitude());
    }

    @Test
    public void neshanMapControls() {
        ListOfSafeZoneFragment list = openList("neshan");
        SafeZoneFragment2 editor = openEditor(list.getView().findViewById(R.id.btn_add_fence));
        View view = editor.getView();
        MapView map = view.findViewById(R.id.map);
        // Zoom is read first because each zoom button is expected to change it by exactly one.
        float zoom = map.getZoom();

        view.findViewById(R.id.btn_zoom_in).performClick();
        assertEquals(zoom + 1, map.getZoom(), 0);
        view.findViewById(R.id.btn_zoom_out).performClick();
        assertEquals(zoom, map.getZoom(), 0);
        view.findViewById(R.id.btn_swStyle).performClick();
        // The style button alternates between 1 and 2 and the type button between 1 and 4, so two
        // presses of each end at style 1.
        assertEquals(2, map.getMapStyle());
        view.findViewById(R.id.btn_swStyle).performClick();
        assertEquals(1, map.getMapStyle());
        view.findViewById(R.id.btn_changeType).performClick();
        assertEquals(4, map.getMapStyle());
        view.findViewById(R.id.btn_changeType).performClick();
        assertEquals(1, map.getMapStyle());

        Location here = new Location("gps");
        here.setLatitude(35.70);
        here.setLongitude(51.39);
        // Feeds a fix straight to the editor's location callback, giving the my-location button a
        // position to centre on at zoom 15.
        editor.onLocationChanged(here);
        view.findViewById(R.id.btn_location_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(35.70, map.getCameraTargetPosition().getLatitude(), 0);
        assertEquals(15, map.getZoom(), 0);
    }

    @Test
    public void googleVariantOpensAndAsksForTheArea() {
        ListOfSafeZoneFragment list = openList("google");
        list.getView().findViewById(R.id.btn_add_fence).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The Google editor has its own tag, distinct from the Neshan one.
        SafeZoneFragment editor = (SafeZoneFragment) main.getSupportFragmentManager().findFragmentByTag("SafeZoneFragment");
        assertTrue(editor.isResumed());

        // The map never becomes ready here: no centre was chosen, so Send asks for the area.
        editor.getView().findViewById(R.id.send).performClick();
        assertEquals(main.getString(R.string.please_specify_the_area), ShadowToast.getTextOfLatestToast());
        // The fence dialog still opens 4 s after the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.et_fence_name));
        // The radius and the map buttons can be used before the map is ready.
        ((SeekBar) editor.getView().findViewById(R.id.seekBar)).setProgress(3);
        // The label is expected to follow the progress even though the map is not ready.
        assertEquals("3 Km", ((TextView) editor.getView().findViewById(R.id.tv_radius)).getText().toString());
        // Asserts nothing; the loop passes as long as none of these clicks throws.
        for (int id : new int[] {R.id.btn_zoom_in, R.id.btn_zoom_out, R.id.btn_changeType}) {
            editor.getView().findViewById(id).performClick();
        }
    }
}
