package com.calrabex.selfcare.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constants {

    /**
     * The operator's server: requests go to SERVER_URL + "/m", tokens to SERVER_URL + "/oauth/token".
     * Tests and the start example point it at the server stand-in.
     */
    public static String SERVER_URL = "https://mobileapp.operator.example";

    public static boolean SHOULD_RELOAD_NOTIFICATIONS = true;

    public static final SimpleDateFormat LAST_MODIFIED_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    public static final DateFormat FORMAT_TIME = new SimpleDateFormat("HH:mm", Locale.US);
    public static final DateFormat FORMAT_DATE_TIME = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.US);
    public static final DateFormat FORMAT_HEADER_DATE = new SimpleDateFormat("dd MMM yyyy", Locale.US);

    /** Patterns for view.helper.DateUtil.formatDate; the server sends month dates as FORMAT_YEAR_MONTH_DAY. */
    public static final String FORMAT_YEAR_MONTH_DAY = "yyyy-MM-dd";
    public static final String FORMAT_MONTH = "MMM";
    public static final String FORMAT_MONTH_YEAR = "MMM yyyy";
}
