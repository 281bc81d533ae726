package com.calrabex.selfcare.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import androidx.core.content.res.ResourcesCompat;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.models.FriendGetFriend;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Utils {

    private static final int[] NICE_STEPS = {1, 2, 5};

    /**
     * 20 gives "$20".
     */
    public static String formatPrice(int price) {
        return "$" + price;
    }

    /**
     * The smallest of 1, 2, 5 times a power of ten that is not below the value, e.g. 3.2 gives 5,
     * 12 gives 20 and 100 gives 100. Values up to 0 give 0.
     */
    public static int roundUpNicely(float value) {
        if (value <= 0) {
            return 0;
        }
        int magnitude = 1;
        while (magnitude * 10 <= value) {
            magnitude *= 10;
        }
        for (int step : NICE_STEPS) {
            if (step * magnitude >= value) {
                return step * magnitude;
            }
        }
        return 10 * magnitude;
    }

    /**
     * Time left until the date: "3 days", "5 hours", or "< 1 hour" under an hour.
     */
    public static String getFormattedRemainingTime(Context context, Date date) {
        Resources resources = context.getResources();
        long remaining = date.getTime() - System.currentTimeMillis();
        int days = (int) TimeUnit.MILLISECONDS.toDays(remaining);
        if (days > 0) {
            return resources.getQuantityString(R.plurals.base_remaining_days, days, days);
        }
        int hours = (int) TimeUnit.MILLISECONDS.toHours(remaining);
        if (hours > 0) {
            return resources.getQuantityString(R.plurals.base_remaining_hours, hours, hours);
        }
        return resources.getString(R.string.base_remaining_less_than_hour);
    }

    /**
     * A mutable copy of the bitmap with the text drawn from the image's position (where the
     * baseline starts, as fractions of the width and height), in its size (a fraction of the
     * width) and colour.
     */
    public static Bitmap drawTextToBitmap(Context context, Bitmap bitmap, String text, FriendGetFriend.Image image) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(image.getTextColor());
        paint.setTextSize(image.getTextSize() * result.getWidth());
        paint.setTypeface(ResourcesCompat.getFont(context, R.font.gotham_rounded_bold));
        canvas.drawText(text, image.getTextX() * result.getWidth(), image.getTextY() * result.getHeight(), paint);
        return result;
    }

    /**
     * Converts dp to pixels with the context's display metrics, or with the system's (the whole
     * screen's) when fromSystem is true.
     */
    public static int dpToPx(Context context, int dp, boolean fromSystem) {
        DisplayMetrics metrics = fromSystem
                ? Resources.getSystem().getDisplayMetrics()
                : context.getResources().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
