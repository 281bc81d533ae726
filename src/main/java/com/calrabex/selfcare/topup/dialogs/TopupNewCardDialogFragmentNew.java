package com.calrabex.selfcare.topup.dialogs;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.dialogs.TopupDialogFragment;
import com.calrabex.selfcare.topup.fragments.TopupNewCardFragmentNew;
import com.calrabex.selfcare.utils.PaymentUtil;

/**
 * Result of a top-up paid on the payment page: asks for the status of the page's transaction and
 * shows it like the other top-up dialogs. Try again goes back to the listener, which starts a new
 * transaction.
 */
public class TopupNewCardDialogFragmentNew extends TopupDialogFragment {

    private String transactionId;
    private int topUpAmount;
    private TopupNewCardFragmentNew.OnTryAgainClickListener listener;

    public TopupNewCardDialogFragmentNew() {
        super();
    }

    public TopupNewCardDialogFragmentNew(String transactionId, int topUpAmount,
                                         TopupNewCardFragmentNew.OnTryAgainClickListener listener) {
        super();
        this.transactionId = transactionId;
        this.topUpAmount = topUpAmount;
        this.listener = listener;
    }

    @Override
    protected void tryTopup() {
        showLoading();
        PaymentUtil.getInstance().checkPaymentStatus(transactionId, response ->
                finish(response, "New card topup", String.valueOf(topUpAmount)));
    }

    @Override
    protected void showErrorButtons(boolean tryAgain) {
        setConfirmButtonText(R.string.button_try_again);
        setConfirmButtonClickListener(v -> {
            listener.onTryAgain();
            dismiss();
        });
        setCancelButtonText(R.string.button_cancel);
        setDefaultCancelButtonListener();
    }
}
