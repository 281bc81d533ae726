/*
 * Runs one payment-card action (register, update, delete, set-and-forget toggle or PIN check),
 * chosen by the ActionType argument, and then shows its result in the same dialog. onCreateDialog
 * reads the action and the card details from the fragment arguments, sets up the image and cancel
 * text, and calls processAction. processAction shows the loading state and sends the matching
 * PaymentUtil request with a callback. The callbacks end in finish, which picks the title,
 * message, icon and buttons from the response flags and, on success, asks PaymentUtil to refresh
 * its data. The PIN can also be supplied through the PinDialog callbacks, and a retry reruns
 * processAction with whatever the fields hold at that moment.
 */
package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.models.MngPaymentResponse;
import com.calrabex.selfcare.utils.PaymentUtil;

public class MngPaymentDialogFragment extends ActionDialogFragment implements PinDialogFragment.PinDialog {

    public static final String TAG = "MngPaymentDialogFragment";
    /**
     * Argument key for the action code; the five constants below are its values, and any other
     * value leaves processAction showing only the loading state.
     */
    public static final String ACTION_TYPE = "ActionType";
    public static final int REGISTER_CARD = 1;
    public static final int UPDATE_CARD = 2;
    public static final int DELETE_CARD = 3;
    public static final int VERIFY_PIN = 4;
    public static final int SET_AND_FORGET = 5;


    private int actionType;
    private String pin = null;
    private boolean setAndForget;
    private String oppId;
    /**
     * Set to true by the first successful finish and never cleared; callers read it through
     * isSucceed.
     */
    private boolean isSucceed;

    private Integer expiryMonth, expiryYear;
    private String cardHolderName, paymentType, cardToken, truncatedCardNumber;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        if (shouldDismissDialog(savedInstanceState)) {
            return dialogView;
        }

        Bundle args = getArguments();

        // A missing or empty bundle leaves every field at its default, including actionType 0,
        // which matches no action.
        if(null != args && !args.isEmpty()) {
            actionType = args.getInt(ACTION_TYPE);
            // A PIN already given through providePin is kept when the arguments carry none.
            if (null != args.getString("pin")) {
                pin = args.getString("pin");
            }
            setAndForget = args.getBoolean("set_and_forget");
            oppId = args.getString("opp_id");
            // Bundle.getInt yields 0 for an absent key, so missing expiry values are boxed as 0
            // rather than null.
            expiryMonth = args.getInt("expiry_month");
            expiryYear = args.getInt("expiry_year");
            cardHolderName = args.getString("card_holder_name");
            paymentType = args.getString("payment_type");
            cardToken = args.getString("card_token");
            truncatedCardNumber = args.getString("truncated_card_number");
        }

        revealImage();
        setCancelButtonText(R.string.button_cancel);

        processAction();

        return dialogView;
    }

    @Override
    public void providePin(String pin) {
        this.pin = pin;
    }

    @Override
    public void pinCanceled() {
        onCancel(null);
    }

    public boolean isSucceed() {
        return isSucceed;
    }

    /**
     * Each call shows the loading state and sends a fresh request. It is also the retry path that
     * showErrorButtons uses for register and update.
     */
    private void processAction() {

        showLoading();

        switch (actionType) {
            case REGISTER_CARD:
            	registerCard();
                break;
            case UPDATE_CARD:
                updateCard();
                break;
            case DELETE_CARD:
                deleteCard();
                break;
            case SET_AND_FORGET:
                updateSetAndForget();
                break;
            case VERIFY_PIN:
                verifyPin();
                break;
        }

    }

    private void registerCard() {
        PaymentUtil.getInstance().registerNewCard(expiryMonth, expiryYear,cardHolderName, paymentType, cardToken, truncatedCardNumber,pin,
            cardRegistrationResponse -> MngPaymentDialogFragment.this.finish(cardRegistrationResponse, "Register card", ""));
    }

    /**
     * A correct PIN shows no result screen here. The PIN is handed to the listener and the dialog
     * closes. Only a failure reaches finish. An answer that arrives once the dialog is detached is
     * dropped, as in finish.
     */
    private void verifyPin() {
        PaymentUtil.getInstance().verifyPin(pin, cardPinVerifyRegistrationResponse -> {
            if (!isAdded()) return;
            if (cardPinVerifyRegistrationResponse.isSuccess()) {
                fireOnConfirmProcessDoneListener(pin);
                dismiss();
            } else {
                MngPaymentDialogFragment.this.finish(cardPinVerifyRegistrationResponse,
                    "Verify pin when update card", "");
            }
        });
    }

    private void updateCard(){
        PaymentUtil.getInstance().updateCard(expiryMonth, expiryYear,cardHolderName, paymentType, cardToken, truncatedCardNumber,pin,
            cardUpdateResponse -> MngPaymentDialogFragment.this.finish(cardUpdateResponse, "Update card", ""));
    }

    private void deleteCard() {
       PaymentUtil.getInstance().deleteCard(pin, cardDeletionResponse -> MngPaymentDialogFragment.this.finish(cardDeletionResponse, "Delete card", ""));
    }

    public void updateSetAndForget(){
        // The listener gets the PIN on success and null on failure. This happens before finish
        // checks isAdded, so the listener is told even when the dialog is no longer attached.
        PaymentUtil.getInstance().updateSetAndForget(setAndForget, pin, this.oppId, mngPaymentResponse -> {
            if (mngPaymentResponse.isSuccess()) {
                fireOnConfirmProcessDoneListener(pin);
            } else {
                fireOnConfirmProcessDoneListener(null);
            }
            finish(mngPaymentResponse, "Update Set & Forget", "");
        });
    }

    private void finish(MngPaymentResponse response, String eventName, String label) {
        // A response that arrives after the fragment is detached is dropped, because getString and
        // the view setters need an attached fragment.
        if (!isAdded()) return;

        String title;
        String message;
        int icon;

        // On success, the message follows the action: delete and set-and-forget have their own
        // texts, and register and update share the card-saved text.
        if (response.isSuccess()) {
            isSucceed = true;
            sendEventToAnalytics(eventName, "Success", label);
            title = getString(R.string.topup_dialog_success);
            icon = R.drawable.ic_success;
            switch (actionType) {
                case DELETE_CARD:
                    message = getString(R.string.manage_payment_dialog_card_removed);
                    break;
                case SET_AND_FORGET:
                    if(setAndForget) {
                        message = getString(R.string.manage_payment_dialog_set_and_forget_on);
                    } else {
                        message = getString(R.string.manage_payment_dialog_set_and_forget_off);
                    }
                    break;
                default: // REGISTER_CARD.. UPDATE_CARD
                    message = getString(R.string.manage_payment_dialog_card_saved);
                    break;
            }
            showSuccessButtons();
            PaymentUtil.getInstance().updateData();
        } else {
            sendEventToAnalytics(eventName, "Fail", label);
            title = getString(R.string.topup_dialog_failure);
            icon = R.drawable.ic_alert;
            // The flags are checked in order (bad PIN, timeout, declined, then anything else), so
            // a response flagged both bad PIN and declined shows the bad-PIN screen.
            if (response.isPinBad()) {
                title = getString(R.string.topup_dialog_bad_pin);
                message = getString(R.string.topup_dialog_bad_pin_desc);
                showErrorButtons();
            }
            else if (response.isTimeout()) {
                message = getString(R.string.manage_payment_dialog_timeout);
                showErrorButtons();
            }
            else if (response.isDeclined()) {
                // The decline code is matched ignoring case, so "insufficient_funds" gets the
                // insufficient-funds text; a null code or any unlisted code gets the generic
                // declined text.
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
                showErrorButtons();
            }
            else {
                message = getString(R.string.topup_dialog_failure_desc);
                showErrorButtons();
                if ("Registered card topup".equals(eventName)) {
                    PaymentUtil.getInstance().updateData();
                }
            }
        }

        setTitleText(title);
        setImage(icon);
        showResult(message);
    }

    private void showSuccessButtons() {
        setHomeButton();
        setCancelButtonText(0);
        // Only after a delete does the cancel button notify the confirm listener before closing,
        // so the caller learns that the card is gone.
        if(actionType == DELETE_CARD) {
            setCancelButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fireOnConfirmListener();
                    dismiss();
                }
            });
        }
    }

    private void showErrorButtons() {
        setConfirmButtonText(R.string.button_try_again);
        setConfirmButtonClickListener(v -> {
            // For PIN check, delete and set-and-forget, Try again hands control back to the caller
            // through the confirm listener and closes; register and update resend the same request
            // inside this dialog.
            if(actionType == VERIFY_PIN || actionType == DELETE_CARD || actionType == SET_AND_FORGET) {
                fireOnConfirmListener();
                dismiss();
            }
            else {
                processAction();
            }
        });
        setDefaultCancelButtonListener();
    }

}
