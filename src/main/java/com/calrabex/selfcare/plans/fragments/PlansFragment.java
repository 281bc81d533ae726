/*
 * Lists the saved plans as a column of text lines built in onCreateView. Each group shows its name
 * in bold and its description, then each section's name in bold followed by one clickable line per
 * plan. Plans are loaded from PreferencesUtil, not the network, so the screen shows what was last
 * saved. Tapping a plan line puts the plan into arguments for the detail screen.
 */
package com.calrabex.selfcare.plans.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.fragments.BaseFragment;
import com.calrabex.selfcare.plans.models.Group;
import com.calrabex.selfcare.plans.models.Plan;
import com.calrabex.selfcare.plans.models.Plans;
import com.calrabex.selfcare.utils.PreferencesUtil;

/**
 * The saved plans, by group and section in the server's order. A plan opens its details.
 */
public class PlansFragment extends BaseFragment {

    private LinearLayout list;
    private LayoutInflater inflater;

    public PlansFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plans, container, false);
        this.inflater = inflater;
        list = view.findViewById(R.id.plans_list);
        setTitleRes(R.string.nav_title_plans);
        removeBackNavigation();

        Plans plans = PreferencesUtil.loadPlans();
        // With nothing saved, or with no groups, the screen shows a single message line and stops.
        if (plans == null || plans.getGroupsList().isEmpty()) {
            addLine(getString(R.string.nav_plans_empty), false);
            return view;
        }
        for (Group group : plans.getGroupsList()) {
            addLine(group.getGroupName(), true);
            addLine(group.getGroupDescription(), false);
            for (Group.SectionObject section : group.getSections()) {
                addLine(section.getSectionName(), true);
                for (String planId : section.getPlanIds()) {
                    // Plans that failed to parse are missing from the map.
                    Plan plan = plans.getPlansMap().get(planId);
                    if (plan != null) {
                        // The line text is the nav_plan_line format filled with name and cost.
                        // addLine returns the view, so the click listener can be attached here.
                        addLine(getString(R.string.nav_plan_line, plan.getName(), plan.getCost()), false)
                                .setOnClickListener(v -> openPlan(plan));
                    }
                }
            }
        }
        return view;
    }

    private void openPlan(Plan plan) {
        Bundle args = new Bundle();
        // This is the key PlanDetailFragment reads. No title resource is set, so the detail screen
        // uses its default title.
        args.putParcelable("arg_active_plan", plan);
        navigateToWithArguments(MainActivity.NAV_ANTIPLAN_DETAIL, args);
    }

    /**
     * Lines are appended in call order, so the column follows the loops above; header lines get
     * the bold typeface.
     */
    private TextView addLine(String text, boolean header) {
        TextView line = (TextView) inflater.inflate(R.layout.item_nav_line, list, false);
        line.setText(text);
        if (header) {
            line.setTypeface(Typeface.DEFAULT_BOLD);
        }
        list.addView(line);
        return line;
    }
}
