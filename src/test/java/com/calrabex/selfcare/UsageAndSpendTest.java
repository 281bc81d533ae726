package com.calrabex.selfcare;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Dialog;

import androidx.fragment.app.Fragment;

import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.activities.SplashScreen;
import com.calrabex.selfcare.fragments.MoreFragment;
import com.calrabex.selfcare.plans.fragments.PlanDetailFragment;
import com.calrabex.selfcare.usage_and_spend.fragments.UsageAndSpendHistoryFragment;
import com.calrabex.selfcare.usage_and_spend.fragments.UsageAndSpendSummaryFragment;
import com.calrabex.selfcare.view.ChartCustomView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job J9: usage and spend summary and its two history charts. */
public class UsageAndSpendTest extends AppHarness {

    private MainActivity main;

    private void openSummary() throws Exception {
        activate();
        Intent link = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .putExtra("key_extra_deep_link", "skinnyapp://usageandspend");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, link).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        main = (MainActivity) open(next[0]).get();
        waitFor(() -> screen() instanceof UsageAndSpendSummaryFragment
                && main.findViewById(R.id.spend_and_usage_progressbar).getVisibility() == View.GONE);
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ViewGroup card(int index) {
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.usage_and_spend_cards_wrapper)).getChildAt(index);
    }

    /** The texts of one row of a summary card. */
    private static String row(ViewGroup card, int index, int textId) {
        View row = ((ViewGroup) card.findViewById(R.id.usage_and_spend_list_card_data_wrapper)).getChildAt(index);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    private List<ChartCustomView.ChartData> openHistory(int card) {
        click(card(card));
        assertTrue(screen() instanceof UsageAndSpendHistoryFragment);
        return ((ChartCustomView) main.findViewById(R.id.chart_custom_view)).getChartData();
    }

    private static String month(int monthsAgo, String pattern) {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -monthsAgo);
        return new SimpleDateFormat(pattern, Locale.US).format(month.getTime());
    }

    @Test
    public void deepLinkShowsSummaryAndBothHistories() throws Exception {
        openSummary();
        assertEquals(View.VISIBLE, main.findViewById(R.id.usage_and_spend_active_plan_wrapper).getVisibility());
        assertEquals("$16 Plan", text(main, R.id.active_plan_amount));
        assertEquals("Since " + month(11, "MMM yyyy"), text(main, R.id.usage_and_spend_past_year_range));
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.usage_and_spend_cards_wrapper)).getChildCount());
        // 64211234567: data 0.5 GB x 1..4 by month, minutes 20 x, texts 25 x; the $16 plan each month
        assertEquals("1.25 GB of data a month on average", row(card(0), 0, R.id.data_name));
        assertEquals("50 minutes a month on average", row(card(0), 1, R.id.data_name));
        assertEquals("62.5 texts a month on average", row(card(0), 2, R.id.data_name));
        assertEquals("$16 spent a month on average", row(card(1), 0, R.id.data_name));
        assertEquals("Your plan costs $16", row(card(1), 0, R.id.data_description));

        List<ChartCustomView.ChartData> usage = openHistory(0);
        assertEquals(3, usage.size());
        assertEquals(R.string.usage_and_spend_chart_data_type_data, (int) usage.get(0).typeStringRes);
        assertEquals(12, usage.get(0).points.size());
        assertEquals(2.0f, usage.get(0).points.get(0).value, 0.001f);
        assertEquals(month(11, "MMM"), usage.get(0).points.get(0).label);
        assertEquals("2 GB", usage.get(0).yLabels[2]);
        assertEquals("100 min", usage.get(1).yLabels[2]);

        main.onBackPressed();
        idle();
        List<ChartCustomView.ChartData> spend = openHistory(1);
        assertEquals(1, spend.size());
        assertEquals(12, spend.get(0).points.size());
        assertEquals(16f, spend.get(0).points.get(11).value, 0.001f);
        assertEquals("$20", spend.get(0).yLabels[2]);
        assertEquals("Since " + month(0, "MMM yyyy"), spend.get(0).totals.get(11).date);
        assertEquals(month(1, "MMM yyyy"), spend.get(0).totals.get(10).date);

        main.onBackPressed();
        idle();
        click(main.findViewById(R.id.active_plan_item_view));
        assertTrue(screen() instanceof PlanDetailFragment);
        assertEquals("$16 Plan", text(main, R.id.plan_detail_name));
        assertEquals(main.getString(R.string.actionBar_title_usage_and_spend_summary), text(main, R.id.actionBarTitle));
    }

    @Test
    public void standardRatesShowNoPlanCard() throws Exception {
        server.subscriber(MSISDN).plan = null;
        openSummary();
        assertEquals(View.GONE, main.findViewById(R.id.usage_and_spend_active_plan_wrapper).getVisibility());
        String standard = main.getString(R.string.usage_and_spend_consumption_standard_rates_description);
        assertEquals(standard, row(card(0), 0, R.id.data_description));
        assertEquals(standard, row(card(1), 0, R.id.data_description));
    }

    @Test
    public void failedLoadShowsDialogWhoseOkGoesBack() throws Exception {
        activate();
        main = (MainActivity) launch();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_more);
        idle();
        server.stop();
        click(main.findViewById(R.id.more_usage_and_spend));
        Dialog failed = dialog(main, "ActionDialogFragment");
        assertEquals(main.getString(R.string.common_something_went_wrong), text(failed, R.id.message));
        click(failed.findViewById(R.id.confirmButton));
        assertTrue(screen() instanceof MoreFragment);
        assertFalse(failed.isShowing());
    }
}
