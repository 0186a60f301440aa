package com.project.xenotictracker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The arrow at the end of a device row: it points down when the row is collapsed and up when it
 * is expanded, turning over with a short animation when asked to.
 */
public class ExpandableItemIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();

    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(4f);
    }

    public void setExpandedState(boolean isExpanded, boolean animate) {
        float rotation = isExpanded ? 180f : 0f;
        animate().cancel();
        if (animate) {
            animate().rotation(rotation).setDuration(200).start();
        } else {
            setRotation(rotation);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        arrow.reset();
        arrow.moveTo(w * 0.25f, h * 0.4f);
        arrow.lineTo(w * 0.5f, h * 0.6f);
        arrow.lineTo(w * 0.75f, h * 0.4f);
        canvas.drawPath(arrow, paint);
    }
}
