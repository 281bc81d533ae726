/*
 * Exercises MainActivity after a real activation through AppHarness. start signs the subscriber
 * in, runs SplashScreen with the given extras and opens whichever activity it starts next, keeping
 * the controller so lifecycle steps can be replayed. Tests then change fields on the server's
 * Subscriber record or rows in the notifications table and call the activity's reload methods.
 * Because answers arrive on other threads, the tests poll for the text they expect. Covered are
 * the header and its renewal wording, the bottom tabs and back stack, the badge, deep links, the
 * double-back exit, refresh on resume and the More list.
 */
package com.calrabex.selfcare;

import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrabex.selfcare.activities.ActivationActivity;
import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.activities.SplashScreen;
import com.calrabex.selfcare.addons.fragments.BagsFragment;
import com.calrabex.selfcare.addons.fragments.BagsOverviewFragment;
import com.calrabex.selfcare.fragments.AccountsSummaryFragment;
import com.calrabex.selfcare.fragments.BuddyRewardsFragment;
import com.calrabex.selfcare.fragments.ManagePaymentFragment;
import com.calrabex.selfcare.fragments.MoreFragment;
import com.calrabex.selfcare.fragments.TopupFragment;
import com.calrabex.selfcare.fragments.TransferGroupsFragment;
import com.calrabex.selfcare.plans.fragments.PlanDetailFragment;
import com.calrabex.selfcare.plans.fragments.PlansFragment;
import com.calrabex.selfcare.server.Subscriber;
import com.calrabex.selfcare.usage_and_spend.fragments.UsageAndSpendSummaryFragment;
import com.calrabex.selfcare.utils.Constants;
import com.calrabex.selfcare.utils.DatabaseUtil;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its header, tabs, deep links, badge and back; the screens the navigation opens. */
public class MainScreenTest extends AppHarness {

    /**
     * Units for the renewal offsets, in milliseconds: HOUR is 3,600,000 and DAY is 86,400,000.
     */
    private static final long HOUR = 3600 * 1000L, DAY = 24 * HOUR;
    private MainActivity main;
    /**
     * Kept from start so that resumeRefreshesAndDirectUserLeaves can pause and resume the same
     * activity.
     */
    private ActivityController<? extends android.app.Activity> controller;

    /** Activates the subscriber and starts the app from the launcher into MainActivity, extras passed on. */
    private Subscriber start(Intent extras) throws Exception {
        activate();
        // The server's record for the number. Tests change it and then reload to see the effect.
        Subscriber s = server.subscriber(MSISDN);
        // Does the same as AppHarness.follow, except that the controller is kept as well as the
        // activity.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, extras).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        controller = open(next[0]);
        main = (MainActivity) controller.get();
        return s;
    }

    private Fragment screen() {
        // Idles first so that fragment transactions queued by the last click or link are committed
        // before the lookup.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void waitForText(int id, String expected) {
        // Polls rather than asserting once, because the text is filled in from a server answer
        // handled on the main looper.
        waitFor(() -> text(main, id).equals(expected));
    }

    private String renews(String plan, String time) {
        return plan + " renews in " + time;
    }

    @Test
    public void activatedSubscriberSeesHeaderAndEachTab() throws Exception {
        Subscriber s = start(new Intent());
        // With the record unchanged, the header shows the plan and 27 days to renewal.
        waitForText(R.id.planNameAndRenewal, renews("$16 Plan", "27 days"));
        assertEquals("$12.50 balance", text(main, R.id.mainAccountBalance));
        waitFor(() -> main.getActionProgressBar().getVisibility() == View.GONE);
        // All four requests must have been sent during startup. containsAll ignores their order
        // and any extra requests.
        assertTrue(server.requests.containsAll(Arrays.asList("tariff/get_tariff_info", "account/check_accounts",
                "plans/get_plans", "profile/get_profile")));
        assertTrue(screen() instanceof AccountsSummaryFragment);

        // The tabs are visited in this order and each must show its fragment. The dashboard comes
        // last, returning to the summary.
        int[] tabs = {R.id.action_topup, R.id.action_plans, R.id.action_data_binge, R.id.action_more, R.id.action_dashboard};
        Class<?>[] screens = {TopupFragment.class, PlansFragment.class, BagsFragment.class, MoreFragment.class,
                AccountsSummaryFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(main.findViewById(tabs[i]));
            assertEquals(screens[i], screen().getClass());
        }
        // Opening the profile from More and then switching tab must leave no back stack entries
        // behind.
        click(main.findViewById(R.id.action_more));
        click(main.findViewById(R.id.more_profile));
        click(main.findViewById(R.id.action_topup));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void headerDatesRenewalTextAndButtons() throws Exception {
        Subscriber s = start(new Intent());
        s.expiryDate = new GregorianCalendar(2028, Calendar.FEBRUARY, 29, 12, 0).getTimeInMillis();
        // Each offset gets half an hour added so it falls inside its bucket. For example, 2 days
        // plus 30 minutes reads 2 days, 5 hours plus 30 minutes reads 5 hours, and 0 plus 30
        // minutes shows as < 1 hour.
        long[] left = {2 * DAY, DAY, 5 * HOUR, HOUR, 0};
        String[] shown = {"2 days", "1 day", "5 hours", "1 hour", "< 1 hour"};
        for (int i = 0; i < left.length; i++) {
            s.nextRenewal = System.currentTimeMillis() + left[i] + 30 * 60000;
            // Reloading fetches the tariff info again, which picks up the changed renewal time.
            main.reloadTariffInfo();
            waitForText(R.id.planNameAndRenewal, renews("$16 Plan", shown[i]));
        }
        assertEquals("28 Feb 2027", text(main, R.id.lastTopupDate));
        // The renewal date uses the app's header format, so the expected text is built with the
        // same formatter rather than written as a literal.
        assertEquals(Constants.FORMAT_HEADER_DATE.format(new Date(s.nextRenewal)), text(main, R.id.renewalDate));

        View more = main.findViewById(R.id.accounts_additional_info);
        // Tapping the header toggles the extra info: visible after the first tap, gone after the
        // second.
        click(main.findViewById(R.id.accounts_header_content));
        assertEquals(View.VISIBLE, more.getVisibility());
        click(main.findViewById(R.id.accounts_header_content));
        assertEquals(View.GONE, more.getVisibility());
        click(main.findViewById(R.id.active_addons_button));
        assertTrue(screen() instanceof BagsOverviewFragment);
        assertEquals("Add-ons", text(main, R.id.actionBarTitle));

        // Without a plan, the header shows a fixed text and hides the whole renewal block.
        s.plan = null;
        main.reloadTariffInfo();
        waitForText(R.id.planNameAndRenewal, "No active plan");
        assertEquals(View.GONE, main.findViewById(R.id.planRenewalWrapper).getVisibility());
    }

    private void addNotifications(int count) {
        // Each row goes straight into the notifications table with seen left unset, and then
        // updateNavigationIndicators recounts them.
        for (int i = 0; i < count; i++) {
            ContentValues row = new ContentValues();
            row.put("key", "topup");
            row.put("title", "Top-up");
            row.put("created_at", System.currentTimeMillis());
            DatabaseUtil.getInstance().getWritableDatabase().insert("notifications", null, row);
        }
        main.updateNavigationIndicators();
    }

    @Test
    public void badgeCountsUnseenNotifications() throws Exception {
        start(new Intent());
        TextView badge = main.findViewById(R.id.notifications_count);
        View badgeView = (View) badge.getParent();
        assertEquals(View.GONE, badgeView.getVisibility());
        // Up to nine, the badge shows the count. The tenth row switches it to 9+, while the More
        // entry still shows the exact 10.
        addNotifications(9);
        waitFor(() -> "9".contentEquals(badge.getText()) && badgeView.getVisibility() == View.VISIBLE);
        addNotifications(1);
        waitFor(() -> "9+".contentEquals(badge.getText()));
        click(main.findViewById(R.id.action_more));
        assertEquals("Notifications (10)", text(main, R.id.more_notifications));

        // Marking every row seen, with a null where clause, must hide the badge and remove the
        // count from the More entry.
        ContentValues seen = new ContentValues();
        seen.put("seen", 1);
        DatabaseUtil.getInstance().getWritableDatabase().update("notifications", seen, null, null);
        main.updateNavigationIndicators();
        waitFor(() -> badgeView.getVisibility() == View.GONE);
        assertEquals("Notifications", text(main, R.id.more_notifications));
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        // The first link comes with the launch. Later ones reopen MainActivity with a new intent,
        // and each is checked for its fragment and selected tab.
        start(new Intent().putExtra("key_extra_deep_link", "skinnyapp://topup"));
        // The unknown link nowhere falls back to the dashboard summary. Gifting, buddy rewards,
        // usage and payments sit under the More tab.
        String[] links = {"topup", "plans", "databinge", "gifting", "nowhere", "buddyrewards", "buddyrewards/influencer",
                "usageandspend", "managepayments"};
        int[] tabs = {R.id.action_topup, R.id.action_plans, R.id.action_data_binge, R.id.action_more, R.id.action_dashboard,
                R.id.action_more, R.id.action_more, R.id.action_more, R.id.action_more};
        Class<?>[] screens = {TopupFragment.class, PlansFragment.class, BagsFragment.class, TransferGroupsFragment.class,
                AccountsSummaryFragment.class, BuddyRewardsFragment.class, BuddyRewardsFragment.class,
                UsageAndSpendSummaryFragment.class, ManagePaymentFragment.class};
        for (int i = 0; i < links.length; i++) {
            if (i > 0) {
                main = (MainActivity) open(new Intent(main, MainActivity.class)
                        .putExtra("key_extra_deep_link", "skinnyapp://" + links[i])).get();
            }
            assertEquals(links[i], screens[i], screen().getClass());
            assertEquals(links[i], tabs[i], ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
            // Links from index 5 on open nested screens under More, so the home button must return
            // to MoreFragment.
            if (i >= 5) {
                shadowOf(main).clickMenuItem(android.R.id.home);
                assertTrue(links[i], screen() instanceof MoreFragment);
            }
        }
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        start(new Intent());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals("Press back once more to exit", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper by 2.1 seconds puts the next press outside the two-second
        // window, so that press only warns again. The third press, sent right after, finishes the
        // activity and signs the user out.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
        assertFalse(MyApplication.getInstance().isSignedIn());
    }

    @Test
    public void resumeRefreshesAndDirectUserLeaves() throws Exception {
        Subscriber s = start(new Intent());
        waitForText(R.id.mainAccountBalance, "$12.50 balance");
        // The new balance is picked up on resume and shown with two decimals.
        s.balance = 20;
        controller.pause().resume();
        waitForText(R.id.mainAccountBalance, "$20.00 balance");

        // Once the number is listed as direct, the next resume leaves the screen.
        // ActivationActivity is started from the application with the direct user flag set, and
        // main finishes.
        server.directNumbers.add(MSISDN);
        controller.pause().resume();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(MyApplication.getInstance()).getNextStartedActivity()) != null);
        assertEquals(ActivationActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("skinny_direct_user", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void moreOpensTheNavScreens() throws Exception {
        start(new Intent());
        // Waits until the plans answer has been stored before any screen is opened.
        waitFor(() -> PreferencesUtil.loadPlans() != null);
        click(main.findViewById(R.id.action_more));
        // Each More entry must set its action bar title, and back must return to More. Two of the
        // entries also check a value they load.
        int[] entries = {R.id.more_addons, R.id.more_roaming, R.id.more_buddy_rewards, R.id.more_profile,
                R.id.more_transfers, R.id.more_transfer_history, R.id.more_transaction_history, R.id.more_help};
        String[] titles = {"Add-ons", "Roaming", "Buddy rewards", "Profile", "Transfers", "Transfer history",
                "Transaction history", "Help"};
        for (int i = 0; i < entries.length; i++) {
            click(main.findViewById(entries[i]));
            assertEquals(titles[i], text(main, R.id.actionBarTitle));
            if (entries[i] == R.id.more_buddy_rewards) assertEquals("BUDDY4567", text(main, R.id.buddy_rewards_referral_code));
            // The number appears in the same form that FormatUtilTest expects for this input.
            if (entries[i] == R.id.more_profile) assertEquals("+64 (21) 1234567", text(main, R.id.personal_details_number));
            main.onBackPressed();
            assertTrue(screen() instanceof MoreFragment);
        }

        // The accounts header is hidden on the notifications screen and shown again after back and
        // an idle.
        View header = main.findViewById(R.id.accounts_info);
        click(main.findViewById(R.id.more_notifications));
        assertEquals(View.GONE, header.getVisibility());
        main.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, header.getVisibility());

        click(main.findViewById(R.id.action_plans));
        LinearLayout plans = main.findViewById(R.id.plans_list);
        TextView plan = null;
        // Rows are matched by prefix because their text holds more than the plan name. If nothing
        // matches, plan stays null and click fails its assertNotNull.
        for (int i = 0; i < plans.getChildCount(); i++) {
            if (((TextView) plans.getChildAt(i)).getText().toString().startsWith("$23 Plan")) plan = (TextView) plans.getChildAt(i);
        }
        click(plan);
        assertTrue(screen() instanceof PlanDetailFragment);
        assertEquals("$23 Plan", text(main, R.id.plan_detail_name));
    }
}
