/*
 * Asks the server for the usage and spend summary. Each call reports to one listener exactly once,
 * through either the received or the failed callback.
 */
package com.calrabex.selfcare.utils;

import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.models.UsageAndSpend;
import com.calrabex.selfcare.plans.models.Plan;

import org.json.JSONException;

/**
 * The usage and spend summary. Operation, service "usage":
 * <pre>
 * summary {} -> {code, message?, active_plan?: Plan, usage_and_spend: UsageAndSpend}
 * </pre>
 * Without "active_plan" the saved active plan is used.
 */
public class UsageAndSpendUtil {

    public interface OnUsageAndSpendSummaryListener {
        void onUsageAndSpendReceived(Plan activePlan, UsageAndSpend usageAndSpend);

        void onUsageAndSpendFailed(ResponseCode errorCode, String errorName);
    }

    public static void loadUsageAndSpendSummaryAsync(OnUsageAndSpendSummaryListener listener) {
        new HttpGUIUtil(response -> {
            // A null response is treated as ResponseCode.ERROR and gets a null error name.
            ResponseCode code = response == null ? ResponseCode.ERROR : response.getResponseCode();
            if (code == ResponseCode.OK) {
                try {
                    // The saved plan is itself null when none was stored, so listeners must accept
                    // a null activePlan.
                    Plan activePlan = response.has("active_plan")
                            ? new Plan(response.getJSONObject("active_plan")) : PreferencesUtil.loadActivePlan();
                    listener.onUsageAndSpendReceived(activePlan,
                            new UsageAndSpend(response.getJSONObject("usage_and_spend")));
                    return;
                } catch (JSONException e) {
                    // A missing "usage_and_spend" object, or an "active_plan" that Plan rejects,
                    // turns an OK answer into ERROR and falls through to the failure callback.
                    code = ResponseCode.ERROR;
                }
            }
            // The listener must not be null, because both callbacks are called on it
            // unconditionally.
            listener.onUsageAndSpendFailed(code, response == null ? null : response.optString("message", null));
        }).execute(new Request("usage", "summary"));
    }
}
