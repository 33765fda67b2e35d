// Stand-in for the toggle library's switch (com.github.angads25:toggle is not served here): a
// plain switch that flips on each click and tells its listener.
package com.github.angads25.toggle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public class LabeledSwitch extends View {
    private boolean on;
    private OnToggledListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The library switch reads its XML attributes, such as its on state, colours and labels, but
     * this stub passes attrs only to View, so every switch starts off.
     */
    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public boolean performClick() {
        on = !on;
        invalidate();
        if (listener != null) listener.onSwitched(this, on);
        return super.performClick();
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    public void setOnToggledListener(OnToggledListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = getHeight() / 2f;
        paint.setColor(on ? Color.rgb(46, 125, 50) : Color.GRAY);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(on ? "ON" : "OFF", getWidth() / 2f, r - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
