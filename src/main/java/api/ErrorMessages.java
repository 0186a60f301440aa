package api;

import android.content.Context;

import com.project.xenotictracker.R;

/**
 * The message shown for a failed server request. Callers pass the server's error code, or "" when
 * they have none; the text is the generic error, followed by the code when there is one.
 */
public class ErrorMessages {

    public static String getMessage(String code, Context context) {
        String message = context.getString(R.string.server_problem_try_again);
        if (code.isEmpty()) {
            return message;
        }
        return message + " (" + code + ")";
    }
}
