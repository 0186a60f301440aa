/*
 * Returns a context whose configuration carries the stored language, and also sets that language
 * as the process-wide default Locale.
 */
package locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import util.AppSettings;

/**
 * Gives an activity's base context the stored app language (AppSettings.getLanguage).
 */
public class LocaleHelper {

    public static Context wrap(Context context) {
        Locale locale = new Locale(AppSettings.getLanguage(context));
        Locale.setDefault(locale);
        // A copy is changed, leaving the incoming context's configuration untouched.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
