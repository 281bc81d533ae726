/*
 * Parses a usage-and-spend JSON object into a list of UsageObject entries, one per usage type, and
 * a single SpendObject. Each carries an average, a total and a per-month breakdown. Every type
 * here is Parcelable so the tree can move between Android components, and each parcel constructor
 * reads fields in the exact order its writeToParcel writes them. The JSON constructors throw
 * JSONException on a missing or wrongly typed key, so partial input yields no object. Monthly
 * entries share month_date and total through MonthlyConsumptionObject, and its two subclasses add
 * either usage amounts or costs.
 */
package com.calrabex.selfcare.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageAndSpend extends JSONModel implements Parcelable {

    private static final String KEY_USAGE = "usage";
    private static final String KEY_SPEND = "spend";

    /**
     * Both constructors fill this list in place. getUsages returns this same list, so changes made
     * by callers show up here.
     */
    private final ArrayList<UsageObject> usages = new ArrayList<>();
    private final SpendObject spend;

    /**
     * Passes null JSON to JSONModel, then reads the usage list before the spend object, the order
     * writeToParcel uses.
     */
    protected UsageAndSpend(Parcel in) {
        super(null);

        // readList rebuilds each element through UsageObject.CREATOR, using the given class
        // loader.
        in.readList(usages, UsageObject.class.getClassLoader());
        spend = in.readParcelable(SpendObject.class.getClassLoader());
    }

    public UsageAndSpend(JSONObject jsonObject) throws JSONException {
        super(jsonObject);

        // getJSONArray throws if usage is missing; an empty array leaves the list empty.
        JSONArray array = jsonObject.getJSONArray(KEY_USAGE);
        for(int i = 0, len = array.length(); i < len; i++) {
            usages.add(new UsageObject(array.getJSONObject(i)));
        }
        // A missing spend object throws after the usage list has been filled, so no instance is
        // returned.
        spend = new SpendObject(jsonObject.getJSONObject(KEY_SPEND));
    }

    /**
     * Android uses this to recreate instances written by writeToParcel.
     */
    public static final Creator<UsageAndSpend> CREATOR = new Creator<UsageAndSpend>() {
        @Override
        public UsageAndSpend createFromParcel(Parcel in) {
            return new UsageAndSpend(in);
        }

        @Override
        public UsageAndSpend[] newArray(int size) {
            return new UsageAndSpend[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each UsageObject as a Parcelable value, which brings it back through
        // UsageObject.CREATOR.
        dest.writeList(usages);
        dest.writeParcelable(spend, flags);
    }

    public ArrayList<UsageObject> getUsages() {
        return usages;
    }

    public SpendObject getSpend() {
        return spend;
    }

    /**
     * One usage type with its average, its total and a month-by-month list.
     */
    public static class UsageObject  extends JSONModel implements Parcelable {

        private static final String KEY_TYPE = "type";
        private static final String KEY_AVG = "avg";
        private static final String KEY_TOTAL = "total";
        private static final String KEY_MONTHLY = "monthly";

        private final String type;
        private final float avg;
        private final float total;
        private final ArrayList<MonthlyUsageObject> monthlyUsageObjects = new ArrayList<>();

        /**
         * Parcel order is type, avg, total, then the monthly list, matching writeToParcel.
         */
        protected UsageObject(Parcel in) {
            super(null);

            type = in.readString();
            avg = in.readFloat();
            total = in.readFloat();
            in.readList(monthlyUsageObjects, MonthlyUsageObject.class.getClassLoader());
        }

        protected UsageObject(JSONObject jsonObject) throws JSONException {
            super(jsonObject);

            type = jsonObject.getString(KEY_TYPE);
            // getDouble also accepts numeric strings. The result is narrowed to float, keeping
            // about seven significant digits, so 1234567.89 is stored as 1234567.9.
            avg = (float) jsonObject.getDouble(KEY_AVG);
            total = (float) jsonObject.getDouble(KEY_TOTAL);

            // Each monthly parse sets MonthlyUsageObject's static JSON, so after this loop it
            // holds the last entry of the last usage type parsed.
            JSONArray array = jsonObject.getJSONArray(KEY_MONTHLY);
            for(int i = 0, len = array.length(); i < len; i++) {
                JSONObject object = array.getJSONObject(i);
                monthlyUsageObjects.add(new MonthlyUsageObject(object));
            }
        }

        public static final Creator<UsageObject> CREATOR = new Creator<UsageObject>() {
            @Override
            public UsageObject createFromParcel(Parcel in) {
                return new UsageObject(in);
            }

            @Override
            public UsageObject[] newArray(int size) {
                return new UsageObject[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written in the same order the parcel constructor reads.
            dest.writeString(type);
            dest.writeFloat(avg);
            dest.writeFloat(total);
            dest.writeList(monthlyUsageObjects);
        }

        public String getType() {
            return type;
        }

        public float getAvg() {
            return avg;
        }

        public float getTotal() {
            return total;
        }

        public ArrayList<MonthlyUsageObject> getMonthlyUsageObjects() {
            return monthlyUsageObjects;
        }
    }

    /**
     * Overall spend with a per-month cost list; unlike UsageObject, it has no type.
     */
    public static class SpendObject  extends JSONModel implements Parcelable {

        private static final String KEY_AVG = "avg";
        private static final String KEY_TOTAL = "total";
        private static final String KEY_MONTHLY = "monthly";

        private final float avg;
        private final float total;

        private final ArrayList<MonthlySpendObject> monthlySpendObjects = new ArrayList<>();

        /**
         * Reads avg, then total, then the monthly list, matching writeToParcel.
         */
        protected SpendObject(Parcel in) {
            super(null);

            avg = in.readFloat();
            total = in.readFloat();
            in.readList(monthlySpendObjects, MonthlySpendObject.class.getClassLoader());
        }

        protected SpendObject(JSONObject jsonObject) throws JSONException {
            super(jsonObject);

            avg = (float) jsonObject.getDouble(KEY_AVG);
            total = (float) jsonObject.getDouble(KEY_TOTAL);
            // A missing monthly key throws; an empty array leaves the list empty.
            JSONArray array = jsonObject.getJSONArray(KEY_MONTHLY);
            for(int i = 0, len = array.length(); i < len; i++) {
                JSONObject object = array.getJSONObject(i);
                monthlySpendObjects.add(new MonthlySpendObject(object));
            }
        }

        public static final Creator<SpendObject> CREATOR = new Creator<SpendObject>() {
            @Override
            public SpendObject createFromParcel(Parcel in) {
                return new SpendObject(in);
            }

            @Override
            public SpendObject[] newArray(int size) {
                return new SpendObject[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(avg);
            dest.writeFloat(total);
            dest.writeList(monthlySpendObjects);
        }

        public float getAvg() {
            return avg;
        }

        public float getTotal() {
            return total;
        }

        public ArrayList<MonthlySpendObject> getMonthlySpendObjects() {
            return monthlySpendObjects;
        }
    }

    /**
     * Holds the shared month_date and total. The fields are package-private and non-final so
     * subclass parcel constructors can fill them from the parcel.
     */
    public static abstract class MonthlyConsumptionObject extends JSONModel {

        private static final String KEY_MONTH_DATE = "month_date";
        private static final String KEY_TOTAL = "total";

        String monthDate;
        float total;

        /**
         * Reads month_date as a string and total as a number, throwing JSONException if either is
         * absent.
         */
        protected MonthlyConsumptionObject(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
            monthDate = jsonObject.getString(KEY_MONTH_DATE);
            total = (float) jsonObject.getDouble(KEY_TOTAL);
        }

        /**
         * For parcel constructors: reads no JSON, the subclass fills the fields from the parcel.
         */
        protected MonthlyConsumptionObject() {
            // Passes null JSON to JSONModel, the same as the other parcel constructors.
            super(null);
        }

        public String getMonthDate() {
            return monthDate;
        }
        public float getTotal() {
            return total;
        }
    }

    /**
     * One month of usage split into plan-included, additional paid and additional free amounts,
     * alongside the shared month_date and total.
     */
    public static class MonthlyUsageObject extends MonthlyConsumptionObject implements Parcelable {

        private static final String KEY_PLAN_INCLUDED = "plan_included";
        private static final String KEY_ADDITIONAL_PAID = "additional_paid";
        private static final String KEY_ADDITIONAL_FREE = "additional_free";

        /**
         * Static, so it holds the JSON of the most recently parsed instance of this class, shared
         * by all instances; unparceling passes it on, and it may be null there.
         */
        private static JSONObject jsonObject;

        private final float planIncluded;
        private final float additionalPaid;
        private final float additionalFree;

        protected MonthlyUsageObject(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
            // The static is overwritten before the amounts below are read, so even a parse that
            // then throws leaves its JSON here.
            MonthlyUsageObject.jsonObject = jsonObject;

            planIncluded = (float) jsonObject.getDouble(KEY_PLAN_INCLUDED);
            additionalPaid = (float) jsonObject.getDouble(KEY_ADDITIONAL_PAID);
            additionalFree = (float) jsonObject.getDouble(KEY_ADDITIONAL_FREE);
        }

        /**
         * Every field, month_date and total included, is read from the parcel, so the given JSON,
         * which is null in a new process, is not read. Read order must match writeToParcel.
         */
        protected MonthlyUsageObject(JSONObject jsonObject, Parcel in) throws JSONException {
            super();

            // The shared fields are set directly because the no-argument super constructor leaves
            // them unset.
            monthDate = in.readString();
            total = in.readFloat();

            planIncluded = in.readFloat();
            additionalPaid = in.readFloat();
            additionalFree = in.readFloat();
        }

        /**
         * Rebuilds entries written by writeToParcel and hands over the current static JSON
         * unchanged.
         */
        public static final Creator<MonthlyUsageObject> CREATOR = new Creator<MonthlyUsageObject>() {
            @Override
            public MonthlyUsageObject createFromParcel(Parcel in) {
                try {
                    return new MonthlyUsageObject(jsonObject, in);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public MonthlyUsageObject[] newArray(int size) {
                return new MonthlyUsageObject[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Shared fields first, then planIncluded, additionalPaid and additionalFree.
            dest.writeString(monthDate);
            dest.writeFloat(total);

            dest.writeFloat(planIncluded);
            dest.writeFloat(additionalPaid);
            dest.writeFloat(additionalFree);
        }

        public float getPlanIncluded() {
            return planIncluded;
        }

        public float getAdditionalPaid() {
            return additionalPaid;
        }

        public float getAdditionalFree() {
            return additionalFree;
        }
    }

    /**
     * One month of spend split into plan cost and additional cost, alongside the shared month_date
     * and total.
     */
    public static class MonthlySpendObject extends MonthlyConsumptionObject implements Parcelable {

        private static final String KEY_PLAN_COST = "plan_cost";
        private static final String KEY_ADDITIONAL_COST = "additional_cost";

        /**
         * Same static sharing as in MonthlyUsageObject: the JSON of the latest parsed instance of
         * this class, passed on when unparceling.
         */
        private static JSONObject jsonObject;

        private final float planCost;
        private final float additionalCost;

        protected MonthlySpendObject(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
            // Set before the cost keys are read, so a parse that throws partway still replaces the
            // shared JSON.
            MonthlySpendObject.jsonObject = jsonObject;

            planCost = (float) jsonObject.getDouble(KEY_PLAN_COST);
            additionalCost = (float) jsonObject.getDouble(KEY_ADDITIONAL_COST);
        }

        /**
         * As in MonthlyUsageObject, every field is read from the parcel, in writeToParcel order, and
         * the given JSON is not read.
         */
        protected MonthlySpendObject(JSONObject jsonObject, Parcel in) throws JSONException {
            super();

            // Fills the shared fields directly, then the two costs, mirroring writeToParcel.
            monthDate = in.readString();
            total = in.readFloat();

            planCost = in.readFloat();
            additionalCost = in.readFloat();
        }

        /**
         * Recreates entries from the parcel and passes along the stored static JSON as it stands.
         */
        public static final Creator<MonthlySpendObject> CREATOR = new Creator<MonthlySpendObject>() {
            @Override
            public MonthlySpendObject createFromParcel(Parcel in) {
                try {
                    return new MonthlySpendObject(jsonObject, in);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public MonthlySpendObject[] newArray(int size) {
                return new MonthlySpendObject[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Shared fields first, then planCost and additionalCost.
            dest.writeString(monthDate);
            dest.writeFloat(total);

            dest.writeFloat(planCost);
            dest.writeFloat(additionalCost);
        }

        public float getPlanCost() {
            return planCost;
        }

        public float getAdditionalCost() {
            return additionalCost;
        }
    }
}
