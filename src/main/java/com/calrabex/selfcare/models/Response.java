/*
 * Wraps an HTTP body and, when it parses as a JSON object, copies every top-level key into itself,
 * so callers can use the JSONObject getters directly.
 */
package com.calrabex.selfcare.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A raw HTTP body. When the body is a JSON object its keys are held by this object itself.
 */
public class Response extends JSONObject {

    private final String body;
    private boolean json;

    public Response(String body) {
        this.body = body;
        if (body == null) return;
        try {
            // A body that is not an object, such as an array or plain text, throws here before any
            // put, leaving this object empty with json false.
            JSONObject parsed = new JSONObject(body);
            Iterator<String> keys = parsed.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(key, parsed.get(key));
            }
            json = true;
        } catch (JSONException e) {
            json = false;
        }
    }

    public boolean isJson() {
        return json;
    }

    public JSONObject getJsonResponse() {
        return json ? this : null;
    }

    public String getBody() {
        return body;
    }

    public ResponseCode getResponseCode() {
        // A missing code gives null, which forCode maps to ERROR.
        return ResponseCode.forCode(optString("code", null));
    }
}
