package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.project.xenotictracker.widget.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import api.ErrorMessages;
import retrofit2.Response;

/**
 * Shows the server's message for a failed request, and holds the small text helpers of the login
 * and profile screens: the login mode, the digit encoding of credentials and the direction
 * cleaning of typed text.
 */
public class ResponseErrorHandler {

    /**
     * Shows the "message" of the JSON error body (or of a success body that the caller could not
     * use), a plain-text error body as it is, or else the generic message with the HTTP code.
     */
    public static void handle(Response<?> response, Activity activity) {
        String raw = "";
        try {
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    raw = response.body().toString();
                }
            } else if (response.errorBody() != null) {
                raw = response.errorBody().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String message;
        try {
            message = new JSONObject(raw).optString("message", "");
        } catch (JSONException e) {
            message = response.isSuccessful() ? "" : raw.trim();
        }
        if (message.isEmpty()) {
            message = ErrorMessages.getMessage(String.valueOf(response.code()), activity);
        }
        ToastUtils.show(activity, message);
    }

    public static void handleError(Response<?> response, Activity activity) {
        handle(response, activity);
    }

    public static void handleResponseError(Response<?> response, Activity activity) {
        handle(response, activity);
    }

    /**
     * The login mode: by phone number on a device with telephony, else by e-mail. The phone
     * fields of the login, password-reset, sign-up and profile screens follow it.
     */
    public static boolean hasPhoneSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isMobileLogin(Context context) {
        return hasPhoneSupport(context);
    }

    public static boolean isPhoneLogin(Context context) {
        return hasPhoneSupport(context);
    }

    /**
     * Turns Persian (U+06F0..U+06F9) and Arabic-Indic (U+0660..U+0669) digits into ASCII 0-9 and
     * leaves every other character as it is, so encoding twice changes nothing more.
     */
    public static String encode(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\u06F0' && c <= '\u06F9') {
                c = (char) ('0' + (c - '\u06F0'));
            } else if (c >= '\u0660' && c <= '\u0669') {
                c = (char) ('0' + (c - '\u0660'));
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Text for a left-to-right field: the same text without Unicode direction marks (U+200E,
     * U+200F, U+202A..U+202E), so what is shown, compared and sent is what was typed. Null stays
     * null.
     */
    public static String ltrText(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[\\u200E\\u200F\\u202A-\\u202E]", "");
    }

    /** Text for a right-to-left field; the direction comes from the field, see ltrText. */
    public static String rtlText(String text) {
        return ltrText(text);
    }
}
