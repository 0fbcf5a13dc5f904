/*
 * Keeps up to MAX_BARS recent levels, clamped to 0..1 as they arrive, and draws each as a bar
 * centred on the vertical middle, with the newest bar touching the right edge.
 */
package com.torvevo.ahu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayDeque;

/**
 * The recording level view: one bar a sampled level (0..1), newest on the right.
 */
public final class WaveformView extends View {
    private static final int MAX_BARS = 48;
    private final ArrayDeque<Float> levels = new ArrayDeque<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff07c160);
    }

    public void addLevel(float level) {
        // Out-of-range input is clamped, then the oldest entries are dropped; invalidate makes the
        // next frame redraw.
        levels.addLast(Math.max(0f, Math.min(1f, level)));
        while (levels.size() > MAX_BARS) levels.removeFirst();
        invalidate();
    }

    public void clear() {
        levels.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = getWidth() / (float) MAX_BARS;
        float middle = getHeight() / 2f;
        // Bars are right-aligned: with 480 px width, step is 10, so 12 stored bars start at x 360.
        float x = getWidth() - levels.size() * step;
        for (float level : levels) {
            float half = Math.max(1f, level * middle);
            canvas.drawRect(x + step * 0.2f, middle - half, x + step * 0.8f, middle + half, paint);
            x += step;
        }
    }
}
