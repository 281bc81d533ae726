/*
 * Parses a response holding a plans object keyed by plan code and a groups array, building a map
 * from code to Plan and a list of Group objects. Plan entries that fail to parse are logged and
 * left out, while a failing group aborts the whole constructor.
 */
package com.calrabex.selfcare.plans.models;

import android.util.Log;

import com.calrabex.selfcare.models.JSONModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plans extends JSONModel {
    private final Map<String, Plan> plansMap = new HashMap<>();
    private final ArrayList<Group> groups = new ArrayList<>();

    private static final String KEY_PLANS = "plans";
    private static final String KEY_GROUPS = "groups";

    public Plans(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        JSONObject plans = jsonObject.getJSONObject(KEY_PLANS);
        // JSONException is checked, so the lambda must catch it itself; a bad plan only drops its
        // own code from the map.
        plans.keys().forEachRemaining(planCode -> {
            try {
                Plan plan = new Plan((JSONObject) plans.get(planCode));
                plansMap.put(planCode, plan);
            } catch (JSONException ex) {
                Log.e("Plans", "Exception when mapping plans:  " + ex.getMessage());
            }
        });

        JSONArray jsonGroups = jsonObject.getJSONArray(KEY_GROUPS);
        int len = jsonGroups.length();
        for (int i = 0; i < len; i++) {
            JSONObject group = jsonGroups.getJSONObject(i);
            groups.add(new Group(group));
        }
    }

    public Map<String, Plan> getPlansMap() {
        return plansMap;
    }

    public ArrayList<Group> getGroupsList() {
        return groups;
    }
}
