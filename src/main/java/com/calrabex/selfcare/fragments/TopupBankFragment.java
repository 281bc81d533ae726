/*
 * Shows four bank choices for a top-up and opens the bank details screen for the one tapped.
 * onCreate reads the amount from the arguments under "topup_new_bank_amount". onCreateView copies
 * it into one shared Bundle when it wires the buttons. Each tap adds the bank name under
 * KEY_BANK_NAME and passes that Bundle on.
 */
package com.calrabex.selfcare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.view.ClickableItemView;

public class TopupBankFragment extends BaseFragment {

	/**
	 * Package-private, so other classes in this package can use the same key names.
	 */
	final static String KEY_TOPUP_AMOUNT = "KEY_TOPUP_AMOUNT";
	final static String KEY_BANK_NAME = "KEY_BANK_NAME";

	private ClickableItemView btnBankAsb;
	private ClickableItemView btnBankWestpac;
	private ClickableItemView btnBankHeartland;
	private ClickableItemView btnCooperative;
	private int topUpAmount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null && !bundle.isEmpty()) {
			// Stays 0 when the arguments are missing or empty, or when they lack this key.
			topUpAmount = bundle.getInt("topup_new_bank_amount", 0);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_topup_bank, container, false);

		btnBankAsb = rootView.findViewById(R.id.button_bank_asb);
		btnCooperative = rootView.findViewById(R.id.button_bank_cooperative);
		btnBankHeartland = rootView.findViewById(R.id.button_bank_heartland);
		btnBankWestpac = rootView.findViewById(R.id.button_bank_westpac);

		setTitleRes(R.string.topup_bank_header);
		setBackNavigation();

		initBankButtons();

		return rootView;
	}

	private void initBankButtons() {
		// One Bundle serves all four listeners. Each tap overwrites KEY_BANK_NAME, so the Bundle
		// holds only the latest bank, while KEY_TOPUP_AMOUNT keeps the value read in onCreate.
		final Bundle bundle = new Bundle();
		bundle.putInt(KEY_TOPUP_AMOUNT, topUpAmount);

		btnBankAsb.setOnClickListener(v -> {
			bundle.putString(KEY_BANK_NAME, Bank.ASB.value());
			replaceContent(TopupBankDetailsFragment.class, bundle, true);
		});

		btnCooperative.setOnClickListener(v -> {
			bundle.putString(KEY_BANK_NAME, Bank.COOPERATIVE.value());
			replaceContent(TopupBankDetailsFragment.class, bundle, true);
		});

		btnBankHeartland.setOnClickListener(v -> {
			bundle.putString(KEY_BANK_NAME, Bank.HEARTLAND.value());
			replaceContent(TopupBankDetailsFragment.class, bundle, true);
		});

		btnBankWestpac.setOnClickListener(v -> {
			bundle.putString(KEY_BANK_NAME, Bank.WESTPAC.value());
			replaceContent(TopupBankDetailsFragment.class, bundle, true);
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		onHiddenChanged(false);
	}

	@Override
	protected boolean shouldShowActiveAddonsButton() {
		return false;
	}

	public enum Bank {
		ASB("ASB"),
		COOPERATIVE("COOPERATIVE"),
		HEARTLAND("HEARTLAND"),
		WESTPAC("WESTPAC");

		private String value;

		Bank(String val) {
			this.value = val;
		}

		public String value() {
			return value;
		}

		/**
		 * Overloads rather than overrides Object.equals: it compares the bank's value with text,
		 * and a null text gives false.
		 */
		public boolean equals(String text) {
			return value.equals(text);
		}
	}

}
