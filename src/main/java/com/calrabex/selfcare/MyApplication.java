/*
 * Holds the signed-in session for the whole process in one Application object whose static
 * instance is set in onCreate, so getInstance() returns null before that. signin forwards to
 * InitUtil and, on success, records the number, the profile and the app info here before the
 * caller's listener runs; currencies, the friend offer and the subscriber id are read back from
 * InitUtil rather than stored. Profile, app info and active plan also live in PreferencesUtil,
 * which onCreate initialises first. The class also routes analytics to MobileCore, builds the
 * database on demand and holds the main activity so a direct-channel subscriber can be sent back
 * to activation.
 */
package com.calrabex.selfcare;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.adobe.marketing.mobile.MobileCore;
import com.calrabex.selfcare.activities.ActivationActivity;
import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.models.Ads;
import com.calrabex.selfcare.models.Antiplan;
import com.calrabex.selfcare.models.AppInfo;
import com.calrabex.selfcare.models.CurrencyMappings;
import com.calrabex.selfcare.models.FriendGetFriend;
import com.calrabex.selfcare.models.Profile;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.models.TransferRules;
import com.calrabex.selfcare.plans.models.Plan;
import com.calrabex.selfcare.utils.AccountUtil;
import com.calrabex.selfcare.utils.DatabaseUtil;
import com.calrabex.selfcare.utils.InitUtil;
import com.calrabex.selfcare.utils.PreferencesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's session: who is signed in and what the sign-in answered.
 */
public class MyApplication extends Application {

    /**
     * Assigned once in onCreate; any static caller running earlier gets null.
     */
    private static MyApplication instance;

    private AccountUtil accountService;
    private boolean signedIn;
    private String msisdn;
    private Profile subscriberProfile;
    /**
     * Set by activityCreated and read only by showSkinnyDirectScreen, which finishes it; it stays
     * null until a MainActivity registers.
     */
    private Activity mainActivity;

    public enum TrackerName {
        APP_TRACKER
    }

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Runs in Application.onCreate, before any activity starts, so screens can use
        // PreferencesUtil without initialising it themselves.
        PreferencesUtil.Initialize(getSharedPreferences("creditTransfer", MODE_PRIVATE));
    }

    public Context getContext() {
        return this;
    }

    public void activityCreated(MainActivity activity) {
        mainActivity = activity;
    }

    public AccountUtil getAccountService() {
        return accountService;
    }

    public void setAccountService(AccountUtil accountService) {
        this.accountService = accountService;
    }

    /**
     * Signs in with the server; on success the session keeps the subscriber's number, profile and app
     * info before the listener hears of it (InitUtil keeps the rest of the answer).
     */
    public void signin(final String msisdn, final InitUtil.OnSigninListener listener) {
        InitUtil.getInstance().signin(msisdn, new InitUtil.OnSigninListener() {
            @Override
            public void onSigninSuccessful(Profile profile, TransferRules transferRules, Ads ads, AppInfo appInfo) {
                // The number kept is the one the caller passed in, not one read from the returned
                // profile.
                MyApplication.this.msisdn = msisdn;
                setSubscriberProfile(profile);
                PreferencesUtil.saveAppInfo(appInfo);
                // The flag is set before the listener is called, so the listener already sees
                // isSignedIn() true; a failed sign-in leaves every field as it was.
                signedIn = true;
                listener.onSigninSuccessful(profile, transferRules, ads, appInfo);
            }

            @Override
            public void onSigninFailed(ResponseCode responseCode, String errorMessage) {
                listener.onSigninFailed(responseCode, errorMessage);
            }
        });
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void setSignIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getSubscriberId() {
        return InitUtil.getInstance().getSubscriberId();
    }

    public Profile getSubscriberProfile() {
        return subscriberProfile;
    }

    /**
     * Also saved, for the screens that read it from the preferences.
     */
    public void setSubscriberProfile(Profile profile) {
        subscriberProfile = profile;
        PreferencesUtil.saveSubscriberProfile(profile);
    }

    public CurrencyMappings getCurrencies() {
        return InitUtil.getInstance().getCurrencies();
    }

    public FriendGetFriend getFriendGetFriend() {
        return InitUtil.getInstance().getFriendGetFriend();
    }

    /**
     * The active plan saved by the last plans update, null when there is none.
     */
    public Antiplan getActivePlan() {
        Plan plan = PreferencesUtil.loadActivePlan();
        // Each call rebuilds an Antiplan from the saved plan's JSON, so callers get a new object
        // every time.
        return plan == null ? null : new Antiplan(plan.getJson());
    }

    /**
     * A direct-channel subscriber cannot use the app: back to the phone number step, which explains
     * it.
     */
    public void showSkinnyDirectScreen() {
        Intent intent = new Intent(this, ActivationActivity.class);
        intent.putExtra("skinny_direct_user", true);
        // NEW_TASK is required because the start comes from the Application context; CLEAR_TASK
        // drops the activities already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // MainActivity is finished explicitly as well; nothing is finished when none has
        // registered.
        if (mainActivity != null) mainActivity.finish();
    }

    public void sendEventToAnalytics(TrackerName tracker, String category, String action, String label) {
        // The action becomes the tracked action name, while category and label travel as context
        // data.
        Map<String, String> data = new HashMap<>();
        data.put("category", category);
        data.put("label", label);
        MobileCore.trackAction(action, data);
    }

    public void sendScreenToAnalytics(String screen) {
        // Screens are tracked as states with no context data.
        MobileCore.trackState(screen, null);
    }

    /**
     * The local database, created on first use.
     */
    public DatabaseUtil getDb(Context context) {
        // The new object is not kept here; the result is always read back from
        // DatabaseUtil.getInstance(), and the application context is passed so no activity is
        // held.
        if (DatabaseUtil.getInstance() == null) new DatabaseUtil(context.getApplicationContext());
        return DatabaseUtil.getInstance();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, as does no active network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * A stable id of this device and app signing key (no SIM permission needed).
     */
    public String getSimSerialNumber() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
