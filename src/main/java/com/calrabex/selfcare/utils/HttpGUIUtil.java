/*
 * Runs one HTTP request per task on a background thread and hands the parsed Response to a
 * listener when the task completes. doInBackground reads the method, URL and request body from its
 * arguments by type and calls execute. execute builds an Apache-style request, runs it through an
 * OkHttp client, and adds app headers and, when one exists, an OAuth token. Connection-level
 * failures are retried by execute calling itself, with one attempt counter shared per task. A 401
 * starts a token refresh that reruns the call in a new task and sets mSkip, so this task's
 * onPostExecute stays silent.
 */
package com.calrabex.selfcare.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.models.Response;
import com.calrabex.selfcare.models.ResponseCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.apache.OkApacheClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an AsyncTask, each instance can be executed only once, which is why the refresh path builds a
 * new HttpGUIUtil instead of rerunning this one.
 */
public class HttpGUIUtil extends AsyncTask {

    private static final String TAG = "HttpGUIUtil";

    /**
     * Counts retries, not attempts: one task makes at most four tries of a request, shared across
     * SSL, unknown host and connect failures.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * 15 000 ms, used for both the OkHttp connect timeout and the read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 15 * 1000;

    private HttpResponseListener mListener;
    /**
     * Never reset, so it counts retries across all recursive execute calls of this task.
     */
    private int mAttemptsCounter;
    private final OAuthUtil mOauth;
    /**
     * Set only when a token refresh takes over delivering the result, and checked in
     * onPostExecute.
     */
    private boolean mSkip;

    public HttpGUIUtil(HttpResponseListener listener) {
        mListener = listener;
        mSkip = false;
        mAttemptsCounter = 0;
        mOauth = OAuthUtil.getInstance();
    }

    /**
     * Returns null for a HEAD with no newer content, for unparseable bodies, for exhausted retries
     * and for most other failures. A timeout, in connecting or waiting for the answer, is the
     * exception: it gets a synthetic TIMEOUT response.
     */
    private Response execute(HttpMethod method, String url, Request request) {
        Response response = null;
        HttpResponse httpResponse = null;
        InputStream body = null;
        StringBuilder sb = null;

        Log.d(TAG, "Executing HTTP request: " + request);

        try {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            // A new client is built for every call, each retry included, with the timeouts from
            // getHttpClient.
            OkApacheClient httpClient = new OkApacheClient(getHttpClient());

            if (method == HttpMethod.POST) {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new StringEntity(request.toString(), HTTP.UTF_8));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                addVersionAndPlatformToHeader(httpPost);
                // The token is added only when one exists; a request without it may come back 401.
                if (mOauth.hasToken()) mOauth.enrich(httpPost);
                httpResponse = httpClient.execute(httpPost);
            } else if (method == HttpMethod.GET) {
                HttpGet httpGet = new HttpGet(url);
                addVersionAndPlatformToHeader(httpGet);
                if (mOauth.hasToken()) mOauth.enrich(httpGet);
                httpResponse = httpClient.execute(httpGet);
            } else {
                // HEAD: fetch with GET only when the resource changed since the last promos update
                HttpHead httpHead = new HttpHead(url);
                addVersionAndPlatformToHeader(httpHead);
                httpResponse = httpClient.execute(httpHead);
                // Without a last-modified header the HEAD ends with null and no GET is made.
                if (httpResponse.containsHeader("last-modified")) {
                    String lastModified = httpResponse.getFirstHeader("last-modified").getValue();
                    Log.i(TAG, lastModified);
                    // The shared formatter is switched to UTC before parsing so the header time
                    // becomes epoch millis that can be compared with the stored promos update
                    // time. A header that fails to parse lands in the generic catch and yields
                    // null.
                    Constants.LAST_MODIFIED_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
                    if (Constants.LAST_MODIFIED_FORMAT.parse(lastModified).getTime() > PreferencesUtil.getInstance().loadPromosUpdate()) {
                        // The follow-up GET goes through this same method and shares the retry
                        // counter, and its result replaces the HEAD result.
                        return execute(HttpMethod.GET, url, request);
                    }
                }
                return null;
            }
            // Only POST and GET reach this check, because HEAD has already returned above.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                Log.i(TAG, "Server returned: " + HttpStatus.SC_UNAUTHORIZED + " Unauthorized");
                // The unread body is closed so its connection is released.
                httpResponse.getEntity().getContent().close();
                // Thrown inside the try so that the catch below handles the refresh together with
                // the other failures.
                throw new OAuthUtil.OAuthTokenExpiredException();
            }
            body = httpResponse.getEntity().getContent();
            // ISO-8859-1 maps each byte to exactly one char, so the bytes pass through without
            // decoding errors before unescapeUnicode runs on the text.
            Reader reader = new InputStreamReader(body, "ISO-8859-1");
            sb = new StringBuilder();
            int read;
            char[] buff = new char[1024];
            // Appends chunks of up to 1024 chars until read returns -1 at end of stream.
            while ((read = reader.read(buff)) != -1) {
                sb.append(buff, 0, read);
            }
            reader.close();
            try {
                response = new Response(StringUtil.unescapeUnicode(sb.toString()));
                // isJson only decides how the body is logged; toString(2) indents the JSON by two
                // spaces.
                if (response.isJson())
                    Log.d(TAG, "Received JSON Response: " + response.getJsonResponse().toString(2));
                else Log.d(TAG, "Received HTTP Response: " + sb.toString());
            } catch (Exception e) {
                Log.e(TAG, "Server is not responding: ", e);
                return null;
            }
        } catch (SSLException e) {
            Log.w(TAG, "SSL exception: " + e.getMessage());
            // The counter is checked before it is incremented: values 0, 1 and 2 allow a retry,
            // and 3 ends retrying, so the method falls through and returns the still-null
            // response.
            if (mAttemptsCounter < MAX_RETRIES) {
                mAttemptsCounter++;
                return execute(method, url, request);
            }
        } catch (UnknownHostException e) {
            Log.w(TAG, "Network exception: " + e.getMessage());
            if (mAttemptsCounter < MAX_RETRIES) {
                mAttemptsCounter++;
                return execute(method, url, request);
            }
        } catch (HttpHostConnectException e) {
            Log.w(TAG, "HTTP Host exception: " + e.getMessage());
            if (mAttemptsCounter < MAX_RETRIES) {
                mAttemptsCounter++;
                return execute(method, url, request);
            }
        } catch (OAuthUtil.OAuthTokenExpiredException e) {
            // A 401 from the token endpoint itself starts no refresh. mSkip stays false, so
            // onPostExecute passes the null result to the listener.
            if (!(Constants.SERVER_URL + "/oauth/token").equals(url)) {
                Log.i(TAG, "OAuth token expired");
                mSkip = true;
                mOauth.refreshToken(new OAuthUtil.OnOAuth2AccessTokenResponse() {
                    @Override
                    public void accessTokenReceived() {
                        // The retry runs as a fresh task with the same listener, its own counter
                        // at zero and mSkip false.
                        new HttpGUIUtil(mListener).execute(url, method, request);
                    }

                    @Override
                    public void accessTokenError() {
                        Log.i(TAG, "Invalid refresh token");
                        mOauth.setInvalidRefreshToken(true);
                        // The listener is called directly and mSkip stays set, so the original
                        // listener receives exactly one null result, whether this task's own
                        // onPostExecute runs before or after this.
                        mListener.updateFromHTTPThread(null);
                    }
                });
            }
        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            Log.i(TAG, "Timeout exception: ", e);
            try {
                // Builds a body holding only the timeout code, so callers get a Response they can
                // recognise instead of null.
                JSONObject o = new JSONObject();
                o.put("code", ResponseCode.TIMEOUT.getServerCode());
                return new Response(o.toString());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            // Any other failure, such as a last-modified date that fails to parse, is logged and
            // leaves response null.
            Log.i(TAG, "Unexpected exception: ", e);
        } finally {
            // Closed on every path, so a read that fails midway does not keep the connection open.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException ignored) {
                }
            }
        }
        return response;
    }

    /**
     * Builds a new client on each call; connect and read both time out after CONNECTION_TIMEOUT.
     */
    private static OkHttpClient getHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    /**
     * setHeader replaces any earlier value of the same name. These headers go on all three
     * methods, unlike the OAuth token, which a HEAD request never gets.
     */
    private void addVersionAndPlatformToHeader(HttpRequestBase http) {
        http.setHeader("x-app-version", "2.17.1");
        http.setHeader("x-app-platform", "android");
    }

    @Override
    protected JSONObject doInBackground(Object... params) {
        // By default the task POSTs an empty Request to the "/m" path of the server. Arguments
        // override these defaults by type, in any order, and a later argument of the same type
        // wins, as in execute(url, method, request) from the refresh path.
        Request request = new Request();
        HttpMethod method = HttpMethod.POST;
        String url = Constants.SERVER_URL + "/m";
        for (Object param : params) {
            if (param instanceof String) {
                url = (String) param;
            } else if (param instanceof HttpMethod) {
                method = (HttpMethod) param;
            } else if (param instanceof Request) {
                request = (Request) param;
            }
        }
        return execute(method, url, request);
    }

    @Override
    protected void onPostExecute(Object o) {
        // Runs after doInBackground; a null result reaches the listener as null.
        if (!mSkip) {
            Response res = (Response) o;
            mListener.updateFromHTTPThread(res);
        }
        super.onPostExecute(o);
    }

    public enum HttpMethod {
        POST, GET, HEAD
    }
}
