/*
 * Draws a gauge as two arcs on one oval: a grey track over the full sweep, then a coloured arc
 * over the share value / maxValue of it. setInitialData and setDataValue only store their inputs
 * and request a redraw, and onDraw works out all the geometry each time.
 */
package com.calrabex.selfcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Horseshoe gauge: a 240 degree grey track open at the bottom, filled clockwise in the given
 * colour in proportion to value / max.
 */
public class HorseShoeView extends View {

    /**
     * Canvas angles run clockwise from 3 o'clock, so starting at 150 and sweeping 240 ends at 30.
     * This leaves a 60 degree gap at the bottom.
     */
    private static final float START_ANGLE = 150, SWEEP = 240;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int maxValue = 1;
    private int value;
    private int color = Color.GRAY;

    public HorseShoeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(10 * getResources().getDisplayMetrics().density);
    }

    public void setInitialData(int maxValue, int colorRes) {
        this.maxValue = maxValue;
        this.color = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setDataValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // stroke inside the square.
        float inset = paint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square horizontally within the padding. It stays aligned to the top padding.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        oval.set(left + inset, getPaddingTop() + inset, left + size - inset, getPaddingTop() + size - inset);
        paint.setColor(0xFFE0E0E0);
        canvas.drawArc(oval, START_ANGLE, SWEEP, false, paint);
        paint.setColor(color);
        // The arithmetic is in float because SWEEP is a float. For example, value 3 of max 4
        // sweeps 240 * 3 / 4 = 180 degrees.
        canvas.drawArc(oval, START_ANGLE, SWEEP * value / maxValue, false, paint);
    }
}
