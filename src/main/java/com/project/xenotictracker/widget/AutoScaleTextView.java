package com.project.xenotictracker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

/**
 * A one-line text view whose text shrinks to fit its width (for the short labels of a device
 * row).
 */
public class AutoScaleTextView extends TextView {

    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
