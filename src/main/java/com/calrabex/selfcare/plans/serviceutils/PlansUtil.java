package com.calrabex.selfcare.plans.serviceutils;

import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.plans.models.Plan;
import com.calrabex.selfcare.plans.models.Plans;
import com.calrabex.selfcare.utils.HttpGUIUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the subscriber's active plan and the plans on offer.
 * <p>
 * Server operation: {@code plans/get_plans {} -> {"active_plan": {Plan} (absent or null when the
 * subscriber has none), "plans": {"<plan id>": {Plan}, …}, "groups": [{Group}, …]}}
 * (Plan and Group as plans.models read them; an active plan may add "set_forget_supported": boolean).
 */
public class PlansUtil {

    private static PlansUtil instance;

    public static PlansUtil getInstance() {
        if (instance == null) instance = new PlansUtil();
        return instance;
    }

    public void updatePlans(OnPlansUpdated listener) {
        new HttpGUIUtil(response -> {
            if (response == null) {
                listener.onPlansUpdateFailed(ResponseCode.ERROR, null);
            } else if (response.getResponseCode() != ResponseCode.OK) {
                listener.onPlansUpdateFailed(response.getResponseCode(), response.optString("message", null));
            } else {
                try {
                    JSONObject active = response.optJSONObject("active_plan");
                    Plan activePlan = active == null ? null : new Plan(active);
                    Plans plans = new Plans(new JSONObject()
                            .put("plans", response.getJSONObject("plans"))
                            .put("groups", response.getJSONArray("groups")));
                    listener.onPlansUpdateSuccessful(activePlan, plans);
                } catch (JSONException e) {
                    listener.onPlansUpdateFailed(ResponseCode.ERROR, e.getMessage());
                }
            }
        }).execute(new Request("plans", "get_plans"));
    }

    public interface OnPlansUpdated {
        void onPlansUpdateSuccessful(Plan activePlan, Plans plans);

        void onPlansUpdateFailed(ResponseCode errorCode, String errorMessage);
    }
}
