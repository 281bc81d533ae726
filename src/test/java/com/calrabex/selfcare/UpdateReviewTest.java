/*
 * Checks the app's in-app update and review logic against Play Core's FakeAppUpdateManager and
 * FakeReviewManager. The shadows FakeUpdates and FakeReviews hand these fakes out in place of
 * Play's factories. FakeUpdates.manager and FakeReviews.launches are static, so each test sets or
 * resets them before use. Tests either sign in through MainActivity with a release version and
 * priority from the server, or call InAppUpdate directly with AppInfo built from JSON. They then
 * read which flow the fake manager shows.
 */
package com.calrabex.selfcare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.helpers.InAppUpdate;
import com.calrabex.selfcare.models.AppInfo;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * In-app update and review. Play's factories are answered with Play Core's fake managers, so the
 * app's InAppUpdate and InAppReview run unchanged against them.
 */
@Config(instrumentedPackages = {"com.google.android.play.core.appupdate", "com.google.android.play.core.review"},
        shadows = {UpdateReviewTest.FakeUpdates.class, UpdateReviewTest.FakeReviews.class})
public class UpdateReviewTest extends AppHarness {

    // Replaces AppUpdateManagerFactory.create; isInAndroidSdk is false because the factory is a
    // library class, which is also why its package is listed in instrumentedPackages.
    @Implements(value = AppUpdateManagerFactory.class, isInAndroidSdk = false)
    public static class FakeUpdates {
        /**
         * Set before the app asks for a manager; create returns whatever is stored here, null if
         * nothing has been set.
         */
        static FakeAppUpdateManager manager;

        @Implementation
        public static AppUpdateManager create(Context context) {
            return manager;
        }
    }

    @Implements(value = ReviewManagerFactory.class, isInAndroidSdk = false)
    public static class FakeReviews {
        /**
         * Counts review flow launches across every manager created; the review test resets it to 0
         * first.
         */
        static int launches;

        @Implementation
        public static ReviewManager create(Context context) {
            // A fresh fake per create call, subclassed only to count launchReviewFlow before
            // delegating.
            return new FakeReviewManager(context) {
                @Override
                public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                    launches++;
                    return super.launchReviewFlow(activity, info);
                }
            };
        }
    }

    /** Signs in with the stand-in reporting the version and priority; Play has an update 180 days old. */
    private MainActivity startWithRelease(String version, int priority) throws Exception {
        FakeUpdates.manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // The fake offers version code 2180, available for 180 days; whether a flow starts depends
        // on the version and priority that sign-in returns.
        FakeUpdates.manager.setUpdateAvailable(2180);
        FakeUpdates.manager.setClientVersionStalenessDays(180);
        server.appVersion = version;
        server.updatePriority = priority;
        activate();
        MainActivity main = (MainActivity) launch();
        // Idling lets the sign-in result reach the update check and the fake's tasks complete
        // before the caller asserts.
        idle();
        return main;
    }

    @Test
    public void newerReleaseFromSignInStartsTheUpdateFlow() throws Exception {
        startWithRelease("2.18.0", 4);
        assertTrue(FakeUpdates.manager.isImmediateFlowVisible());
    }

    @Test
    public void versionComparison() {
        InAppUpdate update = new InAppUpdate(activity());
        // Versions compare part by part as numbers: 10.0.0 is newer even though it sorts lower as
        // text, and 2.17.2 is newer while 2.17.1 is not.
        String[] newer = {"3.0.0", "2.18.0", "2.17.2", "10.0.0"}, notNewer = {"2.17.1", "2.17.0", "2.16.9", "1.99.99"};
        for (String v : newer) assertTrue(v, update.isNewVersionAvailable(appInfo(v, 0)));
        for (String v : notNewer) assertFalse(v, update.isNewVersionAvailable(appInfo(v, 0)));
        assertFalse(update.isNewVersionAvailable(null));
    }

    @Test
    public void flowTypeFollowsPriorityAndStaleness() {
        // Priority 5 gives an immediate flow even with unknown staleness; priority 3 is immediate
        // at 180 days but flexible at 10; priority 1 at 179 days and 0 at 500 give none.
        assertEquals("immediate", flow(5, null));
        assertEquals("immediate", flow(3, 180));
        assertEquals("none", flow(1, 179));
        assertEquals("none", flow(0, 500));
        assertEquals("flexible", flow(3, 10));
        assertEquals("none", flow(2, 10)); // flexible at most once a day
        // With the last try date set far in the past, priority 1 after 200 days gets a flexible
        // flow again.
        PreferencesUtil.getInstance().setUpdateTryingDate("01-Jan-2000");
        assertEquals("flexible", flow(1, 200));
    }

    private Activity activity() {
        // Replaces the static manager, so every check starts from a fresh fake with no flow
        // visible.
        FakeUpdates.manager = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Activity.class).get();
    }

    /** The flow InAppUpdate starts for an update of that priority that Play has had for that many days. */
    private String flow(int priority, Integer staleDays) {
        // The update is set on the fake after InAppUpdate is built; checkAppUpdate then queries
        // it, and idle lets its tasks finish before the visible flow is read.
        InAppUpdate update = new InAppUpdate(activity());
        FakeUpdates.manager.setUpdateAvailable(2180);
        FakeUpdates.manager.setClientVersionStalenessDays(staleDays);
        update.checkAppUpdate(appInfo("2.18.0", priority));
        idle();
        return FakeUpdates.manager.isImmediateFlowVisible() ? "immediate"
                : FakeUpdates.manager.isConfirmationDialogVisible() ? "flexible" : "none";
    }

    private static AppInfo appInfo(String version, int priority) {
        // JSONObject.put declares a checked JSONException, so any failure is rethrown as an
        // AssertionError that fails the test.
        try {
            return new AppInfo(new JSONObject().put("current_version", version).put("update_priority", priority));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Tops up with the voucher code on the voucher screen and closes the result dialog. */
    private void topUpWithVoucher(MainActivity main, String code) {
        click(main.findViewById(R.id.action_topup));
        click(main.findViewById(R.id.topup_voucher));
        type((TextView) main.findViewById(R.id.topup_voucher_edittext), code);
        click(main.findViewById(R.id.topupConfirmButton));
        Dialog result = dialog(main, "TopupVoucherDialogFragment");
        // Waits for the result buttons, then closes with cancel when it is shown and with confirm
        // otherwise.
        waitFor(() -> result.findViewById(R.id.confirmButton).isShown());
        click(result.findViewById(R.id.cancelButton).isShown() ? result.findViewById(R.id.cancelButton)
                : result.findViewById(R.id.confirmButton));
        idle();
    }

    @Test
    public void reviewShownOnceAfterASuccessfulTopup() throws Exception {
        FakeReviews.launches = 0;
        // Release 2.17.1 at priority 0 starts no update flow, leaving only the review fake in
        // play.
        MainActivity main = startWithRelease("2.17.1", 0);

        // A top-up with a code that was never issued must not launch a review.
        topUpWithVoucher(main, "999999999999");
        assertEquals(0, FakeReviews.launches);

        // A valid 10-dollar voucher takes the balance from 12.5 to 22.5 and launches the review
        // once; a later top-up after visiting the dashboard does not launch it again.
        topUpWithVoucher(main, server.issueVoucher(10));
        waitFor(() -> server.subscriber(MSISDN).balance == 22.5f);
        assertEquals(1, FakeReviews.launches);

        click(main.findViewById(R.id.action_dashboard));
        topUpWithVoucher(main, "999999999999");
        assertEquals(1, FakeReviews.launches);
    }
}
