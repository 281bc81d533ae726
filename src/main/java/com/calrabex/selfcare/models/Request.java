package com.calrabex.selfcare.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request body for the server's /m endpoint: {"service": …, "operation": …, …parameters}.
 */
public class Request extends JSONObject {

    public Request() {
    }

    public Request(String service, String operation) {
        try {
            put("service", service);
            put("operation", operation);
        } catch (JSONException ignored) {
        }
    }
}
