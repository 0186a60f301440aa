package res;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Applies a chosen language to the running app: the activity's resources, the application's
 * resources, and a recreation of the activity so that its screen is rebuilt in that language.
 */
public class LocaleUtils {

    public static void setLocale(Locale locale, Activity activity) {
        Locale.setDefault(locale);
        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    public static void updateConfiguration(Application application, Configuration config) {
        application.getResources().updateConfiguration(config, application.getResources().getDisplayMetrics());
    }

    public static void recreateActivity(Activity activity) {
        activity.recreate();
    }
}
