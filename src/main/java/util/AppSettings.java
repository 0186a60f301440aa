/*
 * Every public method reads or writes keys of one private SharedPreferences file, mostly through
 * the typed helpers, which supply a default when a key is absent. Setters use apply, so a value is
 * readable at once in this process while the disk write happens later. Several getters fall back
 * to values other than false, zero or empty, such as "en", "first", "google", 3, 1 and true, and
 * these are what a fresh install sees.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class AppSettings {

    /**
     * This is the file name of the store; MODE_PRIVATE limits access to this app's own user id.
     */
    private static final String PREFS = "app_settings";

    /**
     * These strings are the names under which values sit in the file: changing one leaves older
     * stored values unread, and the getter falls back to its default.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_USER_LANGUAGE = "user_language";
    private static final String KEY_CURRENT_FRAGMENT = "current_fragment";
    private static final String KEY_ACTIVITY_STATE = "activity_state";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_PLAYBACK_MONTH_COUNT = "playback_month_count";
    private static final String KEY_PLAYBACK_MAX_WEEK = "playback_max_week";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USER_PK_ID = "user_pk_id";
    private static final String KEY_SESSION_ACTIVE = "session_active";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_DEVICE_SELECTED = "device_selected";
    private static final String KEY_DEVICE_CONNECTED = "device_connected";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_MAP_PROVIDER = "map_provider";
    private static final String KEY_DARK_MODE = "dark_mode";
    private static final String KEY_NEW_NOTIFICATION = "new_notification";
    private static final String KEY_OPEN_NOTIFICATION = "open_notification";
    private static final String KEY_OPEN_NEWS = "open_news";
    private static final String KEY_OPEN_TICKET = "open_ticket";
    private static final String KEY_NOTIFICATION_ID = "notification_id";
    private static final String KEY_NEWS_ID = "news_id";
    private static final String KEY_TICKET_ID = "ticket_id";
    private static final String KEY_TICKET_TITLE = "ticket_title";
    private static final String KEY_UPDATE_OPENED = "update_opened";
    private static final String KEY_SELECTION_REQUIRED = "selection_required";
    private static final String KEY_ROUTE_FROM_MAIN = "route_from_main";
    /**
     * The guide flags are separate booleans, one per screen or step, so each step can be marked
     * shown on its own; the finished and started keys cover the tour as a whole.
     */
    private static final String KEY_GUIDE_FINISHED = "guide_finished";
    private static final String KEY_GUIDE_STARTED = "guide_started";
    private static final String KEY_NOTIFICATION_GUIDE = "notification_guide_shown";
    private static final String KEY_MENU_GUIDE = "menu_guide_shown";
    private static final String KEY_ADD_DEVICE_GUIDE = "add_device_guide_shown";
    private static final String KEY_DIRECTION_GUIDE = "direction_guide_shown";
    private static final String KEY_DEVICE_GUIDE = "device_guide_shown";
    private static final String KEY_PROFILE_GUIDE = "profile_guide_shown";
    private static final String KEY_SETTING_GUIDE = "setting_guide_shown";
    private static final String KEY_REPLAY_GUIDE = "replay_guide_shown";
    private static final String KEY_CONTROL_GUIDE = "control_guide_shown";
    private static final String KEY_SAFE_ZONE_GUIDE = "safe_zone_guide_shown";
    private static final String KEY_DEVICE_MENU_GUIDE = "device_menu_guide_shown";

    /** The map provider value that picks the Google Maps screens; "neshan" picks the Neshan ones. */
    private static final String MAP_GOOGLE = "google";

    /**
     * This is called on every access; Android hands back the same cached instance for a given file
     * name within a process, so the file is not reread each time.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns defaultValue only when the key is absent; a value of another type stored under the
     * key makes SharedPreferences throw ClassCastException.
     */
    private static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    /**
     * apply updates the in-memory copy immediately and writes to disk in the background, with no
     * result; a following get returns the new value.
     */
    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Defaults to 0, which is what the user pk id and the notification, news and ticket ids read
     * as until something stores them.
     */
    private static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    private static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    // Session token

    public static void setToken(Context context, String token) {
        // Overwrites any earlier token; SharedPreferences treats a null value as removal of the
        // key, after which getToken returns empty again.
        putString(context, KEY_TOKEN, token);
    }

    public static String getToken(Context context) {
        // Empty until setToken stores a value; RemoteDialog sends whatever this returns, the empty
        // default included.
        return getString(context, KEY_TOKEN, "");
    }

    // Language

    public static String getLanguage(Context context) {
        // Falls back to "en", which LocaleHelper then applies when nothing has been stored.
        return getString(context, KEY_LANGUAGE, "en");
    }

    public static void setAppLanguage(Context context, String language) {
        // After this call shouldUseServerLanguage returns false, and the next LocaleHelper.wrap
        // applies the new language.
        putString(context, KEY_LANGUAGE, language);
    }

    /** True until a language has been chosen on this device; then the server's one is taken. */
    public static boolean shouldUseServerLanguage(Context context) {
        // This tests presence, not value: after any setAppLanguage call it stays false, since no
        // method here removes the key.
        return !prefs(context).contains(KEY_LANGUAGE);
    }

    public static void setUserLanguage(Context context, String language) {
        putString(context, KEY_USER_LANGUAGE, language);
    }

    public static String getUserLanguage(Context context) {
        // Kept apart from the app language key, so storing one never changes the other.
        return getString(context, KEY_USER_LANGUAGE, "");
    }

    // Current screen: a fragment class name, or "first" for the main list

    public static void setCurrentFragment(Context context, String screen) {
        putString(context, KEY_CURRENT_FRAGMENT, screen);
    }

    public static String getCurrentFragment(Context context) {
        // "first" is the default, so a fresh install reports the main list as the current screen.
        return getString(context, KEY_CURRENT_FRAGMENT, "first");
    }

    public static void setActivityState(Context context, String state) {
        putString(context, KEY_ACTIVITY_STATE, state);
    }

    public static String getStatus(Context context) {
        // Reads the key that setActivityState writes; empty until it has been set.
        return getString(context, KEY_ACTIVITY_STATE, "");
    }

    // Login data

    public static void setLoggedIn(Context context, boolean loggedIn) {
        putBoolean(context, KEY_LOGGED_IN, loggedIn);
    }

    public static boolean isLoggedIn(Context context) {
        // Defaults to false, so a fresh install reads as logged out.
        return getBoolean(context, KEY_LOGGED_IN, false);
    }

    public static void setPlayBackMonthCount(Context context, Integer count) {
        // The Integer is unboxed for putInt, so a null count throws NullPointerException; the same
        // holds for setPlayBackMaxWeek and setUserPkId.
        putInt(context, KEY_PLAYBACK_MONTH_COUNT, count);
    }

    /** How many months back a track can be replayed; 3 until a login has stored the user's. */
    public static int getPlayBackMonthCount(Context context) {
        // Example: a stored 6 overrides the 3 here, while a stored 0 is returned as 0 and not
        // replaced by 3, since the default applies only to an absent key.
        return getInt(context, KEY_PLAYBACK_MONTH_COUNT, 3);
    }

    public static void setPlayBackMaxWeek(Context context, Integer weeks) {
        putInt(context, KEY_PLAYBACK_MAX_WEEK, weeks);
    }

    /** How many weeks one replay may span; 1 until a login has stored the user's. */
    public static int getPlayBackMaxWeek(Context context) {
        return getInt(context, KEY_PLAYBACK_MAX_WEEK, 1);
    }

    public static void setUsername(Context context, String username) {
        putString(context, KEY_USERNAME, username);
    }

    public static void setPassword(Context context, String password) {
        putString(context, KEY_PASSWORD, password);
    }

    public static String getPassword(Context context) {
        return getString(context, KEY_PASSWORD, "");
    }

    public static void setUserPkId(Context context, Integer pkId) {
        putInt(context, KEY_USER_PK_ID, pkId);
    }

    public static Integer getUserId(Context context) {
        // The stored int is boxed on return, and an unset id comes back as 0, never null.
        return getInt(context, KEY_USER_PK_ID);
    }

    public static void setSessionActive(Context context, boolean active) {
        putBoolean(context, KEY_SESSION_ACTIVE, active);
    }

    /** The push token sent with a mobile login; empty while no push service has stored one. */
    public static String getDeviceId(Context context) {
        return getString(context, KEY_DEVICE_ID, "");
    }

    public static void setPhone(Context context, String phone) {
        putString(context, KEY_PHONE, phone);
    }

    public static void setDeviceSelected(Context context, boolean selected) {
        putBoolean(context, KEY_DEVICE_SELECTED, selected);
    }

    public static void setDeviceConnected(Context context, boolean connected) {
        putBoolean(context, KEY_DEVICE_CONNECTED, connected);
    }

    public static void setFirstLaunch(Context context, boolean firstLaunch) {
        putBoolean(context, KEY_FIRST_LAUNCH, firstLaunch);
    }

    // Map

    public static String getMapProvider(Context context) {
        // An absent provider reads as "google", so isGoogleMap is true on a fresh install; any
        // other stored string makes it false.
        return getString(context, KEY_MAP_PROVIDER, MAP_GOOGLE);
    }

    public static void setMapProvider(Context context, String provider) {
        putString(context, KEY_MAP_PROVIDER, provider);
    }

    public static boolean isGoogleMap(Context context) {
        return MAP_GOOGLE.equals(getMapProvider(context));
    }

    public static boolean isDarkMode(Context context) {
        return getBoolean(context, KEY_DARK_MODE, false);
    }

    // Push flags: what a push message asked the next start to open

    public static boolean hasNewNotification(Context context) {
        // Push flags and ids default to false, 0 and empty, so a start with no stored push asks
        // for nothing to be opened.
        return getBoolean(context, KEY_NEW_NOTIFICATION, false);
    }

    public static void setHasNewNotification(Context context, boolean value) {
        putBoolean(context, KEY_NEW_NOTIFICATION, value);
    }

    public static boolean isOpenNotification(Context context) {
        return getBoolean(context, KEY_OPEN_NOTIFICATION, false);
    }

    public static void setOpenNotification(Context context, boolean value) {
        // The open flags persist until they are set to false again; a getter alone never clears
        // them.
        putBoolean(context, KEY_OPEN_NOTIFICATION, value);
    }

    public static boolean isOpenNews(Context context) {
        return getBoolean(context, KEY_OPEN_NEWS, false);
    }

    public static void setOpenNews(Context context, boolean value) {
        putBoolean(context, KEY_OPEN_NEWS, value);
    }

    public static boolean isOpenTicket(Context context) {
        return getBoolean(context, KEY_OPEN_TICKET, false);
    }

    /**
     * Writes the same open_ticket key that isOpenTicket reads, despite the differing method name.
     */
    public static void setNewTicketFlag(Context context, boolean value) {
        putBoolean(context, KEY_OPEN_TICKET, value);
    }

    public static int getNotificationId(Context context) {
        return getInt(context, KEY_NOTIFICATION_ID);
    }

    public static int getNewsId(Context context) {
        return getInt(context, KEY_NEWS_ID);
    }

    public static int getTicketId(Context context) {
        return getInt(context, KEY_TICKET_ID);
    }

    public static String getTicketTitle(Context context) {
        return getString(context, KEY_TICKET_TITLE, "");
    }

    // Main screen

    public static boolean isUpdateOpened(Context context) {
        // False until setUpdateOpened stores true; the value stays across restarts because it
        // lives in the file.
        return getBoolean(context, KEY_UPDATE_OPENED, false);
    }

    public static void setUpdateOpened(Context context, boolean value) {
        putBoolean(context, KEY_UPDATE_OPENED, value);
    }

    public static boolean isSelectionRequired(Context context) {
        // Unlike the other flags, this one defaults to true, so selection counts as required until
        // something stores false.
        return getBoolean(context, KEY_SELECTION_REQUIRED, true);
    }

    public static void setRouteFromMain(Context context, boolean value) {
        putBoolean(context, KEY_ROUTE_FROM_MAIN, value);
    }

    // Guide tour

    public static boolean isGuideDisabled(Context context) {
        // Reads the guide_finished key that setGuideFinished writes, so true here means the tour
        // was marked finished.
        return getBoolean(context, KEY_GUIDE_FINISHED, false);
    }

    public static void setGuideFinished(Context context, boolean value) {
        putBoolean(context, KEY_GUIDE_FINISHED, value);
    }

    public static boolean isGuideStarted(Context context) {
        // The started and finished flags are stored independently; nothing here sets one when the
        // other changes, so both can be true at once.
        return getBoolean(context, KEY_GUIDE_STARTED, false);
    }

    public static void setGuideStarted(Context context, boolean value) {
        putBoolean(context, KEY_GUIDE_STARTED, value);
    }

    public static boolean isNotificationGuideShown(Context context) {
        // Each step's shown flag defaults to false, so on a fresh install every step counts as not
        // yet shown.
        return getBoolean(context, KEY_NOTIFICATION_GUIDE, false);
    }

    public static void setNotificationGuideShown(Context context, boolean value) {
        putBoolean(context, KEY_NOTIFICATION_GUIDE, value);
    }

    public static boolean isMenuGuideShown(Context context) {
        return getBoolean(context, KEY_MENU_GUIDE, false);
    }

    public static void setMenuGuideShown(Context context, boolean value) {
        putBoolean(context, KEY_MENU_GUIDE, value);
    }

    public static boolean isAddDeviceGuideShown(Context context) {
        return getBoolean(context, KEY_ADD_DEVICE_GUIDE, false);
    }

    public static void setAddDeviceGuideShown(Context context, boolean value) {
        putBoolean(context, KEY_ADD_DEVICE_GUIDE, value);
    }

    public static boolean isDirectionGuideShown(Context context) {
        return getBoolean(context, KEY_DIRECTION_GUIDE, false);
    }

    public static void setDirectionGuideShown(Context context, boolean value) {
        putBoolean(context, KEY_DIRECTION_GUIDE, value);
    }

    public static boolean isDeviceGuideShown(Context context) {
        return getBoolean(context, KEY_DEVICE_GUIDE, false);
    }

    /**
     * Writes the device_guide_shown key that isDeviceGuideShown reads; the two methods differ only
     * in name.
     */
    public static void setSelectGuideShown(Context context, boolean value) {
        putBoolean(context, KEY_DEVICE_GUIDE, value);
    }

    public static boolean isProfileGuideShown(Context context) {
        return getBoolean(context, KEY_PROFILE_GUIDE, false);
    }

    public static void setProfileGuideShown(Context context, boolean value) {
        putBoolean(context, KEY_PROFILE_GUIDE, value);
    }

    public static boolean isSettingGuideShown(Context context) {
        return getBoolean(context, KEY_SETTING_GUIDE, false);
    }

    public static void setSettingGuideShown(Context context, boolean value) {
        putBoolean(context, KEY_SETTING_GUIDE, value);
    }

    public static boolean isReplayGuideShown(Context context) {
        return getBoolean(context, KEY_REPLAY_GUIDE, false);
    }

    public static void setReplayGuideShown(Context context, boolean value) {
        putBoolean(context, KEY_REPLAY_GUIDE, value);
    }

    public static boolean isControlGuideShown(Context context) {
        return getBoolean(context, KEY_CONTROL_GUIDE, false);
    }

    public static void setControlGuideShown(Context context, boolean value) {
        putBoolean(context, KEY_CONTROL_GUIDE, value);
    }

    public static boolean isSafeZoneGuideShown(Context context) {
        return getBoolean(context, KEY_SAFE_ZONE_GUIDE, false);
    }

    public static void setSafeZoneGuideShown(Context context, boolean value) {
        putBoolean(context, KEY_SAFE_ZONE_GUIDE, value);
    }

    /** The device row menu's guide step (its own flag, apart from the toolbar menu's). */
    public static boolean isDeviceMenuGuideShown(Context context) {
        return getBoolean(context, KEY_DEVICE_MENU_GUIDE, false);
    }

    public static void setDeviceMenuGuideShown(Context context, boolean value) {
        // As with every setter here, false can be stored to show the step again, since the getters
        // fall back to false only when the key is absent.
        putBoolean(context, KEY_DEVICE_MENU_GUIDE, value);
    }
}
