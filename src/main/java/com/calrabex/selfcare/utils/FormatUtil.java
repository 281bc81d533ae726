/*
 * Turns raw digit strings for phone numbers into display forms. formatMSISDN uses the first digit
 * to pick a bucket from CC_CODES and takes the first code in that bucket that the number starts
 * with. It then passes the number to formatNZ when that code equals CC_NZ_CODE, or to
 * formatInternational otherwise. formatNZ also looks up a second prefix in NDC_NZ_CODES and wraps
 * it in brackets. The other two public methods replace a leading two-character prefix with "0",
 * with or without digit grouping. All tables are filled once in the static block and are only read
 * after that.
 */
package com.calrabex.selfcare.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;

public class FormatUtil {

    /**
     * Compared by string equality with the matched bucket entry in formatMSISDN, and used as a
     * plain prefix test in formatMSISDNWithoutSpaces.
     */
    private static final String CC_NZ_CODE = "64";

    /**
     * Keys into CC_CODES, one for each possible leading digit of a number.
     */
    private static final int CC_0 = 0;
    private static final int CC_1 = 1;
    private static final int CC_2 = 2;
    private static final int CC_3 = 3;
    private static final int CC_4 = 4;
    private static final int CC_5 = 5;
    private static final int CC_6 = 6;
    private static final int CC_7 = 7;
    private static final int CC_8 = 8;
    private static final int CC_9 = 9;

    /**
     * Maps a leading digit to the codes that start with it. All ten keys from 0 to 9 are filled,
     * so a lookup by a digit never returns null. Each list is scanned in order and the first
     * prefix match wins, so longer codes come before shorter ones that prefix them, for example
     * "1684" before "1" and "70" before "7".
     */
    private static final SparseArray<ArrayList<String>> CC_CODES = new SparseArray<>();
    /**
     * Second-level prefixes that formatNZ tries after the "64" code, also first match wins. "2896"
     * and "2885" sit ahead of "28" so the shorter entry cannot shadow them.
     */
    private static final ArrayList<String> NDC_NZ_CODES;

    static {
        // Digit 0 maps to an empty list, so numbers starting with 0 come back unchanged.
        CC_CODES.append(CC_0, new ArrayList<String>());
        CC_CODES.append(CC_1, new ArrayList<String>() {{
            add("1684");
            add("1264");
            add("1268");
            add("1242");
            add("1246");
            add("1441");
            add("1284");
            add("1204");
            add("1345");
            add("1767");
            add("1809");
            add("1473");
            add("1671");
            add("1876");
            add("1664");
            add("1670");
            add("1787");
            add("1869");
            add("1758");
            add("1784");
            add("1868");
            add("1649");
            add("1340");
            add("100");
            add("1");
        }});
        CC_CODES.append(CC_2, new ArrayList<String>() {{
            add("213");
            add("244");
            add("297");
            add("229");
            add("267");
            add("226");
            add("257");
            add("237");
            add("238");
            add("235");
            add("240");
            add("251");
            add("298");
            add("241");
            add("220");
            add("233");
            add("224");
            add("225");
            add("254");
            add("266");
            add("218");
            add("261");
            add("265");
            add("223");
            add("222");
            add("230");
            add("212");
            add("258");
            add("264");
            add("227");
            add("234");
            add("262");
            add("250");
            add("221");
            add("248");
            add("232");
            add("249");
            add("268");
            add("255");
            add("228");
            add("216");
            add("256");
            add("260");
            add("263");
            add("27");
            add("20");
        }});
        CC_CODES.append(CC_3, new ArrayList<String>() {{
            add("355");
            add("376");
            add("374");
            add("375");
            add("387");
            add("359");
            add("385");
            add("357");
            add("358");
            add("350");
            add("353");
            add("371");
            add("370");
            add("352");
            add("389");
            add("356");
            add("373");
            add("377");
            add("381");
            add("351");
            add("378");
            add("386");
            add("380");
            add("32");
            add("33");
            add("30");
            add("36");
            add("39");
            add("31");
            add("34");
        }});
        CC_CODES.append(CC_4, new ArrayList<String>() {{
            add("420");
            add("421");
            add("43");
            add("45");
            add("49");
            add("47");
            add("48");
            add("40");
            add("46");
            add("41");
            add("44");
        }});
        CC_CODES.append(CC_5, new ArrayList<String>() {{
            add("501");
            add("591");
            add("506");
            add("593");
            add("503");
            add("594");
            add("590");
            add("502");
            add("592");
            add("509");
            add("504");
            add("596");
            add("599");
            add("505");
            add("507");
            add("595");
            add("508");
            add("597");
            add("598");
            add("54");
            add("55");
            add("56");
            add("57");
            add("53");
            add("52");
            add("51");
            add("58");
        }});
        CC_CODES.append(CC_6, new ArrayList<String>() {{
            add("673");
            add("689");
            add("692");
            add("680");
            add("685");
            add("676");
            add("64");
            add("61");
            add("62");
            add("60");
            add("65");
            add("66");
            add("63");
        }});
        CC_CODES.append(CC_7, new ArrayList<String>() {{
            add("70");
            add("7");
        }});
        CC_CODES.append(CC_8, new ArrayList<String>() {{
            add("880");
            add("855");
            add("852");
            add("856");
            add("853");
            add("886");
            add("86");
            add("81");
            add("82");
            add("84");
        }});
        CC_CODES.append(CC_9, new ArrayList<String>() {{
            add("994");
            add("973");
            add("975");
            add("995");
            add("964");
            add("972");
            add("962");
            add("965");
            add("996");
            add("961");
            add("976");
            add("977");
            add("968");
            add("974");
            add("966");
            add("963");
            add("992");
            add("993");
            add("971");
            add("998");
            add("967");
            add("91");
            add("98");
            add("95");
            add("92");
            add("94");
            add("90");
        }});

        NDC_NZ_CODES = new ArrayList<>();
        NDC_NZ_CODES.add("2896");
        NDC_NZ_CODES.add("2885");
        NDC_NZ_CODES.add("204");
        NDC_NZ_CODES.add("202");
        NDC_NZ_CODES.add("205");
        NDC_NZ_CODES.add("275");
        NDC_NZ_CODES.add("201");
        NDC_NZ_CODES.add("277");
        NDC_NZ_CODES.add("278");
        NDC_NZ_CODES.add("279");
        NDC_NZ_CODES.add("280");
        NDC_NZ_CODES.add("283");
        NDC_NZ_CODES.add("272");
        NDC_NZ_CODES.add("273");
        NDC_NZ_CODES.add("274");
        NDC_NZ_CODES.add("270");
        NDC_NZ_CODES.add("276");
        NDC_NZ_CODES.add("29");
        NDC_NZ_CODES.add("21");
        NDC_NZ_CODES.add("23");
        NDC_NZ_CODES.add("22");
        NDC_NZ_CODES.add("28");
    }

    /**
     * The class has only static members, and the private constructor blocks instances.
     */
    private FormatUtil() {
    }

    /**
     * Returns "" for null or empty input. It returns the input unchanged when it is shorter than
     * six characters, when its first character is not a digit (Integer.valueOf throws and the
     * exception is swallowed), or when no code matches. Example: "441234567890" goes to bucket 4,
     * skips 420, 421, 43, 45, 49, 47, 48, 40, 46 and 41, matches "44" and becomes "+44
     * 1234567890".
     */
    public static String formatMSISDN(String msisdn) {
        if (TextUtils.isEmpty(msisdn)) return "";
        else if (msisdn.length() < 6) return msisdn;
        try {
            for (String c : CC_CODES.get(Integer.valueOf(msisdn.substring(0, 1)))) {
                if (msisdn.startsWith(c)) {
                    // A "64" number with no matching second prefix comes back from formatNZ as it
                    // was, without a "+".
                    msisdn = (CC_NZ_CODE.equals(c)) ? formatNZ(msisdn, c) : formatInternational(msisdn, c);
                    break;
                }
            }
        } catch (NumberFormatException e) {
        }
        return msisdn;
    }

    /**
     * Tests each second prefix at the offset just after the country code. Example: for
     * "6421234567" the entries before "21" all fail against "21234567", then "21" matches and the
     * result is "+64 (21) 234567".
     */
    private static String formatNZ(String msisdn, String cc) {
        for (String ndc : NDC_NZ_CODES) {
            if (msisdn.startsWith(ndc, cc.length())) {
                return "+" + cc + " (" + ndc + ") " +
                        msisdn.substring(cc.length() + ndc.length(), msisdn.length());
            }
        }
        return msisdn;
    }

    /**
     * Puts "+" before the code and a single space before the rest, with no further grouping.
     */
    private static String formatInternational(String msisdn, String cc) {
        return "+" + cc + " " + msisdn.substring(cc.length(), msisdn.length());
    }

    /**
     * Drops the first two characters whatever they are, puts "0" in front, and groups the rest as
     * three, three and the remainder. The fixed cuts need at least nine characters, so shorter
     * input comes back unchanged. Example: "64211234567" becomes "0211 234 567".
     */
    public static String formatMSISDNWithSpaces(String msisdn) {
        if (TextUtils.isEmpty(msisdn)) return "";
        else if (msisdn.length() < 9) return msisdn;
        return "0" + msisdn.substring(2, 5) + " " + msisdn.substring(5, 8) + " " + msisdn.substring(8, msisdn.length());
    }

    /**
     * Only a "64" prefix is replaced by "0". Anything else, including a number that already starts
     * with "0" or "+", is returned unchanged. Example: "6421234567" becomes "021234567".
     */
    public static String formatMSISDNWithoutSpaces(String msisdn) {
        if (TextUtils.isEmpty(msisdn)) return "";
        else if (!msisdn.startsWith(CC_NZ_CODE)) return msisdn;
        return "0" + msisdn.substring(2, msisdn.length());
    }
}
