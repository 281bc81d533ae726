/*
 * Pairs a single-line EditText, which takes the width that is left, with a fixed 32 dp clear
 * button. A TextWatcher keeps the button's visibility in step with the text. Getters expose both
 * views, and doNotShowHintOnFocus adds optional hint handling on focus.
 */
package com.calrabex.selfcare.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * An EditText with a small delete button at its end. The button shows only while there is text and
 * clears it when tapped (callers may replace that listener).
 */
public class TextInputView extends LinearLayout {

    private final EditText editText;
    private final ImageView deleteButton;

    public TextInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        editText = new EditText(context);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        deleteButton = new ImageView(context);
        deleteButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        addView(deleteButton, new LayoutParams(size, size));
        // Hidden at first because the field starts empty. afterTextChanged shows it once text
        // arrives.
        deleteButton.setVisibility(GONE);
        // Setting empty text fires afterTextChanged, which hides the button again.
        deleteButton.setOnClickListener(v -> editText.setText(""));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, whether typed or set in code through the EditText.
                deleteButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    public ImageView getDeleteButton() {
        return deleteButton;
    }

    public CharSequence getText() {
        return editText.getText();
    }

    public void setInputLayoutHint(String hint) {
        editText.setHint(hint);
    }

    /**
     * Hides the hint while the field has focus and brings it back when focus leaves.
     */
    public void doNotShowHintOnFocus() {
        // This replaces any focus listener set before on the EditText.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            // Holds the hint removed on focus. It lives in this listener instance between focus
            // changes.
            private CharSequence hint;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hint = editText.getHint();
                    editText.setHint(null);
                } else if (TextUtils.isEmpty(editText.getHint())) {
                    editText.setHint(hint);
                }
            }
        });
    }
}
