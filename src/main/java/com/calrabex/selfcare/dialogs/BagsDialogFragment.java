/*
 * Shows the details of one add-on bag and lets the user activate it or, in ACTIVATED mode,
 * deactivate it. selectedMode chooses the name, icon, info text and title, and typeOfAddOn refines
 * the name only for active bags. Pressing confirm switches the dialog to its loading state and
 * calls BundleUtil.changeBundle. The callback then shows a success or failure image and message,
 * records an analytics event, and calls setupResultButtons; on success it also notifies the
 * OnActionListener whether a deactivation took place. The quota list shows a single unlimited-data
 * item in TIMER mode and the bag's included quotas otherwise.
 */
package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.addons.fragments.BagsFragment;
import com.calrabex.selfcare.models.ActiveBag;
import com.calrabex.selfcare.models.CommonBag;
import com.calrabex.selfcare.models.CurrencyGroup;
import com.calrabex.selfcare.models.Quota;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.utils.BundleUtil;
import com.calrabex.selfcare.utils.Utils;

import java.util.List;

public class BagsDialogFragment extends ProductDialogFragment {

    public final static String TAG = "BagsDialogFragment";
    /**
     * In ACTIVATED mode this must be an ActiveBag, because getProductInfo casts it to read the
     * expiry date.
     */
    CommonBag bundle;

    BagsFragment.BundleMode selectedMode;
    LayoutInflater inflater;
    /**
     * Read only in ACTIVATED mode, to choose the add-on label in getProductName.
     */
    BagsFragment.BundleMode typeOfAddOn;
    /**
     * Called on every successful change, so it must be set through setOnActionListener before the
     * user confirms.
     */
    OnActionListener listener;

    public interface OnActionListener {
         void onActionPerformed(boolean isDeactivation);
    }

    /**
     * Leaves bundle null, which onCreateDialog handles by showing a toast and dismissing.
     */
    public BagsDialogFragment() {
    }

    @Override
    protected String getProductName() {
        // Example: ACTIVATED with typeOfAddOn DATA gives the formatted initial charge followed by
        // " Data Add-On". ACTIVATED with any other type breaks out of the switch, and ROAMING and
        // SMS have no case; all of these fall back to bundle.getName().
        switch (selectedMode) {
            case TIMER:
                return bundle.getName() + " Data Binge";
            case DATA:
                return "Data Add-On";
            case VOICE:
                return "Minutes Add-On";
            case INTERNATIONAL:
                return "International Calling Add-On";
            case ACTIVATED:
                if (typeOfAddOn == BagsFragment.BundleMode.DATA) {
                    return bundle.getFormattedInitialCharge().toString() + " Data Add-On";
                } else if (typeOfAddOn == BagsFragment.BundleMode.VOICE) {
                    return bundle.getFormattedInitialCharge().toString() + " Minutes Add-On";
                } else if (typeOfAddOn == BagsFragment.BundleMode.INTERNATIONAL) {
                    return bundle.getFormattedInitialCharge().toString()  + " International Calling Add-On";
                }
                break;
        }
        return bundle.getName();
    }

    @Override
    protected String getProductAdditionalInfo() {
        if (selectedMode == BagsFragment.BundleMode.TIMER) {
            return null;
        }
        // Periodic bags get "Every " before the renewal period; the others get a single space
        // instead.
        return (bundle.isPeriodic() ? "Every " : " ") + bundle.getRenewalPeriod();
    }

    @Override
    protected String getProductInfo() {
        // The checks run in order: ACTIVATED shows the remaining time until expiry, TIMER shows
        // only the initial charge, and other bags use the periodic or the expiry wording.
        if (selectedMode == BagsFragment.BundleMode.ACTIVATED) {
            return getString(R.string.bundles_deactivation_info, Utils.getFormattedRemainingTime(getContext(),
                    ((ActiveBag) bundle).getExpiryDate()));
        }
        String initialCharge = bundle.getFormattedInitialCharge().toString();
        if (selectedMode == BagsFragment.BundleMode.TIMER) {
            return getString(R.string.data_binge_activate_info, initialCharge);
        }

        String periodicCharge = bundle.getFormattedPeriodicCharge().toString();
        String renewalDateFormatted = bundle.getRenewalDateFormatted();
        if (bundle.isPeriodic()) {
            return getString(R.string.product_activate_info, initialCharge, periodicCharge, renewalDateFormatted);
        }
        return getString(R.string.product_activate_expiry_info, initialCharge, renewalDateFormatted);
    }

    @Override
    protected List<Quota> getQuotas() {
        return bundle.getIncludedQuota();
    }

    @Override
    protected int getIcon() {
        switch (selectedMode) {
            case TIMER:
                return R.drawable.ic_data_binge;
            case DATA:
                return R.drawable.ic_addons_data;
            case VOICE:
                return R.drawable.ic_addons_minutes;
            case INTERNATIONAL:
                return R.drawable.ic_addons_international;
            case ACTIVATED:
                return R.drawable.ic_stop;
            case ROAMING:
                return R.drawable.ic_addons_roaming;
            case SMS:
                return R.drawable.ic_addons_txt;
            default:
                return R.drawable.ic_add_on;
        }
    }

    public BagsDialogFragment(CommonBag bundle, BagsFragment.BundleMode selectedMode, LayoutInflater inflater, BagsFragment.BundleMode typeOfAddOn) {
        // A title is set only for deactivation. The confirm label passed here is replaced with the
        // deactivate text in onCreateDialog when the mode is ACTIVATED.
        super(selectedMode == BagsFragment.BundleMode.ACTIVATED ? R.string.bundles_dialog_title_remove_addon : 0,
                R.string.button_activate, 0, R.string.button_cancel);
        this.bundle = bundle;
        this.selectedMode = selectedMode;
        this.inflater = inflater;
        this.typeOfAddOn = typeOfAddOn;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (shouldDismissDialog(savedInstanceState)) {
            return dialogView;
        }
        // Runs after the base dialog is built, so dialogView exists even when the bag is missing
        // and the dialog is dismissed at once.
        if (bundle == null) {
            Toast.makeText(getActivity(), "Oops, could not open Add-on detail, try again later", Toast.LENGTH_LONG).show();
            dismiss();
            return dialogView;
        }

        if (selectedMode == BagsFragment.BundleMode.ACTIVATED) {
            setConfirmButtonText(R.string.bundle_dialog_deactivate);
        }
        setConfirmButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                // Chosen once per click and captured by the callback, so success and failure
                // branches report the same action.
                BundleUtil.Action action = selectedMode == BagsFragment.BundleMode.ACTIVATED ? BundleUtil.Action.DEACTIVATE : BundleUtil.Action.ACTIVATE;
                BundleUtil.getInstance().changeBundle(bundle.getCode(), action, new BundleUtil.OnBundleChanged() {
                    @Override
                    public void onBundleChangeSuccessful() {
                        setImage(R.drawable.ic_success);
                        int successString = 0;
                        if (action == BundleUtil.Action.ACTIVATE) {
                            sendEventToAnalytics("Bundle activation", "Success", bundle.getName());
                            if (selectedMode == BagsFragment.BundleMode.TIMER) {
                                successString = R.string.bundle_dialog_data_binge_activated;
                            } else {
                                // Only non-TIMER activations set this activity flag; data binge
                                // activations and deactivations leave it unchanged.
                                getMainActivity().isSuccessEventForReview = true;
                                successString = R.string.bundle_dialog_activated;
                            }
                        } else {
                            sendEventToAnalytics("Bundle deactivation", "Success", bundle.getName());
                            successString = R.string.bundle_dialog_deactivated;
                        }
                        showResult(null, getString(successString));
                        setupResultButtons();

                        // Passes true for a deactivation and false for an activation.
                        if(action == BundleUtil.Action.DEACTIVATE)
                            listener.onActionPerformed(true);
                        else
                            listener.onActionPerformed(false);
                    }

                    @Override
                    public void onBundleChangeFailed(ResponseCode code, String errorMessage) {
                        setImage(R.drawable.ic_alert);
                        int errorMessageCode;
                        if (action == BundleUtil.Action.ACTIVATE) {
                            sendEventToAnalytics("Bundle activation", "Fail", bundle.getName());
                            // Two specific server codes select dedicated messages; any other code
                            // during activation gets the generic activation-failed text.
                            errorMessageCode = "093".equals(code.getServerCode()) ? R.string.bundles_binge_header_location_error :
                                    "094".equals(code.getServerCode()) ? R.string.bundles_binge_header_wifi_error :
                                            R.string.bundle_dialog_activation_failed;
                        } else {
                            sendEventToAnalytics("Bundle deactivation", "Fail", bundle.getName());
                            errorMessageCode = R.string.bundle_dialog_deactivation_failed;
                        }
                        showResult(null, getString(errorMessageCode));
                        setupResultButtons();

                    }
                });
            }
        });

        // TIMER bags show one fixed "Unlimited NZ Data" item instead of their included quotas.
        if (selectedMode != BagsFragment.BundleMode.TIMER) {
            addQuotas();
        } else {
            getQuotaWrapper().addView(createQuotaItem(CurrencyGroup.DATA, "Unlimited NZ Data"));
        }
        return dialogView;
    }

    public void setOnActionListener(OnActionListener listener){
        this.listener = listener;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
