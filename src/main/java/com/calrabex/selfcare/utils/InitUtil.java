/*
 * Sends the sign-in request with the number and device type, then turns an OK answer into the
 * models handed to the listener. The currency mappings, friend-get-friend data and subscriber id
 * are kept in the singleton, so their getters return null until a sign-in has parsed them. A
 * sign-in that fails before parsing leaves the kept values from any earlier sign-in as they were.
 */
package com.calrabex.selfcare.utils;

import com.calrabex.selfcare.models.Ads;
import com.calrabex.selfcare.models.AppInfo;
import com.calrabex.selfcare.models.CurrencyMappings;
import com.calrabex.selfcare.models.FriendGetFriend;
import com.calrabex.selfcare.models.Profile;
import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.models.TransferRules;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the subscriber in (MyApplication.signin uses it) and keeps what the answer carries besides
 * the listener's models.
 * <p>
 * Server operation: {@code initialization/signin {"msisdn", "device_type": "android"} -> {"subscriber_id",
 * "profile": {Profile}, "app_info": {"current_version", "update_priority"}, "currencies": {CurrencyMappings},
 * "friend_get_friend": {FriendGetFriend}, "transfer_rules": {}, "ads": {}}}
 * <p>
 * No answer gives onSigninFailed(TIMEOUT, null); an answer with another code than OK gives that code
 * and the answer's "message".
 */
public class InitUtil {

    private static InitUtil instance;

    private String subscriberId;
    private CurrencyMappings currencies;
    private FriendGetFriend friendGetFriend;

    public static InitUtil getInstance() {
        if (instance == null) instance = new InitUtil();
        return instance;
    }

    public void signin(String msisdn, OnSigninListener listener) {
        Request request = new Request("initialization", "signin");
        try {
            request.put("msisdn", msisdn);
            request.put("device_type", "android");
        } catch (JSONException ignored) {
        }
        // The callback gets null when no answer arrived, which is reported as TIMEOUT before the
        // code is read.
        new HttpGUIUtil(response -> {
            if (response == null) {
                listener.onSigninFailed(ResponseCode.TIMEOUT, null);
                return;
            }
            if (response.getResponseCode() != ResponseCode.OK) {
                listener.onSigninFailed(response.getResponseCode(), response.optString("message", null));
                return;
            }
            Profile profile;
            AppInfo appInfo;
            // profile, app_info, currencies, friend_get_friend and subscriber_id are required: a
            // missing one makes the getter throw, and the sign-in fails with ERROR. Fields set
            // before the failing key keep their new values; if friend_get_friend is missing,
            // currencies is already replaced while subscriberId keeps its old value.
            try {
                profile = new Profile(response.getJSONObject("profile"));
                appInfo = new AppInfo(response.getJSONObject("app_info"));
                currencies = new CurrencyMappings(response.getJSONObject("currencies"));
                friendGetFriend = new FriendGetFriend(response.getJSONObject("friend_get_friend"));
                subscriberId = response.getString("subscriber_id");
            } catch (JSONException e) {
                listener.onSigninFailed(ResponseCode.ERROR, null);
                return;
            }
            // transfer_rules and ads are optional; when either is missing its model is built from
            // an empty object.
            listener.onSigninSuccessful(profile, new TransferRules(optObject(response, "transfer_rules")),
                    new Ads(optObject(response, "ads")), appInfo);
        }).execute(request);
    }

    /**
     * Gives an empty object both when the key is absent and when its value is not a JSON object.
     */
    private static JSONObject optObject(JSONObject json, String key) {
        JSONObject object = json.optJSONObject(key);
        return object == null ? new JSONObject() : object;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public CurrencyMappings getCurrencies() {
        return currencies;
    }

    public FriendGetFriend getFriendGetFriend() {
        return friendGetFriend;
    }

    public interface OnSigninListener {
        void onSigninSuccessful(Profile profile, TransferRules transferRules, Ads ads, AppInfo appInfo);

        void onSigninFailed(ResponseCode responseCode, String errorMessage);
    }
}
