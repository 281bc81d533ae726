package com.calrabex.selfcare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its items out left to right in rows, starting a new row when the next item does not fit or
 * when the row already holds setMaxViewsInRow items. With a maximum set, every item gets an equal
 * column width. Item positions follow the order of addItem.
 */
public class MultilineView extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final int spacing;
    /** 0 puts as many items in a row as fit. */
    private int maxViewsInRow;
    private OnItemClickListener listener;

    public MultilineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) (8 * getResources().getDisplayMetrics().density);
    }

    public void setMaxViewsInRow(int maxViewsInRow) {
        this.maxViewsInRow = maxViewsInRow;
        requestLayout();
    }

    public void addItem(View item) {
        addView(item);
        if (listener != null) {
            setItemClick(item, getChildCount() - 1);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            setItemClick(getChildAt(i), i);
        }
    }

    private void setItemClick(View item, int position) {
        item.setOnClickListener(v -> listener.onItemClick(position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int columnWidth = maxViewsInRow > 0 ? (width - spacing * (maxViewsInRow - 1)) / maxViewsInRow : 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            if (maxViewsInRow > 0) {
                child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                        getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        int height = arrange(width, false) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        arrange(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Places the measured items in rows (laying them out when layout is true) and returns the
     * height of the rows.
     */
    private int arrange(int width, boolean layout) {
        int x = 0, y = 0, rowHeight = 0, inRow = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (inRow > 0 && (x + w > width || inRow == maxViewsInRow)) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
                inRow = 0;
            }
            if (layout) {
                child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            }
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
            inRow++;
        }
        return y + rowHeight;
    }
}
