/*
 * Takes a voucher code and opens a confirmation dialog for it. The keyboard action and the confirm
 * button both hide the keyboard and run the same empty-check before showing
 * TopupVoucherDialogFragment; cancel hides the keyboard and closes the screen. On each resume, a
 * code stored in preferences under "scanned_code" is copied into the field and then cleared.
 */
package com.calrabex.selfcare.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.dialogs.BaseDialogFragment;
import com.calrabex.selfcare.dialogs.TopupVoucherDialogFragment;
import com.calrabex.selfcare.utils.PreferencesUtil;

public class TopupVoucherFragment extends BaseFragment {
	private static final String TAG = "TopupVoucher";
	private EditText voucherTopupCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendScreenToAnalytics("TopupVoucher");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_topup_voucher, container, false);

		setTitleRes(R.string.actionBar_title_topupVoucher);
		setBackNavigation();

		voucherTopupCode = v.findViewById(R.id.topup_voucher_edittext);
		// Brings up a phone-style keypad for entering the code.
		voucherTopupCode.setRawInputType(InputType.TYPE_CLASS_PHONE);
		voucherTopupCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				hideSoftKeyboard(view);
				confirmVoucher();

				// Every editor action, whatever its id, is consumed and triggers confirmation.
				return true;
			}
		});

		v.findViewById(R.id.topupConfirmButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideSoftKeyboard(v);
				confirmVoucher();
			}
		});

		v.findViewById(R.id.topupCancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideSoftKeyboard(view);
				finish();
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		String pinCode = PreferencesUtil.getInstance().getParameter("scanned_code");
		if (pinCode != null) {
			voucherTopupCode.setText(pinCode);
			// The stored code is cleared once it has been used, so a later resume does not
			// overwrite the user's edits with the same code.
			PreferencesUtil.getInstance().setParameter("scanned_code", null);
		}
	}

	private void confirmVoucher(){
		String voucherCode = voucherTopupCode.getText().toString();
		// Only an empty field is rejected; any other text, including spaces, goes to the dialog.
		if (voucherCode.length() == 0) {
			Toast.makeText(getActivity(), R.string.topup_voucher_not_valid_code, Toast.LENGTH_LONG).show();
		} else {
			TopupVoucherDialogFragment topupVoucherDialogFragment = new TopupVoucherDialogFragment(voucherCode);
			BaseDialogFragment.showDialog(getHostFragmentManager(), topupVoucherDialogFragment, "TopupVoucherDialogFragment");
		}
	}
}
