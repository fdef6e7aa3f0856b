package com.fenlarix.duoyinsu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of points, numbered 0 to 8 row by row, centred in the view. A finger joins the
 * points it passes, each once; on lift the listener gets their numbers in order as one string.
 */
public class LocusPassWordView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> selected = new ArrayList<>();
    private OnCompleteListener onCompleteListener;
    private boolean error;
    private float fingerX = -1;
    private float fingerY;

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        paint.setStrokeWidth(8);
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    /**
     * Shows the drawn pattern in the error colour until the next touch or clearPassword.
     */
    public void markError() {
        error = true;
        invalidate();
    }

    public void clearPassword() {
        selected.clear();
        error = false;
        invalidate();
    }

    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int point) {
        return (getWidth() - 3 * cell()) / 2 + (point % 3 + 0.5f) * cell();
    }

    private float centerY(int point) {
        return (getHeight() - 3 * cell()) / 2 + (point / 3 + 0.5f) * cell();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch starts a new pattern, then takes its first point as a move does.
                clearPassword();
            case MotionEvent.ACTION_MOVE:
                for (int h = 0; h < event.getHistorySize(); h++) {
                    select(event.getHistoricalX(h), event.getHistoricalY(h));
                }
                select(event.getX(), event.getY());
                fingerX = event.getX();
                fingerY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                fingerX = -1;
                if (!selected.isEmpty() && onCompleteListener != null) {
                    StringBuilder password = new StringBuilder();
                    for (int point : selected) {
                        password.append(point);
                    }
                    onCompleteListener.onComplete(password.toString());
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Adds the point within a third of a cell of (x, y), unless it is joined already.
     */
    private void select(float x, float y) {
        for (int i = 0; i < 9; i++) {
            if (Math.hypot(x - centerX(i), y - centerY(i)) < cell() / 3 && !selected.contains(i)) {
                selected.add(i);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = error ? Color.rgb(0xFF, 0xA2, 0x32) : Color.rgb(0x33, 0x66, 0xFF);
        for (int i = 0; i < 9; i++) {
            paint.setColor(selected.contains(i) ? color : Color.LTGRAY);
            canvas.drawCircle(centerX(i), centerY(i), cell() / 6, paint);
        }
        paint.setColor(color);
        for (int i = 1; i < selected.size(); i++) {
            canvas.drawLine(centerX(selected.get(i - 1)), centerY(selected.get(i - 1)),
                    centerX(selected.get(i)), centerY(selected.get(i)), paint);
        }
        if (fingerX >= 0 && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), fingerX, fingerY, paint);
        }
    }

    public interface OnCompleteListener {
        void onComplete(String password);
    }
}
