/*
 * Maps a notification's stored key to a category whose string resource gives the heading shown for
 * it. findCategoryByKey compares the key with each constant's key in declaration order.
 */
package com.calrabex.selfcare.models;

import com.calrabex.selfcare.R;

/**
 * Notification categories. A notification's key names its category: "transfer", "topup",
 * "product_activation", "product_renewal", "low_balance", "expiry_reminder"; any other key is
 * OTHER, and a null key has no category.
 */
public class NotificationGroups {

    public enum NotificationCategory {
        TRANSFER("transfer", R.string.notification_category_transfer),
        TOPUP("topup", R.string.notification_category_topup),
        PRODUCT_ACTIVATION("product_activation", R.string.notification_category_product_activation),
        PRODUCT_RENEWAL("product_renewal", R.string.notification_category_product_renewal),
        LOW_BALANCE("low_balance", R.string.notification_category_low_balance),
        EXPIRY_REMINDER("expiry_reminder", R.string.notification_category_expiry_reminder),
        OTHER("other", R.string.notification_category_other);

        private final String key;
        private final int titleResId;

        NotificationCategory(String key, int titleResId) {
            this.key = key;
            this.titleResId = titleResId;
        }

        /**
         * A string resource id, resolved by the caller with getString or setText.
         */
        public int getTitleResId() {
            return titleResId;
        }
    }

    /**
     * Matching is exact and case-sensitive: "topup" gives TOPUP, but "Topup" gives OTHER. "other"
     * reaches OTHER through the loop. A null key returns null, so callers must check for it.
     */
    public static NotificationCategory findCategoryByKey(String key) {
        if (key == null) return null;
        for (NotificationCategory category : NotificationCategory.values()) {
            if (category.key.equals(key)) return category;
        }
        return NotificationCategory.OTHER;
    }
}
