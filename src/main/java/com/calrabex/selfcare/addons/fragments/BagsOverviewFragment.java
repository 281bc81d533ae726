/*
 * Builds the add-ons overview in onCreateView. It starts an asynchronous BundleUtil request whose
 * callback appends one inflated line per readable active add-on, or an empty or error line, to the
 * list. The Data, Minutes and Texts entries navigate through MainActivity NAV ids, while
 * International replaces the content with BagsFragment directly.
 */
package com.calrabex.selfcare.addons.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.fragments.BaseFragment;
import com.calrabex.selfcare.models.ActiveBag;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.utils.BundleUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Add-ons overview: the names of the active add-ons as the server lists them and the ways to the Data,
 * Minutes, Texts and International add-on lists.
 */
public class BagsOverviewFragment extends BaseFragment {

    private static final String TAG = "BagsOverview";

    public BagsOverviewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bags_overview, container, false);
        setTitleRes(R.string.actionBar_title_bags);
        setBackNavigation();

        LinearLayout list = view.findViewById(R.id.bags_overview_active_list);
        BundleUtil.getInstance().getActivatedBundles(true, new BundleUtil.OnActivatedBundlesResponse() {
            @Override
            public void onActivatedBundlesReceived(JSONArray activated, boolean error) {
                // The answer can arrive after the fragment is detached; returning early avoids
                // getString and getApplication on a detached fragment.
                if (!isAdded()) return;
                for (int i = 0; i < activated.length(); i++) {
                    try {
                        // Each entry is parsed with the current currency mappings; an entry that
                        // fails is logged and skipped, and the rest are still listed.
                        ActiveBag bag = new ActiveBag(activated.getJSONObject(i), getApplication().getCurrencies());
                        addLine(inflater, list, bag.getName());
                    } catch (JSONException e) {
                        Log.e(TAG, "Cannot read activated bundle: " + e.getMessage());
                    }
                }
                // Checked after the loop, so both an empty answer and one whose entries all fail
                // to parse (e.g. 3 entries, 0 lines added) show the empty message.
                if (list.getChildCount() == 0) {
                    addLine(inflater, list, getString(R.string.nav_active_addons_empty));
                }
            }

            @Override
            public void onActivatedBundlesFailed(ResponseCode errorCode, String errorDescription) {
                // On failure the server's error description is shown as a line in the list.
                if (isAdded()) addLine(inflater, list, errorDescription);
            }
        });

        view.findViewById(R.id.bags_overview_data).setOnClickListener(v -> navigateTo(MainActivity.NAV_BAGS_DATA));
        view.findViewById(R.id.bags_overview_voice).setOnClickListener(v -> navigateTo(MainActivity.NAV_BAGS_VOICE));
        view.findViewById(R.id.bags_overview_sms).setOnClickListener(v -> navigateTo(MainActivity.NAV_BAGS_SMS));
        view.findViewById(R.id.bags_overview_international).setOnClickListener(v -> {
            // BagsFragment opens in International mode for this title (there is no NAV id for it).
            Bundle args = new Bundle();
            args.putInt("fragmentTitle", R.string.roam_inter_international_title);
            replaceContent(BagsFragment.class, args, true);
        });
        return view;
    }

    /**
     * Inflated with attachToRoot false and added explicitly, so the line takes the list's layout
     * params and addView runs exactly once.
     */
    private static void addLine(LayoutInflater inflater, LinearLayout list, String text) {
        TextView line = (TextView) inflater.inflate(R.layout.item_nav_line, list, false);
        line.setText(text);
        list.addView(line);
    }
}
