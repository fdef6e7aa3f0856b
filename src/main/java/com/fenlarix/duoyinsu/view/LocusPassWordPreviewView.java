/*
 * Draws nine dots from one boolean per point, which setSelect sets before redrawing.
 */
package com.fenlarix.duoyinsu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * A small 3 x 3 grid of the gesture points, with the points given to setSelect filled in.
 */
public class LocusPassWordPreviewView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index i is row i / 3 and column i % 3, matching the numbering in LocusPassWordView.
     */
    private final boolean[] selected = new boolean[9];

    public LocusPassWordPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call replaces the previous selection, and every value must lie from 0 to 8.
     */
    public void setSelect(int[] points) {
        Arrays.fill(selected, false);
        for (int point : points) {
            selected[point] = true;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = Math.min(getWidth(), getHeight()) / 3f;
        for (int i = 0; i < 9; i++) {
            paint.setColor(selected[i] ? Color.rgb(0x33, 0x66, 0xFF) : Color.LTGRAY);
            // The grid uses the smaller side and starts at the top-left corner; point 5 is drawn
            // at column 2, row 1, with a radius of a quarter cell.
            canvas.drawCircle((i % 3 + 0.5f) * cell, (i / 3 + 0.5f) * cell, cell / 4, paint);
        }
    }
}
