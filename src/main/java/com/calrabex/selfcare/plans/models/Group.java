/*
 * Turns one group JSON object into a name, a description and an ordered list of sections, each
 * section parsed by the nested SectionObject into a name, a favourite flag and a list of plan id
 * strings. All keys are read with the throwing getters, so a missing or mistyped field in the
 * group or in any section raises JSONException and no Group is built. The getters hand back the
 * internal lists themselves, so changes a caller makes to them show up in this object.
 */
package com.calrabex.selfcare.plans.models;

import com.calrabex.selfcare.models.JSONModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group extends JSONModel {
    private final String groupName;
    private final String groupDescription;
    private final ArrayList<SectionObject> sections = new ArrayList<>();

    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_SECTIONS = "sections";

    protected Group(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        groupName = jsonObject.getString(KEY_NAME);
        groupDescription = jsonObject.getString(KEY_DESCRIPTION);
        JSONArray jsonSections = jsonObject.getJSONArray(KEY_SECTIONS);
        int len = jsonSections.length();
        // Sections keep the order they have in the JSON array; an empty array gives an empty list.
        for (int i = 0; i < len; i++) {
            JSONObject section = jsonSections.getJSONObject(i);
            sections.add(new SectionObject(section));
        }
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public ArrayList<SectionObject> getSections() {
        return sections;
    }

    public static class SectionObject extends JSONModel {
        private static final String KEY_SECTION_NAME = "section_name";
        private static final String KEY_IS_FAVOURITE = "is_favourite";
        private static final String KEY_PLAN_IDS = "plan_ids";

        private final String sectionName;
        private final boolean isFavourite;
        private final ArrayList<String> planIds = new ArrayList<>();

        protected SectionObject(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
            sectionName = jsonObject.getString(KEY_SECTION_NAME);
            // getBoolean throws if the flag is absent, so every section must state it explicitly.
            isFavourite = jsonObject.getBoolean(KEY_IS_FAVOURITE);
            JSONArray planIdsJson = jsonObject.getJSONArray(KEY_PLAN_IDS);
            int planIdsLen = planIdsJson.length();
            for (int i = 0; i < planIdsLen; i++) {
                String value = planIdsJson.getString(i);
                planIds.add(value);
            }
        }

        public String getSectionName() {
            return sectionName;
        }

        public boolean isFavourite() {
            return isFavourite;
        }

        public ArrayList<String> getPlanIds() {
            return planIds;
        }
    }
}
