package com.calrabex.selfcare.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Bold 18sp section header. Being a TextView, it takes both setText(String) and setText(int).
 */
public class AppHeader extends AppCompatTextView {

    public AppHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getTypeface(), Typeface.BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    }
}
