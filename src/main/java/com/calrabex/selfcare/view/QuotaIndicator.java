/*
 * Draws a filled circle whose colour is chosen by quota group. It is sized 10 dp unless the
 * parent's measure spec dictates otherwise.
 */
package com.calrabex.selfcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calrabex.selfcare.models.CurrencyGroup;

/**
 * Small dot whose colour tells the kind of a quota: data, minutes, texts or anything else.
 */
public class QuotaIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QuotaIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Grey until a caller picks a group.
        setColor(CurrencyGroup.OTHER);
    }

    public void setColor(CurrencyGroup group) {
        // group must not be null, because a switch on a null enum throws NullPointerException.
        switch (group) {
            case DATA:
                paint.setColor(0xFFFF6B00);
                break;
            case VOICE:
                paint.setColor(0xFF2E86DE);
                break;
            case SMS:
                paint.setColor(0xFF27AE60);
                break;
            default:
                paint.setColor(0xFF9E9E9E);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps 10 dp unless the parent's spec is exact or allows less.
        int size = (int) (10 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses half the shorter side, so the circle fits centred in bounds that are not square.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
