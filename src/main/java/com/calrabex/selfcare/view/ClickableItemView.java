/*
 * Builds a horizontal row in code: a fixed-size icon, then a bold title above a description, with
 * the texts taking the width that is left. The constructor reads the four XML attributes once.
 * setIcon, setTitle and setDescription change the row later, and setEnabled both sets the state
 * and dims the row.
 */
package com.calrabex.selfcare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tappable row: icon, title and an optional description. In XML the framework attributes
 * android:icon, android:title and android:summary set the icon, title and description, and
 * android:enabled its state. A disabled row is dimmed.
 */
public class ClickableItemView extends LinearLayout {

    /** Sorted ascending, as obtainStyledAttributes requires. */
    private static final int[] ATTRS = {android.R.attr.icon, android.R.attr.enabled, android.R.attr.title,
            android.R.attr.summary};

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView descriptionView;

    public ClickableItemView(Context context) {
        this(context, null);
    }

    public ClickableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp in pixels, e.g. 32 px at density 2. The same value is also the gap between the
        // icon and the texts.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        int iconSize = (int) (32 * getResources().getDisplayMetrics().density);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        iconParams.setMarginEnd(padding);
        addView(iconView, iconParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        descriptionView = new TextView(context);
        texts.addView(titleView);
        texts.addView(descriptionView);
        // Width 0 with weight 1 gives the text column all the width left after the icon, its
        // margin and the padding.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // The indices read below follow the order of ATTRS: 0 icon, 1 enabled, 2 title, 3 summary.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        int icon = a.getResourceId(0, 0);
        // A missing icon (id 0) is hidden so the texts start at the padding. setIcon makes it
        // visible again.
        iconView.setVisibility(icon != 0 ? VISIBLE : GONE);
        if (icon != 0) {
            iconView.setImageResource(icon);
        }
        titleView.setText(a.getText(2));
        // Goes through setDescription so that an absent or empty summary also hides the
        // description line.
        setDescription(a.getText(3));
        // A LinearLayout does not read android:enabled itself
        setEnabled(a.getBoolean(1, true));
        // The TypedArray has to be recycled once read, and nothing uses it after this.
        a.recycle();
    }

    public void setIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
        iconView.setVisibility(VISIBLE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setDescription(CharSequence description) {
        descriptionView.setText(description);
        descriptionView.setVisibility(TextUtils.isEmpty(description) ? GONE : VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha applies to the children too, so the icon and texts dim together. This also runs
        // when the constructor reads enabled as false.
        setAlpha(enabled ? 1f : 0.4f);
    }
}
