/*
 * Tops up with a card entered for this payment. The constructor stores the card details, amount,
 * PIN and save choice, and tryTopup passes all of them to PaymentUtil.topupWithNewCard. The
 * response goes to the shared finish, which logs the amount as the analytics label.
 */
package com.calrabex.selfcare.dialogs;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.utils.PaymentUtil;

public class TopupNewCardDialogFragment extends TopupDialogFragment {

    public static final String TAG = "TopupNewCardDialogFragment";

    /**
     * Set only by the argument constructor; the no-argument one leaves 0, false and nulls.
     */
    float amount;
    boolean save;
    String pin;
    Integer expiryMonth, expiryYear;
    String holderName, issuer;
    String token, truncatedNumber;

    public TopupNewCardDialogFragment() {
        super();
    }

    public TopupNewCardDialogFragment(float amount, boolean save, String pin,
                                      Integer expiryMonth, Integer expiryYear, String holderName,
                                      String issuer, String token, String truncatedNumber) {
        super();
        this.amount = amount;
        this.save = save;
        this.pin = pin;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.holderName = holderName;
        this.issuer = issuer;
        this.token = token;
        this.truncatedNumber = truncatedNumber;
    }

    @Override
    protected void tryTopup() {
        showLoading();
        PaymentUtil.getInstance().topupWithNewCard(expiryMonth, expiryYear, holderName, issuer,
                token, truncatedNumber, save, pin, amount, response ->
                        finish(response, "New card topup", String.valueOf(amount)));
    }

    @Override
    protected void showErrorButtons(boolean tryAgain) {
        // tryAgain is ignored: every failure, a bad PIN included, gets a single OK button that
        // only closes.
        setConfirmButtonText(R.string.button_ok);
        setConfirmButtonClickListener(v -> dismiss());
    }
}
