/*
 * Launches the app through AppTest.launch with no login stored and checks that the login screen
 * opens with its pager on item 2 and with the phone, password and login views present. It then
 * prints the visible view tree to standard output.
 */
package com.project.xenotictracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.project.xenotictracker.view.activity.LoginActivity;

import org.junit.Test;

/** The README's start command: the launcher intent with nobody logged in opens the login screen. */
public class StartAppTest extends AppTest {

    @Test
    public void launcherOpensLoginScreen() {
        Activity activity = launch();
        assertEquals(LoginActivity.class, activity.getClass());
        assertEquals(2, ((LoginActivity) activity).viewPager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.phone) instanceof EditText);
        assertTrue(activity.findViewById(R.id.password) instanceof EditText);
        assertTrue(activity.findViewById(R.id.login).isShown());
        System.out.println("Started " + activity.getClass().getSimpleName() + "; the screen shows:");
        print(activity.findViewById(R.id.login).getRootView(), "  ");
    }

    /**
     * Walks the view tree depth-first. A view that is not shown ends the walk for its whole
     * subtree, and only TextView subclasses are printed, with hints for EditText.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        // Views without an id report a negative id, which has no resource entry name, so they
        // print with an empty name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": \""
                    + ((TextView) view).getText() + "\"" + (view instanceof EditText
                    ? " (hint \"" + ((EditText) view).getHint() + "\")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
