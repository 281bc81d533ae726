/*
 * Feeds FormatUtil's three phone number formatters pairs of raw input and expected text. Each row
 * passes its input as the assertion message, so a failing row names itself.
 */
package com.calrabex.selfcare;

import com.calrabex.selfcare.utils.FormatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The three public phone number formats (Robolectric: FormatUtil's tables are SparseArrays). */
@RunWith(RobolectricTestRunner.class)
public class FormatUtilTest {

    @Test
    public void formatsNumbers() {
        // The rows cover area codes of several lengths after 64, numbers with other country codes
        // that get no grouping, and inputs returned unchanged: a leading 0, an existing plus sign,
        // a number that is too short, and empty input. Null input becomes an empty string.
        String[][] msisdn = {
                {"64211234567", "+64 (21) 1234567"}, {"642896123456", "+64 (2896) 123456"},
                {"64280123456", "+64 (280) 123456"}, {"6428123456", "+64 (28) 123456"},
                {"6491234567", "6491234567"}, // no mobile area code after 64
                {"447700900123", "+44 7700900123"}, {"61412345678", "+61 412345678"},
                {"16841234567", "+1684 1234567"}, {"10012345", "+100 12345"}, {"12125551234", "+1 2125551234"},
                {"0211234567", "0211234567"}, {"+64211234567", "+64211234567"},
                {"64211", "64211"}, {"", ""}, {null, ""}};
        for (String[] c : msisdn) assertEquals(c[0], c[1], FormatUtil.formatMSISDN(c[0]));

        // For a 64-prefixed number, the spaced form replaces 64 with a leading 0 and groups the
        // digits 4-3-3. The shorter number comes back as given.
        assertEquals("0211 234 567", FormatUtil.formatMSISDNWithSpaces("64211234567"));
        assertEquals("64211234", FormatUtil.formatMSISDNWithSpaces("64211234"));
        assertEquals("", FormatUtil.formatMSISDNWithSpaces(null));

        // The unspaced form makes the same 0 substitution only for the 64 prefix; other numbers
        // and empty input pass through unchanged.
        assertEquals("0211234567", FormatUtil.formatMSISDNWithoutSpaces("64211234567"));
        assertEquals("447700900123", FormatUtil.formatMSISDNWithoutSpaces("447700900123"));
        assertEquals("", FormatUtil.formatMSISDNWithoutSpaces(""));
    }
}
