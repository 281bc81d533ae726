/*
 * Lets the user choose a top-up amount between 5 and 150, shows it as text and on a horseshoe
 * graph, and on confirm sends it down one of three paths chosen by argument flags. topupAmount is
 * the shared state: the minus and plus buttons and the preset value buttons change it, and the
 * confirm handler reads it at click time. A new-card top-up puts the amount into the arguments
 * bundle and opens TopupNewCardFragmentNew. A bank top-up does the same and opens
 * TopupBankFragment. Otherwise a PIN dialog opens, wrapping a registered-card dialog that carries
 * the amount and the transfer id.
 */
package com.calrabex.selfcare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.dialogs.BaseDialogFragment;
import com.calrabex.selfcare.dialogs.PinDialogFragment;
import com.calrabex.selfcare.dialogs.TopupRegisteredCardDialogFragment;
import com.calrabex.selfcare.topup.fragments.TopupNewCardFragmentNew;
import com.calrabex.selfcare.utils.Utils;
import com.calrabex.selfcare.view.HorseShoeView;
import com.calrabex.selfcare.view.MultilineView;

public class TopupRegisteredCardFragment extends BaseFragment {
	/**
	 * Preset amounts, all within the 5–150 range; a click on the values wrapper gives a position
	 * that indexes this array, so the buttons are added in array order below.
	 */
	private static final int TOPUP_VALUES[] = {10, 16, 20, 26, 36, 46, 70, 80};
	private int topupAmount;
	private static final int MIN_TOPUP_AMOUNT = 5;
	private static final int MAX_TOPUP_AMOUNT = 150;
	/**
	 * The raw arguments, kept so the confirm handlers can add the chosen amount to them and pass
	 * them on to the next fragment.
	 */
	private Bundle bundle;
	private String transferId;
	private boolean isTopupWithNewCard;
    private boolean isTopupWithBank;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = getArguments();
		// With no or empty arguments both flags stay false and transferId is null, so the
		// registered-card path is used.
		if (bundle != null && !bundle.isEmpty()){
			transferId = bundle.getString("transfer_id");
			isTopupWithNewCard = bundle.getBoolean("topup_new_card");
            isTopupWithBank = bundle.getBoolean("topup_new_bank");

		}else {

			transferId = null;
		}
        // The bank flag is checked before the new-card flag here, so if both are set the screen is
        // reported as TopupEftpos.
        if (isTopupWithBank) {
            sendScreenToAnalytics("TopupEftpos");
        } else if (isTopupWithNewCard) {
            sendScreenToAnalytics("TopupNewCard");
        } else {
            sendScreenToAnalytics("TopupRegisteredCard");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_topup_registered_card, container, false);

		setTitleRes(R.string.actionBar_title_topupRegistredCard);
		setBackNavigation();

		HorseShoeView amountGraph = view.findViewById(R.id.amount_graph);
		// The graph is scaled to MAX_TOPUP_AMOUNT, so the largest selectable amount fills it.
		amountGraph.setInitialData(MAX_TOPUP_AMOUNT, R.color.chart_green);

		// Reset on every view creation, so a recreated view starts again at 5 rather than at the
		// last chosen amount.
		topupAmount = MIN_TOPUP_AMOUNT;
		TextView amountView = view.findViewById(R.id.amount_view);
		setAmountView(amountView, amountGraph);
		view.findViewById(R.id.amount_minus).setOnClickListener(v -> {
			// The bounds check keeps the value at or above 5 (for example, minus at 5 leaves it at
			// 5), but the display is still refreshed.
			if (topupAmount > MIN_TOPUP_AMOUNT)
				topupAmount--;
			setAmountView(amountView, amountGraph);
		});

		view.findViewById(R.id.amount_plus).setOnClickListener(v -> {
			if (topupAmount < MAX_TOPUP_AMOUNT)
				topupAmount++;
			setAmountView(amountView, amountGraph);
		});

		MultilineView valuesWrapper = view.findViewById(R.id.valuesWrapper);
		//add amount values to wrapper
		for (int value : TOPUP_VALUES) {
			TextView valueButton = (TextView) inflater.inflate(R.layout.custom_value_button, valuesWrapper, false);
			valueButton.setText(Utils.formatPrice(value));
			valuesWrapper.addItem(valueButton);
		}

		valuesWrapper.setOnItemClickListener(position -> {
			// For example, position 2 sets the amount to 20.
			topupAmount = TOPUP_VALUES[position];
			setAmountView(amountView, amountGraph);
		});

		Button button = view.findViewById(R.id.topupConfirmButton);
		// The bundle is non-null on this path, because the flag could only be true if it was read
		// from the bundle.
		if (isTopupWithNewCard){
			button.setOnClickListener((v) -> {
				bundle.putInt("topup_new_card_amount", topupAmount);
				replaceContent(TopupNewCardFragmentNew.class, bundle, true);
			});
		}else {
            if (isTopupWithBank) {
                button.setOnClickListener((v) -> {
                    bundle.putInt("topup_new_bank_amount", topupAmount);
                    replaceContent(TopupBankFragment.class, bundle, true);
                });
            }else {
                button.setOnClickListener((v) -> {
                    // The amount is read when the button is clicked, so the latest minus, plus or
                    // preset choice is the one sent.
                    TopupRegisteredCardDialogFragment topupRegisteredCardDialogFragment = new TopupRegisteredCardDialogFragment(topupAmount, transferId);
                    PinDialogFragment pinDialogFragment = new PinDialogFragment(topupRegisteredCardDialogFragment, false, false);

                    BaseDialogFragment.showDialog(getHostFragmentManager(), pinDialogFragment, "PinDialogFragment");
                });
            }
		}
		return view;
	}

	/**
	 * Called after every change to topupAmount so the text and the graph always show the same
	 * value.
	 */
	private void setAmountView(TextView amountView, HorseShoeView horseShoeView) {
		amountView.setText(Utils.formatPrice(topupAmount));
		horseShoeView.setDataValue(topupAmount);
	}
}
