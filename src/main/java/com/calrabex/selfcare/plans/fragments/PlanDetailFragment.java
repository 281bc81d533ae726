/*
 * Builds a detail screen for one plan passed as a Parcelable argument. It shows the plan name,
 * then one name/value row per plan field and per included quota, in that fixed order. onCreateView
 * stores the inflater and the row container before adding any row, because addProperty uses both.
 */
package com.calrabex.selfcare.plans.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.fragments.BaseFragment;
import com.calrabex.selfcare.plans.models.Plan;

/**
 * One plan from "arg_active_plan": name, cost, renewal and included quotas. The title is the
 * string resource in "arg_title_resource" when given.
 */
public class PlanDetailFragment extends BaseFragment {

    public enum PlanDetailType {
        NON_DEACTIVATABLE
    }

    private LinearLayout properties;
    private LayoutInflater inflater;

    public PlanDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plan_detail, container, false);
        this.inflater = inflater;
        properties = view.findViewById(R.id.plan_detail_properties);
        // requireArguments throws IllegalStateException when the fragment was created without
        // arguments.
        Bundle args = requireArguments();
        setTitleRes(args.getInt("arg_title_resource", R.string.nav_title_plan_detail));
        setBackNavigation();

        Plan plan = args.getParcelable("arg_active_plan");
        ((TextView) view.findViewById(R.id.plan_detail_name)).setText(plan.getName());
        addProperty(getString(R.string.nav_plan_cost), plan.getCost());
        addProperty(getString(R.string.nav_plan_renewal_period), plan.getRenewalPeriod());
        addProperty(getString(R.string.plan_plan_renews), plan.getNextRenewal());
        addProperty(getString(R.string.plan_plan_renewals), plan.getRenewalsRemaining());
        for (Plan.IncludedQuota quota : plan.getIncludedQuotas()) {
            // Boolean.TRUE.equals treats a null unlimited flag as limited. The trim drops the
            // stray space when the amount or unit is empty, so "5" with no unit shows "5".
            String amount = Boolean.TRUE.equals(quota.isUnlimited()) ? getString(R.string.nav_plan_unlimited)
                    : (quota.getAmount(false) + " " + quota.getUnit(false)).trim();
            // The quota type is the row label, and extra info follows a comma, e.g. "5 GB,
            // rollover".
            addProperty(quota.getType(), TextUtils.isEmpty(quota.getInfo()) ? amount : amount + ", " + quota.getInfo());
        }
        return view;
    }

    /**
     * Adds a name/value row; absent values (optional plan fields) add nothing.
     */
    private void addProperty(String name, String value) {
        // Null or empty values are skipped, so a plan without, say, a next renewal date shows no
        // empty row.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        View row = inflater.inflate(R.layout.custom_active_plan_data, properties, false);
        ((TextView) row.findViewById(R.id.plan_item_property_name)).setText(name);
        ((TextView) row.findViewById(R.id.plan_item_property_value)).setText(value);
        properties.addView(row);
    }
}
