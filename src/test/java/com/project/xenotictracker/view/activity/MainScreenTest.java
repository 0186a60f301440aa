package com.project.xenotictracker.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.fragment.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import api.ApiClient;
import events.RouteEvent;
import guide.GuideOverlay;
import util.AppSettings;

/** Issue 5: the main screen (device tabs and rows, selection, refresh, drawer, update, tour, launch links). */
@Config(qualifiers = "w400dp-h1200dp")
public class MainScreenTest extends AppTest {

    private static MainActivity logInAs(boolean byPhone) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, byPhone);
        return byPhone ? logIn(PHONE_USER, PHONE_PASSWORD) : logIn(EMAIL_USER, EMAIL_PASSWORD);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps tab i (0 All, 1 Online, 2 Offline) and returns its list. */
    private static RecyclerView tab(MainActivity main, int i) {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabIndicator)).getChildAt(0)).getChildAt(i).performClick();
        idle(300);
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
        return page.getView().findViewById(R.id.recycler_view);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.l_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static View row(RecyclerView list, String name) {
        return list.getChildAt(indexOf(list, name));
    }

    private static int indexOf(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.l_name);
            if (t == null) {
                t = list.getChildAt(i).findViewById(R.id.l_childText);
            }
            if (text.contentEquals(t.getText())) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in " + names(list));
    }

    /** A finger tap on a device row, which expands or collapses it. */
    private static void tapRow(RecyclerView list, String name) {
        View row = list.getChildAt(indexOf(list, name));
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Expands the device's row and taps one of its actions (Setting, Replay, Control, Safe zone). */
    private static void rowAction(MainActivity main, RecyclerView list, String device, int action) {
        tapRow(list, device);
        int group = indexOf(list, device);
        String text = main.getString(action);
        for (int i = group + 1; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.l_childText);
            if (t != null && text.contentEquals(t.getText())) {
                list.getChildAt(i).findViewById(R.id.l_container).performClick();
                idle(300);
                tapRow(list, device);
                return;
            }
        }
        throw new AssertionError("no action " + text + " under " + device);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the drawer with the toolbar's menu icon and taps the entry with this title. */
    private static void choose(MainActivity main, int title) {
        click(main, R.id.toolbar_main_right_icon);
        idle(500);
        ListView list = main.findViewById(R.id.listview_drawer);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.menu_title);
            if (t != null && main.getString(title).contentEquals(t.getText())) {
                list.getChildAt(i).performClick();
                idle(1000);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + main.getString(title));
    }

    private static List<String> drawerTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        ListView list = main.findViewById(R.id.listview_drawer);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.menu_title);
            if (t != null) {
                titles.add(t.getText().toString());
            }
        }
        return titles;
    }

    /** One tick of the minute refresh timer. */
    private static void refreshTick(MainActivity main) throws Exception {
        Field task = MainActivity.class.getDeclaredField("refreshTask");
        task.setAccessible(true);
        ((TimerTask) task.get(main)).run();
    }

    /** The guide overlay on screen: returns its title after tapping its OK, or null when none shows. */
    private static String nextGuide(MainActivity main) {
        idle(400);
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof GuideOverlay) {
                View overlay = content.getChildAt(i);
                String title = ((TextView) overlay.findViewById(R.id.guide_title)).getText().toString();
                overlay.findViewById(R.id.guide_ok).performClick();
                return title;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverState(String field, int index) throws Exception {
        Field store = server.getClass().getDeclaredField("store");
        store.setAccessible(true);
        Object state = store.get(server);
        Field f = state.getClass().getDeclaredField(field);
        f.setAccessible(true);
        Object value = f.get(state);
        return index < 0 ? (Map<String, Object>) value : ((List<Map<String, Object>>) value).get(index);
    }

    @Test
    public void tabsListTheDevicesAndRebuildOnBroadcasts() {
        MainActivity main = logInAs(true);
        RecyclerView all = tab(main, 0);
        assertTrue(names(all).containsAll(List.of("Peugeot 206", "Volvo truck", "Motorbike")));
        View truck = row(all, "Volvo truck");
        assertEquals(main.getString(R.string.heavy_vehicle), ((TextView) truck.findViewById(R.id.l_type)).getText().toString());
        assertEquals("Plate: 45C678-22", ((TextView) truck.findViewById(R.id.l_pelak)).getText().toString());
        assertTrue(((TextView) truck.findViewById(R.id.tv_l_expire)).getText().toString().startsWith(main.getString(R.string.end_of_credit)));
        assertEquals(R.drawable.ico_offline, shadowOf(((ImageView) truck.findViewById(R.id.l_onlineStatus)).getDrawable()).getCreatedFromResId());
        assertTrue(row(all, "Motorbike").findViewById(R.id.l_expireText).isShown());
        assertFalse(truck.findViewById(R.id.l_expireText).isShown());

        tapRow(all, "Peugeot 206");
        int at = indexOf(all, "Peugeot 206");
        for (int i = 1; i <= 4; i++) {
            System.out.println("action row: " + ((TextView) all.getChildAt(at + i).findViewById(R.id.l_childText)).getText());
        }
        assertEquals(at + 2, indexOf(all, main.getString(R.string.replay)));
        assertEquals(at + 4, indexOf(all, main.getString(R.string.safe_zone)));

        List<String> online = names(tab(main, 1));
        assertTrue(online.containsAll(List.of("Peugeot 206", "Motorbike")) && !online.contains("Volvo truck"));
        List<String> offline = names(tab(main, 2));
        assertTrue(offline.contains("Volvo truck") && !offline.contains("Peugeot 206"));

        // The remote icon of a device with a remote (the truck, offline) asks for a rebuild on the All tab.
        ViewPager pager = main.findViewById(R.id.pager);
        Object before = pager.getAdapter();
        row(all = tab(main, 0), "Volvo truck").findViewById(R.id.img_remote_xt).performClick();
        idle(300);
        assertEquals(main.getString(R.string.connected_server), ShadowToast.getTextOfLatestToast());
        assertTrue(pager.getAdapter() != before && pager.getCurrentItem() == 0);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("OfflineDeviceFragment"));
        idle(300);
        assertEquals(2, pager.getCurrentItem());
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("OnlineDeviceFragment"));
        idle(300);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void rowActionsCheckExpiryConnectionAndModel() throws Exception {
        MainActivity main = logInAs(true);
        RecyclerView all = tab(main, 0);
        rowAction(main, all, "Motorbike", R.string.setting);
        assertEquals(main.getString(R.string.device_expired), ShadowToast.getTextOfLatestToast());
        rowAction(main, all, "Volvo truck", R.string.safe_zone);
        assertEquals(main.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
        rowAction(main, all, "Volvo truck", R.string.control);
        assertEquals(main.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
        assertNull(shown(main));

        rowAction(main, all, "Peugeot 206", R.string.control);
        assertTrue(shown(main) instanceof ControlFragment);
        assertEquals(main.getString(R.string.control), ((TextView) main.findViewById(R.id.toolbar_main_title)).getText().toString());
        assertEquals(5, ((DeviceInformation) shown(main).getArguments().getSerializable("item")).getPkId().intValue());
        main.onBackPressed();
        idle(300);
        assertNull(shown(main));

        // The server now reports a model that has no control commands.
        Map<String, Object> peugeot = serverState("devices", 0);
        try {
            peugeot.put("modelName", "ZX-9");
            refreshTick(main);
            waitUntil(() -> "ZX-9".equals(DeviceInformation.getDeviceWithId(main, 5).getModelName()));
            idle(300);
            rowAction(main, all = tab(main, 0), "Peugeot 206", R.string.control);
            assertEquals(main.getString(R.string.err_message_device_is_not_defined_for_control), ShadowToast.getTextOfLatestToast());
            assertNull(shown(main));
        } finally {
            peugeot.put("modelName", "X3");
        }
    }
}
