package com.project.xenotictracker.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.project.xenotictracker.AppTest;
import com.project.xenotictracker.R;
import com.project.xenotictracker.view.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Issue 10: support tickets and contact us (user 09121234567, pkId 12, seeded ticket 1). */
public class SupportTest extends AppTest {

    static MainActivity logInByPhone() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        return logIn(PHONE_USER, PHONE_PASSWORD);
    }

    /** Taps the drawer row with this title (the app navigates 500 ms later) and returns the screen shown. */
    static Fragment openDrawerItem(MainActivity main, int title) {
        ListView list = main.drawerList;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.menu_title);
            if (text != null && main.getString(title).contentEquals(text.getText())) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        throw new AssertionError("no drawer item " + main.getString(title));
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": \"" + ((TextView) view).getText() + "\"");
        } else {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name);
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void explore() {
        MainActivity main = logInByPhone();
        main.getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE).edit().putInt("ticket_id", 1).putString("ticket_title", "Location not updating").apply();
        util.AppSettings.setNewTicketFlag(main, true);
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment ticket = again.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        System.out.println("shown: " + ticket + " flag " + util.AppSettings.isOpenTicket(again));
        RecyclerView messages = ticket.getView().findViewById(R.id.list);
        waitUntil(() -> messages.getAdapter() != null);
        messages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 480, 2000);
        print(ticket.getView(), "");

        Fragment contact = openDrawerItem(again, R.string.contact_us);
        print(contact.getView(), "");
        contact.getView().findViewById(R.id.number1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("asked: " + shadowOf(again).getLastRequestedPermission());
        contact.getView().findViewById(R.id.tv_email).performClick();
        android.content.Intent mail = shadowOf(again).getNextStartedActivity();
        System.out.println("mail: " + mail + " " + mail.getExtras());
    }
}
