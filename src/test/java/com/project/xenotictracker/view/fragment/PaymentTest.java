/*
 * Robolectric tests that drive MainActivity through the SIM recharge and subscription renewal
 * screens against the test server, then check how payment results are reported. After a purchase,
 * the test fetches the gateway page named by the browser intent and reads the order text from it.
 * After each spinner selection or click, the helpers idle the main looper so posted work runs
 * before the next assertion. Some tests store a bad token to force a refused request and put the
 * real one back before retrying. The last test opens payment deep links through the manifest's
 * intent filter.
 */
package com.project.xenotictracker.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.R;
import com.project.xenotictracker.model.DeviceInformation;
import com.project.xenotictracker.view.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.ApiClient;
import util.AppSettings;

/** SIM recharge, subscription renewal and the payment result (the gateway never confirms). */
public class PaymentTest extends AppTest {

    /** Idles until the app opens the next activity (here: the browser with the payment page). */
    private static Intent nextStarted(MainActivity main) {
        // The one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes the intent it returns, so the value must come from the same call that saw it
        // non-null.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String get(String url) throws Exception {
        // The whole response body is decoded as UTF-8, and try-with-resources closes the stream
        // even when the read throws.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void select(Fragment screen, int spinner, int position) {
        ((Spinner) screen.getView().findViewById(spinner)).setSelection(position);
        // Idling runs the selection callbacks the Spinner posts, so the screen has reacted before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        // The main looper is idled again so work posted by the click handler has run when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the app with a deep link the way Android does (through the manifest's filter). */
    private static MainActivity openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The component comes from the package manager's match against declared filters, so a link
        // that no filter accepts fails here with a null activity.
        view.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0)
                .activityInfo.getComponentName());
        // setup() takes the activity through create, start and resume with the link as its
        // starting intent.
        return opened(Robolectric.buildActivity(MainActivity.class, view).setup().get());
    }

    @Test
    public void rechargeRetriesTheBankListAndOpensTheGateway() throws Exception {
        MainActivity main = SupportTest.logInByPhone();
        String token = AppSettings.getToken(main);
        AppSettings.setToken(main, "expired"); // the first bank list request is refused
        Fragment recharge = SupportTest.openDrawerItem(main, R.string.recharge_sim_card);
        // The latest dialog is the loading dialog that opening the recharge screen shows while the
        // bank list loads.
        Dialog loading = ShadowDialog.getLatestDialog();
        View retry = loading.findViewById(R.id.tv_again);
        // The retry control appears only after the request made with the bad token is refused.
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        // The real token is restored before the retry click, so the second bank list request
        // succeeds.
        AppSettings.setToken(main, token);
        retry.performClick();
        Spinner banks = recharge.getView().findViewById(R.id.sp_bank);
        waitUntil(() -> banks.getAdapter() != null);
        assertFalse(loading.isShowing());
        // Adapter position 2 holds "Pasargad Bank"; the bank chosen later at position 1 shows up
        // on the gateway page as Saman.
        assertEquals("Pasargad Bank", banks.getAdapter().getItem(2));

        // Picking device 1 fills the phone field with that device's SIM number, 09351110002.
        select(recharge, R.id.sp_deviceName, 1);
        assertEquals("09351110002", ((EditText) recharge.getView().findViewById(R.id.et_phoneNumber)).getText().toString());
        click(recharge, R.id.radio_rightel);
        // Price position 2 reaches the gateway as 20000 Rials, and the Rightel radio appears there
        // as RTL.
        select(recharge, R.id.sp_price, 2);
        select(recharge, R.id.sp_bank, 1);
        click(recharge, R.id.btn_buy);
        Intent browser = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser intent's data is the gateway URL, and the page it serves reports the order
        // as pending.
        String page = get(browser.getDataString());
        assertTrue(page, page.contains("SIM top-up RTL 09351110002: 20000 Rials via Saman. Status: pending."));
    }

    @Test
    public void rechargeScreenIsRebuiltAfterARotation() {
        SupportTest.logInByPhone();
        // The controller is kept so recreate() can destroy and rebuild the activity the way a
        // rotation does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SupportTest.openDrawerItem(opened(controller.get()), R.string.recharge_sim_card);
        controller.recreate();
        // After recreation, the screen in the content frame must again be the recharge screen, and
        // it must load its bank list again.
        Fragment recharge = SupportTest.shown(opened(controller.get()));
        assertTrue(recharge instanceof RechargeFragment);
        waitUntil(() -> ((Spinner) recharge.getView().findViewById(R.id.sp_bank)).getAdapter() != null);
    }

    @Test
    public void rechargeChecksTheNumberBeforeAnyRequest() {
        MainActivity main = SupportTest.logInByPhone();
        Fragment recharge = SupportTest.openDrawerItem(main, R.string.recharge_sim_card);
        // The checks run only after the bank list is loaded, so each toast comes from the number
        // check and not from loading.
        waitUntil(() -> ((Spinner) recharge.getView().findViewById(R.id.sp_bank)).getAdapter() != null);
        EditText phone = recharge.getView().findViewById(R.id.et_phoneNumber);
        // Each pair is an input and its expected toast: a 10-digit number asks for the device
        // phone number; 11 digits not starting with 09 are not valid; 11 characters containing a
        // letter give the SIM message with an example.
        String[][] cases = {
                {"0935111000", main.getString(R.string.device_phone_number)},
                {"08351110002", main.getString(R.string.phone_number_not_valid)},
                {"0935111000x", main.getString(R.string.sim_card_number_not_valid) + "\n "
                        + main.getString(R.string.example) + "09121111111"}};
        for (String[] c : cases) {
            phone.setText(c[0]);
            click(recharge, R.id.btn_buy);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // A second of idle time gives any request that slipped through time to open the browser,
        // and none may.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void renewalAppliesTheDiscountAndOpensTheGateway() throws Exception {
        MainActivity main = SupportTest.logInByPhone();
        Fragment buy = SupportTest.openDrawerItem(main, R.string.buy);
        select(buy, R.id.sp_buy_device, 2); // Motorbike, expired
        Spinner prices = buy.getView().findViewById(R.id.sp_buy_price);
        // The device spinner reports its selection more than once: let every price list arrive.
        long settled = System.currentTimeMillis() + 1500;
        // The wait ends only when both 1.5 seconds have passed and a price list is set.
        waitUntil(() -> System.currentTimeMillis() > settled && prices.getAdapter() != null);
        // Item 1 of the price list for the expired Motorbike is six months at 2700000.
        assertEquals("6 months - 2700000", prices.getAdapter().getItem(1));
        select(buy, R.id.sp_buy_price, 1);
        waitUntil(() -> ((Spinner) buy.getView().findViewById(R.id.sp_buy_bank)).getAdapter() != null);
        EditText code = buy.getView().findViewById(R.id.et_discount_code);
        code.setText("NOPE");
        click(buy, R.id.btn_discount);
        // An unknown code gets the invalid-code toast.
        waitUntil(() -> main.getString(R.string.discount_code_not_valid).equals(ShadowToast.getTextOfLatestToast()));
        code.setText("SPRING25");
        click(buy, R.id.btn_discount);
        TextView payable = buy.getView().findViewById(R.id.tv_payable);
        waitUntil(() -> payable.getText().length() > 0);
        // SPRING25 takes 25 percent off 2700000, so 2700000 × 0.75 = 2025000 is the payable
        // amount.
        assertEquals(main.getString(R.string.payable_amount, 2025000), payable.getText().toString());
        click(buy, R.id.btn_buy_account);
        String page = get(nextStarted(main).getDataString());
        assertTrue(page, page.contains("Renewal of Motorbike, 6 months: 2025000 Rials via Mellat. Status: pending."));
    }

    @Test
    public void withoutDevicesTheDrawerRefusesRenewalAndRecharge() throws Exception {
        // The nanoTime suffix gives each run a fresh address, so registration never hits an
        // existing account.
        String email = "empty" + System.nanoTime() + "@example.com";
        ApiClient.getInstance().registerByEmail("No", "Devices", email, "secret77", "", "android", "fa").execute();
        List<String> outbox = server.outbox();
        // The newest outbox message is the mail for this registration, and it carries the
        // activation code.
        Matcher code = Pattern.compile("activation code is (\\d+)").matcher(outbox.get(outbox.size() - 1));
        assertTrue(code.find());
        ApiClient.getInstance().activate(code.group(1)).execute();
        // The shadow package manager is set to report no telephony feature before this login.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // This account has no devices, so both drawer items answer with a toast instead of a
        // purchase screen.
        MainActivity empty = logIn(email, "secret77");
        SupportTest.openDrawerItem(empty, R.string.buy);
        assertEquals(empty.getString(R.string.renew_your_device), ShadowToast.getTextOfLatestToast());
        SupportTest.openDrawerItem(empty, R.string.recharge_sim_card);
        assertEquals(empty.getString(R.string.charge_sim_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gatewayReturnSaysFailedAndOnlyAConfirmedLinkSaysPaid() throws Exception {
        MainActivity main = SupportTest.logInByPhone();
        // The call is made directly through ApiClient; its body is a JSON string with the gateway
        // "url" and a "paymentId".
        String bill = (String) ApiClient.getInstance().renewDevice(null, 1, 7, 2).execute().body();
        String page = get(new JSONObject(bill).getString("url"));
        Matcher back = Pattern.compile("href=\"(xenotictracker://payment[^\"]*)\"").matcher(page);
        assertTrue(page, back.find());

        // Following that return link reports a failed payment, and device 7 is still stored as
        // expired.
        MainActivity returned = openLink(back.group(1));
        assertEquals(main.getString(R.string.payment_failed), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> DeviceInformation.getDeviceWithId(returned, 7) != null);
        assertTrue(DeviceInformation.getDeviceWithId(returned, 7).getExpire());

        // Only a link with status=1000 and the bill's paymentId as authority is reported as paid.
        openLink("xenotictracker://payment?status=1000&authority=" + new JSONObject(bill).get("paymentId"));
        assertEquals(main.getString(R.string.payments_successfully), ShadowToast.getTextOfLatestToast());
    }
}
