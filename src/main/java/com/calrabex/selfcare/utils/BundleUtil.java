package com.calrabex.selfcare.utils;

import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.R;
import com.calrabex.selfcare.models.CurrencyMappings;
import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.models.Response;
import com.calrabex.selfcare.models.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Add-ons. Operations, service "bundles" (each answer is {"code", "message" (optional)} plus the
 * fields shown; bag JSON is described in models.Bag, ActiveBag and DataBingeBag):
 * <pre>
 * get_available {} -> {header?, items: [Bag]}
 * get_available_intl {} -> {header?, items: [Bag]}   (groups ROAMING and INTERNATIONAL)
 * data_binge {} -> {extra_header?, promo_items?: [DataBingeBag], header?, items: [DataBingeBag]}
 *                  (may fail with LOCATION_NOT_ALLOWED "093" or WIFI_NOT_ALLOWED "094")
 * get_activated {} -> {items: [ActiveBag]}
 * change {bundle_code, action: "ACTIVATE"|"DEACTIVATE"} -> {}   (may fail with 093, 094, 006)
 * </pre>
 * The caller keeps the lists itself (PreferencesUtil).
 */
public class BundleUtil {

    private static final String SERVICE = "bundles";

    private static BundleUtil instance;

    public enum Action {
        ACTIVATE, DEACTIVATE
    }

    public interface OnActivatedBundlesResponse {
        void onActivatedBundlesReceived(JSONArray array, boolean error);

        void onActivatedBundlesFailed(ResponseCode errorCode, String errorDescription);
    }

    public interface OnAvailableBundlesResponse {
        /**
         * promoItems is null when the answer has none; items is never null.
         */
        void onAvailableBundlesReceived(String extraHeader, JSONArray promoItems, String header, JSONArray items);

        void onAvailableBundlesFailed(ResponseCode errorCode, String errorDescription);
    }

    public interface OnBundleChanged {
        void onBundleChangeSuccessful();

        void onBundleChangeFailed(ResponseCode code, String errorMessage);
    }

    public static BundleUtil getInstance() {
        if (instance == null) {
            instance = new BundleUtil();
        }
        return instance;
    }

    /**
     * Always asks the server; reload is the caller's wish to redraw afterwards.
     */
    public void getActivatedBundles(boolean reload, OnActivatedBundlesResponse listener) {
        new HttpGUIUtil(response -> {
            if (code(response) == ResponseCode.OK) {
                listener.onActivatedBundlesReceived(items(response), false);
            } else {
                listener.onActivatedBundlesFailed(code(response), message(response));
            }
        }).execute(new Request(SERVICE, "get_activated"));
    }

    /**
     * operation is "get_available", "get_available_intl" or "data_binge". The caller parses the
     * items with the currency mappings; the request does not need them.
     */
    public void getAvailableBundles(CurrencyMappings currencies, String operation, OnAvailableBundlesResponse listener) {
        new HttpGUIUtil(response -> {
            if (code(response) == ResponseCode.OK) {
                listener.onAvailableBundlesReceived(response.optString("extra_header", null),
                        response.optJSONArray("promo_items"), response.optString("header", null), items(response));
            } else {
                listener.onAvailableBundlesFailed(code(response), message(response));
            }
        }).execute(new Request(SERVICE, operation));
    }

    public void changeBundle(String code, Action action, OnBundleChanged listener) {
        Request request = new Request(SERVICE, "change");
        try {
            request.put("bundle_code", code);
            request.put("action", action.name());
        } catch (JSONException ignored) {
        }
        new HttpGUIUtil(response -> {
            if (code(response) == ResponseCode.OK) {
                AccountUtil.getInstance().initializeAndStop();
                listener.onBundleChangeSuccessful();
            } else {
                listener.onBundleChangeFailed(code(response), message(response));
            }
        }).execute(request);
    }

    private static ResponseCode code(Response response) {
        return response == null ? ResponseCode.ERROR : response.getResponseCode();
    }

    /**
     * The server's message, or a general text when there is none.
     */
    private static String message(Response response) {
        String message = response == null ? null : response.optString("message", null);
        return message != null ? message : MyApplication.getInstance().getString(R.string.data_request_failed);
    }

    private static JSONArray items(Response response) {
        JSONArray items = response.optJSONArray("items");
        return items != null ? items : new JSONArray();
    }
}
