/*
 * Draws a checkable circle: a grey ring when unchecked, and a green disc with a white tick when
 * checked. All state lives in the checked field. setChecked is the single place that changes it;
 * toggle and a tap (performClick) both pass through it. A change triggers invalidate, so onDraw
 * repaints from the new state, and the listener is told.
 */
package com.project.xenotictracker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

/**
 * A small round check box: a circle that fills and shows a tick when checked. A tap toggles it;
 * the listener hears every change of state.
 */
public class SmoothCheckBox extends View implements Checkable {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private boolean checked;
    private OnCheckedChangeListener listener;

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes taps reach performClick, which is what toggles the box.
        setClickable(true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value returns early: no repaint and no listener call.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        invalidate();
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean performClick() {
        // Toggled before super.performClick, so any click listener already sees the new state.
        toggle();
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes come from the shorter side. For a 48x40 view: size 40, radius 18, stroke max(2,
        // 3.33) = 3.33, and the centre is (24, 20).
        float size = Math.min(getWidth(), getHeight());
        float radius = size / 2f - 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(Math.max(2f, size / 12f));
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(0x25, 0x9B, 0x24));
            canvas.drawCircle(cx, cy, radius, paint);
            tick.reset();
            // The tick's points scale with the radius, so the same shape fits any size.
            tick.moveTo(cx - radius * 0.5f, cy);
            tick.lineTo(cx - radius * 0.1f, cy + radius * 0.4f);
            tick.lineTo(cx + radius * 0.5f, cy - radius * 0.35f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawPath(tick, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }
}
