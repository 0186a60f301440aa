package com.project.xenotictracker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view for texts that may be Persian (names, dates, plates). It is a plain text
 * view with the system font; no font file ships with the app.
 */
public class PersianTextView extends TextView {

    public PersianTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
