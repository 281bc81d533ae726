package com.calrabex.selfcare.utils;

import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.models.Profile;
import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.models.Response;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.models.TariffInfoResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the subscriber's expiry date and plan state.
 * <p>
 * Server operation: {@code tariff/get_tariff_info {"subscriber_id"} -> {"expiry_date" (epoch millis,
 * optional), "tariff_info": {"tariff_plan": boolean, "next_renewal": epoch millis}}}
 * (code SKINNY_DIRECT_USER "020" for a direct user).
 */
public class TariffUtil {

    private static TariffUtil instance;

    private OnTariffInfoListener onTariffInfoListener;
    private boolean tariffInfoLoading;

    public static TariffUtil getInstance() {
        if (instance == null) instance = new TariffUtil();
        return instance;
    }

    /**
     * The answer goes to the given listener and to the one set with setOnTariffInfoListener.
     */
    public void updateTariffInfo(String subscriberId, OnTariffInfoListener listener) {
        Request request = new Request("tariff", "get_tariff_info");
        try {
            request.put("subscriber_id", subscriberId);
        } catch (JSONException ignored) {
        }
        tariffInfoLoading = true;
        new HttpGUIUtil(response -> {
            tariffInfoLoading = false;
            ResponseCode code = response == null ? ResponseCode.ERROR : response.getResponseCode();
            deliver(listener, code, response);
            if (onTariffInfoListener != listener) deliver(onTariffInfoListener, code, response);
        }).execute(request);
    }

    private static void deliver(OnTariffInfoListener listener, ResponseCode code, Response response) {
        if (listener == null) return;
        if (code == ResponseCode.OK) listener.onTariffInfoReceived(new TariffInfoResponse(response));
        else listener.onTariffInfoFailed(code);
    }

    /**
     * Puts the tariff info into the subscriber's profile, which the app and the preferences then
     * keep, and returns it.
     */
    public Profile processTariffInfoResponse(TariffInfoResponse response) {
        MyApplication application = MyApplication.getInstance();
        Profile current = application.getSubscriberProfile();
        try {
            JSONObject json = new JSONObject(current == null ? "{}" : current.getJson().toString());
            json.put("expiry_date", response.getJson().opt("expiry_date"));
            json.put("tariff_info", response.getJson().opt("tariff_info"));
            Profile profile = new Profile(json);
            application.setSubscriberProfile(profile);
            return profile;
        } catch (JSONException e) {
            return current;
        }
    }

    public void setOnTariffInfoListener(OnTariffInfoListener listener) {
        onTariffInfoListener = listener;
    }

    public boolean isTariffInfoLoading() {
        return tariffInfoLoading;
    }

    public interface OnTariffInfoListener {
        void onTariffInfoReceived(TariffInfoResponse response);

        void onTariffInfoFailed(ResponseCode errorCode);
    }
}
