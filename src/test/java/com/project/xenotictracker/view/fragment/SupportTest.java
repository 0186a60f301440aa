/*
 * Exercises the support-ticket and contact screens. Each test logs in by phone, opens screens
 * through the navigation drawer, and checks both what the views show and what the server holds,
 * reading tickets back through the API client. The app acts after short delays, so helpers advance
 * the main looper by fixed amounts before looking, and waitUntil covers network replies. Subjects
 * built with System.nanoTime keep tickets from earlier runs on the same server from matching a
 * lookup. openDrawerItem and shown are static and package-visible, so other tests in this package
 * can use them.
 */
package com.project.xenotictracker.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.SupportTicket;
import com.project.xenotictracker.view.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import api.ApiClient;
import bus.RxBus;
import util.AppSettings;

/** Support tickets and contact us (user 09121234567, pkId 12; seeded ticket 1 has support's answer). */
public class SupportTest extends AppTest {

    /**
     * Declares telephony on the device before logging in with the phone account that every test
     * here uses.
     */
    static MainActivity logInByPhone() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        return logIn(PHONE_USER, PHONE_PASSWORD);
    }

    /** Taps the drawer row with this title (the app navigates 500 ms later) and returns the screen shown. */
    static Fragment openDrawerItem(MainActivity main, int title) {
        ListView list = main.drawerList;
        // Builds each row through the adapter instead of finding it on screen and compares it with
        // the localized title. Rows without a menu_title view are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.menu_title);
            if (text != null && main.getString(title).contentEquals(text.getText())) {
                row.performClick();
                // 600 ms covers the 500 ms navigation delay with some margin.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                return shown(main);
            }
        }
        // Failing when no row matches keeps a renamed title from letting a test run on the wrong
        // screen.
        throw new AssertionError("no drawer item " + main.getString(title));
    }

    static Fragment shown(MainActivity main) {
        // Runs pending transactions first, so the fragment returned is the one just committed.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The ticket list's rows once the server's list has arrived. */
    private static ListView ticketRows(Fragment list) {
        ListView rows = list.getView().findViewById(R.id.ticket_list);
        // A null adapter means the list reply has not arrived; row lookups before then would find
        // nothing.
        waitUntil(() -> rows.getAdapter() != null);
        return rows;
    }

    /** Opens Support from the drawer, waits for the list and taps "New ticket". */
    private static Fragment newTicketScreen(MainActivity main) {
        ticketRows(openDrawerItem(main, R.string.support));
        click(main, R.id.btn_new_ticket);
        return shown(main);
    }

    private static int rowOf(ListView rows, String subject) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each item is the subject, a newline, then the status, for example "Battery
            // 123\nWaiting for support". Matching the subject plus the newline stops a longer
            // subject with the same prefix from matching. Returns -1 when no item matches.
            if (((String) rows.getAdapter().getItem(i)).startsWith(subject + "\n")) {
                return i;
            }
        }
        return -1;
    }

    /** The texts of a conversation's messages, oldest first, once at least `count` are shown. */
    private static String messages(Fragment ticket, int count) {
        RecyclerView list = ticket.getView().findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= count);
        // RecyclerView only creates child rows during layout, so the list is measured and laid out
        // at a fixed 480 by 4000 before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        String texts = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row adds sender, a colon, the text and a newline, for example "You: Where is my
            // bus?" followed by a newline.
            texts += ((TextView) row.findViewById(R.id.ticket_sender)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.ticket_message)).getText() + "\n";
        }
        return texts;
    }

    /** Types the message and taps send (the app acts 150 ms later). */
    private static void send(Fragment ticket, String message) {
        ((EditText) ticket.getView().findViewById(R.id.text)).setText(message);
        ticket.getView().findViewById(R.id.enter).performClick();
        // 200 ms passes the app's 150 ms delay before it sends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String serverTickets() throws Exception {
        return (String) ApiClient.getInstance().getTicketList(12).execute().body();
    }

    /** The server's list entry of the user's ticket with this subject (null if none). */
    private static JSONObject serverTicket(String subject) {
        try {
            // Any network or parse error is rethrown unchecked, so this helper can be used inside
            // waitUntil conditions.
            JSONArray all = new JSONObject(serverTickets()).getJSONArray("tickets");
            for (int i = 0; i < all.length(); i++) {
                if (subject.equals(all.getJSONObject(i).getString("subject"))) {
                    return all.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void supportListsTheTicketsOpensOneAndShowsItsGuide() throws Exception {
        MainActivity main = logInByPhone();
        // The ticket is created straight through the API, so the list must show a ticket the app
        // itself never created.
        String subject = "Battery " + System.nanoTime();
        String made = (String) ApiClient.getInstance().createTicket(12, subject, "How long does it last?", 2).execute().body();
        // The id comes from the server's reply and is later compared with the ticket handed to the
        // opened screen.
        int id = new JSONObject(made).getJSONObject("ticket").getInt("pkId");

        ListView rows = ticketRows(openDrawerItem(main, R.string.support));
        // The seeded ticket is expected first, at index 0.
        assertEquals(0, rowOf(rows, "Location not updating"));
        int row = rowOf(rows, subject);
        // A ticket without an answer shows the status Waiting for support.
        assertEquals(subject + "\nWaiting for support", rows.getAdapter().getItem(row));

        click(main, R.id.tv_guide);
        // One second lets the guide appear before the whole view tree's visible texts are
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(TicketListFragment.class.getName(), AppSettings.getCurrentFragment(main));
        assertTrue(texts(main.getWindow().getDecorView()).contains("Support tickets: Tap here to open a new ticket"));

        // Position and id are both the row index. The opened screen is expected to receive the
        // ticket in its arguments under "item".
        rows.performItemClick(null, row, row);
        Fragment ticket = shown(main);
        assertTrue(ticket instanceof AddTicketFragment);
        assertEquals(id, (int) ((SupportTicket) ticket.getArguments().getSerializable("item")).getPkId());
        assertEquals("You: How long does it last?\n", messages(ticket, 1));
    }

    /** Every shown text under the view, each followed by ": ". */
    private static String texts(View view) {
        // A visible TextView adds its text and a separator, and each ViewGroup's children are
        // walked depth first, so texts appear in tree order.
        String all = view instanceof TextView && view.isShown() ? ((TextView) view).getText() + ": " : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all += texts(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }

    @Test
    public void newTicketIsSentAndThenListed() throws Exception {
        MainActivity main = logInByPhone();
        Fragment ticket = newTicketScreen(main);
        String subject = "Bus route " + System.nanoTime();
        ((EditText) ticket.getView().findViewById(R.id.name)).setText(subject);
        ((Spinner) ticket.getView().findViewById(R.id.spinnerType)).setSelection(2); // normal
        // Lets the spinner selection be handled before the message is sent.
        shadowOf(Looper.getMainLooper()).idle();
        send(ticket, "Where is my bus?");
        assertEquals("You: Where is my bus?\n", messages(ticket, 1));
        // After the first message is sent, the header is expected to be hidden.
        assertEquals(View.GONE, ticket.getView().findViewById(R.id.header).getVisibility());
        ((EditText) ticket.getView().findViewById(R.id.text)).setText("Still waiting");
        ticket.getView().findViewById(R.id.parentEnter).performClick(); // the enter area sends too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The second message must be the last row, after the first.
        waitUntil(() -> messages(ticket, 2).endsWith("You: Still waiting\n"));

        // Back returns to the list, which reloads from the server. The entry then holds the first
        // message as message and the newest as lastMessage.
        main.onBackPressed();
        ListView rows = ticketRows(shown(main));
        waitUntil(() -> rowOf(rows, subject) >= 0);
        assertEquals("Where is my bus?", serverTicket(subject).getString("message"));
        assertEquals("Still waiting", serverTicket(subject).getString("lastMessage"));
        // Spinner index 2 is expected to reach the server as priority 3.
        assertEquals(3, serverTicket(subject).getInt("priority"));
    }

    @Test
    public void afterARefusedNewTicketAReplyGoesToTheTicketChosen() {
        MainActivity main = logInByPhone();
        Fragment ticket = newTicketScreen(main);
        String token = AppSettings.getToken(main);
        AppSettings.setToken(main, "expired"); // the new ticket is refused
        ((EditText) ticket.getView().findViewById(R.id.name)).setText("Refused");
        send(ticket, "First try");
        // Waits for the refusal toast, so the real token is restored only after the failed
        // request.
        waitUntil(() -> "invalid token, please log in again".equals(ShadowToast.getTextOfLatestToast()));
        AppSettings.setToken(main, token);
        // The id and title posted on the bus choose ticket 1 for this screen; the test expects the
        // next send to land there as a reply.
        RxBus.getInstance().send(Arrays.asList("1", "Location not updating")); // ticket 1 is chosen
        // A unique reply tells this message apart from older ones on the shared seeded ticket.
        String reply = "Chosen " + System.nanoTime();
        send(ticket, reply);
        waitUntil(() -> reply.equals(serverTicket("Location not updating").optString("lastMessage")));
    }

    @Test
    public void newTicketNeedsAMessageAndATopic() throws Exception {
        MainActivity main = logInByPhone();
        // The server's list before any sends, compared at the end to show that neither refused
        // send created a ticket.
        String before = serverTickets();
        Fragment ticket = newTicketScreen(main);
        // The empty message is refused first; a message with no subject then gets the topic toast,
        // so the checks must run in this order.
        send(ticket, "");
        assertEquals(main.getString(R.string.enter_message_text), ShadowToast.getTextOfLatestToast());
        send(ticket, "No topic given");
        assertEquals(main.getString(R.string.enter_support_topic), ShadowToast.getTextOfLatestToast());
        assertEquals(before, serverTickets());
    }

    @Test
    public void conversationIsLoadedMarkedReadAndAnswered() throws Exception {
        MainActivity main = logInByPhone();
        ListView rows = ticketRows(openDrawerItem(main, R.string.support));
        // Row 0 is the seeded ticket, whose first two messages are the user's question and
        // support's answer.
        rows.performItemClick(null, 0, 0);
        Fragment ticket = shown(main);
        assertTrue(messages(ticket, 2).startsWith("You: My truck has shown the same place since yesterday.\n"
                + "Support: The tracker has been offline since yesterday. Please check its SIM credit.\n"));
        // Opening the conversation is expected to set its unread count to zero on the server.
        waitUntil(() -> serverTicket("Location not updating").optInt("unread") == 0);
        String reply = "Credit topped up " + System.nanoTime();
        send(ticket, reply);
        waitUntil(() -> messages(ticket, 2).endsWith("You: " + reply + "\n"));
        // The ticket's detail reply must contain the new text as a message field.
        assertTrue(((String) ApiClient.getInstance().getTicketDetail("1").execute().body()).contains("\"message\":\"" + reply + "\""));
        // The subject field is held past leaving the screen, so the later bus event can be shown
        // to leave it unchanged.
        EditText topic = ticket.getView().findViewById(R.id.name);
        main.onBackPressed();
        // One second lets the back navigation finish before the event is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RxBus.getInstance().send(Arrays.asList("1", "Gone")); // the screen left takes no more events
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location not updating", topic.getText().toString());
    }

    @Test
    public void ticketLaunchFlagOpensThatTicket() {
        MainActivity main = logInByPhone();
        // Stores the ticket id and title in the app's settings file and then raises the flag, so a
        // newly built MainActivity opens that ticket.
        main.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putInt("ticket_id", 1).putString("ticket_title", "Location not updating").apply();
        AppSettings.setNewTicketFlag(main, true);
        MainActivity again = opened(Robolectric.buildActivity(MainActivity.class).setup().get());
        Fragment ticket = shown(again);
        assertTrue(ticket instanceof AddTicketFragment);
        assertTrue(messages(ticket, 2).startsWith("You: My truck has shown the same place since yesterday.\n"));
        assertEquals("Location not updating", ((EditText) ticket.getView().findViewById(R.id.name)).getText().toString());
        // The flag is expected to be cleared once it has been used.
        assertFalse(AppSettings.isOpenTicket(again));
    }

    /** Taps the phone number; the system's permission screen answers the app's request. */
    private static Intent tapNumber(MainActivity main, Fragment contact, boolean allow) {
        contact.getView().findViewById(R.id.number1).performClick();
        // Robolectric records the permission request as a started activity with the
        // request-permissions action.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        if (allow) {
            // Granting first keeps the device's permission state in line with the result about to
            // be delivered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        }
        // Delivers a result shaped like the system permission screen's: the requested permission
        // name and the granted or denied code, under the extras the framework reads.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CALL_PHONE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the call intent when the permission is allowed, or null when nothing else was
        // started.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void contactUsCallsOnceAllowedOffersSettingsOnceRefusedAndMails() {
        MainActivity main = logInByPhone();
        Fragment contact = openDrawerItem(main, R.string.contact_us);
        Intent call = tapNumber(main, contact, true);
        // Allowed, the tap starts a direct call to the shown number as a tel: URI.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02100000000", call.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE); // taken back in the settings
        // With the permission denied and no rationale to show, the tap is treated as refused for
        // good, and the app is expected to explain and offer its settings instead of calling.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, false);
        assertEquals(null, tapNumber(main, contact, false)); // refused for good
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permistion_description), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens this app's details page in the system settings.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        contact.getView().findViewById(R.id.tv_email).performClick();
        // Tapping the email address starts a SENDTO intent with a mailto: URI.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
    }
}
