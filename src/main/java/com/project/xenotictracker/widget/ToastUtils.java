package com.project.xenotictracker.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages at the bottom of the screen.
 */
public class ToastUtils {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessageRes(Context context, int messageRes) {
        show(context, context.getString(messageRes));
    }

    /** duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    public static void showToast(Context context, int messageRes, int duration) {
        Toast.makeText(context, messageRes, duration).show();
    }

    /** A toast can only be short or long: more than two seconds asked for gives a long one. */
    public static void showToastWithDuration(Context context, String message, int millis) {
        Toast.makeText(context, message, millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
