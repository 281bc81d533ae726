/*
 * Draws the usage or the spend history chart for the UsageAndSpend object and HistoryType passed
 * in the arguments. onCreate reads both; onCreateView dereferences historyType, so the arguments
 * must be supplied. USAGE builds one chart per known consumption type, and SPEND builds a single
 * chart. Both builders follow the same pattern: y-axis labels of zero, average and rounded
 * maximum; one data point per month, with its list index as x; and maps keyed by that same index
 * that hold each month's total and legend entries.
 */
package com.calrabex.selfcare.usage_and_spend.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.fragments.BaseFragment;
import com.calrabex.selfcare.usage_and_spend.fragments.UsageAndSpendSummaryFragment.ConsumptionType;
import com.calrabex.selfcare.usage_and_spend.fragments.UsageAndSpendSummaryFragment.HistoryType;
import com.calrabex.selfcare.models.UsageAndSpend;
import com.calrabex.selfcare.utils.Constants;
import com.calrabex.selfcare.utils.StringUtil;
import com.calrabex.selfcare.utils.Utils;
import com.calrabex.selfcare.view.AppHeader;
import com.calrabex.selfcare.view.ChartCustomView;
import com.calrabex.selfcare.view.GraphCustomView;
import com.calrabex.selfcare.view.helper.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsageAndSpendHistoryFragment extends BaseFragment {
    private static final String TAG = "UsageAndSpendHistory";
    public static final String ARG_HISTORY_TYPE = "arg_history_type";
    public static final String ARG_HISTORY_OBJECT = "arg_history_object";

    private HistoryType historyType;
    private UsageAndSpend usageAndSpend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendScreenToAnalytics("UsageAndSpendHistory");

        if (getArguments() != null) {
            historyType = (HistoryType) getArguments().getSerializable(ARG_HISTORY_TYPE);
            usageAndSpend = getArguments().getParcelable(ARG_HISTORY_OBJECT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usage_and_spend_history, container, false);
        setBackNavigation();
        setTitleRes(getString(R.string.usage_and_spend_common_history_title, getString(historyType.getFragmentTitle())));

        AppHeader header = view.findViewById(R.id.usage_and_spend_history_header);
        ChartCustomView chartView = view.findViewById(R.id.chart_custom_view);
        chartView.setGraphType(historyType.getGraphType());
        // Stays null for the spend chart, so only usage charts get the delay notice.
        String usageInfo = null;

        // A history type other than USAGE or SPEND leaves the chart with no data.
        if (historyType == HistoryType.USAGE) {
            chartView.setMultipleData(getUsageChartData());
            usageInfo = getString(R.string.usage_and_spend_chart_usage_delay_info);
        } else if (historyType == HistoryType.SPEND) {
            chartView.setChartTitleDescription(getString(R.string.usage_and_spend_chart_spend_title_info));
            chartView.setData(getSpendChartData());
        }
        header.setText(historyType.getFragmentTitle());
        chartView.setDelayInfo(usageInfo);
        return view;
    }

    @Override
    protected boolean shouldShowHeader() {
        // The layout has its own AppHeader, whose text is set from the history type in
        // onCreateView.
        return false;
    }

    private List<ChartCustomView.ChartData> getUsageChartData() {
        List<ChartCustomView.ChartData> chartsData = new ArrayList<>();

        // process data class to chart data
        for (UsageAndSpend.UsageObject item : usageAndSpend.getUsages()) {
            ConsumptionType conType = ConsumptionType.getConsumptionTypeByString(item.getType());
            // UNKNOWN has no unit or title to draw, so it gets no chart.
            if (conType == ConsumptionType.UNKNOWN) continue;
            // The largest monthly total after Utils.roundUpNicely becomes the top axis label; a
            // type with no months gives 0.
            int maxValue = item.getMonthlyUsageObjects().stream()
                    .mapToInt(month -> Utils.roundUpNicely(month.getTotal())).max().orElse(0);

            // Three axis labels (zero, the average with trailing zeros cut, and the rounded
            // maximum), each formatted with this type's unit string resource.
            String[] chartLabels = {
                    getString(conType.getConsumptionUnit(), 0),
                    getString(conType.getConsumptionUnit(), StringUtil.cutTheFloatingZeros(item.getAvg())),
                    getString(conType.getConsumptionUnit(), maxValue)
            };

            List<GraphCustomView.DataPoint> listYData = new ArrayList<>();

            HashMap<Integer, ChartCustomView.LegendTotalData> listTotalData = new HashMap<>();
            HashMap<Integer, List<ChartCustomView.LegendData>> listLegendData = new HashMap<>();

            ArrayList<UsageAndSpend.MonthlyUsageObject> monthlyUsageObjects = item.getMonthlyUsageObjects();
            for (UsageAndSpend.MonthlyUsageObject month : monthlyUsageObjects) {
                // indexOf looks up the index on every pass; it matches the loop position as long
                // as no earlier month equals this one.
                int position = monthlyUsageObjects.indexOf(month);
                float includeInPlan = month.getPlanIncluded();
                float additionalPaid = month.getAdditionalPaid();
                float additionalNoCost = month.getAdditionalFree();
                // Holds the month's total split three ways (plan-included, paid extra and free
                // extra) for the graph to draw.
                GraphCustomView.DataPointStructure customData = new GraphCustomView.DataPointStructure(includeInPlan, additionalPaid, additionalNoCost);
                listYData.add(new GraphCustomView.DataPoint(position, month.getTotal(), DateUtil.formatDate(month.getMonthDate(), Constants.FORMAT_YEAR_MONTH_DAY, Constants.FORMAT_MONTH), customData));

                // set total data
                String totalUsageDateTitle = getString(R.string.usage_and_spend_chart_legend_total_usage_title);
                String totalUsageDate = DateUtil.formatDate(month.getMonthDate(), Constants.FORMAT_YEAR_MONTH_DAY, Constants.FORMAT_MONTH_YEAR);
                // Only the last month's date is wrapped in the year-range string; every other
                // month shows just its month and year.
                if (monthlyUsageObjects.indexOf(month) == monthlyUsageObjects.size() - 1) {
                    totalUsageDate = getString(R.string.usage_and_spend_chart_legend_total_year_range, totalUsageDate);
                }
                String totalUsageValue = getString(conType.getConsumptionUnit(), StringUtil.cutTheFloatingZeros(month.getTotal()));
                ChartCustomView.LegendTotalData totalData = new ChartCustomView.LegendTotalData(totalUsageDateTitle, totalUsageDate, totalUsageValue);
                listTotalData.put(position, totalData);

                // set legend data
                List<ChartCustomView.LegendData> legendChartData = new ArrayList<>();
                // The legend type depends on whether this is data, voice or SMS usage; if none of
                // the three matches, null is added as the entry.
                ChartCustomView.LegendData planIncluded = conType.isData() ?
                        new ChartCustomView.LegendData(ChartCustomView.ChartLegendType.USAGE_PLAN_INCLUDED_DATA, includeInPlan, true) :
                        conType.isVoice() ? new ChartCustomView.LegendData(ChartCustomView.ChartLegendType.USAGE_PLAN_INCLUDED_VOICE, includeInPlan, true) :
                                conType.isSms() ? new ChartCustomView.LegendData(ChartCustomView.ChartLegendType.USAGE_PLAN_INCLUDED_SMS, includeInPlan, true) : null;
                legendChartData.add(planIncluded);
                ChartCustomView.LegendData additionalPaidLegend = conType.isData() ?
                        new ChartCustomView.LegendData(ChartCustomView.ChartLegendType.USAGE_ADDITIONAL_PAID_DATA, additionalPaid, true) :
                        conType.isVoice() ? new ChartCustomView.LegendData(ChartCustomView.ChartLegendType.USAGE_ADDITIONAL_PAID_VOICE, additionalPaid, true) :
                                conType.isSms() ? new ChartCustomView.LegendData(ChartCustomView.ChartLegendType.USAGE_ADDITIONAL_PAID_SMS, additionalPaid, true) : null;
                legendChartData.add(additionalPaidLegend);
                ChartCustomView.LegendData additionalNoCostLegend = conType.isData() ?
                        new ChartCustomView.LegendData(ChartCustomView.ChartLegendType.USAGE_ADDITIONAL_FREE_DATA, additionalNoCost, true) :
                        conType.isVoice() ? new ChartCustomView.LegendData(ChartCustomView.ChartLegendType.USAGE_ADDITIONAL_FREE_VOICE, additionalNoCost, true) :
                                conType.isSms() ? new ChartCustomView.LegendData(ChartCustomView.ChartLegendType.USAGE_ADDITIONAL_FREE_SMS, additionalNoCost, true) : null;
                legendChartData.add(additionalNoCostLegend);
                // Keyed by the same position as the data point's x, which ties each point to its
                // legend entries; listTotalData uses the same key.
                listLegendData.put(position, legendChartData);
            }

            // making object
            ChartCustomView.ChartData chartData = new ChartCustomView.ChartData(conType.getConsumptionTypeStringResource(), item.getAvg(), chartLabels, listYData, listTotalData, listLegendData);
            chartsData.add(chartData);
        }
        return chartsData;
    }

    private ChartCustomView.ChartData getSpendChartData() {
        UsageAndSpend.SpendObject spend = usageAndSpend.getSpend();
        ArrayList<UsageAndSpend.MonthlySpendObject> monthlySpendObjects = spend.getMonthlySpendObjects();
        // Spend has one fixed type, which is used only for its unit string when formatting labels
        // and totals.
        ConsumptionType conType = ConsumptionType.SPENDING;
        int maxValue = monthlySpendObjects.stream()
                .mapToInt(month -> Utils.roundUpNicely(month.getTotal())).max().orElse(0);

        String[] chartLabels = {
                getString(conType.getConsumptionUnit(), 0),
                getString(conType.getConsumptionUnit(), StringUtil.cutTheFloatingZeros(spend.getAvg())),
                getString(conType.getConsumptionUnit(), maxValue)
        };

        List<GraphCustomView.DataPoint> listYData = new ArrayList<>();

        HashMap<Integer, ChartCustomView.LegendTotalData> listTotalData = new HashMap<>();
        HashMap<Integer, List<ChartCustomView.LegendData>> listLegendData = new HashMap<>();

        for (UsageAndSpend.MonthlySpendObject month : monthlySpendObjects) {
            int position = monthlySpendObjects.indexOf(month);
            // Spend points carry no three-way breakdown structure, unlike usage points.
            listYData.add(new GraphCustomView.DataPoint(position, month.getTotal(), DateUtil.formatDate(month.getMonthDate(), Constants.FORMAT_YEAR_MONTH_DAY, Constants.FORMAT_MONTH)));

            // set total data
            String totalSpendDateTitle = getString(R.string.usage_and_spend_chart_legend_total_spend_title);
            String totalSpendDate = DateUtil.formatDate(month.getMonthDate(), Constants.FORMAT_YEAR_MONTH_DAY, Constants.FORMAT_MONTH_YEAR);
            if (monthlySpendObjects.indexOf(month) == monthlySpendObjects.size() - 1) {
                totalSpendDate = getString(R.string.usage_and_spend_chart_legend_total_year_range, totalSpendDate);
            }
            String totalSpendValue = getString(conType.getConsumptionUnit(), StringUtil.cutTheFloatingZeros(month.getTotal()));
            ChartCustomView.LegendTotalData totalDataSpend = new ChartCustomView.LegendTotalData(totalSpendDateTitle, totalSpendDate, totalSpendValue);
            listTotalData.put(position, totalDataSpend);

            // set legend data
            List<ChartCustomView.LegendData> legendChartData = new ArrayList<>();
            float planCostValue = month.getPlanCost();
            // Spend legend entries pass false where the usage legend entries pass true.
            ChartCustomView.LegendData planCost = new ChartCustomView.LegendData(ChartCustomView.ChartLegendType.SPEND_PLAN_COST, planCostValue, false);
            legendChartData.add(planCost);
            float additionalCost = month.getAdditionalCost();
            ChartCustomView.LegendData additionalCostLegend = new ChartCustomView.LegendData(ChartCustomView.ChartLegendType.SPEND_ADDITIONAL_COST, additionalCost, false);
            legendChartData.add(additionalCostLegend);
            listLegendData.put(position, legendChartData);
        }

        // making object
        return new ChartCustomView.ChartData(null, spend.getAvg(), chartLabels, listYData, listTotalData, listLegendData);
    }
}
