/*
 * Top-up menu offering EFTPOS, voucher, a new card, and one row for each card registered in the
 * payment profile. The profile is requested in onCreateView and again on every onResume. Each
 * response reaches onProfileReceived, which rebuilds the registered-card rows. The arguments
 * Bundle is read once in onCreate. When it is non-empty, the screen runs in a reduced mode: the
 * voucher and new-card rows are hidden, and the remaining taps forward its contents.
 */
package com.calrabex.selfcare.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.models.PaymentProfileResponse;
import com.calrabex.selfcare.models.RegisteredCreditCard;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.utils.PaymentUtil;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.calrabex.selfcare.view.ClickableItemView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * TopUp service selection fragment.
 */

public class TopupFragment extends BaseFragment implements PaymentUtil.OnPaymentResponseListener {

	/**
	 * Root view, kept so the asynchronous profile callback can find the registered-card container.
	 */
	private View view;
	private final static String TAG = "Topup";
	private PaymentUtil paymentService;
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		paymentService = PaymentUtil.getInstance();
		// This is the fragment's own arguments bundle. The new-card handler writes its flag into
		// it, so the flag stays set for later clicks; EFTPOS passes its flag on a copy, so a
		// registered card tapped after coming back does not run the bank flow.
		bundle = getArguments();
		sendScreenToAnalytics(TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_topup, container, false);

		removeBackNavigation();
		setTitleRes(R.string.actionBar_title_topup);

		paymentService.getProfile(TopupFragment.this);

		LinearLayout eftposLayout = view.findViewById(R.id.topup_eftpos);
		eftposLayout.setOnClickListener(v -> {
			long currentTimeMillis = new Date().getTime();
			long timeTillMillis = PreferencesUtil.getInstance().getEftposCountDown();
			long timeDiff = TimeUnit.MILLISECONDS.toSeconds(timeTillMillis - currentTimeMillis);

			// The stored countdown is an end time in milliseconds, and the difference is truncated
			// to whole seconds. Example: an end time 30000 ms ahead gives 30, so the bank details
			// screen opens with no arguments. A stored 0, or an end time already passed, opens the
			// registered-card screen flagged "topup_new_bank".
			if (timeTillMillis == 0 || timeDiff <= 0) {
				if (bundle != null && !bundle.isEmpty()) {
					Bundle bankBundle = new Bundle(bundle);
					bankBundle.putBoolean("topup_new_bank", true);
					replaceContent(TopupRegisteredCardFragment.class, bankBundle, true);
				} else {
					// This local shadows the field, and only the local Bundle is passed.
					Bundle bundle = new Bundle();
					bundle.putBoolean("topup_new_bank", true);
					replaceContent(TopupRegisteredCardFragment.class, bundle, true);
				}
			} else {
				replaceContent(TopupBankDetailsFragment.class, null, true);
			}
		});

		LinearLayout voucherLayout = view.findViewById(R.id.topup_voucher);
		voucherLayout.setOnClickListener(v -> replaceContent(TopupVoucherFragment.class, true));

		LinearLayout newCardLayout = view.findViewById(R.id.topup_new_card);
		newCardLayout.setOnClickListener(v -> {
			if (bundle != null && !bundle.isEmpty()) {
				bundle.putBoolean("topup_new_card", true);
				replaceContent(TopupRegisteredCardFragment.class, bundle, true);
			} else {
				Bundle bundle = new Bundle();
				bundle.putBoolean("topup_new_card", true);
				replaceContent(TopupRegisteredCardFragment.class, bundle, true);
			}
		});

		// With arguments present, only EFTPOS and the registered cards stay visible.
		if (bundle != null && !bundle.isEmpty()) {
			voucherLayout.setVisibility(View.GONE);
			newCardLayout.setVisibility(View.GONE);
		}

		return view;
	}

	private void updatePaymentProfile() {
		paymentService.getProfile(this, true);
	}

	@Override
	public void onProfileReceived(PaymentProfileResponse profileResponse) {
		Log.d(TAG, "Received payment profile update [response=" + profileResponse + "]");

		// The callback can arrive after the fragment is detached, when getString, getResources and
		// getContext in the update cannot be used. Such responses are dropped.
		if (!isAdded()) return;

		updateFromPaymentResponse(profileResponse);
	}

	private void updateFromPaymentResponse(PaymentProfileResponse response) {
		LinearLayout registeredWrapper = view.findViewById(R.id.topup_registered_wrapper);
		// Cleared first, so each repeated profile response replaces the rows instead of adding a
		// second set.
		registeredWrapper.removeAllViews();

		// A null response, or one coded ERROR, hides the container and shows a toast. Any other
		// code lists the cards; an empty card list leaves the container visible but empty.
		if (response != null && response.getResponseCode() != ResponseCode.ERROR) {
			// Shown again after an earlier failure hid it.
			registeredWrapper.setVisibility(View.VISIBLE);
			for (int i = 0; i < response.getCreditCards().size(); i++) {
				ClickableItemView clickableItemView = new ClickableItemView(getContext());
				clickableItemView.setIcon(R.drawable.ic_registered_card);
				clickableItemView.setTitle(getString(R.string.topup_registered_card_header));
				RegisteredCreditCard creditCard = response.getCreditCards().get(i);
				clickableItemView.setDescription(PaymentUtil.getFormattedCardNumber(getContext(), creditCard.getTruncatedCard()));
				// Every card row leads to the same screen with the same arguments; the card that
				// was tapped is not passed.
				clickableItemView.setOnClickListener(v -> {
					if (bundle != null && !bundle.isEmpty()) {
						replaceContent(TopupRegisteredCardFragment.class, bundle, true);
					} else {
						replaceContent(TopupRegisteredCardFragment.class, true);
					}
				});
				// Every pass sets the same top padding, so it is applied only when at least one
				// card exists.
				registeredWrapper.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.card_margin), 0, 0);
				registeredWrapper.addView(clickableItemView);
			}
		} else {
			registeredWrapper.setVisibility(View.GONE);
			Toast.makeText(getActivity(), getResources().getString(R.string.topup_payment_profile_problem), Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		onHiddenChanged(false);
		// Requests a fresh profile each time the screen returns to the front. Together with the
		// request in onCreateView, the first display sends two requests.
		updatePaymentProfile();
	}
}
