/*
 * Redeems a voucher code. tryTopup sends the code from the constructor to PaymentUtil.topupVoucher
 * and passes the response to finish with an empty label. In finish, voucher failure codes select
 * the message. Every failure shows a single OK button that closes.
 */
package com.calrabex.selfcare.dialogs;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.utils.PaymentUtil;

public class TopupVoucherDialogFragment extends TopupDialogFragment {

    public static final String TAG = "TopupVoucherDialogFragment";

    String voucherCode;

    public TopupVoucherDialogFragment() {
        super();
    }

    public TopupVoucherDialogFragment(String voucherCode) {
        super();
        this.voucherCode = voucherCode;
    }

    @Override
    protected void tryTopup() {
        showLoading();
        PaymentUtil.getInstance().topupVoucher(voucherCode, response ->
                finish(response, "Voucher topup", ""));
    }

    @Override
    protected void showErrorButtons(boolean tryAgain) {
        setConfirmButtonText(R.string.button_ok);
        // Unlike the registered-card dialog, there is no retry here, whatever tryAgain says.
        setConfirmButtonClickListener(v -> dismiss());
    }
}
