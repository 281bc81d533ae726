/*
 * Tops up with a registered card. The amount and transfer id come from the constructor, while the
 * PIN and the parent PinDialogFragment arrive through the PinDialog callbacks. pin must be set
 * before tryTopup runs, because the request reads it. After a bad PIN, Try again reopens the PIN
 * dialog.
 */
package com.calrabex.selfcare.dialogs;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.utils.PaymentUtil;

public class TopupRegisteredCardDialogFragment extends TopupDialogFragment implements PinDialogFragment.PinDialog {

    public static final String TAG = "TopupRegisteredCardDialogFragment";

    /**
     * Assigned only through provideParentPinDialogView; the bad-PIN retry reopens this dialog.
     */
    PinDialogFragment pinDialog;

    float topupAmount;
    String pin;
    String transferId;

    public TopupRegisteredCardDialogFragment() {
        super();
    }

    public TopupRegisteredCardDialogFragment(float topupAmount, String transferId) {
        super();
        this.topupAmount = topupAmount;
        this.transferId = transferId;
    }

    @Override
    protected void tryTopup() {
        showLoading();
        PaymentUtil.getInstance().topup(topupAmount, pin, transferId, response ->
                finish(response, "Registered card topup", String.valueOf(topupAmount)));
    }

    @Override
    protected void showErrorButtons(boolean tryAgain) {
        setConfirmButtonText(tryAgain ? R.string.button_try_again : R.string.button_ok);
        setConfirmButtonClickListener(v -> {
            if(tryAgain) {
                // The PIN dialog is shown again before this dialog is dismissed, so the user goes
                // straight back to PIN entry.
                pinDialog.showPinDialogAgain(getParentFragmentManager());
            }
            dismiss();
        });
        // A cancel button is added only for a bad PIN; other failures show just OK.
        if (tryAgain) {
            setCancelButtonText(R.string.button_cancel);
            setDefaultCancelButtonListener();
        }
    }

    @Override
    public void provideParentPinDialogView(PinDialogFragment pinDialog) {
        this.pinDialog = pinDialog;
    }

    @Override
    public void providePin(String pin) {
        this.pin = pin;
    }

    /**
     * Left empty, so cancelling the PIN entry leaves this dialog as it is.
     */
    @Override
    public void pinCanceled() {
    }
}
