/*
 * Card entry form used either to register a card or to top up with a new one, built on the payment
 * SDK's TransactionCardFormLayout. onCreate reads the amount, and an amount of 0 selects
 * registration mode, which hides the save switch and may ask for a PIN at once. onCreateView sets
 * up the SDK form for a 1 NZD pre-authorisation. A one-shot layout listener then hides the SDK's
 * own save toggle and locks the fields on submit. The SDK reports back through the transaction
 * callbacks, which unlock the fields, and through onCreditCardSaved, which opens the dialog that
 * goes on with registration or the top-up.
 */
package com.calrabex.selfcare.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.bambora.nativepayment.handlers.BNPaymentHandler;
import com.bambora.nativepayment.interfaces.ITransactionExtListener;
import com.bambora.nativepayment.managers.CreditCardManager;
import com.bambora.nativepayment.models.PaymentSettings;
import com.bambora.nativepayment.models.PaymentType;
import com.bambora.nativepayment.models.SubmitPaymentCardFormGuiSetting;
import com.bambora.nativepayment.models.creditcard.CreditCard;
import com.bambora.nativepayment.network.RequestError;
import com.bambora.nativepayment.widget.TransactionCardFormLayout;
import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.R;
import com.calrabex.selfcare.dialogs.ActionDialogFragment;
import com.calrabex.selfcare.dialogs.BaseDialogFragment;
import com.calrabex.selfcare.dialogs.MngPaymentDialogFragment;
import com.calrabex.selfcare.dialogs.PinDialogFragment;
import com.calrabex.selfcare.dialogs.TopupNewCardDialogFragment;
import com.suke.widget.SwitchButton;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TopupNewCardFragment extends BaseFragment implements PinDialogFragment.PinDialog, ITransactionExtListener,
		CreditCardManager.IOnCreditCardSaved {

	private int topUpAmount;
	/**
	 * Mirrors the save switch and is passed to the top-up dialog.
	 */
	private boolean saveCard;
	private EditText cardHolder;
	private EditText cardNumber;
	private EditText expiryDate;
	private EditText securityCode;
	private boolean isNewCardRegistration;
	/**
	 * PIN taken from the arguments or from the PIN dialog. It is cleared when the save switch is
	 * turned off and forwarded in onCreditCardSaved.
	 */
	private String newPin;
	private int actionType;
	private SwitchButton switchButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null && !bundle.isEmpty()) {
			topUpAmount = bundle.getInt("topup_new_card_amount", 0);
			// Example: an amount of 25 gives top-up mode, with the button text ending in " $25".
			// An amount of 0, or no amount key, gives registration mode. With no arguments at all,
			// both fields keep their defaults, so the form runs in top-up mode with amount 0.
			isNewCardRegistration = topUpAmount == 0;
			actionType = bundle.getInt("ActionType");
			if (bundle.getString("pin") != null) {
				newPin = bundle.getString("pin");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_topup_new_card, container, false);

		setTitleRes(R.string.topup_new_card_toolbar_title);
		setBackNavigation();

		if (isNewCardRegistration) {
			LinearLayout saveCardWrapper = rootView.findViewById(R.id.save_card_wrapper);
			saveCardWrapper.setVisibility(View.GONE);
			// Only the register-card action asks for the PIN as soon as the form opens; other
			// registration actions go on without it here.
			if (actionType == MngPaymentDialogFragment.REGISTER_CARD) {
				showPinDialog();
			}
		}

		switchButton = rootView.findViewById(R.id.switch_button);
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				saveCard = isChecked;
				if (isChecked) {
					showPinDialog();
				} else {
					newPin = null;
				}
			}
		});

		TransactionCardFormLayout tcl = rootView.findViewById(R.id.transaction_card_form);
		hideSaveCardToggle(tcl);

		// Set the listener to use for card transactions.
		tcl.setTransactionCardResultListener(this);

		tcl.setSavedCardListener(this);

		// Set the needed configuration for initializing your account with bambora.
		BNPaymentHandler.setupBNPayments(new BNPaymentHandler.BNPaymentBuilder(getActivity())
				.merchantAccount("MERCHANT_ACCOUNT_PLACEHOLDER").debug(false)
				.baseUrl("https://www.ippayments.com.au/rapi/"));

		try {
			PaymentSettings ps = new PaymentSettings();
			// The form always pre-authorises 1 in NZD, whatever topUpAmount is. The amount itself
			// goes only to TopupNewCardDialogFragment, after the card is saved.
			ps.amount = 1;
			ps.comment = "";
			ps.currency = "NZD";
			ps.paymentType = PaymentType.PaymentTypeEnum.PreAuthCard;
			ps.paymentJsonData = new JSONObject(
					"{\"Username\":\"API_USERNAME_PLACEHOLDER\",\"Password\":\"API_PASSWORD_PLACEHOLDER\",\"TokeniseAlgorithmId\":2,\"CustomerStorageNumber\":\"1\",\"AccountNumber\":\"1\",\"TrnType\":1}");

			// Set the actual payment details together with a unique reference
			tcl.setTransactionParams(ps, "example-app-preauth-" + new Date().getTime() + "-" +
					MyApplication.getInstance().getMsisdn());
		} catch (JSONException e) {
			// If parsing fails, the form is left without transaction parameters.
			e.printStackTrace();
		}

		// Registration shows a continue label. Top-up shows the top-up label followed by the
		// amount, for example "... $25".
		String btnText = isNewCardRegistration ? getString(R.string.transfers_dialog_btn_continue)
				: getString(R.string.transfers_dialog_btn_topup) + " $" + topUpAmount;

		SubmitPaymentCardFormGuiSetting ss = new SubmitPaymentCardFormGuiSetting();
		ss.TitleText = getString(R.string.topup_new_card_card_title_text);
		ss.CardHolderWatermark = getString(R.string.topup_new_card_card_holder_watermark);
		ss.PayByCardButtonText = btnText;
		ss.PayByCardButtonColor = "#ff6b00";
		ss.CardIOEnable = false;
		ss.CardNumberWatermark = getString(R.string.topup_new_card_card_number_watermark);
		ss.SecurityCodeWatermark = getString(R.string.topup_new_card_security_code_watermark);
		ss.PayLoadingBarColor = "#ff6b00";
		ss.SwitchButtonColor = "#ff6b00";
		tcl.setFormGuiSetting(ss);

		return rootView;
	}

	@Override
	public void providePin(String pin) {
		this.newPin = pin;
	}

	@Override
	public void pinCanceled() {
		// Turns the save switch back off, so it does not stay on after PIN entry is abandoned.
		switchButton.setChecked(false);
	}

	private void showPinDialog() {
		PinDialogFragment dialog = new PinDialogFragment(this, true, true);
		dialog.show(getHostFragmentManager(), "PinDialogFragment");
		dialog.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Registration cannot go on without a PIN, so cancelling leaves the screen. In
				// top-up mode this listener does nothing.
				if (isNewCardRegistration) {
					getMainActivity().onBackPressed();
				}
			}
		});
	}

	/**
	 * The SDK form's first child fills in later. The work therefore waits for the first layout
	 * change at which that child has children, then removes its listener so it runs only once. It
	 * assumes the child is a FrameLayout and the toggle's parent and grandparent are
	 * LinearLayouts; otherwise the casts throw ClassCastException. If the form has no child yet,
	 * nothing is hidden or hooked.
	 */
	private void hideSaveCardToggle(TransactionCardFormLayout tcl) {
		if (tcl.getChildAt(0) != null) {
			final FrameLayout frameLayout = (FrameLayout) tcl.getChildAt(0);
			frameLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					FrameLayout fl = (FrameLayout) view;
					if (fl.getChildCount() > 0) {
						frameLayout.removeOnLayoutChangeListener(this);
						setupTopUpClickListener(fl);
						ToggleButton toggleButton = fl.findViewById(R.id.togg_is_save_card_btn);
						if (toggleButton != null) {
							// The SDK's save toggle is forced on before it is hidden. The user's
							// choice is recorded by this fragment's own switch and passed to the
							// top-up dialog.
							toggleButton.setChecked(true);
							LinearLayout toggleWrapper = (LinearLayout) toggleButton.getParent();
							// A toggle that is already hidden is skipped, so the charging info
							// text is added at most once.
							if (toggleWrapper != null && toggleWrapper.getVisibility() != View.GONE) {
								LinearLayout wrapper = (LinearLayout) toggleWrapper.getParent();
								addChargingInfoText(wrapper);
								toggleWrapper.setVisibility(View.GONE);
								int h = toggleWrapper.getHeight();
								if (h > 0) {
									LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toggleWrapper.getLayoutParams();
									params.height = 0;
									toggleWrapper.setLayoutParams(params);
									toggleWrapper.getParent().requestLayout();
								}
							}
						}
					}
				}
			});
		}
	}

	private void setupTopUpClickListener(FrameLayout fl) {
		if (fl != null) {
			cardHolder = fl.findViewById(R.id.et_card_holder);
			cardNumber = fl.findViewById(R.id.et_card_number);
			expiryDate = fl.findViewById(R.id.et_expiry_date);
			securityCode = fl.findViewById(R.id.et_security_code);

			// The SDK's submit button, looked up inside the form's layout. If it is not found, the
			// fields are never locked.
			Button bambHiddenBtn = fl.findViewById(R.id.btn_register);
			if (bambHiddenBtn != null) {
				bambHiddenBtn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// Example: on a 300-pixel-wide button, a release at x = 310 is outside the
						// bounds, so a tap dragged off the button does not lock the fields.
						int action = motionEvent.getAction();
						// The fields are locked once the tap is released on the button, the release
						// that submits. They are unlocked again in the success and error callbacks.
						if (action == MotionEvent.ACTION_UP && motionEvent.getX() >= 0 && motionEvent.getY() >= 0
								&& motionEvent.getX() < view.getWidth() && motionEvent.getY() < view.getHeight()) {
							enableBamboraFormFields(false);
						}
						// Returning false leaves the touch to the button, so its own click
						// handling still runs.
						return false;
					}
				});
			}
		}
	}

	private void enableBamboraFormFields(boolean isEnabled) {
		// Acts only when all four fields were found; otherwise both locking and unlocking are
		// skipped.
		if (cardHolder != null && cardNumber != null && expiryDate != null && securityCode != null) {
			cardHolder.setEnabled(isEnabled);
			cardNumber.setEnabled(isEnabled);
			expiryDate.setEnabled(isEnabled);
			securityCode.setEnabled(isEnabled);
		}
	}

	private void addChargingInfoText(final LinearLayout wrapper) {
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		// Inflated without a parent, so the layout's root params are ignored and addView gives it
		// the wrapper's default layout params.
		View view = layoutInflater.inflate(R.layout.custom_charging_info_text, null);
		wrapper.addView(view);
	}

	@Override
	public void onTransactionSuccess(Map<String, String> response) {
		enableBamboraFormFields(true);
		sendEventToAnalytics("Credit card pre-auth", "Success", "");
	}

	@Override
	public void onTransactionError(RequestError error) {
		// The dialog needs the host fragment manager, so it is shown only while the fragment is
		// attached. The unlock and the analytics event below run either way.
		if (isAdded()) {
			ActionDialogFragment dialog = new ActionDialogFragment(
					R.drawable.ic_alert, 0, R.string.topup_new_card_register_failure, R.string.button_ok, 0);
			dialog.setCancelable(false);
			dialog.setConfirmButtonClickListener(view -> dialog.dismiss());
			BaseDialogFragment.showDialog(getHostFragmentManager(), dialog, "ActionDialogFragment");
		}

		enableBamboraFormFields(true);
		// A null error is reported with a null label.
		sendEventToAnalytics("Credit card pre-auth", "Fail", error == null ? null : error.toString());
	}

	@Override
	public void onCreditCardSaved(CreditCard card) {
		if (isAdded()) {
			// Registration passes the card to MngPaymentDialogFragment as arguments. Top-up passes
			// it, together with the amount, saveCard and the PIN, to TopupNewCardDialogFragment.
			if (isNewCardRegistration) {
				MngPaymentDialogFragment dialog = new MngPaymentDialogFragment();
				Bundle extras = new Bundle();
				extras.putInt("ActionType", actionType);
				extras.putString("pin", newPin);
				// The expiry values are boxed and may be null. putInt takes a primitive int, so
				// unboxing null would throw; a missing expiry is therefore left out of the extras.
				if (card.getExpiryMonth() != null) {
					extras.putInt("expiry_month", card.getExpiryMonth());
				}
				if (card.getExpiryYear() != null) {
					extras.putInt("expiry_year", card.getExpiryYear());
				}
				extras.putString("card_holder_name", card.getCardHolderName());
				extras.putString("payment_type", card.getPaymentType());
				extras.putString("card_token", card.getCreditCardToken());
				extras.putString("truncated_card_number", card.getTruncatedCardNumber());
				dialog.setArguments(extras);

				BaseDialogFragment.showDialog(getHostFragmentManager(), dialog, "MngPaymentDialogFragment");
			} else {
				TopupNewCardDialogFragment dialog =
						new TopupNewCardDialogFragment(topUpAmount, saveCard, newPin,
								card.getExpiryMonth(), card.getExpiryYear(), card.getCardHolderName(),
								card.getPaymentType(), card.getCreditCardToken(), card.getTruncatedCardNumber());
				BaseDialogFragment.showDialog(getHostFragmentManager(), dialog, "TopupNewCardDialogFragment");
			}
		}
	}
}
