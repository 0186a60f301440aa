/*
 * Drives the logged-in main screen under Robolectric and checks what it shows, stores and starts.
 * Each test logs in through logInAs and then works the screen only through taps, touches,
 * broadcasts and the drawer. It checks rows, toasts, started activities and stored settings. The
 * private helpers build on one another: tab taps a tab and finds that page's list, names reads the
 * visible rows, row and tapRow find and touch one, and rowAction combines them to reach an action
 * under an expanded device. Every interaction is followed by idling the main looper, so posted
 * work and animations finish before the checks. Tests that change the server's data put the old
 * value back in a finally block.
 */
package com.project.xenotictracker.view.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.NotificationDetailNeshanActivity;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.fragment.*;
import com.project.xenotictracker.widget.SmoothCheckBox;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.*;

import api.ApiClient;
import events.RouteEvent;
import guide.GuideOverlay;
import util.AppSettings;

/** The main screen (device tabs and rows, selection, refresh, drawer, update, tour, launch links). */
@Config(qualifiers = "w400dp-h1200dp")
public class MainScreenTest extends AppTest {
    /**
     * Sets whether the shadowed package manager reports telephony, then logs in. A device with
     * telephony uses the phone account and one without uses the email account; the two accounts
     * see different device lists, drawer entries and profile texts below.
     */
    private MainActivity logInAs(boolean byPhone) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, byPhone);
        return byPhone ? logIn(PHONE_USER, PHONE_PASSWORD) : logIn(EMAIL_USER, EMAIL_PASSWORD);
    }

    /**
     * Advances the main looper's clock by ms milliseconds, running every task and delayed post
     * that falls due in that span. Animations and posted UI updates in these tests only complete
     * through this.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One tick of the minute refresh timer; returns when the tabs have been rebuilt. */
    private static void refresh(MainActivity main) throws Exception {
        // The adapter object held before the tick is the signal: a rebuild sets a different
        // adapter, so the wait ends at the first change rather than after a fixed delay.
        ViewPager pager = main.findViewById(R.id.pager);
        Object before = pager.getAdapter();
        ((TimerTask) field(main, "refreshTask")).run();
        // Each poll lets 50 ms of looper time pass, so that callbacks from the fetch can run
        // between checks.
        waitUntil(() -> {
            idle(50);
            return pager.getAdapter() != before;
        });
    }

    /** Taps tab i (0 All, 1 Online, 2 Offline) and returns its list. */
    private static RecyclerView tab(MainActivity main, int i) {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabIndicator)).getChildAt(0)).getChildAt(i).performClick();
        // 300 ms lets the pager switch pages and lay out the new page before its fragment is
        // looked up.
        idle(300);
        // Pages are found by a tag built from the pager id and the position, so tab 2's tag ends
        // in ":2". The page must already be attached, which the idle above allows.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
        return page.getView().findViewById(R.id.recycler_view);
    }

    /**
     * Reads only the rows currently laid out as children, top to bottom, so rows scrolled off
     * screen are missed; the tall screen from the Config qualifier keeps the test devices in view.
     * A row without l_name is taken as an action row and is reported by its child text plus "
     * (action)", for example "Control (action)".
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.l_name);
            names.add(name == null ? ((TextView) list.getChildAt(i).findViewById(R.id.l_childText)).getText() + " (action)" : name.getText().toString());
        }
        return names;
    }

    /**
     * Fails with the visible names in the message when the device is absent. With duplicate names,
     * the first match wins.
     */
    private static View row(RecyclerView list, String name) {
        assertTrue(name + " in " + names(list), names(list).contains(name));
        return list.getChildAt(names(list).indexOf(name));
    }

    /**
     * Joins the texts of the given views in order, each followed by '|', so two ids give "a|b|".
     * The assertions compare whole strings in this form, trailing bar included. Each id must name
     * a TextView in row, or the cast fails.
     */
    private static String texts(View row, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(((TextView) row.findViewById(id)).getText()).append('|');
        }
        return texts.toString();
    }

    /** A finger tap on a device row, which expands or collapses it. */
    private static void tapRow(RecyclerView list, String name) {
        View row = row(list, name);
        // The touch goes to the row's centre in list coordinates, because getLeft and getTop are
        // measured from the list that receives the event.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, with no movement in between, is read as
        // a tap rather than a scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms lets the expand or collapse finish, so the action rows are there or gone before
        // the next lookup.
        idle(500);
    }

    /** Expands the device's row, taps one of its actions and collapses the row again. */
    private static void rowAction(MainActivity main, RecyclerView list, String device, int action) {
        tapRow(list, device);
        List<String> names = names(list);
        // The search starts at the device's own row, so an action with the same name under another
        // expanded row above it is not chosen. For example, with the device at child 2 and its
        // "Setting (action)" at offset 1 in the sublist, the click goes to child 3. The action
        // must be among the visible rows after expanding.
        int at = names.indexOf(device) + names.subList(names.indexOf(device), names.size()).indexOf(main.getString(action) + " (action)");
        list.getChildAt(at).findViewById(R.id.l_container).performClick();
        idle(300);
        // Tapping the device again collapses it, so later name lists hold only device rows.
        tapRow(list, device);
    }

    /**
     * Null means no extra screen is open over the device list; the tests rely on this after back
     * or home.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens or closes the drawer with the toolbar's menu icon; frames are drawn so that it slides. */
    private static void drawer(MainActivity main, boolean open) {
        // Drawing the decor view into an offscreen bitmap sized to the configured 400x1200 screen
        // moves the drawer's slide forward one frame at a time.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 1200, Bitmap.Config.ARGB_8888));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // 80 frames of 16 ms, about 1.3 s, with the click at frame 40: the first 40 frames let an
        // earlier slide settle and the last 40 let this one finish. The click happens only when
        // the drawer is not already in the wanted state, so asking for the current state leaves
        // the drawer as it is.
        for (int i = 0; i < 80; i++) {
            if (i == 40 && drawer.isDrawerOpen(Gravity.START) != open) {
                click(main, R.id.toolbar_main_right_icon);
            }
            idle(16);
            main.getWindow().getDecorView().draw(canvas);
        }
        assertEquals(open, drawer.isDrawerOpen(Gravity.START));
    }

    /** The drawer row with this title, or null. */
    private static View entry(MainActivity main, int title) {
        // Rows without a menu_title view are skipped. Titles are compared with contentEquals
        // because getText returns a CharSequence that may not be a String.
        ListView list = main.findViewById(R.id.listview_drawer);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.menu_title);
            if (t != null && main.getString(title).contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Opens the drawer, clicks the entry, gives the screen 1000 ms to react and closes the drawer
     * again. An absent title makes entry return null, so the click fails here.
     */
    private static void choose(MainActivity main, int title) {
        drawer(main, true);
        entry(main, title).performClick();
        idle(1000);
        drawer(main, false);
    }

    /** Taps a button of the dialog on screen. */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The latest dialog must be an AlertDialog; 100 ms lets the button's handlers run.
        idle(100);
    }

    /** The guide overlay on screen: checks it frames a view, taps OK and returns its title; null when none shows. */
    private static String nextGuide(MainActivity main) {
        // 400 ms lets a pending guide be added to the content view. Only the first overlay among
        // the children is answered. Its title is read after OK from the view found before, so the
        // title can still be read if the overlay leaves.
        idle(400);
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof GuideOverlay) {
                View overlay = content.getChildAt(i);
                // Each guide must show its highlight frame, which marks the view it explains.
                assertEquals(View.VISIBLE, overlay.findViewById(R.id.guide_highlight).getVisibility());
                overlay.findViewById(R.id.guide_ok).performClick();
                return ((TextView) overlay.findViewById(R.id.guide_title)).getText().toString();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverDevice(int index) throws Exception {
        // Reaches into the test server's device list by position. The returned map is the element
        // held in that list, so changes made through it reach the server's later answers, and
        // callers restore them.
        return ((List<Map<String, Object>>) field(field(server, "store"), "devices")).get(index);
    }

    @Test
    public void tabsListTheDevicesAndRebuildOnBroadcasts() {
        MainActivity main = logInAs(true);
        RecyclerView all = tab(main, 0);
        View truck = row(all, "Volvo truck");
        // The truck row shows type, plate and the credit label. Only the start of the string is
        // checked, so whatever follows the label is not compared.
        assertTrue(texts(truck, R.id.l_type, R.id.l_pelak, R.id.tv_l_expire).startsWith("Heavy vehicle|Plate: 45C678-22|End of credit:"));
        // The status icon is identified by the resource it was created from: ico_offline for this
        // offline truck.
        assertEquals(R.drawable.ico_offline, shadowOf(((ImageView) truck.findViewById(R.id.l_onlineStatus)).getDrawable()).getCreatedFromResId());
        assertFalse(truck.findViewById(R.id.l_expireText).isShown());
        // The expiry text shows on the motorbike, whose credit has ended, and stays hidden on the
        // truck.
        assertTrue(row(all, "Motorbike").findViewById(R.id.l_expireText).isShown());
        assertTrue(row(all, "Peugeot 206").isShown());

        tapRow(all, "Peugeot 206");
        List<String> names = names(all);
        int at = names.indexOf("Peugeot 206");
        // Expanding the car row inserts exactly four action rows right after it, in the order
        // Setting, Replay, Control, Safe zone.
        assertEquals(List.of("Setting (action)", "Replay (action)", "Control (action)", "Safe zone (action)"), names.subList(at + 1, at + 5));

        // Online and Offline split the devices: the car and the motorbike are online, and the
        // truck is offline.
        List<String> online = names(tab(main, 1));
        assertTrue(online.containsAll(List.of("Peugeot 206", "Motorbike")) && !online.contains("Volvo truck"));
        List<String> offline = names(tab(main, 2));
        assertTrue(offline.contains("Volvo truck") && !offline.contains("Peugeot 206"));

        // The truck's remote icon (it is offline) gives the message and rebuilds the tabs on All.
        ViewPager pager = main.findViewById(R.id.pager);
        // The adapter is kept so that the check below can see that the tap replaced it.
        Object before = pager.getAdapter();
        row(tab(main, 0), "Volvo truck").findViewById(R.id.img_remote_xt).performClick();
        idle(300);
        assertEquals(main.getString(R.string.connected_server), ShadowToast.getTextOfLatestToast());
        assertTrue(pager.getAdapter() != before && pager.getCurrentItem() == 0);
        // Broadcasts whose actions are named after the tab fragments move the pager: the offline
        // one goes to page 2 and the online one to page 1.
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
        // Setting on the expired motorbike is refused with the expiry message.
        rowAction(main, all, "Motorbike", R.string.setting);
        assertEquals(main.getString(R.string.device_expired), ShadowToast.getTextOfLatestToast());
        rowAction(main, all, "Volvo truck", R.string.safe_zone);
        assertEquals(main.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
        // Control on the motorbike and then on the truck; only the truck's offline message is
        // checked, and neither action opens a screen.
        rowAction(main, all, "Motorbike", R.string.control);
        rowAction(main, all, "Volvo truck", R.string.control);
        assertEquals(main.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
        assertNull(shown(main));

        // Control on the online car opens ControlFragment, sets the toolbar title to Control and
        // passes the device as the serializable "item"; the car's pkId is 5.
        rowAction(main, all, "Peugeot 206", R.string.control);
        assertTrue(shown(main) instanceof ControlFragment);
        assertEquals(main.getString(R.string.control) + "|", texts(main.getWindow().getDecorView(), R.id.toolbar_main_title));
        assertEquals(5, ((DeviceInformation) shown(main).getArguments().getSerializable("item")).getPkId().intValue());
        // Back closes the control screen and returns to the bare device list.
        main.onBackPressed();
        idle(300);
        assertNull(shown(main));

        // The server now reports a model that has no control commands.
        Map<String, Object> peugeot = serverDevice(0);
        try {
            peugeot.put("modelName", "ZX-9");
            refresh(main);
            rowAction(main, tab(main, 0), "Peugeot 206", R.string.control);
            assertEquals(main.getString(R.string.err_message_device_is_not_defined_for_control), ShadowToast.getTextOfLatestToast());
            assertNull(shown(main));
        } finally {
            peugeot.put("modelName", "X3");
        }
    }

    @Test
    public void selectedDevicesAreStoredKeptByTheRefreshAndRouted() throws Exception {
        MainActivity main = logInAs(false);
        RecyclerView all = tab(main, 0);
        // After one click on each check box, the stored selection has the family car, id 8, and
        // not the taxi, id 10. The selection is read back from the stored DeviceInformation
        // records by pkId.
        row(all, "Taxi").findViewById(R.id.l_parentCheck).performClick();
        row(all, "Family car").findViewById(R.id.l_parentCheck).performClick();
        idle(300);
        assertFalse(DeviceInformation.getDeviceWithId(main, 10).getSelected());
        assertTrue(DeviceInformation.getDeviceWithId(main, 8).getSelected());

        // The refresh rebuilds the rows from the server, yet the check boxes still follow the
        // stored selection.
        refresh(main);
        all = tab(main, 0);
        assertTrue(((SmoothCheckBox) row(all, "Family car").findViewById(R.id.l_checkbox)).isChecked());
        assertFalse(((SmoothCheckBox) row(all, "Taxi").findViewById(R.id.l_checkbox)).isChecked());

        // With this map provider set, the direction button starts the routing activity for that
        // provider.
        AppSettings.setMapProvider(main, "neshan");
        click(main, R.id.directionBtn);
        assertEquals(RoutingNeshanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The selected devices travel as a sticky RouteEvent. Removing it reads it and keeps it
        // from reaching later tests. Only the family car, id 8, is routed, and the main screen
        // finishes.
        List<DeviceInformation> route = EventBus.getDefault().removeStickyEvent(RouteEvent.class).devices;
        assertEquals(1, route.size());
        assertEquals(8, route.get(0).getPkId().intValue());
        assertTrue(main.isFinishing());
    }

    @Test
    public void refreshFetchesTheListAndKeepsADeviceWithoutLocation() throws Exception {
        MainActivity main = logInAs(false);
        // Another phone of this user adds a tracker that has never reported a location.
        assertEquals(200, ApiClient.getInstance().addDevice(13, "Delivery van", "other", "358899059999992",
                "09351110009", "", "", "", "", "").execute().code());
        assertFalse(names(tab(main, 0)).contains("Delivery van"));
        refresh(main);
        assertTrue(names(tab(main, 0)).containsAll(List.of("Family car", "School bus", "Taxi", "Delivery van")));
        // Having no location, the new device is listed under Offline.
        assertTrue(names(tab(main, 2)).contains("Delivery van"));

        // A screen that is closed for good stops its minute refresh.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        Timer timer = (Timer) field(closed.get(), "refreshTimer");
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1));
    }

    @Test
    public void drawerEntriesOpenWhatTheySay() {
        // The new-notification flag is set before login, so the notification entry is drawn in
        // 0xffff004d. After the notification screen has been opened, it turns black_light.
        AppSettings.setHasNewNotification(RuntimeEnvironment.getApplication(), true);
        MainActivity main = logInAs(true);
        drawer(main, true);
        // The phone account sees the maps and SIM recharge entries and no delete-account entry;
        // the email account in the exit test has that entry.
        assertTrue(entry(main, R.string.maps) != null && entry(main, R.string.recharge_sim_card) != null);
        assertNull(entry(main, R.string.log_delete_account));
        assertEquals("Ali Rezaei|09121234567|", texts(main.getWindow().getDecorView(), R.id.profileName, R.id.profileNickName));
        assertEquals(0xffff004d, ((TextView) entry(main, R.string.notif).findViewById(R.id.menu_title)).getCurrentTextColor());
        drawer(main, false);

        // The maps entry asks with a dialog: the negative button leaves the map setting off, and
        // the positive one turns it on.
        choose(main, R.string.maps);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(AppSettings.isGoogleMap(main) || AppSettings.isGoogleMap(main));
        choose(main, R.string.maps);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppSettings.isGoogleMap(main) && AppSettings.isGoogleMap(main));

        choose(main, R.string.notif);
        assertTrue(shown(main) instanceof NotificationFragment);
        drawer(main, true);
        assertEquals(main.getColor(R.color.black_light), ((TextView) entry(main, R.string.notif).findViewById(R.id.menu_title)).getCurrentTextColor());
        drawer(main, false);

        // Each entry and the fragment class it must show are paired by index.
        int[] entries = {R.string.support, R.string.recharge_sim_card, R.string.buy, R.string.contact_us, R.string.languages};
        Class<?>[] screens = {TicketListFragment.class, RechargeFragment.class, FragmentBuyAccount.class,
                ContactUsFragment.class, SelectLanguageFragment.class};
        for (int i = 0; i < entries.length; i++) {
            choose(main, entries[i]);
            assertTrue(main.getString(entries[i]), screens[i].isInstance(shown(main)));
        }
        // Home clears the content frame and restores the device-list title.
        choose(main, R.string.home);
        assertNull(shown(main));
        assertEquals(main.getString(R.string.list_of_device) + "|", texts(main.getWindow().getDecorView(), R.id.toolbar_main_title));

        // This version is the server's current one.
        choose(main, R.string.update);
        // With the installed version equal to the server's, the update entry answers only with
        // update_txt.
        waitUntil(() -> main.getString(R.string.update_txt).equals(ShadowToast.getTextOfLatestToast()));

        drawer(main, true);
        // The profile button in the open drawer opens EditProfileFragment.
        click(main, R.id.btnShowProfile);
        assertTrue(shown(main) instanceof EditProfileFragment);
    }

    @Test
    public void exitAndDeleteAccountLogOutOnTheServer() throws Exception {
        MainActivity main = logInAs(true);
        // The token is kept so the server can be asked with it after logout.
        String token = AppSettings.getToken(main);
        try {
            // With the client pointed at a local port where nothing listens, logout fails. The
            // screen must then stay open, show server_problem_try_again and remove its loading
            // dialog. The finally block points the client back at the server even if the wait
            // fails.
            clientAt("http://127.0.0.1:1/");  // no server answers there
            choose(main, R.string.log_out);
            answer(AlertDialog.BUTTON_POSITIVE);
            waitUntil(() -> main.getString(R.string.server_problem_try_again).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            clientAt(server.url());
        }
        assertFalse(main.isFinishing() || ((DialogFragment) field(main, "loadingDialog")).isAdded());
        choose(main, R.string.log_out);
        answer(AlertDialog.BUTTON_POSITIVE);
        // A real logout finishes the screen and starts exactly one activity, the login screen. It
        // also clears stored devices, user info and the logged-in flag.
        waitUntil(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(DeviceInformation.getAll(main).isEmpty() && UserInfoModel.getAll(main).isEmpty() && !AppSettings.isLoggedIn(main));
        // The old token now gets 401, showing that the logout reached the server.
        assertEquals(401, ApiClient.getInstance().getUserDevices(12, token).execute().code());
        // The bank's link back opens the main screen though no user is stored now.
        openLink("xenotictracker://payment?status=1000&authority=A17");
        assertTrue(ShadowToast.showedToast(main.getString(R.string.payments_successfully)));

        MainActivity second = logInAs(false);
        drawer(second, true);
        assertEquals("Sara Karimi|sara@example.com|", texts(second.getWindow().getDecorView(), R.id.profileName, R.id.profileNickName));
        drawer(second, false);
        choose(second, R.string.log_delete_account);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(second::isFinishing);
        Intent page = shadowOf(second).getNextStartedActivity();
        // Delete account first opens the account deletion page with ACTION_VIEW and then starts
        // the login screen, in that order.
        assertEquals(Intent.ACTION_VIEW + " https://service.example/delete/account", page.getAction() + " " + page.getDataString());
        assertEquals(LoginActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(DeviceInformation.getAll(second).isEmpty());
    }

    @Test
    public void updateCheckOffersANewerVersion() throws Exception {
        // The server's app record. A versionCode of 131 is above the value restored afterwards,
        // which the drawer test treats as current, so the check at login offers an update.
        Map<String, Object> app = (Map<String, Object>) field(field(server, "store"), "app");
        try {
            app.put("versionCode", 131);
            MainActivity main = logInAs(false);
            // The login's update check shows a dialog holding the server's release note.
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals("Faster device list and new alarm settings.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            answer(AlertDialog.BUTTON_POSITIVE);
            Intent open = shadowOf(main).getNextStartedActivity();
            // Accepting opens the server's app/latest page and records that the update was opened.
            assertEquals(Intent.ACTION_VIEW + " " + server.url() + "app/latest", open.getAction() + " " + open.getDataString());
            assertTrue(AppSettings.isUpdateOpened(main));
        } finally {
            app.put("versionCode", 130);
        }
    }

    @Test
    public void firstRunTourShowsEachGuideOnceAndTheLinkRestartsIt() throws Exception {
        MainActivity main = logInAs(true);
        List<String> seen = new ArrayList<>();
        // Answers guides until none appears within nextGuide's 400 ms wait and collects their
        // titles in order.
        for (String guide = nextGuide(main); guide != null; guide = nextGuide(main)) {
            seen.add(guide);
        }
        List<String> tour = new ArrayList<>();
        // The expected first-run tour: ten guides in this order.
        for (int id : new int[]{R.string.guide_notification_title, R.string.guide_open_menu_title,
                R.string.guide_select_device_title, R.string.guide_device_menu_title, R.string.guide_device_setting_title,
                R.string.guide_device_replay_title, R.string.guide_device_control_title,
                R.string.guide_device_safe_zone_title, R.string.guide_add_device_title, R.string.guide_direction_title}) {
            tour.add(main.getString(id));
        }
        assertEquals(tour, seen);
        // Refresh and row actions work again.
        refresh(main);
        // After the tour, the refresh and the Setting action work again, opening SettingFragment.
        rowAction(main, tab(main, 0), "Peugeot 206", R.string.setting);
        assertTrue(shown(main) instanceof SettingFragment);

        EventBus.getDefault().unregister(main); // what its onPause does when the new start comes to the front
        MainActivity again = (MainActivity) launch();
        // A second launch starts no tour.
        assertNull(nextGuide(again));
        choose(again, R.string.support);
        // The first drawer opening after the tour points at the profile button.
        assertEquals(again.getString(R.string.guide_profile_menu_title), nextGuide(again));
        // The guide link replays the guide for the screen now shown: the ticket list's guide, the
        // safe zone guide on that screen, and the tour from its first step on the device list.
        click(again, R.id.tv_guide);
        assertEquals(again.getString(R.string.guide_ticket_title), nextGuide(again));
        choose(again, R.string.home);
        rowAction(again, tab(again, 0), "Peugeot 206", R.string.safe_zone);
        click(again, R.id.tv_guide);
        assertEquals(again.getString(R.string.guide_device_safe_zone_title), nextGuide(again));
        again.onBackPressed();
        idle(300);
        click(again, R.id.tv_guide);
        assertEquals(tour.get(0), nextGuide(again));
    }

    @Test
    public void launchLinksShowThePaymentResultAndOpenStoredScreens() {
        MainActivity main = logInAs(false);
        // Status 1000 shows the success message. A return with no status shows the failure
        // message.
        assertEquals(main.getString(R.string.payments_successfully), openLink("xenotictracker://payment?status=1000&authority=A17"));
        // The stand-in gateway links back without a status: nothing was paid.
        assertEquals(main.getString(R.string.payment_failed), openLink("xenotictracker://payment?authority=A17"));

        // What a push message stores for the next start.
        SharedPreferences.Editor push = main.getSharedPreferences("app_settings", 0).edit();
        push.putBoolean("open_notification", true).putInt("notification_id", 911).putString("map_provider", "neshan").commit();
        // The notification flag starts the detail activity with the stored id, 911, as its "id"
        // extra.
        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(NotificationDetailNeshanActivity.class.getName() + " 911", next.getComponent().getClassName() + " " + next.getIntExtra("id", 0));

        push.putBoolean("open_notification", false).putBoolean("open_news", true).putInt("news_id", 2).commit();
        next = shadowOf(launch()).getNextStartedActivity();
        // The news flag starts the news detail activity with "newsId" 2.
        assertEquals(FragmentDetailNotificationActivity.class.getName() + " 2", next.getComponent().getClassName() + " " + next.getIntExtra("newsId", 0));

        push.putBoolean("open_news", false).putBoolean("open_ticket", true).putInt("ticket_id", 1).commit();
        // The ticket flag opens AddTicketFragment inside the new main screen instead of starting
        // another activity.
        assertTrue(shown((MainActivity) launch()) instanceof AddTicketFragment);
    }

    /** Opens a link as the browser does: resolved through the manifest to the screen that takes it. */
    private String openLink(String link) {
        // ACTION_VIEW with CATEGORY_BROWSABLE is how a browser opens a link, and the manifest must
        // route it to MainActivity. The activity is then built with this intent. After 300 ms the
        // latest toast is returned; if this launch showed none, an earlier toast comes back.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        opened(Robolectric.buildActivity(MainActivity.class, view).setup().get());
        idle(300);
        return ShadowToast.getTextOfLatestToast();
    }
}
