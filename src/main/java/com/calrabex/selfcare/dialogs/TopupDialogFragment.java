/*
 * Base for the top-up dialogs. onCreateDialog builds the view, reveals the image and calls the
 * subclass's tryTopup, which sends the payment request and routes the response into finish. finish
 * turns the PaymentTopupResponse flags into a title, message, icon, analytics event and buttons.
 * Success and accepted responses share the home and close buttons. Failures go to the subclass's
 * showErrorButtons with a flag that says whether another PIN attempt makes sense.
 */
package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.models.PaymentTopupResponse;
import com.calrabex.selfcare.utils.PaymentUtil;

public abstract class TopupDialogFragment extends ActionDialogFragment {

    public static final String TAG = "TopupDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (shouldDismissDialog(savedInstanceState)) {
            return dialogView;
        }

        revealImage();
        tryTopup();

        return dialogView;
    }

    /**
     * Must send the request and, from its callback, call finish with the analytics event name and
     * the label to log.
     */
    protected abstract void tryTopup();

    public void finish(PaymentTopupResponse response, String eventName, String amount) {
        // Responses that arrive after the fragment is detached are ignored.
        if (!isAdded()) return;

        boolean isSuccess = response.isSuccess();
        String title = isSuccess ? getString(R.string.topup_dialog_success) : getString(R.string.topup_dialog_failure);
        String message;
        int icon = isSuccess ? R.drawable.ic_success : R.drawable.ic_alert;
        // Only the failure branch changes this, so an accepted but unsuccessful response still
        // logs "Success" while showing the accepted title and description.
        String eventResult = "Success";

        if (isSuccess) {
            message = getString(R.string.topup_dialog_success_desc);
            showSuccessButtons();
            getMainActivity().isSuccessEventForReview = true;
        } else if (response.isAccepted()) {
            title = getString(R.string.topup_dialog_accepted);
            message = getString(R.string.topup_dialog_accepted_desc);
            showSuccessButtons();
        } else {
            if (response.isPinBad()) {
                title = getString(R.string.topup_dialog_bad_pin);
                message = getString(R.string.topup_dialog_bad_pin_desc);
                // Only a bad PIN passes true; every other failure passes false, so a subclass can
                // offer another PIN entry for that case alone.
                showErrorButtons(true);
            }
            else if (response.isTimeout()) {
                message = getString(R.string.topup_dialog_timeout_failure_desc);
                showErrorButtons(false);
            }
            else if (response.isDeclined()) {
                if(response.getMessage() != null) {
                    if (response.getMessage().equalsIgnoreCase("INSUFFICIENT_FUNDS"))
                        message = getString(R.string.topup_dialog_payment_declined_insufficient_funds);
                    else if (response.getMessage().equalsIgnoreCase("LIMIT_REACHED"))
                        message = getString(R.string.topup_dialog_payment_declined_limit_reached);
                    else if (response.getMessage().equalsIgnoreCase("SUSPECTED_FRAUD"))
                        message = getString(R.string.topup_dialog_payment_declined_suspected_fraud);
                    else if (response.getMessage().equalsIgnoreCase("INVALID_DATA"))
                        message = getString(R.string.topup_dialog_payment_declined_invalid_data);
                    else if (response.getMessage().equalsIgnoreCase("EXPIRED"))
                        message = getString(R.string.topup_dialog_payment_declined_expired);
                    else
                        message = getString(R.string.topup_dialog_payment_declined_other);
                }
                else
                    message = getString(R.string.topup_dialog_payment_declined_other);
                showErrorButtons(false);
            }
            else {
                // For failures with no other flag, the message code picks a voucher text, ignoring
                // case; a null code or an unknown code falls back to the generic failure text.
                if(response.getMessage() == null)
                    message = getString(R.string.topup_dialog_failure_desc);
                else if(response.getMessage().equalsIgnoreCase("BlockedDueToFraudDetection"))
                    message = getString(R.string.topup_dialog_voucher_fraud_detection);
                else if(response.getMessage().equalsIgnoreCase("VoucherInvalid"))
                    message = getString(R.string.topup_dialog_voucher_invalid);
                else if(response.getMessage().equalsIgnoreCase("VoucherAlreadyUsedUp"))
                    message = getString(R.string.topup_dialog_voucher_used);
                else
                    message = getString(R.string.topup_dialog_failure_desc);
                showErrorButtons(false);
                // After a failed registered-card top-up, PaymentUtil is asked to refresh its data;
                // the other top-up types skip this.
                if ("Registered card topup".equals(eventName)) {
                    PaymentUtil.getInstance().updateData();
                }
            }
            eventResult = "Fail";
        }

        // The caller's amount string is sent as the analytics label, after both branches have set
        // eventResult.
        sendEventToAnalytics(eventName, eventResult, amount);
        setImage(icon);
        setTitleText(title);
        showResult(message);
    }

    private void showSuccessButtons() {
        setHomeButton();
        setCancelButtonText(R.string.button_close);
        setDefaultCancelButtonListener();
    }

    /**
     * tryAgain is true only for a bad-PIN failure.
     */
    protected abstract void showErrorButtons(boolean tryAgain);
    
}
