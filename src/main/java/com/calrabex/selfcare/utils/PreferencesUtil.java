/*
 * Reads and writes the app's persisted values through one SharedPreferences that Initialize stores
 * in a static field. Every static and instance method goes through that field, so Initialize must
 * run before any of them. Simple values use the typed getters with a default. Models and lists are
 * written as JSON text and parsed again on each load; a missing or unparseable entry comes back as
 * null, or as an empty value where a load says so. Writes use apply(), which updates the in-memory
 * values at once and writes to disk in the background.
 */
package com.calrabex.selfcare.utils;

import android.content.SharedPreferences;

import com.calrabex.selfcare.models.AppInfo;
import com.calrabex.selfcare.models.Profile;
import com.calrabex.selfcare.plans.models.Plan;
import com.calrabex.selfcare.plans.models.Plans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored state, in the shared preferences "creditTransfer". Models are kept as the JSON
 * they were read from.
 */
public class PreferencesUtil {

    /**
     * Becomes true in Initialize. Before that call, preferences is null and any load or save here
     * throws NullPointerException.
     */
    public static boolean sharedPrefsInitialized = false;

    /**
     * Keys within the one preferences store. Each load and save pair must use the same key, and
     * setParameter can reach them too.
     */
    private static final String WAITING_SMS = "waiting_sms";
    private static final String MY_PHONE_NUMBER = "my_phone_number";
    private static final String SIGNUP_ATTEMPTS = "signup_attempts";
    private static final String SIGNUP_STATE = "signup_state";
    private static final String APP_LAUNCHES = "app_launches";
    private static final String APP_INFO = "app_info";
    private static final String ACTIVE_PLAN = "active_plan";
    private static final String PLANS = "plans";
    private static final String BUNDLES = "bundles";
    private static final String ROAM_INTER_BUNDLES = "roam_inter_bundles";
    private static final String ROAM_INTER_BUNDLES_LAST_UPDATE = "roam_inter_bundles_last_update";
    private static final String ACTIVATED_BUNDLES = "activated_bundles";
    private static final String SUBSCRIBER_PROFILE = "subscriber_profile";
    private static final String UPDATE_TRYING_DATE = "update_trying_date";
    private static final String EFTPOS_TRANSACTION_ID = "eftpos_transaction_id";
    private static final String EFTPOS_RESULT = "eftpos_result";
    private static final String EFTPOS_COUNT_DOWN = "eftpos_count_down";
    private static final String NOTIFICATION_NUMBER = "notification_number";
    private static final String NOTIFICATION_TITLES = "notification_titles";
    private static final String PROMOS_UPDATE = "promos_update";

    /**
     * Shared by static and instance methods alike; the singleton holds no state of its own.
     */
    private static SharedPreferences preferences;
    /**
     * Created with the class, so getInstance needs no null check; its methods still depend on
     * Initialize.
     */
    private static final PreferencesUtil instance = new PreferencesUtil();

    /**
     * Calling it again switches every later call to the new store; values written to the old one
     * are not copied across.
     */
    public static void Initialize(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
        sharedPrefsInitialized = true;
    }

    public static PreferencesUtil getInstance() {
        return instance;
    }

    /**
     * A null value removes the key, since SharedPreferences.Editor.putString treats null like
     * remove. The save methods below clear a model this way.
     */
    private static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Returns null both when the key is absent and when the stored text is not a JSON object, so
     * callers cannot tell the two apart.
     */
    private static JSONObject loadJson(String key) {
        String json = preferences.getString(key, null);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same as loadJson but for a JSON array; stored object text such as "{}" fails to parse and
     * gives null.
     */
    private static JSONArray loadJsonArray(String key) {
        String json = preferences.getString(key, null);
        try {
            return json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * False until saveStateWaitingSms(true) has been called.
     */
    public static boolean isStateWaitingSms() {
        return preferences.getBoolean(WAITING_SMS, false);
    }

    public static void saveStateWaitingSms(boolean waiting) {
        preferences.edit().putBoolean(WAITING_SMS, waiting).apply();
    }

    /**
     * The normalised number of the last signup, or "not_loaded" when none was saved.
     */
    public static String loadMyPhoneNumber() {
        return preferences.getString(MY_PHONE_NUMBER, "not_loaded");
    }

    public static void saveMyPhoneNumber(String msisdn) {
        putString(MY_PHONE_NUMBER, msisdn);
    }

    /**
     * 0 when nothing was saved. The count changes only through saveSignupAttempts, so callers
     * increment it and save it themselves.
     */
    public static int loadSignupAttempts() {
        return preferences.getInt(SIGNUP_ATTEMPTS, 0);
    }

    public static void saveSignupAttempts(int attempts) {
        preferences.edit().putInt(SIGNUP_ATTEMPTS, attempts).apply();
    }

    /**
     * Stores the count it is given; nothing here increments it.
     */
    public static void putAppLaunches(int launches) {
        preferences.edit().putInt(APP_LAUNCHES, launches).apply();
    }

    public static int getAppLaunchesCount() {
        return preferences.getInt(APP_LAUNCHES, 0);
    }

    /**
     * Null when no app info was saved or the stored text is not a JSON object.
     */
    public static AppInfo loadAppInfo() {
        JSONObject json = loadJson(APP_INFO);
        return json == null ? null : new AppInfo(json);
    }

    public static void saveAppInfo(AppInfo appInfo) {
        // A null appInfo removes the entry, so the next loadAppInfo gives null.
        putString(APP_INFO, appInfo == null ? null : appInfo.getJson().toString());
    }

    /**
     * A null plan (no active plan) removes the saved one.
     */
    public static void saveActivePlan(Plan plan) {
        putString(ACTIVE_PLAN, plan == null ? null : plan.getJson().toString());
    }

    /**
     * Null when nothing was saved, when the text is not a JSON object, or when the Plan
     * constructor rejects it with a JSONException.
     */
    public static Plan loadActivePlan() {
        JSONObject json = loadJson(ACTIVE_PLAN);
        try {
            return json == null ? null : new Plan(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null value removes the entry, after which loadPlans gives null.
     */
    public static void savePlans(Plans plans) {
        putString(PLANS, plans == null ? null : plans.getJson().toString());
    }

    public static Plans loadPlans() {
        JSONObject json = loadJson(PLANS);
        try {
            return json == null ? null : new Plans(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null when nothing was saved or the text is not an array; unlike loadActivatedBundles there
     * is no empty default.
     */
    public static JSONArray loadBundles() {
        return loadJsonArray(BUNDLES);
    }

    /**
     * Stored as given, without parsing. Text that is not a JSON array only shows up later, as a
     * null from loadBundles.
     */
    public static void saveBundles(String json) {
        putString(BUNDLES, json);
    }

    public static JSONArray loadRoamInterBundles() {
        return loadJsonArray(ROAM_INTER_BUNDLES);
    }

    public static void saveRoamInterBundles(String json) {
        putString(ROAM_INTER_BUNDLES, json);
    }

    public static long loadRoamInterBundlesLastUpdate() {
        return preferences.getLong(ROAM_INTER_BUNDLES_LAST_UPDATE, 0);
    }

    public static void saveRoamInterBundlesLastUpdate(long millis) {
        preferences.edit().putLong(ROAM_INTER_BUNDLES_LAST_UPDATE, millis).apply();
    }

    /**
     * Never null: an empty array when nothing was saved.
     */
    public static JSONArray loadActivatedBundles() {
        JSONArray bundles = loadJsonArray(ACTIVATED_BUNDLES);
        return bundles == null ? new JSONArray() : bundles;
    }

    public static void saveActivatedBundles(JSONArray bundles) {
        // A null array removes the entry, after which loadActivatedBundles gives a new empty
        // array.
        putString(ACTIVATED_BUNDLES, bundles == null ? null : bundles.toString());
    }

    /**
     * The profile of the last sign-in or refresh; never null (an empty profile, without tariff
     * plan, before the first one).
     */
    public static Profile loadSubscriberProfile() {
        JSONObject json = loadJson(SUBSCRIBER_PROFILE);
        // Stored text that is not a JSON object also yields the empty profile.
        return new Profile(json == null ? new JSONObject() : json);
    }

    public static void saveSubscriberProfile(Profile profile) {
        // The profile must not be null, because getJson is called on it directly.
        putString(SUBSCRIBER_PROFILE, profile.getJson().toString());
    }

    /**
     * Null when never set; otherwise the text last passed to setUpdateTryingDate.
     */
    public String getUpdateTryingDate() {
        return preferences.getString(UPDATE_TRYING_DATE, null);
    }

    public void setUpdateTryingDate(String date) {
        putString(UPDATE_TRYING_DATE, date);
    }

    public String getEftposTransactionId() {
        return preferences.getString(EFTPOS_TRANSACTION_ID, null);
    }

    public void setEftposTransactionId(String transactionId) {
        putString(EFTPOS_TRANSACTION_ID, transactionId);
    }

    public String getEftposResult() {
        return preferences.getString(EFTPOS_RESULT, null);
    }

    public void setEftposResult(String result) {
        putString(EFTPOS_RESULT, result);
    }

    /**
     * The end of the EFTPOS countdown in epoch millis, 0 when none runs.
     */
    public long getEftposCountDown() {
        return preferences.getLong(EFTPOS_COUNT_DOWN, 0);
    }

    public void setEftposCountDown(long endMillis) {
        preferences.edit().putLong(EFTPOS_COUNT_DOWN, endMillis).apply();
    }

    /**
     * loadNotificationNumber gives 0 until this has been called.
     */
    public void saveNotificationNumber(int number) {
        preferences.edit().putInt(NOTIFICATION_NUMBER, number).apply();
    }

    public int loadNotificationNumber() {
        return preferences.getInt(NOTIFICATION_NUMBER, 0);
    }

    public void saveNotificationTitles(String titles) {
        putString(NOTIFICATION_TITLES, titles);
    }

    /**
     * The titles shown in notification 0, one a line; "" when none.
     */
    public String loadNotificationTitles() {
        return preferences.getString(NOTIFICATION_TITLES, "");
    }

    /**
     * "activated" once signup has finished.
     */
    public void saveSignupState(String state) {
        putString(SIGNUP_STATE, state);
    }

    public String loadSignupState() {
        return preferences.getString(SIGNUP_STATE, null);
    }

    /**
     * Writes under any key, so a key equal to one of the constants above overwrites that value; a
     * null value removes it.
     */
    public void setParameter(String key, String value) {
        putString(key, value);
    }

    /**
     * Null when the key is absent. SharedPreferences throws ClassCastException if the key holds a
     * non-string value, such as one saved with putInt above.
     */
    public String getParameter(String key) {
        return preferences.getString(key, null);
    }

    /**
     * 0 when the value was never saved.
     */
    public long loadPromosUpdate() {
        return preferences.getLong(PROMOS_UPDATE, 0);
    }
}
