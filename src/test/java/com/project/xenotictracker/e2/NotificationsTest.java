/*
 * End-to-end tests of the alarm list behind the toolbar's left icon, its per-device paged view,
 * the alarm and news detail screens, and how the list copes with failing or silent servers. Each
 * test logs in with logInByPhone, which the settings tests reuse along with layout. Some tests
 * reach into the server's store by reflection or repoint the ApiClient singleton with clientAt,
 * and they undo each such change in a finally block, because every later test shares the server
 * and the client.
 */
package com.project.xenotictracker.e2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.NotificationDetailActivity;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.Alarm;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.view.fragment.FragmentDetailNotificationActivity;
import com.project.xenotictracker.view.fragment.FragmentMoreNotification;
import com.project.xenotictracker.view.fragment.LoginTest;
import com.project.xenotictracker.view.fragment.NotificationFragment;

import org.junit.Test;
import org.neshan.mapsdk.MapView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import util.AppSettings;

/** The alarm lists, an alarm's detail on the map, and a news item (user 09121234567). */
public class NotificationsTest extends AppTest {

    /** Logs in by phone, as on a phone (the login screen asks the phone number where there is telephony). */
    static MainActivity logInByPhone() {
        // Declaring telephony makes the login screen ask for a phone number, which PHONE_USER
        // fills in.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        return logIn(PHONE_USER, PHONE_PASSWORD);
    }

    private static RecyclerView openAlarmList(MainActivity main) {
        click(main, R.id.toolbar_main_left_icon);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof NotificationFragment);
        RecyclerView list = shown.getView().findViewById(R.id.recyclerview);
        // The adapter appears only after the asynchronous load, so the test polls for it before
        // laying out.
        waitUntil(() -> list.getAdapter() != null);
        layout(list);
        return list;
    }

    static void layout(View view) {
        // Measuring at a fixed 480 by 4000 pixels and laying out makes the RecyclerView bind rows,
        // so getChildAt reaches them; the tall height leaves room for many rows at once.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void bellShowsLatestAlarmsUnderDeviceHeaders() {
        MainActivity main = logInByPhone();
        RecyclerView list = openAlarmList(main);
        // devices 5 (12 alarms, 10 sent), 6 (1) and 7 (1): three headers and 12 rows
        assertEquals(15, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Peugeot 206", text(first, R.id.header));
        assertEquals(main.getString(R.string.alarms_more, 10, 12), text(first, R.id.header_more));
        assertEquals("Door opened", text(list.getChildAt(1), R.id.tv_alarm_message));
    }

    @Test
    public void headerMoreOpensPagedAlarmsOfThatDevice() {
        MainActivity main = logInByPhone();
        RecyclerView list = openAlarmList(main);
        list.getChildAt(0).findViewById(R.id.header_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof FragmentMoreNotification);
        RecyclerView page = shown.getView().findViewById(R.id.list);
        waitUntil(() -> page.getAdapter() != null);
        assertEquals("Peugeot 206", ((TextView) shown.getView().findViewById(R.id.tv_label)).getText().toString());
        assertEquals(11, page.getAdapter().getItemCount()); // 10 alarms + the loading row
        layout(page);
        // Scrolling to position 10, the loading row after the first 10 alarms, makes the list ask
        // for page 2, whose 2 alarms plus a loading row then fill the adapter.
        page.scrollToPosition(10);
        layout(page);
        waitUntil(() -> page.getAdapter().getItemCount() == 3); // page 2: 2 alarms + loading row
    }

    /** The "more" text of this device's header in the alarm list. */
    private static View more(RecyclerView list, String device) {
        // Lays the list out first so that the headers are bound, then searches only the bound rows
        // by header text.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.header);
            if (header != null && device.equals(header.getText().toString())) {
                return list.getChildAt(i).findViewById(R.id.header_more);
            }
        }
        throw new AssertionError("no header " + device);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void moreAlarmsCopesWithAnEmptyFirstPageAndWithAFailureAfterLeaving() throws Exception {
        MainActivity main = logInByPhone();
        RecyclerView list = openAlarmList(main);
        // Reflection reaches the test server's own alarm list, so removing an entry changes what
        // the next request returns.
        List<Map<String, Object>> alarms = (List<Map<String, Object>>) field(field(server, "store"), "alarms");
        Map<String, Object> only = alarms.stream().filter(a -> ((Number) a.get("deviceId")).intValue() == 7).findFirst().get();
        alarms.remove(only);  // the server has dropped the motorbike's one alarm since
        try {
            more(list, "Motorbike").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
            // The first page comes back empty: the test waits for the progress bar to hide, then
            // expects the no-more toast and a hidden refresh icon.
            waitUntil(() -> page.findViewById(R.id.Progress_bar).getVisibility() == View.GONE);
            assertEquals(main.getString(R.string.no_more__messages), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, page.findViewById(R.id.iv_refresh).getVisibility());
        } finally {
            // The removed alarm goes back even if an assertion failed, so later tests see the
            // shared server's data unchanged.
            alarms.add(only);
        }
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView again = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.recyclerview);
        waitUntil(() -> again.getAdapter() != null);
        // Binding port 0 on loopback picks a free port. The socket queues connections up to its
        // backlog of 50 but never calls accept or answers, so the request stays pending.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            clientAt("http://127.0.0.1:" + silent.getLocalPort() + "/");  // takes requests, answers none
            more(again, "Peugeot 206").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Going back while that request hangs means its failure reaches a paged view that is
            // no longer shown.
            main.onBackPressed();  // left before its request fails
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            clientAt(server.url());
        }
        // The failure arrives after the paged view was left. The wait ends once the error toast
        // has been shown, and showedToast finds it among all toasts, not only the latest.
        waitUntil(() -> ShadowToast.showedToast(main.getString(R.string.error_occurred_reenter)));
    }

    private static DialogFragment loading(MainActivity main) throws Exception {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // loadingDialog is a private field of the fragment in notification_container, read by
        // reflection to see whether the wait dialog is still attached.
        return (DialogFragment) field(shown.getChildFragmentManager().findFragmentById(R.id.notification_container), "loadingDialog");
    }

    @Test
    public void alarmListEndsItsWaitWhenTheServerFailsOrRefuses() throws Exception {
        MainActivity main = logInByPhone();
        // The first opening, with the server up, stores the alarms that the next opening falls
        // back on.
        openAlarmList(main);  // stores the alarms
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // Port 1 on loopback normally has no listener, so the connection is refused at once
            // instead of hanging.
            clientAt("http://127.0.0.1:1/");  // no server answers there
            assertEquals(15, openAlarmList(main).getAdapter().getItemCount());  // the stored alarms
        } finally {
            clientAt(server.url());
        }
        // After the failure the loading dialog must be gone, not left covering the stored list.
        assertFalse(loading(main).isAdded());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // A token the server refuses gives an error answer rather than a network failure, which is
        // the second way the wait must end.
        AppSettings.setToken(main, "expired");  // the server refuses it
        click(main, R.id.toolbar_main_left_icon);
        // The dialog is read right after the click, before the refusal arrives, and the test then
        // waits until it is detached.
        DialogFragment refused = loading(main);
        waitUntil(() -> !refused.isAdded());
    }

    @Test
    public void tappingAnAlarmOpensItsDetailOnTheNeshanMap() {
        MainActivity main = logInByPhone();
        // With the map provider set to neshan, tapping an alarm opens
        // NotificationDetailNeshanActivity.
        AppSettings.setMapProvider(main, "neshan");
        RecyclerView list = openAlarmList(main);
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationDetailNeshanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(912, (int) ((Alarm) intent.getSerializableExtra("item")).getId());
        NotificationDetailNeshanActivity detail = Robolectric.buildActivity(NotificationDetailNeshanActivity.class, intent).setup().get();
        MapView map = detail.findViewById(R.id.map);
        // The marker is placed once the detail has loaded, so the test polls before reading its
        // position.
        waitUntil(() -> !map.getMarkers().isEmpty());
        assertEquals("Door opened", ((TextView) detail.findViewById(R.id.tv_alarm_message)).getText().toString());
        assertEquals("Peugeot 206", ((TextView) detail.findViewById(R.id.tv_alarm_device)).getText().toString());
        assertEquals(35.7153, map.getMarkers().get(0).getLatLng().getLatitude(), 1e-6);
    }

    @Test
    public void launchFlagOpensTheAlarmOnGoogleMaps() {
        MainActivity main = logInByPhone();
        // The alarm id goes into the app_settings preferences under notification_id, and the flag
        // tells the next MainActivity to open it.
        main.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("notification_id", 914).apply();
        AppSettings.setOpenNotification(main, true);
        // A fresh MainActivity, built with no intent, reads the flag during setup and starts the
        // alarm detail screen.
        MainActivity again = opened(Robolectric.buildActivity(MainActivity.class).setup().get());
        Intent intent = shadowOf(again).getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), intent.getComponent().getClassName());
        NotificationDetailActivity detail = Robolectric.buildActivity(NotificationDetailActivity.class, intent).setup().get();
        TextView device = detail.findViewById(R.id.tv_alarm_device);
        waitUntil(() -> device.getText().length() > 0);
        assertEquals("Motorbike", device.getText().toString());
        assertEquals("Displacement", ((TextView) detail.findViewById(R.id.tv_alarm_message)).getText().toString());
        // Opening the detail clears the flag, so a later start does not open the alarm again.
        assertTrue(!AppSettings.isOpenNotification(detail));
    }

    @Test
    public void launchFlagOpensTheNewsItem() {
        MainActivity main = logInByPhone();
        // The same steps for news: news_id 2 in app_settings plus the open-news flag make the new
        // MainActivity start the news detail screen.
        main.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("news_id", 2).apply();
        AppSettings.setOpenNews(main, true);
        MainActivity again = opened(Robolectric.buildActivity(MainActivity.class).setup().get());
        Intent intent = shadowOf(again).getNextStartedActivity();
        assertEquals(FragmentDetailNotificationActivity.class.getName(), intent.getComponent().getClassName());
        FragmentDetailNotificationActivity news = Robolectric.buildActivity(FragmentDetailNotificationActivity.class, intent).setup().get();
        TextView title = news.findViewById(R.id.tv_news_title);
        // The title is filled in once the news item has loaded, so the test polls for text first.
        waitUntil(() -> title.getText().length() > 0);
        assertEquals("New alarm settings", title.getText().toString());
        assertEquals("Each device now has its own alarm switches under Settings.",
                ((TextView) news.findViewById(R.id.tv_news_text)).getText().toString());
    }
}
