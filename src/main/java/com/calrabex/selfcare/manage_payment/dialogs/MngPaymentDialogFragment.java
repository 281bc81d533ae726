/*
 * Runs one card-management payment action, picked by an int from the arguments, and shows its
 * outcome in the dialog. onCreateDialog copies the arguments into fields, and processAction shows
 * loading and calls the matching PaymentUtil method. Each callback ends in finish, which picks
 * title, message and icon from the response and sets the buttons. The one exception is a
 * successful PIN check, which hands the PIN back through the confirm-process listener and
 * dismisses. The pin field is shared by every action; it comes from the arguments or from
 * providePin.
 */
package com.calrabex.selfcare.manage_payment.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.dialogs.ActionDialogFragment;
import com.calrabex.selfcare.dialogs.PinDialogFragment;
import com.calrabex.selfcare.topup.fragments.TopupNewCardFragmentNew;
import com.calrabex.selfcare.topup.models.PaymentResponse;
import com.calrabex.selfcare.utils.PaymentUtil;

public class MngPaymentDialogFragment extends ActionDialogFragment implements PinDialogFragment.PinDialog {

    //Action types
    public static final String ACTION_TYPE = "ActionType";
    /**
     * Values stored under ACTION_TYPE. When the key or the whole bundle is absent, actionType
     * stays 0, which matches no case, so processAction shows loading and starts nothing.
     */
    public static final int REGISTER_CARD = 1;
    public static final int UPDATE_CARD = 2;
    public static final int DELETE_CARD = 3;
    public static final int VERIFY_PIN = 4;
    public static final int SET_AND_FORGET = 5;

    public static final String TAG = "MngPaymentDialogFragment";

    //Variables
    private String transactionId;
    private int actionType;
    private String pin;
    private String oppId;
    private boolean setAndForget;
    /**
     * Set to true only by finish on a successful response. A successful VERIFY_PIN dismisses
     * without calling finish, so it leaves this false.
     */
    private boolean isSucceed;

    private TopupNewCardFragmentNew.OnTryAgainClickListener onTryAgainClickListener;

    public MngPaymentDialogFragment() {
    }

    /**
     * With a listener, the error state's try-again hands the retry to the caller and cancel
     * returns to the dashboard. Without one, try-again reruns the action in place.
     */
    public MngPaymentDialogFragment(TopupNewCardFragmentNew.OnTryAgainClickListener listener) {
        this.onTryAgainClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // When the base class says to dismiss, the view is returned at once, without reading
        // arguments or starting any action.
        if(shouldDismissDialog(savedInstanceState)) {
            return dialogView;
        }

        //Fetch arguments from bundle and
        //set them to corresponding variables
        Bundle arguments = getArguments();

        // An empty bundle is treated like a missing one, and every field keeps its default.
        if(arguments != null && !arguments.isEmpty()) {
            //Get action type
            actionType = arguments.getInt(ACTION_TYPE);

            //Get pin number
            if(arguments.getString("pin") != null) {
                pin = arguments.getString("pin");
            }

            //Get transaction id number
            if(arguments.getString("transaction_id") != null) {
                transactionId = arguments.getString("transaction_id");
            }

            //Get set & forget info
            setAndForget = arguments.getBoolean("set_and_forget");
            // Read without a null check, so oppId may be null when the key is absent.
            oppId = arguments.getString("opp_id");
        }
        revealImage();
        setCancelButtonText(R.string.button_cancel);
        // Runs once per dialog creation; showErrorButtons may call it again for a retry.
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

    private void processAction() {
        showLoading();

        switch (actionType) {
            case VERIFY_PIN:
                PaymentUtil.getInstance().verifyPin(pin, paymentResponse -> {
                    // Dropped once the dialog is detached, as in finish.
                    if(!isAdded()) return;
                    if(paymentResponse.isSuccess()) {
                        fireOnConfirmProcessDoneListener(pin);
                        dismiss();
                    } else {
                        finish(paymentResponse, "Verify pin when update card", "");
                    }
                });

                break;
            case DELETE_CARD:
                PaymentUtil.getInstance().deleteCard(pin, paymentResponse ->
                        finish(paymentResponse, "Delete card", ""));
                break;
            case SET_AND_FORGET:
                PaymentUtil.getInstance().updateSetAndForget(setAndForget,
                        pin, oppId, paymentResponse -> {
                            // The listener fires before finish. It gets the PIN only on success
                            // and null otherwise, so the caller can tell whether the PIN was
                            // accepted.
                            fireOnConfirmProcessDoneListener(paymentResponse.isSuccess() ? pin : null);
                            finish(paymentResponse, "Update Set & Forget", "");
                        });
                break;
            case UPDATE_CARD:
                PaymentUtil.getInstance().updateCard(pin, paymentResponse ->
                               finish(paymentResponse, "Update card", ""));
                break;
            case REGISTER_CARD:
                PaymentUtil.getInstance().checkPaymentStatus(transactionId,
                        paymentResponse -> finish(paymentResponse, "Register card", ""));
            // REGISTER_CARD falls through into default, which only breaks, so the fall-through
            // changes nothing.
            default:
                break;
        }
    }

    /**
     * Callbacks that arrive after the fragment is detached are dropped, because getString and the
     * view setters need an attached fragment. Every caller here passes an empty label.
     */
    private void finish(PaymentResponse response, String analyticsSection, String label) {
        if(!isAdded()) {
            return;
        }

        int message;
        int title;
        int drawableId;

        if(response.isSuccess()) {
            isSucceed = true;
            sendEventToAnalytics(analyticsSection, "Success", label);

            // REGISTER_CARD reaches the default case and shows the card-saved message.
            switch (actionType) {
                case DELETE_CARD:
                    message = R.string.manage_payment_dialog_card_removed;
                    break;
                case UPDATE_CARD:
                    message = R.string.manage_payment_dialog_card_saved;
                    break;
                case SET_AND_FORGET:
                    message = setAndForget ? R.string.manage_payment_dialog_set_and_forget_on :
                            R.string.manage_payment_dialog_set_and_forget_off;
                    break;
                default:
                    message = R.string.manage_payment_dialog_card_saved;
                    break;
            }

            drawableId = R.drawable.ic_success;
            title = R.string.topup_dialog_success;

            showSuccessButtons();
            // Payment data is refreshed after every successful action.
            PaymentUtil.getInstance().updateData();
        } else {
            // Failure flags are tested in order: bad PIN, then timeout, then declined, then a
            // generic failure. Only the first true flag picks the message.
            if(response.isPinBad()) {
                message = R.string.topup_dialog_bad_pin_desc;
                title = R.string.topup_dialog_bad_pin;
                sendEventToAnalytics(analyticsSection, "Fail", label);
                showErrorButtons();
            } else if(response.isTimeout()) {
                message = R.string.manage_payment_dialog_timeout;
                title = R.string.topup_dialog_failure;
                sendEventToAnalytics(analyticsSection, "Fail", label);
                showErrorButtons();
            } else if(response.isDeclined()) {
                message = R.string.manage_payment_dialog_payment_declined;
                title = R.string.topup_dialog_failure;
                sendEventToAnalytics(analyticsSection, "Fail", label);
                showErrorButtons();
            } else {
                message = R.string.topup_dialog_failure_desc;
                title = R.string.topup_dialog_failure;
                sendEventToAnalytics(analyticsSection, "Fail", label);
                showErrorButtons();

                // Payment data is refreshed on failure only in the generic case, and only for this
                // section name.
                if("Registered card topup".equals(analyticsSection)) {
                    PaymentUtil.getInstance().updateData();
                }
            }

            drawableId = R.drawable.ic_alert;
        }

        setTitleText(getString(title));
        setImage(drawableId);
        showResult(getString(message));
    }

    private void showSuccessButtons() {
        setHomeButton();
        setCancelButtonText(0);

        // After a delete, closing also notifies the confirm listener; set and forget just
        // dismisses. Other actions keep whatever cancel behaviour the base class has.
        if (actionType == DELETE_CARD) {
            setCancelButtonClickListener(v -> {
                fireOnConfirmListener();
                dismiss();
            });
        } else if (actionType == SET_AND_FORGET) {
            setCancelButtonClickListener(v -> {
                dismiss();
            });
        }
    }

    private void showErrorButtons() {
        setConfirmButtonText(R.string.button_try_again);
        setConfirmButtonClickListener(view -> {
            // For these three actions, the retry is left to the confirm listener and the dialog
            // closes. The other actions retry either here or through the caller's callback.
            if(actionType == VERIFY_PIN || actionType == DELETE_CARD || actionType == SET_AND_FORGET) {
                fireOnConfirmListener();
            } else {
                if(onTryAgainClickListener == null) {
                    //Try again by repeating the action; the dialog stays to show its outcome
                    processAction();
                    return;
                } else {
                    //Let the caller handle the retry
                    onTryAgainClickListener.onTryAgain();
                }
            }

            dismiss();
        });

        // Without a caller listener, cancel keeps the base class default; with one, it leads back
        // to the dashboard.
        if(onTryAgainClickListener == null) {
            setDefaultCancelButtonListener();
        } else {
            setCancelButtonText(R.string.return_to_dashboard);
            setCancelButtonClickListener(v -> {
                getMainActivity().navigateBottomMenuView(R.id.action_dashboard);
                dismiss();
            });
        }
    }
}
