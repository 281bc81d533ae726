/*
 * Shows a yearly usage-and-spend summary. onCreate starts an asynchronous load, and the listener
 * callbacks then either draw the active plan and two summary cards, or hide the spinner and show a
 * blocking error dialog. The loaded plan and summary are kept in fields, so when the view is
 * rebuilt, onCreateView redraws from them instead of loading again. The rendering helpers inflate
 * rows and append them to wrapper layouts, and the usage and spend rows read the activePlan field,
 * so the plan must be stored before any card is built. ConsumptionType maps usage and quota type
 * strings to icons, titles and units, while HistoryType carries the card button text, history
 * title and graph style that a card tap hands to the history screen.
 */
package com.calrabex.selfcare.usage_and_spend.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.dialogs.ActionDialogFragment;
import com.calrabex.selfcare.dialogs.BaseDialogFragment;
import com.calrabex.selfcare.fragments.BaseFragment;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.plans.fragments.PlanDetailFragment;
import com.calrabex.selfcare.plans.models.Plan;
import com.calrabex.selfcare.models.UsageAndSpend;
import com.calrabex.selfcare.utils.Constants;
import com.calrabex.selfcare.utils.StringUtil;
import com.calrabex.selfcare.utils.UsageAndSpendUtil;
import com.calrabex.selfcare.view.AppHeader;
import com.calrabex.selfcare.view.GraphCustomView;
import com.calrabex.selfcare.view.helper.DateUtil;

import java.util.List;

/**
 * Hold all Usage and Spending information for user.
 * Shows users plan summary and spend/usage history for a year
 */
public class UsageAndSpendSummaryFragment extends BaseFragment implements UsageAndSpendUtil.OnUsageAndSpendSummaryListener {

    /**
     * The tag also serves as the screen name sent to analytics in onCreate.
     */
    private static final String TAG = "UsageAndSpendSummary";

    private AppHeader activePlanHeader;
    private AppHeader pastYearHeader;
    private ProgressBar progressBar;
    private FrameLayout activePlanWrapper;
    private LinearLayout activePlanItemView;
    private TextView activePlanAmount;
    private TextView activePlanValidity;
    private LinearLayout activePlanDataWrapper;
    private TextView pastYearPeriod;
    private LinearLayout pastYearUsageAndSpendCardsWrapper;

    /**
     * Cached result of the last successful load, null until onUsageAndSpendReceived runs;
     * onCreateView redraws only when both this and usageAndSpend are set.
     */
    @Nullable
    private Plan activePlan;
    @Nullable
    private UsageAndSpend usageAndSpend;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Loading starts here rather than in onCreateView, so it runs once per fragment instance
        // and not on every view rebuild; the result comes back through this class's listener
        // methods.
        super.onCreate(savedInstanceState);
        sendScreenToAnalytics(TAG);
        UsageAndSpendUtil.loadUsageAndSpendSummaryAsync(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment's container attaches
        // the returned view itself.
        View view = inflater.inflate(R.layout.fragment_spend_and_usage_summary, container, false);
        setBackNavigation();
        setTitleRes(R.string.actionBar_title_usage_and_spend_summary);
        // init views
        activePlanHeader = view.findViewById(R.id.usage_and_spend_active_plan_header);
        pastYearHeader = view.findViewById(R.id.usage_and_spend_past_year_header);
        progressBar = view.findViewById(R.id.spend_and_usage_progressbar);
        activePlanWrapper = view.findViewById(R.id.usage_and_spend_active_plan_wrapper);
        activePlanItemView = view.findViewById(R.id.active_plan_item_view);
        activePlanAmount = view.findViewById(R.id.active_plan_amount);
        activePlanValidity = view.findViewById(R.id.active_plan_validity);
        activePlanDataWrapper = view.findViewById(R.id.active_plan_data_wrapper);
        pastYearPeriod = view.findViewById(R.id.usage_and_spend_past_year_range);
        pastYearUsageAndSpendCardsWrapper = view.findViewById(R.id.usage_and_spend_cards_wrapper);

        // data may already be loaded when the view is recreated
        if (activePlan != null && usageAndSpend != null) {
            setActivePlanData(activePlan);
            setPastYearData(usageAndSpend);
            progressBar.setVisibility(View.GONE);
        }
        return view;
    }


    @Override
    protected boolean shouldShowHeader() {
        return false;
    }


    // interface OnUsageAndSpendSummaryListener

    @Override
    public void onUsageAndSpendReceived(Plan activePlan, UsageAndSpend usageAndSpend) {
        // A result that arrives once the fragment is no longer attached is dropped, since
        // rendering calls getString and requireActivity, which need a host.
        if (!isAdded()) {
            return;
        }

        // Stored before rendering because getDataCard and getDataCardListItem read the activePlan
        // field, not this argument.
        this.activePlan = activePlan;
        this.usageAndSpend = usageAndSpend;

        // set active plan data
        setActivePlanData(activePlan);

        // set usage and spend past year data
        setPastYearData(usageAndSpend);

        // The spinner is hidden only after both sections have been drawn.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onUsageAndSpendFailed(ResponseCode errorCode, String errorName) {
        // As on success, a failure that arrives once the fragment is detached is dropped.
        if (!isAdded()) {
            return;
        }

        progressBar.setVisibility(View.GONE);

        ActionDialogFragment dialogFragment = new ActionDialogFragment(
                R.drawable.ic_alert, 0,
                R.string.common_something_went_wrong,
                R.string.button_ok,
                0);
        // The dialog cannot be cancelled, so OK is the only way out; it leaves this screen with a
        // back press and then closes the dialog, since there is no data to show.
        dialogFragment.setCancelable(false);

        dialogFragment.setConfirmButtonClickListener(v -> {
            requireActivity().onBackPressed();
            dialogFragment.dismiss();
        });

        BaseDialogFragment.showDialog(getHostFragmentManager(), dialogFragment, "ActionDialogFragment");
    }

    /**
     * Used to set active plan view
     *
     * @param activePlan the user's active plan
     */
    private void setActivePlanData(final Plan activePlan) {

        // On standard rates none of this runs, so the active plan wrapper, its header and the
        // click action keep whatever the layout sets, and only the past year cards appear; each
        // row there then uses the standard-rates description.
        if (!activePlan.isOnStandardRates()) {
            // The plan name goes into the amount view and the renewal period into the validity
            // view.
            activePlanAmount.setText(activePlan.getName());
            activePlanValidity.setText(activePlan.getRenewalPeriod());

            // The renewal date row is always added, but the remaining renewals row only when that
            // value is non-empty; TextUtils.isEmpty treats null as empty.
            setCustomActivePlanData(getString(R.string.plan_plan_renews), activePlan.getNextRenewal());
            if (!TextUtils.isEmpty(activePlan.getRenewalsRemaining())) {
                setCustomActivePlanData(getString(R.string.plan_plan_renewals), activePlan.getRenewalsRemaining());
            }

            // A tap opens plan detail as NON_DEACTIVATABLE, titled like this screen, with the plan
            // itself passed as a Parcelable.
            activePlanItemView.setOnClickListener(view -> {
                Bundle args = new Bundle();
                args.putSerializable("arg_plan_detail_type", PlanDetailFragment.PlanDetailType.NON_DEACTIVATABLE);
                args.putInt("arg_title_resource", R.string.actionBar_title_usage_and_spend_summary);
                args.putParcelable("arg_active_plan", activePlan);
                navigateToWithArguments(MainActivity.NAV_ANTIPLAN_DETAIL, args);
            });

            activePlanWrapper.setVisibility(View.VISIBLE);
            activePlanHeader.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Used to set property name and value in new views
     *
     * @param propertyName  property name
     * @param propertyValue property value
     */
    private void setCustomActivePlanData(String propertyName, String propertyValue) {
        // The row is inflated without a parent so that addView gives it the wrapper's layout
        // params; each call appends one more row after any existing ones.
        View customView = View.inflate(requireActivity(), R.layout.custom_active_plan_data, null);
        TextView dataName = customView.findViewById(R.id.plan_item_property_name);
        TextView dataValue = customView.findViewById(R.id.plan_item_property_value);

        dataName.setText(propertyName);
        dataValue.setText(propertyValue);

        activePlanDataWrapper.addView(customView);
    }

    /**
     * Used to set past year usage and spend data
     *
     * @param usageAndSpend usage and spend with all data
     */
    private void setPastYearData(final UsageAndSpend usageAndSpend) {
        // The range label starts at the first monthly spend entry, its date converted from
        // FORMAT_YEAR_MONTH_DAY to FORMAT_MONTH_YEAR; get(0) needs at least one entry and throws
        // IndexOutOfBoundsException on an empty list.
        String firstMonth = DateUtil.formatDate(
                usageAndSpend.getSpend()
                        .getMonthlySpendObjects()
                        .get(0)
                        .getMonthDate(),
                Constants.FORMAT_YEAR_MONTH_DAY,
                Constants.FORMAT_MONTH_YEAR);

        pastYearHeader.setVisibility(View.VISIBLE);
        pastYearPeriod.setText(getString(R.string.usage_and_spend_past_year_range, firstMonth));
        // The usage card is added before the spend card, which fixes their order on screen.
        pastYearUsageAndSpendCardsWrapper.addView(getDataCard(HistoryType.USAGE, usageAndSpend));
        pastYearUsageAndSpendCardsWrapper.addView(getDataCard(HistoryType.SPEND, usageAndSpend));
    }

    private View getDataCard(final HistoryType dataCardType, final UsageAndSpend usageAndSpend) {
        // init the data card
        View dataCard = View.inflate(requireActivity(), R.layout.fragment_usage_and_spend_overview_list, null);
        LinearLayout cardDataWrapper = dataCard.findViewById(R.id.usage_and_spend_list_card_data_wrapper);
        // fill the card depending on its type
        if (dataCardType == HistoryType.USAGE) {
            final List<UsageAndSpend.UsageObject> usages = usageAndSpend.getUsages();
            for (UsageAndSpend.UsageObject usage : usages) {
                ConsumptionType consumptionType = ConsumptionType.getConsumptionTypeByString(usage.getType());
                // UNKNOWN has no title, unit or icon to show, so such a usage gets no row.
                if (consumptionType == ConsumptionType.UNKNOWN) continue;
                // Amount, unit and info text come from the first included quota of the same kind
                // in the active plan.
                String[] amountUnitInfo = getQuotaAmountUnitInfoByType(activePlan.getIncludedQuotas(), consumptionType);
                // indexOf returns the position of the first equal element, which is compared with
                // the last index; for usages DATA, VOICE, SMS, only the SMS row counts as last and
                // loses its divider.
                boolean isLastItem = usages.indexOf(usage) == usages.size() - 1;
                cardDataWrapper.addView(getDataCardListItem(consumptionType, usage.getAvg(), amountUnitInfo, isLastItem));
            }
        } else if (dataCardType == HistoryType.SPEND) {
            UsageAndSpend.SpendObject spend = usageAndSpend.getSpend();
            ConsumptionType spending = ConsumptionType.SPENDING;
            // The spend row puts the plan cost in the emphasised first slot and leaves the other
            // two empty; as the only row on its card, it is always last.
            String[] spendingInfo = {activePlan.getCost(), "", ""};
            cardDataWrapper.addView(getDataCardListItem(spending, spend.getAvg(), spendingInfo, true));
        }

        // init views
        TextView cardButton = dataCard.findViewById(R.id.usage_and_spend_list_card_button);

        // set the data to views
        cardButton.setText(getString(dataCardType.getCardButtonText()));
        // The whole card is clickable, and the history screen gets the card type plus the full
        // usageAndSpend object, so it draws from data already loaded.
        dataCard.setOnClickListener(view -> {
            Bundle args = new Bundle();
            args.putSerializable("arg_history_type", dataCardType);
            args.putParcelable("arg_history_object", usageAndSpend);
            navigateToWithArguments(MainActivity.NAV_USAGE_AND_SPEND_HISTORY, args);
        });

        return dataCard;
    }

    private View getDataCardListItem(final ConsumptionType consumptionType,
                                     final float itemData,
                                     final String[] itemInfo,
                                     final boolean isLastItem) {

        // init list item view
        View dataCardListItem = View.inflate(requireActivity(), R.layout.custom_usage_and_spend_overview_list_item, null);
        // init views
        ImageView dataIcon = dataCardListItem.findViewById(R.id.data_icon);

        // set the data to views
        dataIcon.setImageResource(consumptionType.getIconResource());
        // For data and spending, the trimmed number is wrapped in the unit string; voice and SMS
        // show the bare number, and their unit appears in the description through itemInfo[1].
        String consumpData = consumptionType.isData() || consumptionType.isSpending() ?
                getString(consumptionType.getConsumptionUnit(), StringUtil.cutTheFloatingZeros(itemData)) :
                StringUtil.cutTheFloatingZeros(itemData);
        String dataTypeWithUnit = getString(consumptionType.getTitleResource(), consumpData);
        // The title is the type's title resource filled with consumpData, and that consumpData
        // text is given the bold font and orange colour.
        SpannableString itemTitle = StringUtil.formatSubtextInTextWithFont(
                requireContext(),
                consumpData,
                dataTypeWithUnit,
                R.font.gotham_rounded_bold, R.color.skinny_orange_new);
        ((TextView) dataCardListItem.findViewById(R.id.data_name))
                .setText(itemTitle, TextView.BufferType.SPANNABLE);

        SpannableString itemDescription;
        // On standard rates every row, the spend row included, gets the same fixed description,
        // and itemInfo is not read.
        if (activePlan.isOnStandardRates()) {
            itemDescription = SpannableString.valueOf(getString(R.string.usage_and_spend_consumption_standard_rates_description));
        } else {
            // The description resource takes three arguments, and the first, itemInfo[0], is set
            // in bold; entries left null by getQuotaAmountUnitInfoByType are passed as they are.
            String dataDescription = getString(consumptionType.getDescriptionResource(), itemInfo[0], itemInfo[1], itemInfo[2]);
            itemDescription = StringUtil.formatSubtextInTextWithFont(
                    requireContext(),
                    itemInfo[0],
                    dataDescription,
                    R.font.gotham_rounded_bold);
        }
        ((TextView) dataCardListItem.findViewById(R.id.data_description))
                .setText(itemDescription, TextView.BufferType.SPANNABLE);

        // Only the final row drops its divider, so the card does not end with a line.
        if (isLastItem) {
            dataCardListItem.findViewById(R.id.data_divider).setVisibility(View.GONE);
        }

        return dataCardListItem;
    }

    private String[] getQuotaAmountUnitInfoByType(final List<Plan.IncludedQuota> listOfQuotas,
                                                  final ConsumptionType consumptionType) {
        // All three entries start as null and are returned unchanged when no quota of the same
        // kind exists, and always for SPENDING and UNKNOWN, which match no branch.
        String[] info = new String[3];
        for (Plan.IncludedQuota quota : listOfQuotas) {
            ConsumptionType quotaType = ConsumptionType.getConsumptionTypeByString(quota.getType());
            // Each branch ends with break, so the first matching quota in list order wins.
            if (consumptionType.isData() && quotaType.isData()) {
                info[0] = quota.getAmount(false);
                // For data, the second slot holds a connector string chosen by whether the quota
                // is unlimited, and the third slot is empty.
                info[1] = getString(quota.isUnlimited() ? R.string.usage_and_spend_consumption_usage_description_data_no_of : R.string.usage_and_spend_consumption_usage_description_data_of);
                info[2] = "";
                break;
            } else if (consumptionType.isVoice() && quotaType.isVoice()) {
                // Voice and SMS fill the same three slots from getAmount(true), getUnit(true) and
                // getInfo.
                info[0] = quota.getAmount(true);
                info[1] = quota.getUnit(true);
                info[2] = quota.getInfo();
                break;
            } else if (consumptionType.isSms() && quotaType.isSms()) {
                info[0] = quota.getAmount(true);
                info[1] = quota.getUnit(true);
                info[2] = quota.getInfo();
                break;
            }
        }
        return info;
    }

    /**
     * Types of usage to be used
     */
    public enum ConsumptionType {
        /**
         * Each constant holds its type string, icon, title, description, chart label and unit
         * resource, in constructor order.
         */
        DATA("DATA",
                R.drawable.ic_plan_signal,
                R.string.usage_and_spend_consumption_data_title,
                R.string.usage_and_spend_consumption_usage_description,
                R.string.usage_and_spend_chart_data_type_data,
                R.string.usage_and_spend_consumption_unit_data),
        VOICE("VOICE",
                R.drawable.ic_plan_phone,
                R.string.usage_and_spend_consumption_voice_title,
                R.string.usage_and_spend_consumption_usage_description,
                R.string.usage_and_spend_chart_data_type_voice,
                R.string.usage_and_spend_consumption_unit_voice),
        SMS("SMS",
                R.drawable.ic_plan_chat,
                R.string.usage_and_spend_consumption_sms_title,
                R.string.usage_and_spend_consumption_usage_description,
                R.string.usage_and_spend_chart_data_type_texts,
                R.string.usage_and_spend_consumption_unit_texts),
        /**
         * SPENDING has a null type string, so getConsumptionTypeByString never returns it; the
         * spend row uses the constant directly.
         */
        SPENDING(null,
                R.drawable.ic_fin_graph,
                R.string.usage_and_spend_consumption_spending_title,
                R.string.usage_and_spend_consumption_spend_description,
                0,
                R.string.usage_and_spend_consumption_unit_cost),
        /**
         * UNKNOWN holds 0 for every resource id, so it has no icon, title, description or unit of
         * its own, and the summary and history screens leave it out.
         */
        UNKNOWN("UNKNOWN",
                0,
                0,
                0,
                0,
                0);

        private final String type;
        private final int iconResource;
        private final int titleResource;
        private final int descriptionResource;
        /**
         * Chart label resource; it is 0 for SPENDING and UNKNOWN.
         */
        private final int consumptionTypeString;
        private final int consumptionUnit;

        ConsumptionType(String type,
                        int iconResource,
                        int titleResource,
                        int descriptionResource,
                        int consumptionTypeString,
                        int consumptionUnit) {

            this.type = type;
            this.iconResource = iconResource;
            this.titleResource = titleResource;
            this.descriptionResource = descriptionResource;
            this.consumptionTypeString = consumptionTypeString;
            this.consumptionUnit = consumptionUnit;
        }

        public int getIconResource() {
            return iconResource;
        }

        public int getTitleResource() {
            return titleResource;
        }

        public int getDescriptionResource() {
            return descriptionResource;
        }

        public int getConsumptionTypeStringResource() {
            return consumptionTypeString;
        }

        public int getConsumptionUnit() {
            return consumptionUnit;
        }

        /**
         * Matching is exact and case-sensitive, so a lower-case "data" gives UNKNOWN. typeString
         * must not be null, because equals is called on it. Since SPENDING.type is null and
         * equals(null) is false, the SPENDING check never matches.
         */
        static ConsumptionType getConsumptionTypeByString(String typeString) {
            if (typeString.equals(DATA.type)) {
                return DATA;
            }
            if (typeString.equals(VOICE.type)) {
                return VOICE;
            }
            if (typeString.equals(SMS.type)) {
                return SMS;
            }
            if (typeString.equals(SPENDING.type)) {
                return SPENDING;
            }
            return UNKNOWN;
        }

        boolean isData() {
            return this == DATA;
        }

        boolean isVoice() {
            return this == VOICE;
        }

        boolean isSms() {
            return this == SMS;
        }

        boolean isSpending() {
            return this == SPENDING;
        }
    }

    /**
     * Passed to the history screen under arg_history_type. Each constant carries the summary
     * card's button text, the history screen's title and its graph style: STACKED_COLUMN for
     * usage, FINANCIAL_LINE for spend.
     */
    public enum HistoryType {
        USAGE(R.string.usage_and_spend_see_all_usage_button,
                R.string.usage_and_spend_usage_history_title,
                GraphCustomView.GraphType.STACKED_COLUMN),
        SPEND(R.string.usage_and_spend_see_all_spending_button,
                R.string.usage_and_spend_spend_history_title,
                GraphCustomView.GraphType.FINANCIAL_LINE);

        private final int cardButtonText;
        private final int fragmentTitle;
        private final GraphCustomView.GraphType graphType;

        HistoryType(int cardButtonText, int fragmentTitle, GraphCustomView.GraphType graphType) {
            this.cardButtonText = cardButtonText;
            this.fragmentTitle = fragmentTitle;
            this.graphType = graphType;
        }

        public int getCardButtonText() {
            return cardButtonText;
        }

        public int getFragmentTitle() {
            return fragmentTitle;
        }

        public GraphCustomView.GraphType getGraphType() {
            return graphType;
        }
    }
}
