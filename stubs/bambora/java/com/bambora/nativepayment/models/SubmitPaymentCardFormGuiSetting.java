/*
 * Plain stand-in for the Bambora native payment SDK (not the real SDK, which no registry serves):
 * the texts and colours the card form shows (CardIOEnable, PayLoadingBarColor and SwitchButtonColor
 * are kept but the plain form has no card scanner, loading bar or switch to apply them to).
 */
package com.bambora.nativepayment.models;

public class SubmitPaymentCardFormGuiSetting {
    public String TitleText;
    public String CardHolderWatermark;
    public String PayByCardButtonText;
    public String PayByCardButtonColor;
    public boolean CardIOEnable;
    public String CardNumberWatermark;
    public String SecurityCodeWatermark;
    public String PayLoadingBarColor;
    public String SwitchButtonColor;
}
