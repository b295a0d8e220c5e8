/*
 * Draws a filled circle centered horizontally just below a line of text, used as a day marker. The
 * radius and color are fixed at construction.
 */
package de.brinobex.calendar.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

public class DotSpan implements LineBackgroundSpan {

    public static final float DEFAULT_RADIUS = 3f;
    private final float radius;
    private final int color;

    public DotSpan() {
        this.radius = DEFAULT_RADIUS;
        this.color = 0;
    }

    public DotSpan(int color) {
        this.radius = DEFAULT_RADIUS;
        this.color = color;
    }

    public DotSpan(float radius) {
        this.radius = radius;
        this.color = 0;
    }

    public DotSpan(float radius, int color) {
        this.radius = radius;
        this.color = color;
    }

    @Override
    public void drawBackground(
            Canvas c, Paint p,
            int left, int right,
            int top, int baseline, int bottom,
            CharSequence text,
            int start, int end,
            int lnum) {
        int oldColor = p.getColor();
        // Zero means the paint's current color is used. Any other value replaces it only for this
        // draw.
        if (color != 0) {
            p.setColor(color);
        }
        // The top of the circle touches bottom. For example, radius 3 and bottom 40 put the center
        // at y 43.
        c.drawCircle((left + right) / 2, bottom + radius, radius, p);
        // Restoring the color keeps later drawing with the same Paint unaffected.
        p.setColor(oldColor);
    }
}
