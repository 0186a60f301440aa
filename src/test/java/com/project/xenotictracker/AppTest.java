package com.project.xenotictracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.project.xenotictracker.view.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import api.ApiClient;
import stubserver.StubServer;

/**
 * Base of the app's tests: starts the stand-in server once on a free port of this machine and
 * points the app at it (the system property that ApiClient reads), and starts screens the way
 * Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String PHONE_USER = "09121234567", PHONE_PASSWORD = "pass1234";
    public static final String EMAIL_USER = "sara@example.com", EMAIL_PASSWORD = "secret99";
    protected static StubServer server;
    private static final List<MainActivity> opened = new ArrayList<>();

    static {
        if (System.getProperty("api.base.url") == null) {
            server = StubServer.start(0);
            System.setProperty("api.base.url", server.url());
        }
    }

    /** Notes a main screen that the test opens, so that leave() stops it. */
    protected static MainActivity opened(MainActivity main) {
        opened.add(main);
        return main;
    }

    /**
     * The screens stay resumed when a test ends: stop the bus subscription and minute timer of the
     * main screens, so that they do not act during a later test.
     */
    @After
    public void leave() throws Exception {
        for (MainActivity main : opened) {
            EventBus.getDefault().unregister(main);
            ((Timer) field(main, "refreshTimer")).cancel();
        }
        opened.clear();
    }

    protected static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs posted work on the main looper until the condition holds (server answers arrive there). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the launcher intent as Android does and returns the activity that the start opens. */
    public static Activity launch() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity splash = Robolectric.buildActivity(activityClass(info.activityInfo.name), main).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass(next.getComponent().getClassName()), next);
        Activity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (activity instanceof MainActivity) {
            opened((MainActivity) activity);
        }
        return activity;
    }

    /** Logs in through the login screen from the launcher and returns the MainActivity it opens. */
    public static MainActivity logIn(String user, String password) {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.phone)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = opened(Robolectric.buildActivity(MainActivity.class, next).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the app's one client at this address (e.g. a closed port, where no server answers). */
    public static void clientAt(String url) throws ReflectiveOperationException {
        Constructor<ApiClient> client = ApiClient.class.getDeclaredConstructor(String.class);
        client.setAccessible(true);
        Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, client.newInstance(url));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
