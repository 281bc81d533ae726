/*
 * Tracks one EFTPOS top-up across screens by keeping its state in PreferencesUtil.
 * sendEftposPaymentRequest asks PaymentUtil to start the payment; when the answer is OK or
 * accepted, it stores a deadline and the returned transaction id. checkEftpos later reads these
 * values in a fixed priority: it polls the status for a saved id, shows a stored result, or shows
 * an expired dialog once the deadline has passed. A registered broadcast receiver also shows any
 * stored result. Dialogs share the isDialogShown flag, and an optional listener hears of request
 * success, failure and each result dialog.
 */
package com.calrabex.selfcare.helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;

import com.calrabex.selfcare.dialogs.BaseDialogFragment;
import com.calrabex.selfcare.dialogs.EftposDialogFragment;
import com.calrabex.selfcare.fragments.TopupBankDetailsFragment;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.utils.PaymentUtil;
import com.calrabex.selfcare.utils.PreferencesUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class EftposHelper {

    /**
     * Created on the first getInstance call and reused after that, so the listener, receiver and
     * dialog flag are shared by every caller.
     */
    private static EftposHelper instance = null;

    /**
     * JSON key of the transaction id in a top-up response.
     */
    private static final String TRANSACTION_ID = "transaction_id";
    /**
     * JSON key of the status string in a status-check response; its value is compared against
     * EftposStatus values.
     */
    private static final String EFTPOS_STATUS = "status";

    /**
     * Kept so that unregisterEftposBroadcast can remove the receiver from the last registration;
     * each new registration replaces it.
     */
    private BroadcastReceiver broadcastReceiver;
    private OnEftposEventListener onEftposEventListener;

    /**
     * Set after a dialog from this helper is shown and cleared by that dialog's dismiss listener;
     * while it is true, new dialogs are skipped.
     */
    private boolean isDialogShown;

    /**
     * Status strings as the server sends them for a transaction.
     */
    public enum EftposStatus {
        WAITING("WAITING"),
        AUTHORISED("AUTHORISED"),
        DECLINED("DECLINED"),
        EXPIRED("EXPIRED"),
        ERROR("ERROR");

        private String value;

        EftposStatus(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        /**
         * An overload, not an override of Object.equals, that compares against the raw string:
         * AUTHORISED.equals("AUTHORISED") is true, and equals(null) is false.
         */
        public boolean equals(String eftposStatus) {
            return value.equals(eftposStatus);
        }
    }

    public static EftposHelper getInstance() {
        if(instance == null) {
            instance = new EftposHelper();
        }
        return instance;
    }

    /**
     * check presence of eftpos transaction and trigger status check
     *
     * @param activity
     */
    public void checkEftpos(Activity activity) {
        String transactionId = PreferencesUtil.getInstance().getEftposTransactionId();
        String eftposResult = PreferencesUtil.getInstance().getEftposResult();
        long countDown = PreferencesUtil.getInstance().getEftposCountDown();
        // Only the first matching branch runs, so a stored transaction id hides any stored result
        // or deadline.
        if(transactionId != null) {
            checkEftposStatus(activity, transactionId);
        } else if(eftposResult != null) {
            showEftposResultDialog(activity, eftposResult);
        } else if(countDown != 0) {
            // A zero countdown skips this branch, so no expiry check happens.
            long current = new Date().getTime();
            // toSeconds truncates toward zero. A deadline 1500 ms in the past gives -1 and shows
            // EXPIRED, while one 500 ms past gives 0 and shows nothing yet.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(countDown - current);
            if(seconds < 0) {
                showEftposResultDialog(activity, EftposStatus.EXPIRED.value());
            }
        }
    }

    /**
     * sends eftpos payment request
     *
     * @param activity
     * @param bank
     * @param bankingId
     * @param amount
     */
    public void sendEftposPaymentRequest(Activity activity, String bank,
                                         String bankingId, int amount) {
        // The callback reads the listener and the dialog flag as they are when PaymentUtil
        // answers, not when this method is called.
        PaymentUtil.getInstance().topupEftpos(bank, bankingId,
                amount, paymentTopupResponse -> {
                    // Both OK and TOPUP_ACCEPTED count as a started payment; every other code
                    // takes the failure branch.
                    if(paymentTopupResponse.isSuccess() || paymentTopupResponse.isAccepted()) {
                        //start eftpos timer for 4 minutes
                        PreferencesUtil.getInstance().setEftposCountDown(
                                new Date().getTime() + TimeUnit.SECONDS.toMillis(TopupBankDetailsFragment.MAX_TIME_FRAME));
                        // The deadline is stored before the id is parsed. If transaction_id is
                        // missing, the id is not saved, but checkEftpos can still expire the
                        // countdown.
                        try {
                            //save eftpos transaction id
                            String transactionId =
                                    (String) paymentTopupResponse.getJsonResponse().get(TRANSACTION_ID);
                            // The saved id makes the next checkEftpos poll this transaction
                            // instead of checking the deadline.
                            PreferencesUtil.getInstance().setEftposTransactionId(transactionId);
                            // Success reaches the listener only after the id is stored; a
                            // JSONException skips it.
                            if(onEftposEventListener != null)
                                onEftposEventListener.onEftposRequestSuccess();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if(onEftposEventListener != null)
                            onEftposEventListener.onEftposFailure();
                        // The listener has already heard of the failure, even when an open helper
                        // dialog stops a new one from showing.
                        if(!isDialogShown) {
                            EftposDialogFragment eftposDialogFragment;
                            // INVALID_REQUEST shows the server's message in an INVALID_FORMAT
                            // dialog; every other failure code shows a generic ERROR dialog.
                            if(paymentTopupResponse.getResponseCode() == ResponseCode.INVALID_REQUEST){
                                eftposDialogFragment = new EftposDialogFragment(activity,
                                        EftposDialogFragment.DialogType.INVALID_FORMAT, paymentTopupResponse.getMessage());
                            } else {
                                eftposDialogFragment = new EftposDialogFragment(activity,
                                        EftposDialogFragment.DialogType.ERROR);
                            }
                            eftposDialogFragment.setDismissListener( dialogInterface -> isDialogShown = false);
                            // The cast requires the activity to be a FragmentActivity.
                            BaseDialogFragment.showDialog(((FragmentActivity) activity).getSupportFragmentManager(),
                                    eftposDialogFragment, "EftposDialogFragment");
                            isDialogShown = true;
                        }
                    }
                });
    }

    /**
     * sends eftpos status request
     *
     * @param activity
     * @param transactionId
     */
    private void checkEftposStatus(Activity activity, String transactionId) {
        PaymentUtil.getInstance().checkEftposStatus(transactionId, checkEftposResponse -> {
            // The answer is ignored unless the call succeeded and the activity's window is still
            // shown, so a hidden screen gets no dialog.
            if(checkEftposResponse.isSuccess() &&
                    activity.getWindow().getDecorView().getRootView().isShown()) {
                try {
                    String status = (String) checkEftposResponse.getJsonResponse().get(EFTPOS_STATUS);
                    // WAITING shows nothing. Any other string, known or not, is passed on, and
                    // showEftposResultDialog maps unknown strings to ERROR.
                    if(!status.equals(EftposStatus.WAITING.value())) {
                        showEftposResultDialog(activity, status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * shows eftpos result dialog according to result
     *
     * @param activity
     * @param status
     */
    public void showEftposResultDialog(Activity activity, String status) {
        // While a helper dialog is open, nothing happens, including the listener call.
        if(!isDialogShown) {
            if(onEftposEventListener != null)
                onEftposEventListener.onEftposResult();
            EftposDialogFragment eftposResultDialogFragment;
            // ERROR is the default, so ERROR, WAITING, null or any unknown string all produce the
            // error dialog.
            EftposDialogFragment.DialogType dialogType = EftposDialogFragment.DialogType.ERROR;
            if(EftposStatus.AUTHORISED.equals(status)) {
                //success
                dialogType = EftposDialogFragment.DialogType.SUCCESS;
            } else if(EftposStatus.DECLINED.equals(status)) {
                //declined
                dialogType = EftposDialogFragment.DialogType.DECLINED;
            } else if(EftposStatus.EXPIRED.equals(status)) {
                //expired
                dialogType = EftposDialogFragment.DialogType.EXPIRED;
            }
            eftposResultDialogFragment = new EftposDialogFragment(activity, dialogType);
            // Back press and outside touch cannot dismiss this result dialog.
            eftposResultDialogFragment.setCancelable(false);
            eftposResultDialogFragment.setDismissListener( dialogInterface -> isDialogShown = false);
            BaseDialogFragment.showDialog(((FragmentActivity) activity).getSupportFragmentManager(),
                    eftposResultDialogFragment, "EftposDialogFragment");
            isDialogShown = true;
        }
    }

    /**
     * registers receiver to receive eftpos push notification result
     *
     * @param activity
     */
    public void registerReceiverForEftposPush(Activity activity) {
        // The intent's extras are not read. When no result is stored, the broadcast shows nothing.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //result is read from the stored preferences
                String eftposResult = PreferencesUtil.getInstance().getEftposResult();
                if(eftposResult != null) {
                    showEftposResultDialog(activity, eftposResult);
                }
            }
        };
        try {
            // Listens for the eftpos_bc_action action. If registration throws, the exception is
            // logged and the caller carries on without the receiver.
            activity.registerReceiver(broadcastReceiver, new IntentFilter("eftpos_bc_action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterEftposBroadcast(Activity activity) {
        // Android requires the same context that registered the receiver, so pass the activity
        // used in registerReceiverForEftposPush.
        activity.unregisterReceiver(broadcastReceiver);
    }

    public void registerEftposEventListener(OnEftposEventListener eventListener) {
        // Only one listener is held; registering another replaces it.
        this.onEftposEventListener = eventListener;
    }

    public void unregisterEftposEventListener() {
        // Because the singleton keeps the listener reference, clear it when the listener's owner
        // goes away.
        this.onEftposEventListener = null;
    }

    /**
     * Interface defining eftpos communication events
     */
    public interface OnEftposEventListener {

        /**
         * Called after the top-up was accepted and its transaction id was saved.
         */
        void onEftposRequestSuccess();

        /**
         * Called when the top-up answer is neither OK nor TOPUP_ACCEPTED, before any error dialog.
         */
        void onEftposFailure();

        /**
         * Called just before a result dialog is built, and only when no helper dialog is already
         * shown.
         */
        void onEftposResult();
    }
}
