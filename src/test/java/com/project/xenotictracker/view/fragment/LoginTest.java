/*
 * Covers the login screen's flows and provides static helpers that other tests use. The login mode
 * is switched by turning the telephony feature on or off in Robolectric's package manager before
 * launch. launch, logIn, click, waitUntil, field and server come from AppTest. Server state is
 * shared between tests, so tests that change an account first create a fresh one. It is registered
 * through ApiClient and activated with a code read back from the server's outbox. Some tests hold
 * the server's store lock to stop it answering, and one edits its user and device lists through
 * reflection.
 */
package com.project.xenotictracker.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.view.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import api.ApiClient;
import util.AppSettings;

/** Log in, wrong input, forgot password, eye icon, first language, sign-up and the start. */
public class LoginTest extends AppTest {

    /**
     * A counter shared by all tests in the run. It gives the last two digits of newPhone, so
     * numbers made within the same millisecond still differ.
     */
    private static int sequence;

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void logInByPhoneStoresTheSessionAndShowsTheDevices() {
        phoneMode(true);
        MainActivity main = logIn(PHONE_USER, PHONE_PASSWORD);
        // containsAll is used instead of equality because other tests may add devices to this
        // account.
        assertTrue(deviceIds(main).containsAll(List.of(5, 6, 7)));  // other tests may add devices
        assertTrue(shows(main.getWindow().getDecorView(), "Peugeot 206"));
        assertEquals(PHONE_USER, UserInfoModel.getAll(main).get(0).getCellPhone());
        assertEquals(Integer.valueOf(12), AppSettings.getUserId(main));
        assertTrue(AppSettings.isLoggedIn(main));
        assertFalse(AppSettings.getToken(main).isEmpty());
    }

    @Test
    public void logInByEmailStoresTheSessionAndShowsTheDevices() {
        phoneMode(false);
        MainActivity main = logIn(EMAIL_USER, EMAIL_PASSWORD);
        assertTrue(deviceIds(main).containsAll(List.of(8, 9, 10)));
        assertEquals(EMAIL_USER, UserInfoModel.getAll(main).get(0).getEmail());
        assertEquals(Integer.valueOf(13), AppSettings.getUserId(main));
        assertTrue(AppSettings.isLoggedIn(main));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aTrackerThatNeverReportedDoesNotStopTheLogin() throws Exception {
        phoneMode(true);
        String phone = newPhoneAccount("none1234");
        // The lists are edited in place, so the server sees the added tracker on the next request.
        Object store = field(server, "store");
        Map<String, Object> user = ((List<Map<String, Object>>) field(store, "users")).stream()
                .filter(u -> phone.equals(u.get("phone"))).findFirst().get();
        List<Map<String, Object>> devices = (List<Map<String, Object>>) field(store, "devices");
        // The tracker is a copy of the first device record, so that record stays unchanged. Using
        // the user's pkId as the device id gives an id that no other device holds.
        Map<String, Object> tracker = new HashMap<>(devices.get(0));
        tracker.put("id", user.get("pkId"));  // a free id: users and devices take ids from one counter
        tracker.put("userId", user.get("pkId"));
        devices.add(tracker);
        Activity login = launch();
        type(login, R.id.phone, phone);
        type(login, R.id.password, "none1234");
        click(login, R.id.login);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The login finishes and exactly one device is stored, the added tracker.
        assertEquals(List.of(((Number) user.get("pkId")).intValue()), deviceIds(login));
    }

    @Test
    public void aSlowLoginKeepsItsDialogAndTheButtonOffUntilTheAnswer() throws Exception {
        phoneMode(true);
        Activity login = launch();
        type(login, R.id.phone, PHONE_USER);
        type(login, R.id.password, PHONE_PASSWORD);
        synchronized (field(server, "store")) {  // the server answers once this block ends
            click(login, R.id.login);
            // Three seconds pass while the server cannot answer. The button must stay disabled and
            // the wait dialog must stay open.
            idleFor(3000);
            assertFalse(login.findViewById(R.id.login).isEnabled());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // Once the lock is released, the answer arrives and MainActivity starts.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        phoneMode(true);
        Activity login = launch();
        // The checks go in order: with both fields empty, then with only a password, then with
        // only a phone, each is refused with its own toast before the server is asked. A wrong
        // password reaches the server, and afterwards no user, token or login state is stored.
        click(login, R.id.login);
        assertTrue(ShadowToast.showedToast(login.getString(R.string.enter_number_password)));
        type(login, R.id.password, "pass1234");
        click(login, R.id.login);
        assertTrue(ShadowToast.showedToast(login.getString(R.string.enter_your_username_owner_mobile)));
        type(login, R.id.phone, PHONE_USER);
        type(login, R.id.password, "");
        click(login, R.id.login);
        assertTrue(ShadowToast.showedToast(login.getString(R.string.pleaseInsertPassword)));
        type(login, R.id.password, "wrong123");
        click(login, R.id.login);
        waitForToast("wrong username or password");
        assertTrue(UserInfoModel.getAll(login).isEmpty());
        assertEquals("", AppSettings.getToken(login));
        assertFalse(AppSettings.isLoggedIn(login));
        assertNull(shadowOf(login).getNextStartedActivity());

        phoneMode(false);
        Activity byEmail = launch();
        click(byEmail, R.id.login);
        assertTrue(ShadowToast.showedToast(byEmail.getString(R.string.enter_email_password)));
    }

    @Test
    public void forgotPasswordSendsANewPasswordToAKnownAccount() throws IOException {
        phoneMode(false);
        LoginActivity byEmail = (LoginActivity) launch();
        // Page 3 of the pager is the forgot-password page, the same page the forgot link opens
        // below.
        byEmail.viewPager.setCurrentItem(3);
        type(byEmail, R.id.mobile, "nobody@example.com");
        click(byEmail, R.id.submit);
        waitForToast(byEmail.getString(R.string.email_not_available));

        phoneMode(true);
        String phone = newPhoneAccount("first11");
        LoginActivity login = (LoginActivity) launch();
        click(login, R.id.forgot);
        idleFor(1000);
        assertEquals(3, login.viewPager.getCurrentItem());
        type(login, R.id.mobile, "09150000000");
        click(login, R.id.submit);
        waitForToast(login.getString(R.string.phone_number_not_available));
        assertEquals(3, login.viewPager.getCurrentItem());
        type(login, R.id.mobile, phone);
        click(login, R.id.submit);
        waitForToast(login.getString(R.string.forgot_pass_success));
        // Success moves the pager to page 2, the same page that activation leads to in signUp.
        assertEquals(2, login.viewPager.getCurrentItem());
        // the new password from the server's SMS logs in
        assertTrue(deviceIds(logIn(phone, lastSentTo(phone))).isEmpty());
    }

    @Test
    public void eyeIconShowsAndHidesThePassword() {
        Activity login = launch();
        EditText password = login.findViewById(R.id.password);
        click(login, R.id.iconeye);
        // A null transformation shows the password as plain text. The icon's text switches between
        // the two eye resources.
        assertNull(password.getTransformationMethod());
        assertEquals(login.getString(R.string.icon_eye_cross), text(login, R.id.iconeye));
        click(login, R.id.iconeye);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(login.getString(R.string.icon_eye), text(login, R.id.iconeye));
    }

    @Test
    public void firstLanguageIsAppliedStoredAndShown() {
        List<Activity> created = watchActivities();
        LoginActivity login = (LoginActivity) launch();
        login.viewPager.setCurrentItem(0);
        // On page 0, rlative3 chooses Persian. Confirming it stores "fa" and recreates the screen,
        // so the old activity is destroyed and watchActivities catches the new one.
        click(login, R.id.rlative3);
        answer(true);
        idleFor(1000);
        assertEquals("fa", AppSettings.getLanguage(login));
        assertTrue(login.isDestroyed());
        Activity again = created.get(created.size() - 1);
        assertTrue(again instanceof LoginActivity);
        assertEquals("fa", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ورود", text(again, R.id.login));
    }

    @Test
    public void signUpByPhoneActivatesWithTheResentCodeAndLogsIn() {
        phoneMode(true);
        String phone = newPhone();
        signUp(R.id.signup_phone, phone, "omid1234");
        assertEquals("Omid", UserInfoModel.getAll(logIn(phone, "omid1234")).get(0).getFirstName());
    }

    @Test
    public void signUpByEmailActivatesWithTheResentCodeAndLogsIn() {
        phoneMode(false);
        String email = "new" + newPhone() + "@example.com";
        signUp(R.id.signup_email, email, "omid1234");
        assertEquals(email, UserInfoModel.getAll(logIn(email, "omid1234")).get(0).getEmail());
    }

    /** Registers on the sign-up page, asks for the code again and activates with the new one. */
    private static void signUp(int userField, String user, String password) {
        LoginActivity login = (LoginActivity) launch();
        login.viewPager.setCurrentItem(1);
        // The phone field is shown only in phone mode, so this check fails if the mode set before
        // does not match the field being used.
        assertEquals(userField == R.id.signup_phone, login.findViewById(R.id.signup_phone).isShown());
        type(login, R.id.first_name, "Omid");
        type(login, R.id.last_name, "Karimi");
        type(login, userField, user);
        type(login, R.id.signup_password, password);
        click(login, R.id.register);
        waitUntil(() -> login.findViewById(R.id.activation_layout).isShown());
        String first = lastSentTo(user);
        click(login, R.id.resend);
        // The resent code must differ from the first, so the test polls the outbox until a newer
        // message appears and then activates with that one.
        waitUntil(() -> !first.equals(lastSentTo(user)));
        type(login, R.id.activation_code, lastSentTo(user));
        click(login, R.id.activate);
        waitForToast(login.getString(R.string.account_activated));
        assertEquals(2, login.viewPager.getCurrentItem());
    }

    @Test
    public void startOpensTheMainScreenWhileLoggedInAndTheLoginScreenAfterLogout() {
        phoneMode(false);
        MainActivity main = logIn(EMAIL_USER, EMAIL_PASSWORD);
        // While logged in, launch opens MainActivity directly. After logout it opens
        // LoginActivity.
        assertTrue(launch() instanceof MainActivity);
        drawerItem(main, R.string.log_out);
        answer(true);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppSettings.isLoggedIn(main));
        assertTrue(launch() instanceof LoginActivity);
    }

    // ---- helpers shared with ProfileTest ------------------------------------------------------

    /** The login mode: by phone where the device has telephony, else by e-mail. */
    static void phoneMode(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, on);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the positive or negative button of the dialog on screen. */
    static void answer(boolean yes) {
        // Idling before the lookup lets a pending dialog appear. Idling after the click runs what
        // the button's handler posted.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a toast with this text (other screens' answers may toast after it). */
    static void waitForToast(String text) {
        waitUntil(() -> ShadowToast.showedToast(text));
    }

    /** The last word of the latest SMS / e-mail the server sent to this address (a code or password). */
    static String lastSentTo(String to) {
        // Only outbox messages that contain " to <address>: " match. The last word of the newest
        // one is returned. If none match, get(-1) throws.
        List<String> sent = server.outbox().stream().filter(m -> m.contains(" to " + to + ": ")).collect(Collectors.toList());
        String last = sent.get(sent.size() - 1);
        return last.substring(last.lastIndexOf(' ') + 1);
    }

    static String newPhone() {
        // The millisecond clock modulo 100000 gives 0 to 99999. Multiplied by 100 plus the counter
        // modulo 100, it stays within 7 digits. For example, a clock ending in 12345 with counter
        // 7 gives 1234507 and "09151234507". Locale.ROOT keeps the digits in ASCII.
        return "0915" + String.format(java.util.Locale.ROOT, "%07d", (System.currentTimeMillis() % 100000) * 100 + sequence++ % 100);
    }

    /** A new active account by phone (the server state is shared: tests that change an account make their own). */
    static String newPhoneAccount(String password) throws IOException {
        String phone = newPhone();
        // The registration response is not checked. The activation code that the server sent is
        // read from the outbox, and activation must return 200.
        ApiClient.getInstance().register(phone, password, "", "Reza", "", "Ahmadi", "android", "en").execute();
        assertEquals(200, ApiClient.getInstance().activate(lastSentTo(phone)).execute().code());
        return phone;
    }

    /** A new active account by e-mail. */
    static String newEmailAccount(String password) throws Exception {
        String email = "user" + newPhone() + "@example.com";
        Object reply = ApiClient.getInstance().registerByEmail("Mina", "Saberi", email, password, "", "android", "en").execute().body();
        // The e-mail registration replies with a JSON string whose "token" has to be passed along
        // with the code to activateEmail.
        String token = new JSONObject((String) reply).getString("token");
        assertEquals(200, ApiClient.getService().activateEmail(token, lastSentTo(email)).execute().code());
        return email;
    }

    static List<Integer> deviceIds(Activity activity) {
        return DeviceInformation.getAll(activity).stream().map(DeviceInformation::getPkId).collect(Collectors.toList());
    }

    /** True when a shown text view in this view tree has this text. */
    static boolean shows(View view, String text) {
        // isShown also requires every ancestor to be visible. The tree is searched depth-first and
        // stops at the first match.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the drawer row with this title, and waits for the drawer's delays. */
    static void drawerItem(MainActivity main, int titleRes) {
        ListView list = main.findViewById(R.id.listview_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by the adapter with no recycled view instead of being taken from
            // the list's children, so every entry is reachable even though the list was never laid
            // out.
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.menu_title);
            if (title != null && title.getText().toString().equals(main.getString(titleRes))) {
                row.performClick();
                idleFor(1000);
                return;
            }
        }
        throw new AssertionError("no drawer row " + main.getString(titleRes));
    }

    /** Records the activities that are created, so a test can reach the one a recreation makes. */
    static List<Activity> watchActivities() {
        List<Activity> created = new java.util.ArrayList<>();
        // The callbacks are added to the application and stay registered after the test. Each
        // activity created from then on is appended in order.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                created.add(a);
            }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        return created;
    }
}
