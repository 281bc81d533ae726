/*
 * Wraps the app release JSON. Each getter reads its key from the stored object on every call.
 */
package com.calrabex.selfcare.models;

import org.json.JSONObject;

/**
 * The current app release: {"current_version": "major.minor.patch", "update_priority": int (optional)}.
 */
public class AppInfo extends JSONModel {

    public AppInfo(JSONObject json) {
        super(json);
    }

    public String getCurrentVersion() {
        // Returns null when "current_version" is absent.
        return getJson().optString("current_version", null);
    }

    public Integer getUpdatePriority() {
        // null when the key is missing or JSON null. Otherwise optInt coerces, so "3" gives 3, and
        // a non-number gives 0.
        return getJson().isNull("update_priority") ? null : getJson().optInt("update_priority");
    }
}
