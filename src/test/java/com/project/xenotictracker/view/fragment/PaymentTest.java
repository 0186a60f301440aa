package com.project.xenotictracker.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.R;
import com.project.xenotictracker.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.AppSettings;

/** Issue 12: SIM recharge, subscription renewal and the payment result (the gateway never confirms). */
public class PaymentTest extends AppTest {

    /** Idles until the app opens the next activity (here: the browser with the payment page). */
    static Intent nextStarted(MainActivity main) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rechargeRetriesTheBanksAndOpensTheGateway() throws Exception {
        MainActivity main = SupportTest.logInByPhone();
        String token = AppSettings.getToken(main);
        AppSettings.setToken(main, "expired");
        Fragment recharge = SupportTest.openDrawerItem(main, R.string.recharge_sim_card);
        Dialog loading = ShadowDialog.getLatestDialog();
        View retry = loading.findViewById(R.id.tv_again);
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        SupportTest.print(loading.getWindow().getDecorView(), "");
        AppSettings.setToken(main, token);
        retry.performClick();
        Spinner banks = recharge.getView().findViewById(R.id.sp_bank);
        waitUntil(() -> banks.getAdapter() != null);
        assertTrue(!loading.isShowing());
        select(recharge.getView().findViewById(R.id.sp_deviceName), 1);
        recharge.getView().findViewById(R.id.radio_rightel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        select(recharge.getView().findViewById(R.id.sp_price), 2);
        select(banks, 1);
        SupportTest.print(recharge.getView(), "");
        recharge.getView().findViewById(R.id.btn_buy).performClick();
        Intent browser = nextStarted(main);
        System.out.println(browser);
        System.out.println(get(browser.getDataString()));
    }
}
