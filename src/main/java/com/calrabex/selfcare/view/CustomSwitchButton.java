package com.calrabex.selfcare.view;

import android.content.Context;
import android.util.AttributeSet;

import com.suke.widget.SwitchButton;

/**
 * SwitchButton that tells a user's toggle (onManualCheckedChange) from a change made in code.
 * setChecked changes the state silently; setCustomSwitchCheckedChanged changes it and reports
 * onProgrammaticallyCheckedChange.
 */
public class CustomSwitchButton extends SwitchButton {

    public interface OnCustomSwitchCheckedChanged {
        void onManualCheckedChange(boolean isChecked);

        void onProgrammaticallyCheckedChange(boolean isChecked);
    }

    private OnCustomSwitchCheckedChanged listener;
    private boolean settingInCode;

    public CustomSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener((view, isChecked) -> {
            if (!settingInCode && listener != null) {
                listener.onManualCheckedChange(isChecked);
            }
        });
    }

    public void setOnCustomSwitchCheckedChanged(OnCustomSwitchCheckedChanged listener) {
        this.listener = listener;
    }

    public void setCustomSwitchEnabled(boolean enabled) {
        setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Sets the state at once (no animation) and without any callback, even when disabled.
     */
    @Override
    public void setChecked(boolean checked) {
        if (checked == isChecked()) {
            return;
        }
        boolean enabled = isEnabled();
        settingInCode = true;
        // SwitchButton ignores changes while disabled, and only its unanimated toggle changes the
        // state at once.
        super.setEnabled(true);
        toggle(false);
        super.setEnabled(enabled);
        settingInCode = false;
    }

    public void setCustomSwitchCheckedChanged(boolean checked) {
        setChecked(checked);
        if (listener != null) {
            listener.onProgrammaticallyCheckedChange(checked);
        }
    }
}
