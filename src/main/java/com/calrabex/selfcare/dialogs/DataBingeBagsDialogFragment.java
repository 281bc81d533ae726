/*
 * Shows one Data Binge bag as a product dialog whose mode is fixed at construction: a bag in
 * ACTIVATED mode is offered for stopping, any other for activation. ProductDialogFragment builds
 * the icon, name and texts from the getters. onCreateDialog then adds a single unlimited-data line
 * and wires the confirm button to BundleUtil.changeBundle. Both callbacks log an analytics event
 * and switch the dialog to a result with only a close button. Only success reaches the listener,
 * so setOnActionListener must have been called before the user can confirm.
 */
package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.addons.fragments.BagsFragment;
import com.calrabex.selfcare.models.CurrencyGroup;
import com.calrabex.selfcare.models.DataBingeBag;
import com.calrabex.selfcare.models.Quota;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.utils.BundleUtil;

import java.util.Collections;
import java.util.List;

/**
 * Product dialog for one Data Binge bag. In ACTIVATED mode (a running binge) it stops the bag;
 * otherwise it activates it.
 */
public class DataBingeBagsDialogFragment extends ProductDialogFragment {

    public static final String TAG = "DataBingeBagsDialogFragment";

    private DataBingeBag bag;
    /**
     * Derived once from the mode; it picks the title, icon, info text, button text, server action,
     * analytics event name and result messages.
     */
    private boolean deactivation;
    private BagsDialogFragment.OnActionListener listener;

    /**
     * Used when the framework recreates the dialog; bag stays null, but the restored dialog is
     * dismissed by shouldDismissDialog before any getter reads it.
     */
    public DataBingeBagsDialogFragment() {
    }

    public DataBingeBagsDialogFragment(DataBingeBag bag, BagsFragment.BundleMode bundleMode, LayoutInflater inflater,
                                       BagsFragment.BundleMode selectedMode) {
        // Only the stopping mode gets a title; the confirm text starts as activate and is swapped
        // in onCreateDialog, and 0 leaves out the neutral button.
        super(bundleMode == BagsFragment.BundleMode.ACTIVATED ? R.string.bundles_dialog_title_remove_addon : 0,
                R.string.button_activate, 0, R.string.button_cancel);
        this.bag = bag;
        this.deactivation = bundleMode == BagsFragment.BundleMode.ACTIVATED;
    }

    public void setOnActionListener(BagsDialogFragment.OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected String getProductName() {
        return Html.fromHtml(bag.getName()).toString();
    }

    @Override
    protected String getProductAdditionalInfo() {
        // Duration and label are joined with a space, e.g. 24 and "hours" give "24 hours".
        return bag.getDuration() + " " + bag.getLabel();
    }

    @Override
    protected String getProductInfo() {
        return deactivation ? getString(R.string.data_binge_deactivation_info)
                : getString(R.string.data_binge_activate_info, bag.getFormattedCharge().toString());
    }

    @Override
    protected List<Quota> getQuotas() {
        // No quotas are listed from here, so addQuotas would add nothing; the one data line is
        // added directly in onCreateDialog.
        return Collections.emptyList();
    }

    @Override
    protected int getIcon() {
        return deactivation ? R.drawable.ic_stop : R.drawable.ic_data_binge;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (shouldDismissDialog(savedInstanceState)) {
            // Stops before touching bag, which is null in a restored instance.
            return dialogView;
        }
        if (deactivation) {
            setConfirmButtonText(R.string.bundle_dialog_deactivate);
        }
        // Takes the DATA group's colour but shows the unlimited text instead of an amount.
        getQuotaWrapper().addView(createQuotaItem(CurrencyGroup.DATA, getString(R.string.data_binge_unlimited_data)));
        setConfirmButtonClickListener(v -> {
            showLoading();
            // Action and event name are chosen on each click from the fixed mode.
            BundleUtil.Action action = deactivation ? BundleUtil.Action.DEACTIVATE : BundleUtil.Action.ACTIVATE;
            String event = deactivation ? "Data Binge deactivation" : "Data Binge activation";
            BundleUtil.getInstance().changeBundle(bag.getId(), action, new BundleUtil.OnBundleChanged() {
                @Override
                public void onBundleChangeSuccessful() {
                    sendEventToAnalytics(event, "Success", bag.getName());
                    setImage(R.drawable.ic_success);
                    showResult(null, getString(deactivation ? R.string.bundle_dialog_deactivated
                            : R.string.bundle_dialog_data_binge_activated));
                    setupResultButtons();
                    // Called after the dialog shows its result, with true when the bag was
                    // stopped.
                    listener.onActionPerformed(deactivation);
                }

                @Override
                public void onBundleChangeFailed(ResponseCode code, String errorMessage) {
                    sendEventToAnalytics(event, "Fail", bag.getName());
                    setImage(R.drawable.ic_alert);
                    // Stopping always gets the generic failure text; activation tells apart
                    // location and Wi-Fi refusals, e.g. WIFI_NOT_ALLOWED shows the Wi-Fi header,
                    // and any other code shows the generic activation failure.
                    int message = deactivation ? R.string.bundle_dialog_deactivation_failed
                            : code == ResponseCode.LOCATION_NOT_ALLOWED ? R.string.bundles_binge_header_location_error
                            : code == ResponseCode.WIFI_NOT_ALLOWED ? R.string.bundles_binge_header_wifi_error
                            : R.string.bundle_dialog_activation_failed;
                    showResult(null, getString(message));
                    setupResultButtons();
                }
            });
        });
        return dialogView;
    }
}
