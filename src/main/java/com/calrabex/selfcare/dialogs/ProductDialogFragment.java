package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.models.CurrencyGroup;
import com.calrabex.selfcare.models.Quota;
import com.calrabex.selfcare.view.QuotaIndicator;

import java.util.List;

/**
 * Action dialog about one product: the product's icon, name, additional info, info text and the
 * quotas a subclass adds to the quota wrapper (addQuotas or createQuotaItem).
 */
public abstract class ProductDialogFragment extends ActionDialogFragment {

    private ViewGroup quotaWrapper;

    /**
     * Leaves out the product content; a subclass built this way has no product to show.
     */
    public ProductDialogFragment() {
    }

    public ProductDialogFragment(int titleRes, int confirmButtonText, int neutralButtonText, int cancelButtonText) {
        super(R.layout.dialog_product_content, 0, titleRes, 0, 0, confirmButtonText, neutralButtonText, cancelButtonText);
    }

    protected abstract String getProductName();

    /** Null leaves the line out. */
    protected abstract String getProductAdditionalInfo();

    protected abstract String getProductInfo();

    protected abstract List<Quota> getQuotas();

    protected abstract int getIcon();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (shouldDismissDialog(savedInstanceState)) {
            return dialogView;
        }
        setImage(getIcon());
        revealImage();
        ((TextView) dialogView.findViewById(R.id.dialog_product_name)).setText(getProductName());
        TextView additionalInfo = dialogView.findViewById(R.id.dialog_product_additional_info);
        String additional = getProductAdditionalInfo();
        additionalInfo.setText(additional);
        additionalInfo.setVisibility(additional == null ? View.GONE : View.VISIBLE);
        ((TextView) dialogView.findViewById(R.id.dialog_product_info)).setText(getProductInfo());
        quotaWrapper = dialogView.findViewById(R.id.dialog_product_quota_wrapper);
        return dialogView;
    }

    /** Adds one line per quota; quotas of the OTHER group are not listed. */
    protected void addQuotas() {
        for (Quota quota : getQuotas()) {
            if (quota.getCurrencyGroup() != CurrencyGroup.OTHER) {
                quotaWrapper.addView(createQuotaItem(quota.getCurrencyGroup(),
                        quota.getDisplayAmount() + " " + quota.getCurrencyName()));
            }
        }
    }

    protected ViewGroup getQuotaWrapper() {
        return quotaWrapper;
    }

    protected View createQuotaItem(CurrencyGroup group, String text) {
        View item = LayoutInflater.from(requireContext()).inflate(R.layout.custom_quota_item, quotaWrapper, false);
        ((QuotaIndicator) item.findViewById(R.id.quota_icon)).setColor(group);
        ((TextView) item.findViewById(R.id.quota_text)).setText(text);
        return item;
    }

    /**
     * After a result only a close button stays.
     */
    protected void setupResultButtons() {
        setConfirmButtonText(0);
        setNeutralButtonText(0);
        setCancelButtonText(R.string.button_close);
        setDefaultCancelButtonListener();
    }
}
