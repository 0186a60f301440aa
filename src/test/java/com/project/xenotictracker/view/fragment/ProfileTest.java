/*
 * Robolectric tests for the profile form, which opens from the drawer header, and for the language
 * page in the drawer, each run on a freshly created account. Results are checked on screen, in the
 * local UserInfoModel store and on the server; the server copy is read back through a new e-mail
 * login. Changing the password or the phone ends in a logout, after which the new credentials must
 * log in. The language tests store a bad token or point the client at a dead address to force
 * failures, restoring both afterwards.
 */
package com.project.xenotictracker.view.fragment;

import static com.project.xenotictracker.view.fragment.LoginTest.answer;
import static com.project.xenotictracker.view.fragment.LoginTest.drawerItem;
import static com.project.xenotictracker.view.fragment.LoginTest.newEmailAccount;
import static com.project.xenotictracker.view.fragment.LoginTest.newPhoneAccount;
import static com.project.xenotictracker.view.fragment.LoginTest.phoneMode;
import static com.project.xenotictracker.view.fragment.LoginTest.waitForToast;
import static com.project.xenotictracker.view.fragment.LoginTest.watchActivities;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.GtcTracker;
import com.project.xenotictracker.model.UserInfoModel;
import com.project.xenotictracker.view.activity.LoginActivity;
import com.project.xenotictracker.view.activity.MainActivity;
import com.project.xenotictracker.view.activity.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import api.ApiClient;
import util.AppSettings;

/** Edit profile, change the password there, change the language from the drawer. */
public class ProfileTest extends AppTest {

    /** The screen that MainActivity shows in content_frame. */
    private static Fragment shown(MainActivity main) {
        // content_frame holds whichever screen MainActivity currently shows, so this returns the
        // current page.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the profile form from the drawer header's button and returns it. */
    private static View openProfile(MainActivity main) {
        click(main, R.id.btnShowProfile);
        assertTrue(shown(main) instanceof EditProfileFragment);
        return shown(main).getView();
    }

    private static String field(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static void submit(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
        // The text is set and submitted in one step, and idling lets the validation toast or save
        // request run before assertions.
        form.findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user as the server now has it: the userInfo of a fresh login by e-mail. */
    private static JSONObject serverUser(String email, String password) throws Exception {
        GtcTracker tracker = new GtcTracker();
        // The e-mail and password go through GtcTracker.encrypt before the login request is built.
        Object body = ApiClient.getInstance().loginWithEmail(tracker.encrypt(email), tracker.encrypt(password), "android")
                .execute().body();
        // The body is a JSON string whose userInfo object holds the user fields as the server has
        // them.
        return new JSONObject((String) body).getJSONObject("userInfo");
    }

    @Test
    public void editProfileSavesTheUserAndGoesBack() throws Exception {
        phoneMode(false);
        String email = newEmailAccount("mina1234");
        MainActivity main = logIn(email, "mina1234");
        View form = openProfile(main);
        // While the form is shown, the toolbar title is edit_info.
        assertEquals(main.getString(R.string.edit_info), field(main.getWindow().getDecorView(), R.id.toolbar_main_title));
        assertEquals("Mina", field(form, R.id.name));
        assertEquals("Saberi", field(form, R.id.family));
        assertEquals(email, field(form, R.id.email));
        assertEquals("mina1234", field(form, R.id.password));
        // The phone row is hidden for an account created by e-mail.
        assertFalse(form.findViewById(R.id.rl_phone).isShown());
        ((EditText) form.findViewById(R.id.family)).setText("Tehrani");
        // The family name was typed without submitting, so this single submit must save both
        // edits.
        submit(form, R.id.name, "Maryam");
        waitForToast(main.getString(R.string.changes_successfully_recorded));
        // After a save the form closes and the device list is shown again, as its toolbar title
        // confirms.
        assertFalse(shown(main) instanceof EditProfileFragment);
        assertEquals(main.getString(R.string.list_of_device), field(main.getWindow().getDecorView(), R.id.toolbar_main_title));
        assertEquals("Maryam", UserInfoModel.getAll(main).get(0).getFirstName());
        // Saved names must reach both the local store and the server, which is read back here
        // through a fresh login.
        JSONObject onServer = serverUser(email, "mina1234");
        assertEquals("Maryam Tehrani", onServer.getString("firstName") + " " + onServer.getString("lastName"));
    }

    @Test
    public void profileChecksGiveTheirMessages() throws Exception {
        phoneMode(true);
        String phone = newPhoneAccount("reza1234");
        MainActivity main = logIn(phone, "reza1234");
        View form = openProfile(main);
        assertTrue(form.findViewById(R.id.rl_phone).isShown());
        assertEquals(phone, field(form, R.id.phone));
        // Each submit spoils one field and expects that field's toast. The field is then restored,
        // so every later check fails only on its own input.
        submit(form, R.id.name, "");
        assertTrue(ShadowToast.showedToast(main.getString(R.string.please_enter_name)));
        ((EditText) form.findViewById(R.id.name)).setText("Reza");
        submit(form, R.id.family, "");
        assertTrue(ShadowToast.showedToast(main.getString(R.string.please_enter_last_name)));
        ((EditText) form.findViewById(R.id.family)).setText("Ahmadi");
        submit(form, R.id.email, "reza@");
        // "reza@" is rejected, and the toast adds an example address after a newline and space.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.entered_email_not_valid) + "\n "
                + main.getString(R.string.example) + main.getString(R.string.contact_us_mail_info)));
        ((EditText) form.findViewById(R.id.email)).setText("");
        submit(form, R.id.phone, "");
        assertTrue(ShadowToast.showedToast(main.getString(R.string.enter_phone_number)));
        ((EditText) form.findViewById(R.id.phone)).setText(phone);
        // A five-character password is refused with the password message.
        submit(form, R.id.password, "abc12");
        assertTrue(ShadowToast.showedToast(main.getString(R.string.erro_password)));
        // None of the failed checks closes the form.
        assertTrue(shown(main) instanceof EditProfileFragment);
    }

    @Test
    public void changedPasswordLogsOutAndTheNewOneLogsIn() throws Exception {
        phoneMode(true);
        String phone = newPhoneAccount("reza1234");
        MainActivity main = logIn(phone, "reza1234");
        View form = openProfile(main);
        submit(form, R.id.password, "changed7");
        // peek leaves the intent in place, so getNextStartedActivity below can still take it.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.you_need_login_again_after_changing_your_password)));
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertFalse(AppSettings.isLoggedIn(main));
        // Starting the splash screen with that intent while logged out goes on to LoginActivity.
        Activity start = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertEquals(phone, UserInfoModel.getAll(logIn(phone, "changed7")).get(0).getCellPhone());
    }

    @Test
    public void aNewPhoneIsConfirmedWithTheCodeSentToIt() throws Exception {
        phoneMode(true);
        String phone = newPhoneAccount("reza1234");
        MainActivity main = logIn(phone, "reza1234");
        openProfile(main);
        main.onBackPressed();  // a form left before must not take the code
        shadowOf(Looper.getMainLooper()).idle();
        View form = openProfile(main);
        String newPhone = LoginTest.newPhone();
        submit(form, R.id.phone, newPhone);
        // The code entry field is in the latest dialog, which the phone change opens.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.et_verification_code) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_verification_code)).setText(LoginTest.lastSentTo(newPhone));
        answer(true);
        waitForToast(main.getString(R.string.changes_successfully_registered_login_again));
        waitUntil(() -> !AppSettings.isLoggedIn(main));  // the logout that follows
        // After the logout, the new number with the old password must log in and be stored as the
        // cell phone.
        assertEquals(newPhone, UserInfoModel.getAll(logIn(newPhone, "reza1234")).get(0).getCellPhone());
    }

    @Test
    public void aLanguageChangeTheServerRefusesOrNeverGetsEndsItsWait() throws Exception {
        phoneMode(false);
        MainActivity main = logIn(newEmailAccount("lang4321"), "lang4321");
        drawerItem(main, R.string.languages);
        Fragment page = shown(main);
        String token = AppSettings.getToken(main);
        // Only the stored token is changed; the real one is kept to put back afterwards.
        AppSettings.setToken(main, "expired");  // the server refuses it
        page.getView().findViewById(R.id.rlative2).performClick();
        answer(true);
        // The page's progressDialog is read at this point so its dismissal can be awaited.
        DialogFragment refused = (DialogFragment) field(page, "progressDialog");
        // The wait ends when the progress dialog leaves the page, which shows the refused request
        // still ended the wait.
        waitUntil(() -> !refused.isAdded());
        assertEquals(main.getString(R.string.server_problem_try_again), ShadowToast.getTextOfLatestToast());
        AppSettings.setToken(main, token);
        try {
            clientAt("http://127.0.0.1:1/");  // no server answers there
            // The toast count is taken first, so the wait needs a new toast and cannot pass on the
            // earlier one.
            int toasts = ShadowToast.shownToastCount();
            page.getView().findViewById(R.id.rlative3).performClick();
            answer(true);
            DialogFragment failed = (DialogFragment) field(page, "progressDialog");
            waitUntil(() -> !failed.isAdded() && ShadowToast.shownToastCount() > toasts);
            assertEquals(main.getString(R.string.server_problem_try_again), ShadowToast.getTextOfLatestToast());
        } finally {
            // The client is pointed back at the test server even if an assertion fails, so later
            // tests do not talk to the dead port.
            clientAt(server.url());
        }
    }

    @Test
    public void languageFromTheDrawerAsksAppliesAndTellsTheServer() throws Exception {
        phoneMode(false);
        String email = newEmailAccount("lang1234");
        // Every activity created from here on is recorded, so the rebuilt MainActivity can be
        // found after a language change.
        List<Activity> created = watchActivities();
        MainActivity main = logIn(email, "lang1234");
        drawerItem(main, R.string.languages);
        assertTrue(shown(main) instanceof SelectLanguageFragment);
        View page = shown(main).getView();
        page.findViewById(R.id.rlative2).performClick();
        // Declining the prompt keeps the first option checked and the language at "en".
        answer(false);
        assertTrue(((RadioButton) page.findViewById(R.id.rbCheck1)).isChecked());
        assertFalse(((RadioButton) page.findViewById(R.id.rbCheck2)).isChecked());
        assertEquals("en", AppSettings.getLanguage(main));
        page.findViewById(R.id.rlative2).performClick();
        answer(true);
        // Accepting destroys this activity, and the last one created is the new MainActivity.
        waitUntil(main::isDestroyed);
        Activity again = created.get(created.size() - 1);
        assertTrue(again instanceof MainActivity);
        // The new activity's resources, the stored setting and the server's user record all carry
        // "ar".
        assertEquals("ar", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ar", AppSettings.getLanguage(again));
        assertEquals("ar", serverUser(email, "lang1234").getString("lang"));
    }
}
