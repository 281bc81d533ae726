package com.calrabex.selfcare.utils;

import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.models.Response;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

/**
 * The OAuth 2 tokens of the signed-up subscriber, kept in the preferences.
 * <p>
 * Token endpoint {@code POST Constants.SERVER_URL + "/oauth/token"} (any Authorization header is ignored):
 * <ul>
 * <li>{@code {"grant_type": "code", "msisdn", "code"} -> {"access_token", "refresh_token", "expires_in" (seconds)}}</li>
 * <li>{@code {"grant_type": "refresh_token", "refresh_token"} -> the same}</li>
 * </ul>
 * A wrong code or refresh token gets an answer without "access_token" (e.g. {"code": "005"}).
 * Every other request carries "Authorization: Bearer &lt;access_token&gt;"; the server answers 401
 * when the access token is unknown or expired.
 */
public class OAuthUtil {

    private static final String ACCESS_TOKEN = "oauth_access_token";
    private static final String REFRESH_TOKEN = "oauth_refresh_token";
    private static final String INVALID_REFRESH_TOKEN = "oauth_invalid_refresh_token";

    private static OAuthUtil instance;

    public static OAuthUtil getInstance() {
        if (instance == null) instance = new OAuthUtil();
        return instance;
    }

    /**
     * True once a refresh was refused, until a new code is accepted: the user must sign up again.
     */
    public boolean isInvalidRefreshToken() {
        return "true".equals(PreferencesUtil.getInstance().getParameter(INVALID_REFRESH_TOKEN));
    }

    public void setInvalidRefreshToken(boolean invalid) {
        PreferencesUtil.getInstance().setParameter(INVALID_REFRESH_TOKEN, String.valueOf(invalid));
    }

    public boolean hasToken() {
        return PreferencesUtil.getInstance().getParameter(ACCESS_TOKEN) != null;
    }

    public void enrich(HttpRequestBase request) {
        request.setHeader("Authorization", "Bearer " + PreferencesUtil.getInstance().getParameter(ACCESS_TOKEN));
    }

    /**
     * Trades the SMS code of a signup for the first tokens.
     */
    public void requestToken(String msisdn, String code, OnOAuth2AccessTokenResponse listener) {
        Request request = new Request();
        try {
            request.put("grant_type", "code");
            request.put("msisdn", msisdn);
            request.put("code", code);
        } catch (JSONException ignored) {
        }
        post(request, listener);
    }

    public void refreshToken(OnOAuth2AccessTokenResponse listener) {
        Request request = new Request();
        try {
            request.put("grant_type", "refresh_token");
            request.put("refresh_token", PreferencesUtil.getInstance().getParameter(REFRESH_TOKEN));
        } catch (JSONException ignored) {
        }
        post(request, listener);
    }

    private void post(Request request, OnOAuth2AccessTokenResponse listener) {
        new HttpGUIUtil((Response response) -> {
            if (response != null && response.has("access_token")) {
                PreferencesUtil preferences = PreferencesUtil.getInstance();
                preferences.setParameter(ACCESS_TOKEN, response.optString("access_token"));
                preferences.setParameter(REFRESH_TOKEN, response.optString("refresh_token", preferences.getParameter(REFRESH_TOKEN)));
                setInvalidRefreshToken(false);
                listener.accessTokenReceived();
            } else {
                listener.accessTokenError();
            }
        }).execute(Constants.SERVER_URL + "/oauth/token", request);
    }

    public static class OAuthTokenExpiredException extends Exception {
        public OAuthTokenExpiredException() {
            super("OAuth access token expired");
        }
    }

    public interface OnOAuth2AccessTokenResponse {
        void accessTokenReceived();

        void accessTokenError();
    }
}
