package com.calrabex.selfcare.models;

/**
 * The kind of allowance a currency counts. Add-on screens filter bags by DATA, VOICE and SMS;
 * OTHER quotas are not listed.
 */
public enum CurrencyGroup {
    DATA, VOICE, SMS, OTHER
}
