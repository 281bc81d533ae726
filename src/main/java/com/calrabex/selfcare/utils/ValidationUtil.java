package com.calrabex.selfcare.utils;

public class ValidationUtil {

    /**
     * A New Zealand mobile number: 02 and 7 to 9 more digits (e.g. 0211234567), or the same after
     * 64 or +64 instead of the 0 (e.g. +64211234567). Spaces are ignored.
     */
    public static boolean isMsisdnFormatValid(String msisdn) {
        return msisdn.replace(" ", "").matches("(0|\\+?64)2\\d{7,9}");
    }

    /**
     * The SMS code: exactly 6 digits.
     */
    public static boolean isCodeFormatValid(String code) {
        return code.matches("\\d{6}");
    }
}
