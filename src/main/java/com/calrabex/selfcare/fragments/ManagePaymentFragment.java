/*
 * Shows the registered payment card and the set-and-forget switch, and routes register, replace,
 * delete and switch changes through confirmation and PIN dialogs. Each resume asks PaymentUtil for
 * the payment profile. onProfileReceived fills the card views and stores the profile, and
 * evaluateSetAndForget then combines that profile with the active plan from the application to
 * enable or disable the switch. Tariff info arrives separately through TariffUtil and runs the
 * same evaluation once a profile is stored. A dialog that reports success calls onResume again, so
 * the whole screen is rebuilt from a fresh profile.
 */
package com.calrabex.selfcare.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.dialogs.ActionDialogFragment;
import com.calrabex.selfcare.dialogs.BaseDialogFragment;
import com.calrabex.selfcare.dialogs.MngPaymentDialogFragment;
import com.calrabex.selfcare.dialogs.PinDialogFragment;
import com.calrabex.selfcare.models.Antiplan;
import com.calrabex.selfcare.models.PaymentProfileResponse;
import com.calrabex.selfcare.models.RegisteredCreditCard;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.models.TariffInfoResponse;
import com.calrabex.selfcare.topup.fragments.TopupNewCardFragmentNew;
import com.calrabex.selfcare.utils.PaymentUtil;
import com.calrabex.selfcare.utils.TariffUtil;
import com.calrabex.selfcare.view.ClickableItemView;
import com.calrabex.selfcare.view.CustomSwitchButton;

/**
 * Acts as its own click, switch, payment and tariff listener, so every callback below works on the
 * views held in these fields.
 */
public class ManagePaymentFragment extends BaseFragment implements View.OnClickListener, CustomSwitchButton.OnCustomSwitchCheckedChanged, PaymentUtil.OnPaymentResponseListener, TariffUtil.OnTariffInfoListener {

    private static final String TAG = "ManagePayments";

    private PaymentUtil paymentService;
    private TariffUtil tariffService;
    private PaymentProfileResponse paymentProfileResponse;
    /**
     * True once the profile lists at least one card; it makes the first button ask for
     * confirmation and a PIN to replace the card instead of opening the new-card screen.
     */
    private boolean isReplacing;
    private TextView noCcInfoText;
    private ImageView ccImage;
    private TextView ccNumber;
    private LinearLayout registeredCardWrapper;
    private ClickableItemView registerReplaceCard;
    private ClickableItemView deleteCard;
    private LinearLayout sfWrapper;
    private LinearLayout sfAlertWrapper;
    private TextView sfSwitchTitle;
    private TextView sfSwitchInfoText;
    private CustomSwitchButton customSwitchButton;
    private TextView sfAlertInfoText;
    private ProgressBar updatingProgress;
    /**
     * Kept in a field because its own confirm listener must dismiss it.
     */
    private ActionDialogFragment infoDialog;
    /**
     * Taken from the last card in the profile list and sent along with set-and-forget changes.
     */
    private String oppId;
    /**
     * Set by the confirm-process-done listener and read and reset by the PIN dialog's cancel
     * listener, so a cancel after a successful change does not flip the switch back.
     */
    private boolean setForgetSuccess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendScreenToAnalytics(TAG);

        paymentService = PaymentUtil.getInstance();
        updatingProgress = getMainActivity().getActionProgressBar();
        tariffService = TariffUtil.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manage_payment_overview, container, false);
        setTitleRes(R.string.actionBar_title_manage_payment);
        setBackNavigation();
        updatingProgress = getMainActivity().getActionProgressBar();
        noCcInfoText = v.findViewById(R.id.header_no_cc_info_text);

        registeredCardWrapper = v.findViewById(R.id.cc_info_wrapper);
        ccImage = v.findViewById(R.id.cc_image);
        ccNumber = v.findViewById(R.id.cc_number);

        registerReplaceCard = v.findViewById(R.id.register_replace_card);
        deleteCard = v.findViewById(R.id.delete_card);

        sfWrapper = v.findViewById(R.id.set_and_forget_wrapper);
        sfAlertWrapper = v.findViewById(R.id.set_forget_alert_wrapper);
        sfSwitchTitle = v.findViewById(R.id.switch_set_forget_title);
        sfSwitchInfoText = v.findViewById(R.id.switch_set_forget_info_text);
        customSwitchButton = v.findViewById(R.id.switch_set_forget_button_new);
        sfAlertInfoText = v.findViewById(R.id.set_forget_alert_text);

        registerReplaceCard.setOnClickListener(this);
        deleteCard.setOnClickListener(this);

        customSwitchButton.setOnCustomSwitchCheckedChanged(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stays visible while the profile loads; evaluateSetAndForget hides it once no tariff
        // request is pending.
        updatingProgress.setVisibility(View.VISIBLE);
        tariffService.setOnTariffInfoListener(this);
        onHiddenChanged(false);
        // Every resume, including the one called after a successful dialog, requests a fresh
        // profile, and the answer comes back in onProfileReceived.
        updateProfiles();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_replace_card:
                // With a card on file, replacing needs confirmation and a PIN; the verified PIN is
                // then passed to the new-card screen as an UPDATE_CARD action.
                if (isReplacing) {
                    showCardActionDialog(R.string.manage_payment_dialog_replace_title, R.string.manage_payment_dialog_replace_button, MngPaymentDialogFragment.VERIFY_PIN);
                } else {
                    Bundle bundle = new Bundle();
                    // Without a card, the new-card screen opens directly with a zero amount and
                    // the REGISTER_CARD action, with no PIN step.
                    bundle.putInt("topup_new_card_amount", 0);
                    bundle.putInt("ActionType", MngPaymentDialogFragment.REGISTER_CARD);
                    replaceContent(TopupNewCardFragmentNew.class, bundle, true);
                }
                break;

            case R.id.delete_card:
                showCardActionDialog(R.string.manage_payment_dialog_remove_title, R.string.manage_payment_dialog_remove_button, MngPaymentDialogFragment.DELETE_CARD);
                break;
        }
        // Hides the progress bar after any click, whichever branch ran.
        updatingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onManualCheckedChange(boolean isChecked) {
        // Turning the switch on goes straight to the PIN step, while turning it off first asks for
        // confirmation. In both cases the switch already shows the new state, and the cancel
        // listeners flip it back.
        if (isChecked) {
            showPinDialogForAction(MngPaymentDialogFragment.SET_AND_FORGET);
        } else {
            showCardActionDialog(R.string.manage_payment_set_forget_alert_dialog_msg, R.string.manage_payment_set_forget_alert_dialog_additional_msg, R.string.button_confirm, MngPaymentDialogFragment.SET_AND_FORGET);
        }
        updateSetForgetInfoText(isChecked);
    }

    @Override
    public void onProgrammaticallyCheckedChange(boolean isChecked) {
        if (isAdded()) {
            updateSetForgetInfoText(isChecked);
        }
    }

    @Override
    protected boolean shouldShowActiveAddonsButton() {
        return false;
    }

    @Override
    public void onProfileReceived(PaymentProfileResponse response) {
        if (isAdded()) {
            // A null response or one with code ERROR skips to the error branch.
            if (response != null && response.getResponseCode() != ResponseCode.ERROR) {
                if (response.getCreditCards().size() > 0) {
                    // Every card in the list writes to the same views, so with several cards the
                    // last one is shown and its opp id is kept.
                    for (int i = 0; i < response.getCreditCards().size(); i++) {
                        RegisteredCreditCard card = response.getCreditCards().get(i);
                        ccImage.setImageResource(PaymentUtil.getCardImage(card.getCardNumber()));
                        ccNumber.setText(PaymentUtil.getFormattedCardNumber(getContext(), card.getTruncatedCard()));
                        noCcInfoText.setVisibility(View.GONE);
                        registeredCardWrapper.setVisibility(View.VISIBLE);
                        registerReplaceCard.setTitle(getString(R.string.manage_payment_button_replace));
                        deleteCard.setEnabled(true);
                        isReplacing = true;
                        sfWrapper.setVisibility(View.VISIBLE);
                        customSwitchButton.setCustomSwitchEnabled(true);
                        oppId = card.getOppId();
                    }
                } else {
                    noCcInfoText.setVisibility(View.VISIBLE);
                    registeredCardWrapper.setVisibility(View.GONE);
                    sfWrapper.setVisibility(View.GONE);
                    registerReplaceCard.setTitle(getString(R.string.manage_payment_button_register));
                    deleteCard.setEnabled(false);
                    isReplacing = false;
                }
                // Stored before evaluateSetAndForget, which reads it without a null check.
                paymentProfileResponse = response;
                evaluateSetAndForget();

                registerReplaceCard.setEnabled(true);
            } else {
                // On failure the card block is hidden and a toast shown; the stored profile and
                // the switch keep their earlier state.
                registeredCardWrapper.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getResources().getString(R.string.topup_payment_profile_problem), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onTariffInfoReceived(TariffInfoResponse response) {
        // The response is processed even when detached. Only the UI refresh needs the fragment
        // attached, and the payment profile, which may arrive after this (onProfileReceived refreshes).
        tariffService.processTariffInfoResponse(response);
        if (isAdded() && paymentProfileResponse != null) {
            evaluateSetAndForget();
        }
    }

    @Override
    public void onTariffInfoFailed(ResponseCode responseCode) {
    }

    private void updateProfiles() {
        paymentService.getProfile(this);
    }

    private void showCardActionDialog(int titleRes, int confirmRes, int action) {
        // Passes a messageRes of 0 for dialogs that have only a title.
        showCardActionDialog(titleRes, 0, confirmRes, action);
    }

    private void showCardActionDialog(int titleRes, int messageRes, int confirmRes, int action) {
        if (isAdded()) {
            // Not cancelable by back press or outside touch; its confirm button hands over to the
            // PIN flow for the same action.
            infoDialog = new ActionDialogFragment(R.drawable.ic_alert, 0, titleRes, messageRes, confirmRes, R.string.button_cancel);
            infoDialog.setCancelable(false);
            infoDialog.setConfirmButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoDialog.dismiss();
                    showPinDialogForAction(action);
                }
            });
            infoDialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Revert the switch when the set-and-forget change is cancelled
                    if (action == MngPaymentDialogFragment.SET_AND_FORGET) {
                        customSwitchButton.setChecked(!customSwitchButton.isChecked());
                    }
                }
            });

            BaseDialogFragment.showDialog(getHostFragmentManager(), infoDialog, "ActionDialogFragment");
        }
    }

    /**
     * Builds the MngPaymentDialogFragment that performs the action and either shows it directly or
     * wraps it in a PinDialogFragment. For SET_AND_FORGET, the switch's current state is sent as
     * the wanted new state, together with oppId.
     */
    private void showPinDialogForAction(int action) {
        MngPaymentDialogFragment dialogFragment = new MngPaymentDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("ActionType", action);
        if (action == MngPaymentDialogFragment.SET_AND_FORGET) {
            bundle.putBoolean("set_and_forget", customSwitchButton.isChecked());
            bundle.putString("opp_id", oppId);
        }
        dialogFragment.setArguments(bundle);
        dialogFragment.setConfirmListener(new ActionDialogFragment.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Success reloads the screen through onResume; a failure reopens the same flow for
                // the three listed actions, so the user can retry until they cancel.
                if (dialogFragment.isSucceed()) {
                    onResume();
                } else {
                    if (action == MngPaymentDialogFragment.VERIFY_PIN || action == MngPaymentDialogFragment.DELETE_CARD || action == MngPaymentDialogFragment.SET_AND_FORGET) {
                        showPinDialogForAction(action);
                    }
                }
            }
        });
        dialogFragment.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reverts the switch only for a set-and-forget change that was not confirmed as
                // done.
                if (action == MngPaymentDialogFragment.SET_AND_FORGET && !setForgetSuccess) {
                    customSwitchButton.setChecked(!customSwitchButton.isChecked());
                }
                setForgetSuccess = false;
            }
        });
        dialogFragment.setConfirmProcessDoneListener(new ActionDialogFragment.OnConfirmProcessDoneListener() {
            @Override
            public void onConfirmProcessDone(String result) {
                if (action == MngPaymentDialogFragment.SET_AND_FORGET) {
                    // A non-null result counts as success and stops the later cancel listener from
                    // flipping the switch back.
                    setForgetSuccess = result != null;
                } else {
                    // Any other action, such as VERIFY_PIN after a replace, continues on the
                    // new-card screen with the returned PIN and the UPDATE_CARD action.
                    Bundle bundle = new Bundle();
                    bundle.putInt("topup_new_card_amount", 0);
                    bundle.putString("pin", result);
                    bundle.putInt("ActionType", MngPaymentDialogFragment.UPDATE_CARD);
                    replaceContent(TopupNewCardFragmentNew.class, bundle, true);
                }
            }
        });
        // Switching set-and-forget off needs no PIN
        if (action == MngPaymentDialogFragment.SET_AND_FORGET && !customSwitchButton.isChecked()) {
            dialogFragment.show(getHostFragmentManager(), "MngPaymentDialogFragment");
        } else {
            PinDialogFragment pinDialogFragment = new PinDialogFragment(dialogFragment, false, true, R.string.manage_payment_pin_confirmation_title);
            BaseDialogFragment.showDialog(getHostFragmentManager(), pinDialogFragment, "PinDialogFragment");
        }
    }

    /**
     * Needs paymentProfileResponse to be set. The switch is enabled only when an active plan
     * exists and supports set-and-forget. The alert row is hidden first and then shown in two
     * cases: a supported plan whose profile already has auto top-up, where tapping opens a web
     * page, or a missing or unsupported plan, where its click listener is removed.
     */
    private void evaluateSetAndForget() {
        final Antiplan activePlan = getApplication().getActivePlan();
        boolean setAndForgetAllowed = false;

        sfAlertWrapper.setVisibility(View.GONE);

        if (activePlan != null && activePlan.isSetForgetSupported()) {
            setAndForgetAllowed = true;

            if (paymentProfileResponse.hasAutoTopup()) {
                sfAlertInfoText.setText(R.string.manage_payment_set_forget_has_topup_alert_info_text);
                sfAlertWrapper.setVisibility(View.VISIBLE);
                sfAlertWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.telco.example/dashboard"));
                        startActivity(browserIntent);
                    }
                });
            }
        } else {
            sfAlertInfoText.setText(R.string.manage_payment_set_forget_has_not_alert_info_text);
            sfAlertWrapper.setVisibility(View.VISIBLE);
            sfAlertWrapper.setOnClickListener(null);
        }

        sfSwitchTitle.setEnabled(setAndForgetAllowed);
        sfSwitchInfoText.setEnabled(setAndForgetAllowed);

        customSwitchButton.setCustomSwitchEnabled(setAndForgetAllowed);
        // The info text first follows the allowed state; when allowed, the switch is then set from
        // the profile's saved set-and-forget flag.
        updateSetForgetInfoText(setAndForgetAllowed);
        if (setAndForgetAllowed) {
            customSwitchButton.setCustomSwitchCheckedChanged(paymentProfileResponse.hasSetForget());
        }
        // While tariff info is still loading, the bar stays visible; onTariffInfoReceived runs
        // this method again when the info arrives.
        if (!tariffService.isTariffInfoLoading()) {
            updatingProgress.setVisibility(View.GONE);
        }
    }

    private void updateSetForgetInfoText(boolean isSetAndForget) {
        // Chooses the enabled or disabled explanation text from the given flag.
        int setForgetInfoStringRes = isSetAndForget ? R.string.manage_payment_set_forget_switch_info_enabled : R.string.manage_payment_set_forget_switch_info_disabled;
        sfSwitchInfoText.setText(getString(setForgetInfoStringRes));
    }

}
