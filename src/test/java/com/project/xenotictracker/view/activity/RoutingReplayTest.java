/*
 * Drives the app under Robolectric from a logged-in main screen into the routing, replay and
 * manual routing screens. Devices are chosen by posting a DeviceSelectEvent on the default
 * EventBus. The intent that main then starts is read and used to build the next activity. The map
 * provider stored in AppSettings decides which activity opens: with "neshan" the MapView's
 * markers, polylines and camera are checked; with "google" the map never becomes ready, so only
 * loaded point counts, locale and map fragments are checked. Main-looper time is advanced by hand,
 * and waitUntil from AppTest polls for answers from the server.
 */
package com.project.xenotictracker.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.fragment.ManualRoutingFragment;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.neshan.mapsdk.MapView;
import org.neshan.mapsdk.model.Marker;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import events.DeviceSelectEvent;
import util.AppSettings;

/** Routing to the selected devices, replaying a track, manual routing. */
public class RoutingReplayTest extends AppTest {

    /**
     * Runs the tasks already due on the paused main looper without moving its clock, so work
     * posted by a click or an event takes effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void routesToTheSelectedDevicesAndBackToMain() {
        MainActivity main = logIn(EMAIL_USER, EMAIL_PASSWORD);
        // The provider setting decides which routing activity navigateTo starts; "neshan" leads to
        // RoutingNeshanActivity, as asserted below.
        AppSettings.setMapProvider(main, "neshan");
        DeviceInformation device = DeviceInformation.getDeviceWithId(main, 8);
        List<DeviceInformation> selected = new ArrayList<>();
        selected.add(device);
        // Device 8 is both the current device and the only selected one. Routing later draws from
        // this selection, so it has to be posted before navigateTo.
        EventBus.getDefault().post(new DeviceSelectEvent(device, selected));
        idle();

        // The clock is advanced by one second, so that work navigateTo posts with a delay runs
        // before the started intent is read.
        main.navigateTo("TAG_ROUT", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RoutingNeshanActivity.class.getName(), next.getComponent().getClassName());
        // Main finishes as it hands over, which is why pressing back in routing has to start a new
        // MainActivity (checked at the end).
        assertTrue(main.isFinishing());

        // The activity is built from the very intent main started, so it receives whatever extras
        // main put in it.
        RoutingNeshanActivity routing = Robolectric.buildActivity(RoutingNeshanActivity.class, next).setup().get();
        MapView map = routing.findViewById(R.id.map);
        // Markers appear only after the track request is answered, so the test polls. One selected
        // device gives one marker and one polyline, and that polyline has the 3 seeded points.
        waitUntil(() -> map.getMarkers().size() == 1);
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getLatLngs().size());
        Marker last = map.getMarkers().get(0);
        // Both the marker and the camera target sit at latitude 32.6700, which is the last point
        // of the track (the replay test starts at 32.6546 and ends here). Both are compared with
        // zero tolerance.
        assertEquals(32.6700, last.getLatLng().getLatitude(), 0);
        assertEquals(32.6700, map.getCameraTargetPosition().getLatitude(), 0);

        routing.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(routing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routingWithoutSelectionGivesTheMessage() {
        MainActivity main = logIn(EMAIL_USER, EMAIL_PASSWORD);
        // Device 8 is the current device but the selected list is empty, so routing must refuse
        // with the no_device_selected toast and start nothing.
        EventBus.getDefault().post(new DeviceSelectEvent(DeviceInformation.getDeviceWithId(main, 8), new ArrayList<>()));
        idle();
        main.navigateTo("TAG_ROUT", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.no_device_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replaysADeviceTrack() {
        MainActivity main = logIn(EMAIL_USER, EMAIL_PASSWORD);
        AppSettings.setMapProvider(main, "neshan");
        // The "replay" form of the event starts the replay activity at once, with no navigateTo
        // step.
        EventBus.getDefault().post(new DeviceSelectEvent(DeviceInformation.getDeviceWithId(main, 8), "replay"));
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReplayNeshanActivity.class.getName(), next.getComponent().getClassName());
        ReplayNeshanActivity replay = Robolectric.buildActivity(ReplayNeshanActivity.class, next).setup().get();
        MapView map = replay.findViewById(R.id.map);

        // A day without points.
        Calendar day = Calendar.getInstance();
        // Ten days back is inside the two-week allowance but before the seeded track, so the
        // server is asked and answers with no points.
        day.add(Calendar.DAY_OF_MONTH, -10);
        pick(replay, R.id.btn_start_date, "start", day);
        pick(replay, R.id.btn_end_date, "end", day);
        click(replay, R.id.btn_show);
        // The toast comes only after the server answers, so the check polls instead of asserting
        // at once.
        waitUntil(() -> replay.getString(R.string.no_points_in_period).equals(ShadowToast.getTextOfLatestToast()));

        // Yesterday to today: the seeded track of device 8 (3 points).
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pick(replay, R.id.btn_start_date, "start", yesterday);
        pick(replay, R.id.btn_end_date, "end", Calendar.getInstance());
        click(replay, R.id.btn_show);
        waitUntil(() -> map.getPolylines().size() == 1);
        assertEquals(3, map.getPolylines().get(0).getLatLngs().size());
        Marker marker = map.getMarkers().get(0);
        // Before play, the marker sits on the first of the 3 points, at latitude 32.6546.
        assertEquals(32.6546, marker.getLatLng().getLatitude(), 0);

        click(replay, R.id.btn_play);
        // Three seconds of looper time let the playback move the marker to the last point, at
        // 32.6700.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(32.6700, marker.getLatLng().getLatitude(), 0);

        // More than the allowed weeks (2 for this user) is refused before asking the server.
        Calendar longAgo = Calendar.getInstance();
        // Only the start is moved. The end stays at today from the previous pick, so the span is
        // 20 days, over 14. The toast is checked at once, with no waitUntil, because the refusal
        // happens before any request is made.
        longAgo.add(Calendar.DAY_OF_MONTH, -20);
        pick(replay, R.id.btn_start_date, "start", longAgo);
        click(replay, R.id.btn_show);
        assertEquals(replay.getString(R.string.replay_period_too_long, 2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleVariantsOpenAndLoadTheirPoints() {
        MainActivity main = logIn(EMAIL_USER, EMAIL_PASSWORD);
        // With "google" the plain ReplayActivity and RoutingActivity open instead of the Neshan
        // variants.
        AppSettings.setMapProvider(main, "google");
        AppSettings.setAppLanguage(main, "fa"); // the track screens show in the chosen language
        DeviceInformation device = DeviceInformation.getDeviceWithId(main, 8);
        EventBus.getDefault().post(new DeviceSelectEvent(device, "replay"));
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), next.getComponent().getClassName());
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, next).setup().get();
        assertEquals("fa", replay.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The map never becomes ready here: the points are loaded and counted, not drawn.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pick(replay, R.id.btn_start_date, "start", yesterday);
        // Only the start date is picked here. The status line reporting 3 points is polled,
        // because the count arrives with the server answer.
        click(replay, R.id.btn_show);
        waitUntil(() -> replay.getString(R.string.replay_points, 3)
                .equals(((android.widget.TextView) replay.findViewById(R.id.tv_status)).getText().toString()));

        List<DeviceInformation> selected = new ArrayList<>();
        selected.add(device);
        // The same main activity is reused. A non-empty selection is posted before navigateTo, as
        // in the first test.
        EventBus.getDefault().post(new DeviceSelectEvent(device, selected));
        idle();
        main.navigateTo("TAG_ROUT", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(RoutingActivity.class.getName(), next.getComponent().getClassName());
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class, next).setup().get();
        assertTrue(routing.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        assertEquals("fa", routing.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /**
     * The bound A makes the activity both a fragment host and the date listener, so the test can
     * call onDateSet itself instead of tapping inside the dialog. The button must show a
     * DatePickerDialog tagged "start" or "end". Calendar's month is zero-based, the same as the
     * callback expects. The dialog is dismissed and the looper idled so the next pick finds a new
     * one.
     */
    private static <A extends AppCompatActivity & DatePickerDialog.OnDateSetListener> void pick(A replay, int button, String tag, Calendar date) {
        click(replay, button);
        DatePickerDialog dialog = (DatePickerDialog) replay.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        replay.onDateSet(dialog, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.dismiss();
        idle();
    }

    @Test
    public void manualRoutingOpensFromNavigateTo() {
        MainActivity main = logIn(EMAIL_USER, EMAIL_PASSWORD);
        // "TAG_DIRICTION" with 0 puts ManualRoutingFragment into content_frame after the
        // one-second delay.
        main.navigateTo("TAG_DIRICTION", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ManualRoutingFragment manual = (ManualRoutingFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(manual.isResumed());
        assertTrue(manual.getChildFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);

        // The map never becomes ready here; typed coordinates are read and the keyboard hidden.
        ((EditText) manual.getView().findViewById(R.id.lat)).setText("");
        // An empty latitude is submitted first. The test only requires that nothing throws and
        // that the fragment stays resumed.
        manual.getView().findViewById(R.id.directionBtn).performClick();
        idle();
        // A comma decimal, or numbers and map buttons before the map is ready, change nothing.
        ((EditText) manual.getView().findViewById(R.id.lat)).setText("35,7");
        ((EditText) manual.getView().findViewById(R.id.lng)).setText("51.4");
        // The comma in "35,7" must not break parsing. Only then is a valid latitude typed.
        manual.getView().findViewById(R.id.directionBtn).performClick();
        ((EditText) manual.getView().findViewById(R.id.lat)).setText("35.7");
        // All five buttons are clicked while the map is still not ready. The final assertion shows
        // the fragment survived every one of them.
        for (int id : new int[] {R.id.directionBtn, R.id.btn_zoom_in, R.id.btn_zoom_out, R.id.btn_changeType, R.id.btn_traffic}) {
            manual.getView().findViewById(id).performClick();
        }
        assertTrue(manual.isResumed());
    }
}
