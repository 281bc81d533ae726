package com.calrabex.selfcare.utils;

public class NormalizationUtil {

    /**
     * A New Zealand number in the international form the server uses: digits only, starting with
     * 64. For example "021 123 4567" and "+64 21 123 4567" both give "64211234567".
     */
    public static String normalizeNZ(String msisdn) {
        String digits = msisdn.replaceAll("\\D", "");
        if (digits.startsWith("64")) return digits;
        return "64" + (digits.startsWith("0") ? digits.substring(1) : digits);
    }
}
