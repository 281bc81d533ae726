package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.calrabex.selfcare.R;

/**
 * Asks for the 4-digit card PIN and hands it to the target's providePin. A target that is itself a
 * dialog is shown next, with the PIN already set. Cancelling calls the target's pinCanceled.
 */
public class PinDialogFragment extends ActionDialogFragment {

    public static final String TAG = "PinDialogFragment";
    private static final int PIN_LENGTH = 4;

    public interface PinDialog {
        void providePin(String pin);

        void pinCanceled();

        /** Gives the target the PIN dialog, e.g. to reopen it after a bad PIN. */
        default void provideParentPinDialogView(PinDialogFragment pinDialog) {
        }
    }

    private PinDialog target;

    public PinDialogFragment() {
    }

    /**
     * newPin: the PIN is being chosen for a card about to be saved, not entered for a saved card;
     * showInfo: a line under the title says what the PIN is for.
     */
    public PinDialogFragment(PinDialog target, boolean newPin, boolean showInfo) {
        this(target, newPin, showInfo, newPin ? R.string.pin_dialog_title_new : R.string.pin_dialog_title);
    }

    public PinDialogFragment(PinDialog target, boolean newPin, boolean showInfo, int titleRes) {
        super(R.layout.dialog_pin, 0, titleRes,
                showInfo ? (newPin ? R.string.pin_dialog_info_new : R.string.pin_dialog_info) : 0,
                0, R.string.button_confirm, 0, R.string.button_cancel);
        this.target = target;
        target.provideParentPinDialogView(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (shouldDismissDialog(savedInstanceState)) {
            return dialogView;
        }
        EditText pinInput = dialogView.findViewById(R.id.dialog_pin_input);
        setConfirmButtonEnabled(false);
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setConfirmButtonEnabled(s.length() == PIN_LENGTH);
            }
        });
        setConfirmButtonClickListener(v -> {
            FragmentManager fragmentManager = getParentFragmentManager();
            target.providePin(pinInput.getText().toString());
            dismiss();
            if (target instanceof DialogFragment) {
                showDialog(fragmentManager, (DialogFragment) target, target.getClass().getSimpleName());
            }
        });
        return dialogView;
    }

    /**
     * Shows the PIN entry again, empty, for the same target.
     */
    void showPinDialogAgain(FragmentManager fragmentManager) {
        showDialog(fragmentManager, this, TAG);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        target.pinCanceled();
        super.onCancel(dialog);
    }
}
