/*
 * Lists the add-on bundles a subscriber can buy in one category: texts, minutes, data, data binge,
 * roaming or international calling. The category comes from the "fragmentTitle" argument.
 * Recurring and one-off bundles are drawn in separate lists, and tapping one opens a purchase or
 * manage dialog. onCreateView maps the title to a BundleMode, an operation string and a header
 * text. Outside data binge it draws bundles cached in preferences when they exist, and otherwise
 * requests them through BundleUtil. Replies are cached, parsed into the bundles, dataBingeBags and
 * dataBingePromoBags fields, and drawn by reloadBundles or reloadDataBingeBags. Activated bundles
 * are kept in a map keyed by code, so bags the subscriber already holds show their renewal or
 * expiry time.
 */
package com.calrabex.selfcare.addons.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.dialogs.ActionDialogFragment;
import com.calrabex.selfcare.dialogs.BagsDialogFragment;
import com.calrabex.selfcare.dialogs.BaseDialogFragment;
import com.calrabex.selfcare.dialogs.DataBingeBagsDialogFragment;
import com.calrabex.selfcare.dialogs.NotEnoughMoneyDialogFragment;
import com.calrabex.selfcare.fragments.BaseFragment;
import com.calrabex.selfcare.helpers.ReturningAction;
import com.calrabex.selfcare.models.ActiveBag;
import com.calrabex.selfcare.models.Bag;
import com.calrabex.selfcare.models.CommonBag;
import com.calrabex.selfcare.models.CurrencyGroup;
import com.calrabex.selfcare.models.CurrencyMappings;
import com.calrabex.selfcare.models.DataBingeBag;
import com.calrabex.selfcare.models.Quota;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.utils.BundleUtil;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.calrabex.selfcare.utils.StringUtil;
import com.calrabex.selfcare.utils.Utils;
import com.calrabex.selfcare.view.AppHeader;
import com.calrabex.selfcare.view.MultilineView;
import com.calrabex.selfcare.view.QuotaIndicator;
import com.calrabex.selfcare.view.helper.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BagsFragment extends BaseFragment {
    /**
     * Static and reassigned in onCreateView for each category, so every instance shares it. The
     * last instance created sets the log tag and the screen name sent to analytics.
     */
    private static String TAG = "BagsFragment";
    /**
     * Compared case-insensitively with each bag's group name to keep only data binge bags in TIMER
     * mode.
     */
    private static final String DATA_BINGE_GROUP_NAME = "Data Binge";
    /**
     * Shown in the collapsible list at the top of the roaming screen. setupAdditionalInfo places
     * them three to a row.
     */
    private static final String[] ROAMING_COUNTRIES = {
            "Australia",
            "China",
            "Fiji",
            "Argentina",
            "Hong Kong",
            "Nauru",
            "Canada",
            "Indonesia",
            "Papua New Guinea",
            "Puerto Rico",
            "Japan",
            "Samoa",
            "USA",
            "Malaysia",
            "Tonga",
            "US Virgin Island",
            "Philippines",
            "Vanuatu",
            "France",
            "Saudi Arabia",
            "India",
            "Germany",
            "Singapore",
            "Vietnam",
            "Ireland",
            "South Korea",
            "American Samoa",
            "Italy",
            "Taiwan",
            "Qatar",
            "Spain",
            "Thailand",
            "Switzerland",
            "UK",
            "UAE",
            "South Africa"
    };
    /**
     * Shown in the collapsible list at the bottom of the international calling screen.
     */
    private static final String[] INTERNATIONAL_CALLING_COUNTRIES = {
            "China",
            "Hong Kong",
            "India",
            "UK",
            "USA",
            "Canada",
            "Singapore",
            "Thailand",
            "Belgium", "France", "Denmark", "Germany", "Italy", "Poland", "Portugal", "Spain", "Sweden",
    "South Korea", "Malaysia", "Bangladesh", "Ireland", "Netherlands", "South Africa", "Fiji"};

    /**
     * ACTIVATED is never picked from a title. It is only passed to dialogs for a bag already held
     * or a disabled data binge bag, and it skips the credit check. VOICE, SMS and DATA reach
     * CurrencyGroup.valueOf by name in reloadBundles, so those names must match CurrencyGroup
     * constants.
     */
    public enum BundleMode {
        VOICE, SMS, DATA, TIMER, ROAMING, INTERNATIONAL, ACTIVATED
    }

    /**
     * Used for roaming and international bundles. Names with no digit come first, then the rest in
     * case-insensitive name order. Example: "Pack 5", "asia", "Europe" sort to "asia", "Europe",
     * "Pack 5".
     */
    private class SpecialNameComparator implements Comparator<Bag> {
        // matches names containing at least one digit
        private static final String DIGIT_MATCHER = ".*\\d.*";

        @Override
        public int compare(Bag first, Bag second) {
            // Only the first name has a digit, so it goes after the second. The next line covers
            // the mirror case, and names that both have or both lack a digit fall through to name
            // order.
            if (first.getName().matches(DIGIT_MATCHER) && !second.getName().matches(DIGIT_MATCHER)) return 1;
            if (second.getName().matches(DIGIT_MATCHER) && !first.getName().matches(DIGIT_MATCHER)) return -1;

            return first.getName().compareToIgnoreCase(second.getName());
        }
    }

    /**
     * Used for every category except roaming and international. Bags are ordered by initial
     * charge, ascending, with each charge truncated to int before subtracting. So 4.99 and 4.50
     * compare equal and keep their parsed order, because Collections.sort is stable.
     */
    private class PriceComparator implements Comparator<Bag> {

        @Override
        public int compare(Bag o1, Bag o2) {
            return (int) o1.getInitialCharge() - (int) o2.getInitialCharge();
        }
    }

    /**
     * Root view inflated in onCreateView. Every later method and callback looks up child views
     * through it.
     */
    private View v;
    private BundleMode selectedMode;
    /**
     * Decides which periodic bags go into the recurrent list. It starts at MONTHLY, the buttons
     * switch it, and reloadBundles turns MONTHLY into DAYS_28 when 28-day bags exist.
     */
    private Bag.PeriodCycle periodCycle;
    /**
     * Either "get_available", "get_available_intl" or "data_binge". It selects the cache, the
     * server request and the parser used for the reply.
     */
    private String operation;
    /**
     * Null until a cached or received list has been parsed. onCreateView requests bundles from the
     * server only while it is still null.
     */
    public ArrayList<Bag> bundles;
    public ArrayList<DataBingeBag> dataBingeBags;
    public ArrayList<DataBingeBag> dataBingePromoBags;
    private ProgressBar updatingProgress;
    /**
     * Activated bags keyed by code. reloadBundles looks up each periodic bag here to decide
     * whether to draw it as held.
     */
    private Map<String, ActiveBag> activatedBundles;
    /**
     * Passed to NotEnoughMoneyDialogFragment. It stays NONE for the SMS and international
     * categories.
     */
    private ReturningAction.ReturningActionType returningActionType = ReturningAction.ReturningActionType.NONE;
    /**
     * Navigation target passed with returningActionType. It stays 0 for categories that do not set
     * it.
     */
    private int returningNavigationInMore = 0;
    private TextView extraHeaderText;
    private TextView headerText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads the title from the "fragmentTitle" argument and falls back to actionBar_title_bags.
     * That fallback has no case in onCreateView, so the fragment finishes. It is also called from
     * updateHeaderText and the click listeners, so it must keep returning the same value.
     */
    private int getTitleResourceId() {
        return (getArguments() != null)
                ? getArguments().getInt("fragmentTitle", R.string.actionBar_title_bags)
                : R.string.actionBar_title_bags;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_bags, container, false);
        int titleResourceId = -1;
        int headerTextResourceId;

        removeBackNavigation();

        // Must be set before getActivatedBundles, which shows this progress bar at once.
        updatingProgress = getMainActivity().getActionProgressBar();
        boolean refreshActivated = true;
        // Asks for a fresh list of activated bundles. The callback rebuilds activatedBundles and
        // redraws the lists when the reply arrives.
        getActivatedBundles(refreshActivated);

        extraHeaderText = v.findViewById(R.id.extra_header_bundles_text);
        headerText = v.findViewById(R.id.header_bundles_text);
        boolean showPlainTitle = false;
        // Default operation. The data binge, roaming and international cases below overwrite it.
        operation = "get_available";
        titleResourceId = getTitleResourceId();
        switch (titleResourceId) {
            case R.string.actionBar_title_bags_sms:
                TAG = "AddonsTexts";
                selectedMode = BundleMode.SMS;
                showPlainTitle = false;
                setBackNavigation();
                headerTextResourceId = R.string.bags_help_text_sms;
                break;
            case R.string.actionBar_title_bags_voice:
                TAG = "AddonsMintutes";
                selectedMode = BundleMode.VOICE;
                showPlainTitle = false;
                returningActionType = ReturningAction.ReturningActionType.BUY_ADD_ON;
                returningNavigationInMore = MainActivity.NAV_BAGS;
                setBackNavigation();
                headerTextResourceId = R.string.bags_help_text_voice;
                break;
            case R.string.actionBar_title_bags_data:
                TAG = "AddonsData";
                selectedMode = BundleMode.DATA;
                returningActionType = ReturningAction.ReturningActionType.BUY_ADD_ON;
                returningNavigationInMore = MainActivity.NAV_BAGS;
                showPlainTitle = false;
                setBackNavigation();
                headerTextResourceId = R.string.bags_help_text_data;
                break;
            // Data binge gets a plain title and no back navigation. A header resource of 0 means
            // no header is set here; the header comes from the server or from an error.
            case R.string.actionBar_title_bags_data_binge:
                TAG = "DataBinge";
                selectedMode = BundleMode.TIMER;
                returningActionType = ReturningAction.ReturningActionType.BUY_DATA_BINGE;
                showPlainTitle = true;
                operation = "data_binge";
                headerTextResourceId = 0;
                break;

            case R.string.roam_inter_roaming_title:
                TAG = "AddonsRoaming";
                selectedMode = BundleMode.ROAMING;
                returningActionType = ReturningAction.ReturningActionType.BUY_ADD_ON;
                returningNavigationInMore = MainActivity.NAV_ROAMING;
                operation = "get_available_intl";
                showPlainTitle = false;
                // Roaming countries go in the top block, which the user can expand and collapse.
                setupAdditionalInfo(R.string.roam_inter_roaming_additional_title, ROAMING_COUNTRIES, false);

                setBackNavigation();
                headerTextResourceId = R.string.roam_inter_roaming_text;
                break;
            case R.string.roam_inter_international_title:
                TAG = "AddonsInternational";
                selectedMode = BundleMode.INTERNATIONAL;
                operation = "get_available_intl";
                showPlainTitle = false;
                setupAdditionalInfo(R.string.roam_inter_international_additional_title, INTERNATIONAL_CALLING_COUNTRIES, true);
                setBackNavigation();
                headerTextResourceId = R.string.roam_inter_international_text;
                break;
            default:
                // An unknown title ends the fragment before any listener or request is set up. The
                // inflated view is still returned, as the method must return one.
                finish();
                return v;
        }

        sendScreenToAnalytics(TAG);

        // Matches the monthly button, which is selected two steps below.
        periodCycle = Bag.PeriodCycle.MONTHLY;

        switch (selectedMode) {
            case INTERNATIONAL:
            case ROAMING:
            case TIMER:
                // These three modes have no one-off section heading.
                v.findViewById(R.id.one_off_bags_text).setVisibility(View.GONE);
                break;
            default:
                break;
        }

        final Button bundleWeekly = v.findViewById(R.id.bundleWeekly);
        final Button bundleMonthly = v.findViewById(R.id.bundleMonthly);

        bundleMonthly.setSelected(true);

        bundleWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the button that is already selected does nothing, so the lists are not
                // redrawn.
                if (v.isSelected()) return;

                bundleWeekly.setSelected(true);
                bundleMonthly.setSelected(false);
                periodCycle = Bag.PeriodCycle.WEEKLY;
                try {
                    reloadBundles();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });

        bundleMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) return;

                bundleMonthly.setSelected(true);
                bundleWeekly.setSelected(false);
                // reloadBundles relabels this button with the 28-days string when 28-day bags
                // exist. Its label therefore decides whether it stands for MONTHLY or DAYS_28.
                periodCycle = getString(R.string.period_cycle_monthly).equals(bundleMonthly.getText())
                        ? Bag.PeriodCycle.MONTHLY : Bag.PeriodCycle.DAYS_28;
                try {
                    reloadBundles();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });

        AppHeader bundlesTitle = v.findViewById(R.id.bundlesTitle);

        // The data binge title is shown as is. Other categories format their title into
        // bundles_category_title.
        if (showPlainTitle) {
            bundlesTitle.setText(getString(titleResourceId));
        } else {
            bundlesTitle.setText(getString(R.string.bundles_category_title, getString(titleResourceId)));
        }

        setTitleRes(titleResourceId);

        String headerMessage = null;

        // Builds the activated map from preferences right away, so the first draw below can mark
        // held bags before the network reply arrives.
        fetchActivatedBundles(null);

        if (headerTextResourceId != 0) {
            headerMessage = getString(headerTextResourceId);
        }

        boolean triggerAvailableBundles = true;

        // Only these two operations have a cache. For data binge, bundles stays null at this
        // point, so a request is made below.
        if ("get_available".equals(operation)) {
            handleBundles(headerMessage, PreferencesUtil.loadBundles());
        } else if ("get_available_intl".equals(operation)) {
            // This overload also asks the server again when the cached roaming or international
            // list was not saved today.
            handleBundles(headerMessage, PreferencesUtil.loadRoamInterBundles(), PreferencesUtil.loadRoamInterBundlesLastUpdate());
        }

        // cached bundles are shown directly; data binge bags are always requested
        if (!"data_binge".equals(operation) && bundles != null) {
            triggerAvailableBundles = false;
        }

        // While waiting, only the spinner shows. onAvailableBundlesReceived hides it and draws the
        // lists.
        if (triggerAvailableBundles) {
            v.findViewById(R.id.bundlesProgressBar).setVisibility(View.VISIBLE);
            v.findViewById(R.id.bundleListOneOffWrapper).setVisibility(View.GONE);
            v.findViewById(R.id.bundleListRecurrentWrapper).setVisibility(View.GONE);

            getAvailableBundles();

        } else {
            try {
                v.findViewById(R.id.bundlesProgressBar).setVisibility(View.GONE);
                // Draws the cached list straight into the freshly inflated containers. Nothing
                // needs clearing yet.
                reloadBundles(bundles);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        onHiddenChanged(false);

        return v;
    }

    /**
     * Fills one collapsible country block with a text view per country, three to a row. The top
     * block is used when wrapOnBottom is false and the bottom block when it is true. The two
     * branches differ only in view ids. The wrapper is made visible, and tapping it toggles the
     * list.
     */
    private void setupAdditionalInfo(int title,
                                     String[] countryArray,
                                     boolean wrapOnBottom)
    {
        if (wrapOnBottom == false) {
            TextView infoTitle = v.findViewById(R.id.additionalInfoTitle);
            infoTitle.setText(title);

            LayoutInflater inflater = LayoutInflater.from(getContext());

            MultilineView infoLines = v.findViewById(R.id.additionalInfoText);
            infoLines.setMaxViewsInRow(3);
            for (String country : countryArray) {
                // Inflated without attaching, so the view takes the parent's layout params while
                // MultilineView.addItem adds it.
                TextView countryView = (TextView) inflater.inflate(
                        R.layout.custom_info_detail_text, infoLines, false);
                countryView.setText(country);
                infoLines.addItem(countryView);
            }

            View dropDownIcon = v.findViewById(R.id.dropDownIcon);

            ViewGroup infoWrapper =  v.findViewById(R.id.additionalInfoWrapper);
            infoWrapper.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The list expands when it is currently gone and collapses otherwise.
                            // Its first state comes from the layout.
                            expandHeaderView(infoLines,
                                    dropDownIcon,
                                    infoLines.getVisibility() == View.GONE);
                        }
                    }
            );

            infoWrapper.setVisibility(View.VISIBLE);
        } else {
            TextView infoTitle = v.findViewById(R.id.additionalInfoTitleBottom);
            infoTitle.setText(title);

            LayoutInflater inflater = LayoutInflater.from(getContext());

            MultilineView infoLines = v.findViewById(R.id.additionalInfoTextBottom);
            infoLines.setMaxViewsInRow(3);
            for (String country : countryArray) {
                TextView countryView = (TextView) inflater.inflate(
                        R.layout.custom_info_detail_text, infoLines, false);
                countryView.setText(country);
                infoLines.addItem(countryView);
            }

            View dropDownIcon = v.findViewById(R.id.dropDownIconBottom);

            ViewGroup infoWrapper =  v.findViewById(R.id.additionalInfoWrapperBottom);
            infoWrapper.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            expandHeaderView(infoLines,
                                    dropDownIcon,
                                    infoLines.getVisibility() == View.GONE);
                        }
                    }
            );

            infoWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the list and rotates the arrow to 180 degrees when it opens, back to 0 when
     * it closes.
     */
    private void expandHeaderView(View expandedView, View toggleIcon, boolean expand) {
        expandedView.setVisibility(expand ? View.VISIBLE : View.GONE);
        toggleIcon.animate().rotation(expand ? 180f : 0f).start();
    }

    /**
     * Only SMS and voice have a 28-day variant of the help text. Other categories keep whatever
     * header they already show.
     */
    private void updateHeaderText(List<Bag> bundles) {
        boolean contains28DaysBundles = contains28Days(bundles);
        switch (getTitleResourceId()) {
            case R.string.actionBar_title_bags_sms:
                headerText.setText(contains28DaysBundles
                        ? R.string.bags_help_text_sms_28 : R.string.bags_help_text_sms);
                break;
            case R.string.actionBar_title_bags_voice:
                headerText.setText(contains28DaysBundles
                        ? R.string.bags_help_text_voice_28 : R.string.bags_help_text_voice);
                break;
            default:
                break;
        }
    }

    /**
     * Data and voice navigate through MainActivity ids. International calling opens another
     * BagsFragment whose arguments carry the international title, so onCreateView takes the
     * INTERNATIONAL case.
     */
    private void loadBundleCategoryButtons() {
        View buttonBundlesData = v.findViewById(R.id.buttonBundlesData);
        View buttonBundlesVoice = v.findViewById(R.id.buttonBundlesVoice);
        View buttonInternationalCalling = v.findViewById(R.id.buttonInternationalCalling);

        buttonBundlesData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(MainActivity.NAV_BAGS_DATA);
            }
        });

        buttonBundlesVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(MainActivity.NAV_BAGS_VOICE);
            }
        });

        buttonInternationalCalling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putInt("fragmentTitle", R.string.roam_inter_international_title);
                replaceContent(BagsFragment.class, args, true);
            }
        });
    }

    /**
     * Builds the activated bundles map from the given JSON, or from the
     * saved preferences when no JSON is given.
     *
     * @param activatedBundlesJson the current Subscriber's Activated Bundles
     */
    private void fetchActivatedBundles(JSONArray activatedBundlesJson) {
        ActiveBag activeBag;
        JSONArray bundlesJson = activatedBundlesJson;

        if (bundlesJson == null) {
            bundlesJson = PreferencesUtil.loadActivatedBundles();
        }

        // Every entry is parsed with the app's currency mappings, whether it came from the reply
        // or from preferences.
        int length = bundlesJson.length();

        // A new map replaces the old one, so a code missing from this JSON is no longer treated as
        // held.
        activatedBundles = new HashMap<>();

        for (int i = 0; i < length; i++) {
            try {
                activeBag = new ActiveBag(bundlesJson.getJSONObject(i), getApplication().getCurrencies());
                // Keyed by code. If two entries share a code, the later one wins.
                activatedBundles.put(activeBag.getCode(), activeBag);
            } catch (JSONException e) {
                // A malformed entry is logged and skipped, and the remaining entries still load.
                Log.e(TAG, "Cannot load activated bundles: " + e.getMessage());
            }
        }
    }

    /**
     * Shows the action progress bar while the request runs. When reloadData is true, a successful
     * reply also clears and redraws the lists. A failure shows a toast and leaves the current map
     * unchanged.
     */
    protected void getActivatedBundles(final boolean reloadData) {
        updatingProgress.setVisibility(View.VISIBLE);
        BundleUtil.getInstance().getActivatedBundles(reloadData, new BundleUtil.OnActivatedBundlesResponse() {
            @Override
            public void onActivatedBundlesReceived(JSONArray array, boolean error) {
                // Saved before the isAdded check, so preferences get the new list even if the
                // fragment has detached. The next fetchActivatedBundles(null) will read it.
                PreferencesUtil.saveActivatedBundles(array);

                // Once detached, views and getActivity are no longer usable, so nothing else runs.
                if (!isAdded()) return;

                updatingProgress.setVisibility(View.GONE);

                fetchActivatedBundles(array);

                try {
                    if (reloadData) reloadBundles();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onActivatedBundlesFailed(ResponseCode errorCode, String errorDescription) {
                if (!isAdded()) return;

                updatingProgress.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Oops, could not refresh activated Add-Ons", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Requests bundles for the current operation. For the two cacheable operations, the regular
     * items are saved, but promo items and data binge replies are not. For roaming and
     * international, the save time is also stored, and handleBundles compares it with today on the
     * next start.
     */
    protected void getAvailableBundles() {

        BundleUtil.getInstance().getAvailableBundles(getApplication().getCurrencies(), this.operation, new BundleUtil.OnAvailableBundlesResponse() {
            @Override
            public void onAvailableBundlesReceived(String extraHeader,
                                                   JSONArray promoItems,
                                                   String header,
                                                   JSONArray items) {
                if ("get_available".equals(operation)) {
                    PreferencesUtil.saveBundles(items.toString());

                } else if ("get_available_intl".equals(operation)) {
                    PreferencesUtil.saveRoamInterBundles(items.toString());

                    PreferencesUtil.saveRoamInterBundlesLastUpdate(new Date().getTime());
                }

                // The cache is written first, so a reply that arrives after detaching still
                // updates preferences.
                if (!isAdded()) return;

                v.findViewById(R.id.bundlesProgressBar).setVisibility(View.GONE);
                try {
                    // Promo bags are parsed before the regular ones. reloadBundles then clears
                    // both containers and draws from the newly parsed fields.
                    handlePromoBundles(extraHeader, promoItems);
                    handleBundles(header, items);
                    reloadBundles();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAvailableBundlesFailed(ResponseCode errorCode, String errorDescription) {
                if (!isAdded()) return;

                v.findViewById(R.id.bundlesProgressBar).setVisibility(View.GONE);

                // For data binge, location and Wi-Fi errors are explained in the header, and any
                // other error changes nothing on screen. Other operations show the server's
                // description in a toast.
                if ("data_binge".equals(operation)) {
                    switch (errorCode) {
                        case LOCATION_NOT_ALLOWED:
                            headerText.setText(R.string.bundles_binge_header_location_error);
                            break;

                        case WIFI_NOT_ALLOWED:
                            headerText.setText(R.string.bundles_binge_header_wifi_error);
                            break;
                        default:
                    }
                } else {
                    Toast.makeText(getActivity(), errorDescription, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Parses the cached list, then asks the server again when lastUpdate is not today. When
     * nothing is cached, json is null and no request is made here. bundles then stays unset, and
     * onCreateView makes the request instead, so it is sent only once.
     */
    private void handleBundles(String header, JSONArray json, long lastUpdate) {

        handleBundles(header, json);

        if (!DateUtil.isToday(lastUpdate) && json != null) {
            getAvailableBundles();
        }
    }

    private void handleBundles(String header, JSONArray json) {

        // An empty header leaves the header view as it was instead of clearing it.
        if (!StringUtil.isEmpty(header)) {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(header);
        }

        // A null array keeps the previously parsed lists and leaves bundles null on first use.
        if (json == null) return;

        CurrencyMappings mappings = getApplication().getCurrencies();

        // Both lists are replaced on each call. Only the one matching the operation is filled, so
        // in data binge mode bundles becomes an empty, non-null list.
        bundles = new ArrayList<>();
        dataBingeBags = new ArrayList<>();

        Bag bag;
        DataBingeBag dataBingeBag;
        int length = json.length();

        for (int i = 0; i < length; i++) {
            try {
                if ("data_binge".equals(operation)) {
                    dataBingeBag = new DataBingeBag(json.getJSONObject(i));
                    dataBingeBags.add(dataBingeBag);
                } else {
                    bag = new Bag(json.getJSONObject(i), mappings);
                    bundles.add(bag);
                }
            } catch (JSONException je) {
                // A malformed entry is skipped, and the rest are still listed.
                je.printStackTrace();
            }
        }

        // Roaming and international sort by name with digit-free names first. Every other category
        // sorts by price.
        Comparator<Bag> comparator = selectedMode == BundleMode.INTERNATIONAL || selectedMode == BundleMode.ROAMING
                ? new SpecialNameComparator() : new PriceComparator();

        Collections.sort(bundles, comparator);
    }

    private void handlePromoBundles(String extraHeader, JSONArray json) {
        // The promo view and its header are hidden and dataBingePromoBags cleared first, so after a
        // null or empty promo array a promo shown before is not drawn again.
        extraHeaderText.setVisibility(View.GONE);
        v.findViewById(R.id.promo_bag_item).setVisibility(View.GONE);
        dataBingePromoBags = null;
        // With no promo items, the promo stays hidden and dataBingePromoBags stays null, so
        // reloadDataBingeBags draws no promo.
        if (json == null) return;
        if (json.length() == 0) return;

        // The promo header shows only when the server sent a non-empty one.
        if (!StringUtil.isEmpty(extraHeader)) {
            extraHeaderText.setVisibility(View.VISIBLE);
            extraHeaderText.setText(extraHeader);
        }

        View bagView = v.findViewById(R.id.promo_bag_item);
        bagView.setVisibility(View.VISIBLE);

        dataBingePromoBags = new ArrayList<>();

        DataBingeBag dataBingeBag;
        int length = json.length();

        for (int i = 0; i < length; i++) {
            try {
                dataBingeBag = new DataBingeBag(json.getJSONObject(i));
                dataBingePromoBags.add(dataBingeBag);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }
    

    /**
     * Clears both lists and shows the empty text for the recurrent list, then redraws for the
     * current operation. The overload below only appends rows, so every redraw after the first
     * must go through this method or rows would repeat.
     */
    public void reloadBundles() throws JSONException {
        ((LinearLayout) v.findViewById(R.id.one_off_bags)).removeAllViews();
        ((LinearLayout) v.findViewById(R.id.recurrent_bags)).removeAllViews();
        // Stays visible until a periodic bag of the selected cycle is added.
        v.findViewById(R.id.recurrent_bags_empty_text).setVisibility(View.VISIBLE);

        if ("data_binge".equals(this.operation)) {
            reloadDataBingeBags();
        } else {
            reloadBundles(bundles);
        }
    }

    /**
     * Appends a row for each bag that matches the current category, then sets the header for the
     * no-plan and no-bundles cases. requireActivity is called before the null check, so it throws
     * if the fragment is no longer attached.
     */
    public void reloadBundles(ArrayList<Bag> bundles) throws JSONException {
        boolean bundlesAvailable = false;

        LayoutInflater layoutInflater = requireActivity().getLayoutInflater();

        if (bundles == null) return;

        // When any periodic bag is 28-day, a MONTHLY selection becomes DAYS_28 and the monthly
        // button is relabeled. A WEEKLY selection is kept. Example: periodic bags WEEKLY and
        // DAYS_28 with MONTHLY selected give DAYS_28 and a button showing the 28-days string.
        if (contains28Days(bundles)) {
            if (periodCycle == Bag.PeriodCycle.MONTHLY) {
                periodCycle = Bag.PeriodCycle.DAYS_28;
            }

            ((Button) v.findViewById(R.id.bundleMonthly)).setText(getString(R.string.period_cycle_28days));
        }

        // Runs after the check above, so the help text matches the 28-day state just computed.
        updateHeaderText(bundles);

        for (Bag bag : bundles) {
            ViewGroup bundleView;

            // The bag is skipped unless it matches the category. Roaming and international need a
            // group name exactly equal to the mode name. TIMER needs the "Data Binge" group,
            // ignoring case. VOICE, SMS and DATA need an included currency group of the same name,
            // so a data bag that also includes minutes shows under both data and voice.
            if ((selectedMode != BundleMode.INTERNATIONAL && selectedMode != BundleMode.ROAMING) ?
                    (selectedMode == BundleMode.TIMER ?
                            !DATA_BINGE_GROUP_NAME.equalsIgnoreCase(bag.getGroupName()) :
                            !bag.containsCurrencyGroup(CurrencyGroup.valueOf(selectedMode.name()))) :
                    !selectedMode.name().equals(bag.getGroupName())) {
                // filter out bundles
                continue;
            }

            // Data binge rows show only the charge and the name. setBagView adds no quota rows in
            // TIMER mode.
            if (selectedMode == BundleMode.TIMER) {
                bundleView = (ConstraintLayout) layoutInflater.inflate(R.layout.fragment_binge_item, null);
                ((TextView) bundleView.findViewById(R.id.amount)).setText(bag.getFormattedInitialCharge());
                ((TextView) bundleView.findViewById(R.id.name)).setText(bag.getName());
                setBagView(bundleView, bag);
            } else {
                bundleView = (LinearLayout) layoutInflater.inflate(R.layout.fragment_product_addon_item, null);

                // A periodic bag the subscriber already holds is drawn from its ActiveBag. It is
                // marked selected, and passing the active bag makes a tap open the manage dialog
                // in ACTIVATED mode.
                if (bag.isPeriodic() && activatedBundles.get(bag.getCode()) != null) {
                    final ActiveBag activeBag = activatedBundles.get(bag.getCode());

                    // Falls back to the periodic charge when the active bag has an empty initial
                    // charge.
                    SpannableString priceString = activeBag.getFormattedInitialCharge();
                    ((TextView) bundleView.findViewById(R.id.amount)).setText(priceString.length() != 0 ?
                            priceString : activeBag.getFormattedPeriodicCharge());
                    if (activeBag.getExpiryDate() != null) {
                        // The remaining time fills the "renews in" text for periodic bags and the
                        // "expires in" text otherwise.
                        String validity = Utils.getFormattedRemainingTime(this.getContext(), activeBag.getExpiryDate());
                        ((TextView) bundleView.findViewById(R.id.validity)).setText(getString(activeBag.isPeriodic() ? R.string.bundles_renews_in : R.string.bundles_expires_in, validity));
                    }

                    bundleView.setSelected(true);

                    setBagView(bundleView, activeBag);

                } else {
                    ((TextView) bundleView.findViewById(R.id.amount))
                            .setText(bag.getFormattedInitialCharge());

                    TextView validityView = bundleView.findViewById(R.id.validity);
                    if (this.selectedMode != BundleMode.TIMER) {
                        validityView
                                .setText((bag.isPeriodic() ? "every " : " ") + bag.getRenewalPeriod());
                    } else {
                        validityView.setVisibility(View.GONE);
                    }
                    bundleView.setSelected(false);
                    setBagView(bundleView, bag);
                }
            }


            // A periodic bag of the selected cycle goes into the recurrent list and hides its
            // empty text. A one-off bag goes into the one-off list. A periodic bag of another
            // cycle is not added, but the recurrent section still appears, so with WEEKLY selected
            // and only monthly bags the empty text shows.
            if (bag.isPeriodic() && bag.getPeriodCycle() == periodCycle) {
                ((LinearLayout) v.findViewById(R.id.recurrent_bags)).addView(bundleView);
                v.findViewById(R.id.bundleListRecurrentWrapper).setVisibility(View.VISIBLE);
                v.findViewById(R.id.recurrent_bags_empty_text).setVisibility(View.GONE);
            } else if (!bag.isPeriodic()) {
                ((LinearLayout) v.findViewById(R.id.one_off_bags)).addView(bundleView);
                v.findViewById(R.id.bundleListOneOffWrapper).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.bundleListRecurrentWrapper).setVisibility(View.VISIBLE);
            }

            // Set for every bag that passed the category filter, even one left out because of its
            // cycle, so no dialog appears in that case.
            bundlesAvailable = true;
        }

        // For voice, SMS and data, a subscriber without a tariff plan sees the no-active-plan
        // header, and this takes precedence over the no-bundles message.
        if (selectedMode != BundleMode.INTERNATIONAL
                && selectedMode != BundleMode.ROAMING
                && selectedMode != BundleMode.TIMER
                && !PreferencesUtil.loadSubscriberProfile().getTariffInfo().isTariffPlan()) {
            headerText.setText(R.string.bundles_no_active_plan);
        } else if (!bundlesAvailable) {
            // nothing was listed
            showNoAvailableAddOnsDialog();
        }
    }

    /**
     * Returns before drawing anything until a data binge reply has been parsed. Each promo bag
     * fills the same fixed item view, so with several promo bags the last one's texts win. Regular
     * bags each get an inflated row in the one-off list.
     */
    public void reloadDataBingeBags() {
        if (dataBingeBags == null) return;

        LayoutInflater layoutInflater = requireActivity().getLayoutInflater();

        boolean bundlesAvailable = false;

        if (dataBingePromoBags != null) {
            for (DataBingeBag dataBingeBag : dataBingePromoBags) {
                ViewGroup bundleView;

                bundleView = v.findViewById(R.id.free_data_binge_item);

                // The amount shows only for a charge above zero. Otherwise the amount view keeps
                // its layout state.
                if (dataBingeBag.getCharge() > 0) {
                    TextView freeDataAmount = v.findViewById(R.id.free_data_binge_amount);
                    freeDataAmount.setVisibility(View.VISIBLE);
                    freeDataAmount.setText(dataBingeBag.getFormattedCharge());
                }

                if (!StringUtil.isEmpty(dataBingeBag.getExtraHeader())) {
                    TextView extraHeader = v.findViewById(R.id.extra_header_bundles_text);
                    extraHeader.setVisibility(View.VISIBLE);
                    extraHeader.setText(dataBingeBag.getExtraHeader());
                }

                ((TextView) v.findViewById(R.id.free_data_binge_title)).setText(Html.fromHtml(dataBingeBag.getName()));
                ((TextView) v.findViewById(R.id.free_data_binge_subtitle)).setText(Html.fromHtml(
                        "<b>" + dataBingeBag.getDuration() + "</b> " + dataBingeBag.getLabel()));

                // A disabled promo gets the disabled icon and no click listener, and the item is
                // made non-clickable.
                if (dataBingeBag.isDisabled()) {
                    ((ImageView) v.findViewById(R.id.free_data_binge_icon)).setImageResource(R.drawable.ic_free_data_binge_sun_disabled);
                    bundleView.setEnabled(false);
                    bundleView.setClickable(false);
                } else {
                    setDataBingeBagClickListener(bundleView, dataBingeBag);
                }

                bundlesAvailable = true;
            }
        }

        if (dataBingeBags != null) {
            for (DataBingeBag dataBingeBag : dataBingeBags) {
                ViewGroup bundleView = (ConstraintLayout)
                        layoutInflater.inflate(R.layout.fragment_binge_item, null);
                ((TextView) bundleView.findViewById(R.id.amount))
                        .setText(dataBingeBag.getFormattedCharge());
                ((TextView) bundleView.findViewById(R.id.name))
                        .setText(dataBingeBag.getName());

                // Regular bags are always given a listener, and setDataBingeBagClickListener
                // treats a disabled one as ACTIVATED.
                setDataBingeBagClickListener(bundleView, dataBingeBag);

                ((LinearLayout) v.findViewById(R.id.one_off_bags)).addView(bundleView);
                v.findViewById(R.id.bundleListOneOffWrapper).setVisibility(View.VISIBLE);

                bundlesAvailable = true;
            }
        }

        // no promo or regular data binge bags were listed
        if (!bundlesAvailable) {
            showNoAvailableAddOnsDialog();
        }
    }

    /**
     * Always sets the no-bundles header. Only data binge also shows a dialog the user cannot
     * dismiss by cancelling. The tag lookup keeps repeated redraws from stacking several copies of
     * it.
     */
    private void showNoAvailableAddOnsDialog() {
        headerText.setText(R.string.bundles_no_available_bundles);
        if (selectedMode == BundleMode.TIMER) {
            if (getHostFragmentManager().findFragmentByTag("ActionDialogFragment") == null) {
                ActionDialogFragment actionDialogFragment =
                        new ActionDialogFragment(
                                R.drawable.ic_alert,
                                0,
                                R.string.data_binge_unavailable_dialog_message,
                                R.string.data_binge_unavailable_dialog_cancel_button,
                                R.string.data_binge_unavailable_dialog_confirm_button);
                actionDialogFragment.setCancelable(false);
                BaseDialogFragment.showDialog(this.getHostFragmentManager(),
                        actionDialogFragment,
                        "ActionDialogFragment");
            }
        }
    }

    /**
     * Only periodic bags count, so a list of one-off 28-day bags, or an empty list, gives false.
     */
    protected boolean contains28Days(List<Bag> bags) {
        for (Bag b : bags) {
            if (b.isPeriodic() && Bag.PeriodCycle.DAYS_28.equals(b.getPeriodCycle())) {
                return true;
            }
        }

        return false;
    }


    /**
     * Outside TIMER mode, adds one quota row for each included quota whose group is not OTHER.
     * Each row has an indicator colored by group and text made of the display amount, a space and
     * the currency name, e.g. "5" and "GB" give "5 GB". The click listener is set either way.
     */
    private void setBagView(ViewGroup bagView, CommonBag bagItem) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        if (selectedMode != BundleMode.TIMER) {
            LinearLayout quotaWrapper = bagView.findViewById(R.id.product_quota_wrapper);

            List<Quota> quotaList = bagItem.getIncludedQuota();

            for (int i = 0, l = quotaList.size(); i < l; i++) {
                Quota q = quotaList.get(i);

                CurrencyGroup currencyGroup = q.getCurrencyGroup();
                if (currencyGroup != CurrencyGroup.OTHER) {
                    String currencyName = q.getCurrencyName();
                    String displayedQuota = q.getDisplayAmount() + " " + currencyName;
                    View includedQuotaView = inflater.inflate(R.layout.custom_quota_item, null);
                    ((QuotaIndicator) includedQuotaView.findViewById(R.id.quota_icon))
                            .setColor(currencyGroup);
                    ((TextView) includedQuotaView.findViewById(R.id.quota_text))
                            .setText(displayedQuota);
                    quotaWrapper.addView(includedQuotaView);
                }
            }
        }

        setBagClickListener(bagView, bagItem);
    }

    private void setBagClickListener(ViewGroup bagView,
                                     final CommonBag bagItem)
    {
        // An ActiveBag opens the dialog in ACTIVATED mode and skips the credit check. Any other
        // bag uses the screen's mode.
        BundleMode bundleMode =
                bagItem instanceof ActiveBag ? BundleMode.ACTIVATED : selectedMode;

        final LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Full width with a top card margin. The rows are inflated without a parent, so these are
        // the only layout params they get.
        LinearLayout.LayoutParams layoutParam =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(0,
                getResources().getDimensionPixelSize(R.dimen.card_margin), 0 , 0);
        bagView.setLayoutParams(layoutParam);

        bagView.setOnClickListener(
                v -> {
                    // Uses the unrounded balance, or 0 when the account service or its accounts
                    // are not loaded. With 0, any bag with a positive charge leads to the
                    // not-enough-credit dialog.
                    float subscriberCredit =
                            getApplication().getAccountService() != null
                                    && getApplication().getAccountService().getAccounts() != null
                                    ? getApplication().getAccountService().
                                    getAccounts().getMonetarySummary().getNotRoundedBalance()
                                    : 0;

                    // Example: a charge of 10 against a balance of 7.5 opens
                    // NotEnoughMoneyDialogFragment. It is given the returning action, navigation
                    // id and title so the user can come back to this category after topping up.
                    if (bundleMode != BundleMode.ACTIVATED
                            && ((Bag)bagItem).getInitialCharge() > subscriberCredit) {
                        NotEnoughMoneyDialogFragment notEnoughCreditDialogFragment =
                                new NotEnoughMoneyDialogFragment(R.string.not_enough_credit_bundle,
                                        returningActionType,
                                        returningNavigationInMore,
                                        getTitleResourceId());
                        BaseDialogFragment.showDialog(this.getHostFragmentManager(), notEnoughCreditDialogFragment, "NotEnoughMoneyDialogFragment");
                    } else {
                        final BagsDialogFragment dialog =
                                new BagsDialogFragment(
                                        bagItem, bundleMode, inflater, selectedMode);
                        dialog.setOnActionListener(
                                (deactivated) -> {
                                    // After a deactivation the code is dropped from the
                                    // activated map. Activated bundles are then refetched, and the
                                    // lists are redrawn.
                                    if (deactivated)
                                        activatedBundles.remove(bagItem.getCode());
                                    // Refetches activated bundles with reloadData set, so the
                                    // lists are cleared and redrawn from the fresh map.
                                    getActivatedBundles(true);
                                });
                        BaseDialogFragment.showDialog(this.getHostFragmentManager(), dialog, "BagsDialogFragment");
                    }
                }
        );
    }


    /**
     * A disabled data binge bag is passed as ACTIVATED, which skips the credit check. After the
     * dialog reports an action, the available data binge bags are requested again rather than the
     * activated ones.
     */
    private void setDataBingeBagClickListener(ViewGroup bagView,
                                              final DataBingeBag bagItem) {
        BundleMode bundleMode =
                bagItem.isDisabled() ? BundleMode.ACTIVATED : selectedMode;

        final LayoutInflater inflater = requireActivity().getLayoutInflater();

        LinearLayout.LayoutParams layoutParam =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(0,
                getResources().getDimensionPixelSize(R.dimen.card_margin), 0 , 0);
        bagView.setLayoutParams(layoutParam);

        bagView.setOnClickListener(
                v -> {
                    float subscriberCredit =
                            getApplication().getAccountService() != null
                                    && getApplication().getAccountService().getAccounts() != null
                                    ? getApplication().getAccountService().
                                    getAccounts().getMonetarySummary().getNotRoundedBalance()
                                    : 0;

                    // Compared against the same balance as regular bags, which is 0 when accounts
                    // are not loaded.
                    if (bundleMode != BundleMode.ACTIVATED && bagItem.getCharge() > subscriberCredit) {
                        NotEnoughMoneyDialogFragment notEnoughCreditDialogFragment =
                                new NotEnoughMoneyDialogFragment(R.string.not_enough_credit_bundle,
                                        returningActionType,
                                        returningNavigationInMore,
                                        getTitleResourceId());
                        BaseDialogFragment.showDialog(this.getHostFragmentManager(), notEnoughCreditDialogFragment, "NotEnoughMoneyDialogFragment");
                    } else {
                        DataBingeBagsDialogFragment dialog =
                                new DataBingeBagsDialogFragment(bagItem, bundleMode, inflater, selectedMode);
                        dialog.setOnActionListener(
                                (deactivated) -> {
                                    if (deactivated)
                                        activatedBundles.remove(bagItem.getId());
                                    getAvailableBundles();
                                });
                        BaseDialogFragment.showDialog(this.getHostFragmentManager(), dialog, DataBingeBagsDialogFragment.TAG);
                    }
                }
        );
    }

    /**
     * Rebuilds the text with each URLSpan replaced by a URLSpanNoUnderline over the same range and
     * with the same URL, so the links still open but are drawn without an underline.
     */
    private void stripUnderlines(TextView textView) {
        Spannable spannable = new SpannableString(textView.getText());

        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);

            spannable.removeSpan(span);

            span = new URLSpanNoUnderline(span.getURL());

            spannable.setSpan(span, start, end, 0);
        }

        textView.setText(spannable);
    }

    /**
     * A link span that keeps the default link styling except the underline.
     */
    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass sets the link color and the underline first, so the underline is
            // turned off afterwards to override it.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

    }
}
