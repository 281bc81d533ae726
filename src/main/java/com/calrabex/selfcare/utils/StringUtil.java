package com.calrabex.selfcare.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringUtil {

    /**
     * At most two decimals, without trailing zeros: 5.0 gives "5", 5.5 gives "5.5", 5.567 gives "5.57".
     */
    public static String cutTheFloatingZeros(float value) {
        DecimalFormat format = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Turns each \\uXXXX escape into its character. Escaped backslashes are copied as they are, and
     * escapes of '"', '\\' and control characters stay escaped so a JSON body stays valid.
     */
    public static String unescapeUnicode(String text) {
        if (text == null) {
            return null;
        }
        int length = text.length();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < length) {
                char next = text.charAt(i + 1);
                if (next == 'u' && i + 6 <= length) {
                    try {
                        char decoded = (char) Integer.parseInt(text.substring(i + 2, i + 6), 16);
                        if (decoded >= 0x20 && decoded != '"' && decoded != '\\') {
                            sb.append(decoded);
                            i += 5;
                            continue;
                        }
                    } catch (NumberFormatException ignored) {
                        // not an escape: copied as it is
                    }
                }
                sb.append(c).append(next);
                i++;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The text with its first occurrence of subtext set in the given font and colour.
     */
    public static SpannableString formatSubtextInTextWithFont(Context context, String subtext, String text,
                                                              int fontRes, int colorRes) {
        SpannableString spannable = formatSubtextInTextWithFont(context, subtext, text, fontRes);
        int start = isEmpty(subtext) ? -1 : text.indexOf(subtext);
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)),
                    start, start + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * The text with its first occurrence of subtext set in the given font.
     */
    public static SpannableString formatSubtextInTextWithFont(Context context, String subtext, String text, int fontRes) {
        SpannableString spannable = new SpannableString(text);
        int start = isEmpty(subtext) ? -1 : text.indexOf(subtext);
        if (start >= 0) {
            spannable.setSpan(new FontSpan(ResourcesCompat.getFont(context, fontRes)),
                    start, start + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * android.text.style.TypefaceSpan takes a Typeface only from API 28.
     */
    private static class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}
