/*
 * Robolectric tests of the usage and spend screens, run against the stub server after seeding the
 * subscriber's state with usage records, no plan, or a stopped server. Each test opens the
 * summary, through the usage-and-spend deep link or through the More screen, and waits until its
 * progress bar is gone. Summary texts are read from the card rows. The history charts are
 * custom-drawn, so their legends are read by drawing the chart onto a fresh Canvas and reading the
 * shadow canvas's text history, and a month is chosen by tapping just above its drawn label.
 */
package com.calrabex.selfcare;

import android.content.Intent;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Dialog;

import androidx.fragment.app.Fragment;

import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.activities.SplashScreen;
import com.calrabex.selfcare.fragments.MoreFragment;
import com.calrabex.selfcare.plans.fragments.PlanDetailFragment;
import com.calrabex.selfcare.server.Subscriber;
import com.calrabex.selfcare.usage_and_spend.fragments.UsageAndSpendHistoryFragment;
import com.calrabex.selfcare.usage_and_spend.fragments.UsageAndSpendSummaryFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Usage and spend summary and its two history charts (their legends read from the drawn texts). */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class UsageAndSpendTest extends AppHarness {

    private MainActivity main;

    private void openSummary() throws Exception {
        activate();
        // Enters through the splash screen with the deep-link extra, which should lead on to the
        // summary fragment that loaded() waits for.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class)
                .putExtra("key_extra_deep_link", "skinnyapp://usageandspend");
        main = (MainActivity) launch(link);
        loaded();
    }

    private void loaded() {
        // The fragment is in place before its answer comes back, so the hidden progress bar is
        // what marks the cards as filled.
        waitFor(() -> screen() instanceof UsageAndSpendSummaryFragment
                && main.findViewById(R.id.spend_and_usage_progressbar).getVisibility() == View.GONE);
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Index 0 is the usage card and 1 the spend card, as the assertions below read them.
     */
    private ViewGroup card(int index) {
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.usage_and_spend_cards_wrapper)).getChildAt(index);
    }

    /** The texts of one row of a summary card. */
    private static String row(ViewGroup card, int index, int textId) {
        View row = ((ViewGroup) card.findViewById(R.id.usage_and_spend_list_card_data_wrapper)).getChildAt(index);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    /** The texts the chart draws, in order. */
    private static List<ShadowCanvas.TextHistoryEvent> drawn(View chart) {
        // In legacy graphics mode the shadow of a fresh Canvas records each drawText call with its
        // text and position, so the history holds only this chart's draw.
        Canvas canvas = new Canvas();
        chart.draw(canvas);
        List<ShadowCanvas.TextHistoryEvent> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) texts.add(shadowOf(canvas).getDrawnTextEvent(i));
        return texts;
    }

    /** The texts of the first legend the chart draws (the first chart's), from its total's title on. */
    private static List<String> legend(View chart, String title, int texts) {
        List<String> shown = drawn(chart).stream().map(event -> event.text).collect(Collectors.toList());
        // If the title was never drawn, indexOf gives -1 and subList throws, so the test fails
        // instead of reading the wrong texts.
        return shown.subList(shown.indexOf(title), shown.indexOf(title) + texts);
    }

    /** Taps the first chart's column above the month label. */
    private static void tap(View chart, String monthLabel) {
        // get() throws NoSuchElementException when no label with this text was drawn.
        ShadowCanvas.TextHistoryEvent label = drawn(chart).stream().filter(event -> event.text.equals(monthLabel)).findFirst().get();
        // The touch lands 30 pixels above the label's baseline, on the column drawn over it, and a
        // DOWN then UP at the same point makes a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, label.x, label.y - 30, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, label.x, label.y - 30, 0));
        idle();
    }

    private static String month(int monthsAgo, String pattern) {
        Calendar month = Calendar.getInstance();
        // Subtracting months clamps the day: on 31 March, one month ago is 28 or 29 February, so
        // the label still names the previous month, as the server's yyyy-MM keys do.
        month.add(Calendar.MONTH, -monthsAgo);
        return new SimpleDateFormat(pattern, Locale.US).format(month.getTime());
    }

    @Test
    public void recordedUsageShowsInTheAveragesAndTheTappedMonthsLegend() throws Exception {
        Subscriber subscriber = server.subscriber(MSISDN);
        // Keys are "TYPE yyyy-MM" and values are {included in plan, additional paid, additional
        // free}; the server sums each month and averages over the months that have a record.
        subscriber.usage.put("DATA " + month(1, "yyyy-MM"), new double[]{2, 0.5, 0});
        subscriber.usage.put("DATA " + month(0, "yyyy-MM"), new double[]{3, 0, 1});
        subscriber.usage.put("VOICE " + month(1, "yyyy-MM"), new double[]{100, 0, 0});
        subscriber.usage.put("VOICE " + month(0, "yyyy-MM"), new double[]{50, 10, 0});
        // a type the app has no name for is left out
        subscriber.usage.put("ROAMING " + month(0, "yyyy-MM"), new double[]{1, 0, 0});
        openSummary();
        assertEquals("$16 Plan", text(main, R.id.active_plan_amount));
        assertEquals("Since " + month(0, "MMM yyyy"), text(main, R.id.usage_and_spend_past_year_range));
        // Data: last month 2 + 0.5 + 0 = 2.5 and this month 3 + 0 + 1 = 4, so (2.5 + 4) / 2 = 3.25
        // GB.
        assertEquals("3.25 GB of data a month on average", row(card(0), 0, R.id.data_name));
        // The 3GB is the plan's DATA quota amount, and trim drops the whitespace around the
        // description.
        assertEquals("Your plan includes 3GB of data", row(card(0), 0, R.id.data_description).trim());
        // Voice: 100 and 50 + 10 = 60 average to 80. SMS has no record, so the server divides 0 by
        // max(1, 0) and the row shows 0.
        assertEquals("80 minutes a month on average", row(card(0), 1, R.id.data_name));
        assertEquals("0 texts a month on average", row(card(0), 2, R.id.data_name));
        // Three rows, for data, voice and texts, although the server also sends the ROAMING type.
        assertEquals(3, ((ViewGroup) card(0).findViewById(R.id.usage_and_spend_list_card_data_wrapper)).getChildCount());
        assertEquals("$16 spent a month on average", row(card(1), 0, R.id.data_name));
        assertEquals("Your plan costs $16", row(card(1), 0, R.id.data_description));

        click(card(0));
        assertTrue(screen() instanceof UsageAndSpendHistoryFragment);
        View chart = main.findViewById(R.id.chart_custom_view);
        // Before any tap, the legend shows this month: 3 + 0 + 1 = 4 GB.
        assertEquals(List.of("Total usage", "Since " + month(0, "MMM yyyy"), "4 GB"), legend(chart, "Total usage", 3));
        tap(chart, month(1, "MMM"));
        // After tapping last month's column, the total is 2 + 0.5 + 0 = 2.5 GB, followed by each
        // of its three parts.
        assertEquals(List.of("Total usage", month(1, "MMM yyyy"), "2.5 GB", "Included in your plan", "2 GB",
                "Additional paid", "0.5 GB", "Additional free", "0 GB"), legend(chart, "Total usage", 9));

        // Back returns to the summary, whose active plan row opens the plan detail; the action bar
        // keeps the summary's title there.
        main.onBackPressed();
        idle();
        click(main.findViewById(R.id.active_plan_item_view));
        assertTrue(screen() instanceof PlanDetailFragment);
        assertEquals("$16 Plan", text(main, R.id.plan_detail_name));
        assertEquals(main.getString(R.string.actionBar_title_usage_and_spend_summary), text(main, R.id.actionBarTitle));
        ViewGroup properties = main.findViewById(R.id.plan_detail_properties);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < properties.getChildCount(); i++) {
            values.add(((TextView) properties.getChildAt(i).findViewById(R.id.plan_item_property_value)).getText().toString());
        }
        assertTrue(values.contains("3GB, at full speed"));
    }

    @Test
    public void addOnBoughtInTheAppShowsInThisMonthsSpend() throws Exception {
        activate();
        main = (MainActivity) launch();
        click(main.findViewById(R.id.action_more));
        click(main.findViewById(R.id.more_addons));
        click(main.findViewById(R.id.bags_overview_data));
        // The add-on list fills only after the server answers, so the test waits for its first row
        // before tapping it.
        waitFor(() -> main.findViewById(R.id.recurrent_bags) != null
                && ((ViewGroup) main.findViewById(R.id.recurrent_bags)).getChildCount() > 0);
        click(((ViewGroup) main.findViewById(R.id.recurrent_bags)).getChildAt(0));
        Dialog dialog = dialog(main, "BagsDialogFragment");
        click(dialog.findViewById(R.id.confirmButton));
        waitFor(() -> main.getString(R.string.bundle_dialog_activated).equals(text(dialog, R.id.message)));

        click(main.findViewById(R.id.action_more));
        click(main.findViewById(R.id.more_usage_and_spend));
        loaded();
        // One month of charges, the $16 plan cost and the $10 add-on, averages to $26.
        assertEquals("$26 spent a month on average", row(card(1), 0, R.id.data_name));
        click(card(1));
        assertEquals(List.of("Total spend", "Since " + month(0, "MMM yyyy"), "$26", "Plan cost", "$16",
                "Additional cost", "$10"), legend(main.findViewById(R.id.chart_custom_view), "Total spend", 7));
    }

    @Test
    public void standardRatesShowNoPlanCard() throws Exception {
        // With no plan, the server answers with the standard-rates plan, so the plan card is
        // hidden and both cards describe standard rates.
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
        // The server is stopped before the tap, so the summary's request fails and the failure
        // dialog shows.
        server.stop();
        click(main.findViewById(R.id.more_usage_and_spend));
        Dialog failed = dialog(main, "ActionDialogFragment");
        assertEquals(main.getString(R.string.common_something_went_wrong), text(failed, R.id.message));
        click(failed.findViewById(R.id.confirmButton));
        assertTrue(screen() instanceof MoreFragment);
        assertFalse(failed.isShowing());

        // a failure that comes once the screen is left is dropped
        List<Runnable> held = hold();
        click(main.findViewById(R.id.more_usage_and_spend));
        assertTrue(screen() instanceof UsageAndSpendSummaryFragment);
        main.onBackPressed();
        idle();
        // The held work is released only after the summary is left, so its failed load finishes
        // with MoreFragment on screen, and no ActionDialogFragment may be added then.
        release(held);
        assertTrue(screen() instanceof MoreFragment);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ActionDialogFragment"));
    }
}
