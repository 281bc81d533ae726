/*
 * Models a single plan parsed from JSON, with its pricing, renewal details, included quotas and an
 * optional discount, and lets it travel between Android components as a Parcelable. The JSON
 * constructor reads the fields, unwrapping an active_plan wrapper first, and builds the
 * IncludedQuota and Discount children, which are Parcelable too. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order, since a Parcel is read back
 * positionally. The TariffType enum backs the standard-rates check on the type string.
 */
package com.calrabex.selfcare.plans.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrabex.selfcare.models.JSONModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plan extends JSONModel implements Parcelable {
    private final String id;
    private final String name;
    private final String renewalPeriod;
    private final String nextRenewal;
    private final String cost;
    private final Long costRaw;
    private final String priceInfo;
    private final ArrayList<IncludedQuota> includedQuotas = new ArrayList<>();
    private final String renewalsRemaining;
    private final String type;
    private final Discount discount;
    private final String disclaimerShort;
    private final String disclaimerLong;

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DISCOUNT = "discount";
    private static final String KEY_RENEWAL_PERIOD = "renewal_period";
    private static final String KEY_NEXT_RENEWAL = "next_renewal";
    private static final String KEY_COST = "cost";
    private static final String KEY_COST_RAW = "cost_raw";
    private static final String KEY_PRICE_INFO = "price_info";

    private static final String KEY_INCLUDED_QUOTAS = "included_quotas";
    private static final String KEY_ACTIVE_PLAN = "active_plan";
    private static final String KEY_RENEWALS_REMAINING = "renewals_remaining";
    private static final String KEY_TYPE = "type";
    private static final String KEY_DISCLAIMER_SHORT = "disclaimer_short";
    private static final String KEY_DISCLAIMER_LONG = "disclaimer_long";

    public Plan(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // An active plan is wrapped in its own object
        if (jsonObject.has(KEY_ACTIVE_PLAN)) {
            // Only the fields are read from the inner object; the superclass constructor above has
            // already been given the outer wrapper.
            jsonObject = jsonObject.getJSONObject(KEY_ACTIVE_PLAN);
        }
        // Fields guarded by has() become null when the key is absent, while name and cost are
        // required and throw JSONException if missing.
        id = jsonObject.has(KEY_ID) ? jsonObject.getString(KEY_ID) : null;
        name = jsonObject.getString(KEY_NAME);
        renewalPeriod = jsonObject.has(KEY_RENEWAL_PERIOD) ? jsonObject.getString(KEY_RENEWAL_PERIOD) : null;
        nextRenewal = jsonObject.has(KEY_NEXT_RENEWAL) ? jsonObject.getString(KEY_NEXT_RENEWAL) : null;
        cost = jsonObject.getString(KEY_COST);
        // The ternary mixes long and int, so an absent cost_raw yields 0 rather than null; on this
        // path the Long is never null, which matters because writeToParcel unboxes it for
        // writeLong.
        costRaw = jsonObject.has(KEY_COST_RAW) ? jsonObject.getLong(KEY_COST_RAW) : 0;
        // isNull is true both when the key is missing and when it holds JSON null, so either case
        // gives null here, unlike the has() checks, which only test presence.
        priceInfo = jsonObject.isNull(KEY_PRICE_INFO) ? null : jsonObject.getString(KEY_PRICE_INFO);
        // Without included_quotas the list stays empty rather than null; any quota lacking one of
        // its five keys aborts the whole plan.
        if (jsonObject.has(KEY_INCLUDED_QUOTAS)) {
            JSONArray quotas = jsonObject.getJSONArray(KEY_INCLUDED_QUOTAS);
            int len = quotas.length();
            for (int i = 0; i < len; i++) {
                JSONObject quota = quotas.getJSONObject(i);
                includedQuotas.add(new IncludedQuota(quota));
            }
        }

        renewalsRemaining = jsonObject.has(KEY_RENEWALS_REMAINING) ? jsonObject.getString(KEY_RENEWALS_REMAINING) : null;
        type = jsonObject.has(KEY_TYPE) ? jsonObject.getString(KEY_TYPE) : null;
        // A discount is built only when the key holds a non-null value;
        // getDiscountPlanNameIfExists depends on the null case.
        discount = jsonObject.isNull(KEY_DISCOUNT) ? null : new Discount(jsonObject.getJSONObject(KEY_DISCOUNT));
        disclaimerShort = jsonObject.isNull(KEY_DISCLAIMER_SHORT) ? null : jsonObject.getString(KEY_DISCLAIMER_SHORT);
        disclaimerLong = jsonObject.isNull(KEY_DISCLAIMER_LONG) ? null : jsonObject.getString(KEY_DISCLAIMER_LONG);
    }

    /**
     * Reads values back in the same sequence writeToParcel wrote them; adding, removing or
     * reordering a field in one method without the other shifts every later read.
     */
    protected Plan(Parcel in) {
        super(null);
        id = in.readString();
        name = in.readString();
        renewalPeriod = in.readString();
        nextRenewal = in.readString();
        cost = in.readString();
        costRaw = in.readLong();
        priceInfo = in.readString();
        // readList appends into the list created at field declaration, rebuilding each quota
        // through IncludedQuota.CREATOR.
        in.readList(includedQuotas, IncludedQuota.class.getClassLoader());
        renewalsRemaining = in.readString();
        type = in.readString();
        // readParcelable returns null when a null discount was written, so the absent-discount
        // case survives the round trip.
        discount = in.readParcelable(Discount.class.getClassLoader());
        disclaimerShort = in.readString();
        disclaimerLong = in.readString();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(renewalPeriod);
        dest.writeString(nextRenewal);
        dest.writeString(cost);
        dest.writeLong(costRaw);
        dest.writeString(priceInfo);
        // writeList stores each quota as a Parcelable along with its class name, for readList in
        // the Parcel constructor to restore.
        dest.writeList(includedQuotas);
        dest.writeString(renewalsRemaining);
        dest.writeString(type);
        dest.writeParcelable(discount, flags);
        dest.writeString(disclaimerShort);
        dest.writeString(disclaimerLong);
    }

    public static class IncludedQuota extends JSONModel implements Parcelable {
        private final String type;
        private final String amount;
        private final Boolean unlimited;
        private final String unit;
        private final String info;

        private static final String KEY_TYPE = "type";
        private static final String KEY_AMOUNT = "amount";
        private static final String KEY_UNLIMITED = "unlimited";
        private static final String KEY_UNIT = "unit";
        private static final String KEY_INFO = "info";

        /**
         * Every quota key is required; getBoolean throws if unlimited is absent, so this path
         * never leaves the Boolean null.
         */
        protected IncludedQuota(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
            type = jsonObject.getString(KEY_TYPE);
            amount = jsonObject.getString(KEY_AMOUNT);
            unlimited = jsonObject.getBoolean(KEY_UNLIMITED);
            unit = jsonObject.getString(KEY_UNIT);
            info = jsonObject.getString(KEY_INFO);
        }

        protected IncludedQuota(Parcel in) {
            super(null);
            type = in.readString();
            amount = in.readString();
            // 0 = null, 1 = true, 2 = false
            byte tmpUnlimited = in.readByte();
            // Any byte other than 0 and 1 reads as false; for example a written false arrives as
            // 2, which is neither 0 nor 1, giving false.
            unlimited = tmpUnlimited == 0 ? null : tmpUnlimited == 1;
            unit = in.readString();
            info = in.readString();
        }

        public static final Creator<IncludedQuota> CREATOR = new Creator<IncludedQuota>() {
            @Override
            public IncludedQuota createFromParcel(Parcel in) {
                return new IncludedQuota(in);
            }

            @Override
            public IncludedQuota[] newArray(int size) {
                return new IncludedQuota[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(amount);
            // Encodes the nullable Boolean in one byte so null survives the round trip, matching
            // the decoding in the Parcel constructor.
            dest.writeByte((byte) (unlimited == null ? 0 : unlimited ? 1 : 2));
            dest.writeString(unit);
            dest.writeString(info);
        }

        public String getType() {
            return type;
        }

        /**
         * toLowerCase() uses the default locale; with lowerCase false the stored string is
         * returned unchanged.
         */
        public String getAmount(boolean lowerCase) {
            return lowerCase ? amount.toLowerCase() : amount;
        }

        public Boolean isUnlimited() {
            return unlimited;
        }

        public String getUnit(boolean lowerCase) {
            return lowerCase ? unit.toLowerCase() : unit;
        }

        public String getInfo() {
            return info;
        }
    }

    public static class Discount extends JSONModel implements Parcelable {
        private static final String KEY_PLAN_NAME = "plan_name";
        private static final String KEY_TITLE = "title";
        private static final String KEY_DESCRIPTION = "description";

        private final String planName;
        private final String title;
        private final String description;

        /**
         * All three discount keys are required, so a discount object missing any of them makes the
         * enclosing Plan constructor throw.
         */
        protected Discount(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
            planName = jsonObject.getString(KEY_PLAN_NAME);
            title = jsonObject.getString(KEY_TITLE);
            description = jsonObject.getString(KEY_DESCRIPTION);
        }

        protected Discount(Parcel in) {
            super(null);
            planName = in.readString();
            title = in.readString();
            description = in.readString();
        }

        public static final Creator<Discount> CREATOR = new Creator<Discount>() {
            @Override
            public Discount createFromParcel(Parcel in) {
                return new Discount(in);
            }

            @Override
            public Discount[] newArray(int size) {
                return new Discount[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(planName);
            dest.writeString(title);
            dest.writeString(description);
        }

        public String getPlanName() {
            return planName;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDiscountPlanNameIfExists() {
        // Prefers the discount's plan name and falls back to the plan's own name when no discount
        // was parsed.
        return getDiscount() == null ? getName() : getDiscount().getPlanName();
    }

    public String getRenewalPeriod() {
        return renewalPeriod;
    }

    public String getNextRenewal() {
        return nextRenewal;
    }

    public String getCost() {
        return cost;
    }

    public Long getCostRaw() {
        return costRaw;
    }

    public String getPriceInfo() {
        return priceInfo;
    }

    public ArrayList<IncludedQuota> getIncludedQuotas() {
        return includedQuotas;
    }

    public String getRenewalsRemaining() {
        return renewalsRemaining;
    }

    public String getType() {
        return type;
    }

    public Discount getDiscount() {
        return discount;
    }

    public String getDisclaimerShort() {
        return disclaimerShort;
    }

    public String getDisclaimerLong() {
        return disclaimerLong;
    }

    /**
     * Delegates to TariffType, so a null type, from a missing type key, yields false.
     */
    public boolean isOnStandardRates() {
        return TariffType.isOnStandardRates(this.type);
    }

    /**
     * Lets Parcel.readParcelable and similar calls rebuild a Plan through the Parcel constructor.
     */
    public static final Creator<Plan> CREATOR = new Creator<Plan>() {
        @Override
        public Plan createFromParcel(Parcel in) {
            return new Plan(in);
        }

        @Override
        public Plan[] newArray(int size) {
            return new Plan[size];
        }
    };

    /**
     * Holds the string codes compared against the plan's type field.
     */
    enum TariffType {
        TARIFF_PLAN ("TARIFF_PLAN"),
        STANDARD_RATES ("STANDARD_RATES");

        private final String tariffType;
        TariffType(String tariffType) {
            this.tariffType = tariffType;
        }

        public static boolean isOnStandardRates(String value) {
            // Calling equals on the constant's string makes a null argument return false instead
            // of throwing; the match is case-sensitive.
            return STANDARD_RATES.tariffType.equals(value);
        }
    }
}
