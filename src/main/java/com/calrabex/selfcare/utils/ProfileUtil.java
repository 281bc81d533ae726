package com.calrabex.selfcare.utils;

import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.models.Profile;
import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.models.ResponseCode;

/**
 * Refreshes the subscriber's profile.
 * <p>
 * Server operation: {@code profile/get_profile {} -> {"profile": {Profile}}}
 */
public class ProfileUtil {

    private static ProfileUtil instance;

    public static ProfileUtil getInstance() {
        if (instance == null) instance = new ProfileUtil();
        return instance;
    }

    /**
     * On a good answer the app keeps the new profile and the activity's header shows it; a failure
     * leaves both as they are.
     */
    public void updateProfile(MainActivity activity) {
        new HttpGUIUtil(response -> {
            if (response == null || response.getResponseCode() != ResponseCode.OK || response.optJSONObject("profile") == null)
                return;
            Profile profile = new Profile(response.optJSONObject("profile"));
            MyApplication.getInstance().setSubscriberProfile(profile);
            if (!activity.isFinishing()) activity.reloadHeader(profile);
        }).execute(new Request("profile", "get_profile"));
    }
}
