/*
 * Plain stand-in for the Bambora native payment SDK (not the real SDK, which no registry serves):
 * a plain card form. Child 0 is a FrameLayout holding a LinearLayout with the card holder, card
 * number, expiry (MM/YY) and security code fields, a save-card toggle in its own row and the
 * register button. The button reports the transaction to the result listener and, when the toggle is
 * on, the typed card to the saved-card listener (token = a local random id, truncated number = the
 * last 4 digits, payment type from the first digit, expiry when typed as MM/YY). Nothing is sent
 * anywhere.
 */
package com.bambora.nativepayment.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bambora.nativepayment.interfaces.ITransactionExtListener;
import com.bambora.nativepayment.managers.CreditCardManager;
import com.bambora.nativepayment.models.PaymentSettings;
import com.bambora.nativepayment.models.SubmitPaymentCardFormGuiSetting;
import com.bambora.nativepayment.models.creditcard.CreditCard;
import com.calrabex.selfcare.R;

import java.util.Collections;
import java.util.UUID;

public class TransactionCardFormLayout extends LinearLayout {
    private final TextView title;
    private final EditText cardHolder;
    private final EditText cardNumber;
    private final EditText expiryDate;
    private final EditText securityCode;
    private final ToggleButton saveCard;
    private final Button register;
    private ITransactionExtListener transactionListener;
    private CreditCardManager.IOnCreditCardSaved savedCardListener;

    public TransactionCardFormLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(VERTICAL);
        title = new TextView(context);
        form.addView(title);
        cardHolder = addField(form, R.id.et_card_holder, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        cardNumber = addField(form, R.id.et_card_number, InputType.TYPE_CLASS_NUMBER);
        expiryDate = addField(form, R.id.et_expiry_date, InputType.TYPE_CLASS_DATETIME);
        expiryDate.setHint("MM/YY");
        securityCode = addField(form, R.id.et_security_code, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        LinearLayout toggleRow = new LinearLayout(context);
        saveCard = new ToggleButton(context);
        saveCard.setId(R.id.togg_is_save_card_btn);
        saveCard.setTextOn("Save card: on");
        saveCard.setTextOff("Save card: off");
        saveCard.setChecked(false);
        toggleRow.addView(saveCard);
        form.addView(toggleRow);

        register = new Button(context);
        register.setId(R.id.btn_register);
        register.setOnClickListener(v -> submit());
        form.addView(register);

        FrameLayout frame = new FrameLayout(context);
        frame.addView(form);
        addView(frame);
    }

    private EditText addField(LinearLayout form, int id, int inputType) {
        EditText field = new EditText(getContext());
        field.setId(id);
        field.setInputType(inputType);
        form.addView(field);
        return field;
    }

    public void setTransactionCardResultListener(ITransactionExtListener listener) {
        this.transactionListener = listener;
    }

    public void setSavedCardListener(CreditCardManager.IOnCreditCardSaved listener) {
        this.savedCardListener = listener;
    }

    public void setTransactionParams(PaymentSettings paymentSettings, String reference) {
    }

    public void setFormGuiSetting(SubmitPaymentCardFormGuiSetting setting) {
        title.setText(setting.TitleText);
        cardHolder.setHint(setting.CardHolderWatermark);
        cardNumber.setHint(setting.CardNumberWatermark);
        securityCode.setHint(setting.SecurityCodeWatermark);
        register.setText(setting.PayByCardButtonText);
        if (setting.PayByCardButtonColor != null) {
            register.setBackgroundColor(Color.parseColor(setting.PayByCardButtonColor));
        }
    }

    private void submit() {
        String number = cardNumber.getText().toString().replaceAll("\\D", "");
        String[] expiry = expiryDate.getText().toString().trim().split("/");
        boolean typed = expiry.length == 2 && expiry[0].matches("\\d{1,2}") && expiry[1].matches("\\d{2}");
        CreditCard card = new CreditCard(UUID.randomUUID().toString(), number.substring(Math.max(0, number.length() - 4)),
                paymentType(number.isEmpty() ? ' ' : number.charAt(0)), cardHolder.getText().toString().trim(),
                typed ? Integer.valueOf(expiry[0]) : null, typed ? Integer.valueOf(expiry[1]) + 2000 : null);
        if (transactionListener != null) {
            // Every press reports success with an empty response map and runs no card check or
            // request, so onTransactionError is never called here, while the real SDK reports
            // failed transactions through it.
            transactionListener.onTransactionSuccess(Collections.emptyMap());
        }
        if (saveCard.isChecked() && savedCardListener != null) {
            savedCardListener.onCreditCardSaved(card);
        }
    }

    private static String paymentType(char firstDigit) {
        switch (firstDigit) {
            case '4':
                return "Visa";
            case '2':
            case '5':
                return "MasterCard";
            case '3':
                return "Amex";
            default:
                return "Unknown";
        }
    }
}
