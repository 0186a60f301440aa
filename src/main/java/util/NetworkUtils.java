/*
 * Static helpers that fetch the system service they need from the given Context on each call, so
 * nothing is held between calls: connectivity, input-format checks, keyboard hiding, a location
 * prompt and dates. parseDate walks the constant server patterns in order, while the two
 * formatters turn epoch milliseconds into Gregorian or Persian yyyy/MM/dd text with Locale.US
 * digits.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Network state, input checks, keyboard and location prompts, and the date texts of the app.
 */
public class NetworkUtils {

    /** Server date forms, tried in this order. */
    private static final String[] SERVER_DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline rather than throwing.
        return info != null && info.isConnected();
    }

    public static boolean isVpnConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        return info != null && info.isConnected();
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidMobile(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * A mobile SIM number: "09" and nine more digits. Callers pass 0 as the type; it is the only
     * type there is.
     */
    public static boolean isValidSimNumber(String number, int type) {
        // String.matches needs the whole text to match, so exactly 11 digits pass: 09121234567
        // passes, while 9121234567 or a number with spaces fails.
        return number.matches("09[0-9]{9}");
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies a window token, so the overload
        // below always gets a view.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, view);
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** When location is off, opens the system location settings so the user can turn it on. */
    public static void checkGps(Activity activity) {
        if (!isLocationEnabled(activity)) {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /** The date of a server date text, or null when it has none of the server's forms. */
    public static Date parseDate(String text) {
        for (String format : SERVER_DATE_FORMATS) {
            try {
                // A new formatter per attempt means no SimpleDateFormat is shared between threads.
                // A ParseException moves on to the date-only pattern, so 2024-03-20 fails the
                // first pattern and succeeds on the second.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** Gregorian date, e.g. 2024/03/20. */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(millis));
    }

    /** Persian (Jalali) date, e.g. 1403/01/01 for 2024/03/20. */
    public static String formatPersianDate(long millis) {
        // The fields come from the default time zone, so the same millis can give a different day
        // on another device.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int gy = calendar.get(Calendar.YEAR);
        int gm = calendar.get(Calendar.MONTH) + 1;
        int gd = calendar.get(Calendar.DAY_OF_MONTH);
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        // Worked for 2024/03/20: gy2 is 2025 because March is past February, and days = 355666 +
        // 738760 + 507 - 21 + 6 + 20 + 59 = 1094997.
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + daysBeforeMonth[gm - 1];
        // 1094997 / 12053 = 90 gives jy = -1595 + 2970 = 1375 and leaves 10227; 10227 / 1461 = 7
        // adds 28 for 1403 and leaves 0.
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        // A remainder of 365 stays in the current year; from 366 on, each 365 days adds a year, so
        // 366 gives one more year and day index 0.
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long jm;
        long jd;
        // Indexes 0 to 185 fall in six 31-day months and later ones in 30-day months from month 7;
        // the worked index 0 gives month 1, day 1, so 1403/01/01.
        if (days < 186) {
            jm = 1 + days / 31;
            jd = 1 + days % 31;
        } else {
            jm = 7 + (days - 186) / 30;
            jd = 1 + (days - 186) % 30;
        }
        return String.format(Locale.US, "%04d/%02d/%02d", jy, jm, jd);
    }
}
