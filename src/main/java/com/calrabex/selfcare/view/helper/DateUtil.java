package com.calrabex.selfcare.view.helper;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtil {

    /**
     * Reformats a date string, e.g. "2023-05-01" from "yyyy-MM-dd" to "MMM yyyy" gives "May 2023".
     * A date that does not parse is returned as it is.
     */
    public static String formatDate(String date, String inPattern, String outPattern) {
        try {
            return new SimpleDateFormat(outPattern, Locale.US)
                    .format(new SimpleDateFormat(inPattern, Locale.US).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public static boolean isToday(long epochMillis) {
        return DateUtils.isToday(epochMillis);
    }
}
