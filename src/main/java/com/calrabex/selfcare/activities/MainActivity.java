/*
 * Runs the app's main screen: a toolbar with an action button and a progress spinner, an
 * expandable account header, a bottom navigation bar, and a content frame that shows one fragment
 * per navigation id. Ids map to fragment classes through the static NAVIGATION table. Bottom
 * items, deep links, intent extras and callers all lead to navigateTo, which swaps the fragment
 * and records the id in the static selectedNavItem. Each resume registers for account changes and
 * starts refreshes of profile, tariff, accounts and plans, and their callbacks redraw the header
 * through reloadHeader. A statically shared unseen-notification count is recomputed in the
 * background and shown as a badge on a bottom item, and fragments call back through the listener
 * interfaces declared at the end.
 */
package com.calrabex.selfcare.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.adobe.marketing.mobile.MobileCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.R;
import com.calrabex.selfcare.addons.fragments.BagsFragment;
import com.calrabex.selfcare.addons.fragments.BagsOverviewFragment;
import com.calrabex.selfcare.fragments.AccountsSummaryFragment;
import com.calrabex.selfcare.fragments.BuddyRewardsFragment;
import com.calrabex.selfcare.fragments.HelpMenuFragment;
import com.calrabex.selfcare.fragments.MoreFragment;
import com.calrabex.selfcare.fragments.NotificationsFragment;
import com.calrabex.selfcare.fragments.PersonalDetailsFragment;
import com.calrabex.selfcare.fragments.TransactionHistoryFragment;
import com.calrabex.selfcare.fragments.TransferGroupsFragment;
import com.calrabex.selfcare.fragments.TransfersHistoryFragment;
import com.calrabex.selfcare.helpers.InAppReview;
import com.calrabex.selfcare.helpers.InAppUpdate;
import com.calrabex.selfcare.helpers.ReturningAction;
import com.calrabex.selfcare.fragments.ManagePaymentFragment;
import com.calrabex.selfcare.models.AccountSummary;
import com.calrabex.selfcare.models.Antiplan;
import com.calrabex.selfcare.models.AppInfo;
import com.calrabex.selfcare.models.CheckAccountsResponse;
import com.calrabex.selfcare.models.NotificationGroups;
import com.calrabex.selfcare.models.Profile;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.models.TariffInfoResponse;
import com.calrabex.selfcare.plans.fragments.PlanDetailFragment;
import com.calrabex.selfcare.plans.fragments.PlansFragment;
import com.calrabex.selfcare.plans.models.Plan;
import com.calrabex.selfcare.plans.models.Plans;
import com.calrabex.selfcare.plans.serviceutils.PlansUtil;
import com.calrabex.selfcare.fragments.TopupFragment;
import com.calrabex.selfcare.helpers.EftposHelper;
import com.calrabex.selfcare.usage_and_spend.fragments.UsageAndSpendHistoryFragment;
import com.calrabex.selfcare.usage_and_spend.fragments.UsageAndSpendSummaryFragment;
import com.calrabex.selfcare.utils.AccountUtil;
import com.calrabex.selfcare.utils.AccountWrapper;
import com.calrabex.selfcare.utils.Constants;
import com.calrabex.selfcare.utils.DatabaseUtil;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.calrabex.selfcare.utils.ProfileUtil;
import com.calrabex.selfcare.utils.TariffUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements OnAccountsChangedListener so the account service can report refresh results. The
 * listener is added in onResume and removed in onPause, so results that arrive while the activity
 * is paused are not delivered here.
 */
@SuppressLint("RestrictedApi")
public class MainActivity extends AppCompatActivity implements AccountUtil.OnAccountsChangedListener {

    /**
     * Navigation ids serve as keys of NAVIGATION and as the int saved under "show_nav". No
     * constant uses 14 or 18. An id can only be shown by navigateTo once it has an entry in the
     * static table below.
     */
    public static final int NAV_HOME = 0;
    public static final int NAV_TOPUP = 1;
    public static final int NAV_TRANSACTION_HISTORY = 2;
    public static final int NAV_NOTIFICATIONS = 3;
    public static final int NAV_ANTIPLANS = 4;
    public static final int NAV_ANTIPLAN_DETAIL = 5;
    public static final int NAV_BAGS = 6;
    public static final int NAV_BAGS_DATA = 7;
    public static final int NAV_BAGS_VOICE = 8;
    public static final int NAV_BAGS_SMS = 9;
    /**
     * NAV_BAGS_DATA, NAV_BAGS_VOICE, NAV_BAGS_SMS, NAV_BAGS_DATA_BINGE and NAV_ROAMING all map to
     * BagsFragment. navigateTo tells the first four apart only through the "fragmentTitle"
     * argument, and it gives NAV_ROAMING no title.
     */
    public static final int NAV_BAGS_DATA_BINGE = 10;
    public static final int NAV_TRANSFERS = 11;
    public static final int NAV_CREDIT_TRANSFER_HISTORY = 12;
    public static final int NAV_HELP = 13;

    public static final int NAV_BUDDY_REWARDS = 17;
    public static final int NAV_MANAGE_PAYMENT = 19;
    public static final int NAV_USAGE_AND_SPEND_SUMMARY = 20;
    public static final int NAV_USAGE_AND_SPEND_HISTORY = 21;


    public static final int NAV_ROAMING = 22;


    public static final int NAV_PROFILE = 15;
    public static final int NAV_MORE = 16;
    private static final String TAG = "MainActivity";
    /**
     * Filled once by the static initializer when the class loads and only read afterwards. Each
     * value's getId equals its key, which navigateTo relies on when it stores the shown id.
     */
    private static final Map<Integer, NavigationItem> NAVIGATION = new HashMap<>();
    /**
     * 60 * 1000 milliseconds, which is one minute.
     */
    public static final int DATA_UPDATE_INTERVAL = 60 * 1000;

    static {
        NAVIGATION.put(NAV_HOME, new Item(NAV_HOME, AccountsSummaryFragment.class));
        NAVIGATION.put(NAV_TOPUP, new Item(NAV_TOPUP, TopupFragment.class));
        NAVIGATION.put(NAV_ANTIPLANS, new Item(NAV_ANTIPLANS, PlansFragment.class));
        NAVIGATION.put(NAV_BAGS_DATA_BINGE, new Item(NAV_BAGS_DATA_BINGE, BagsFragment.class));
        NAVIGATION.put(NAV_MORE, new Item(NAV_MORE, MoreFragment.class));
        NAVIGATION.put(NAV_ANTIPLAN_DETAIL, new Item(NAV_ANTIPLAN_DETAIL, PlanDetailFragment.class));
        NAVIGATION.put(NAV_PROFILE, new Item(NAV_PROFILE, PersonalDetailsFragment.class));
        NAVIGATION.put(NAV_TRANSACTION_HISTORY, new Item(NAV_TRANSACTION_HISTORY, TransactionHistoryFragment.class));
        NAVIGATION.put(NAV_NOTIFICATIONS, new Item(NAV_NOTIFICATIONS, NotificationsFragment.class));
        NAVIGATION.put(NAV_BAGS, new Item(NAV_BAGS, BagsOverviewFragment.class));
        NAVIGATION.put(NAV_BAGS_DATA, new Item(NAV_BAGS_DATA, BagsFragment.class));
        NAVIGATION.put(NAV_BAGS_VOICE, new Item(NAV_BAGS_VOICE, BagsFragment.class));
        NAVIGATION.put(NAV_BAGS_SMS, new Item(NAV_BAGS_SMS, BagsFragment.class));
        NAVIGATION.put(NAV_ROAMING, new Item(NAV_ROAMING, BagsFragment.class));
        NAVIGATION.put(NAV_TRANSFERS, new Item(NAV_TRANSFERS, TransferGroupsFragment.class));
        NAVIGATION.put(NAV_CREDIT_TRANSFER_HISTORY, new Item(NAV_CREDIT_TRANSFER_HISTORY, TransfersHistoryFragment.class));
        NAVIGATION.put(NAV_HELP, new Item(NAV_HELP, HelpMenuFragment.class));
        NAVIGATION.put(NAV_BUDDY_REWARDS, new Item(NAV_BUDDY_REWARDS, BuddyRewardsFragment.class));
        NAVIGATION.put(NAV_MANAGE_PAYMENT, new Item(NAV_MANAGE_PAYMENT, ManagePaymentFragment.class));
        NAVIGATION.put(NAV_USAGE_AND_SPEND_SUMMARY, new Item(NAV_USAGE_AND_SPEND_SUMMARY, UsageAndSpendSummaryFragment.class));
        NAVIGATION.put(NAV_USAGE_AND_SPEND_HISTORY, new Item(NAV_USAGE_AND_SPEND_HISTORY, UsageAndSpendHistoryFragment.class));

    }

    // Number of months subtracted from the expiry date to get the last top-up date
    private static final int PAST_YEAR = -12;
    /**
     * Static, so it keeps its value across activity instances. It starts at -1 before any screen
     * has been shown. onCreate, onRestoreInstanceState and navigateTo set it, and its value at the
     * moment of navigation names the back-stack entry.
     */
    private static int selectedNavItem = -1;
    /**
     * Total of unseen notifications shown in the badge. updateNavigationIndicators writes it on a
     * background thread and changeCounterNotifications adds to it. updateBadgeView reads it on the
     * UI thread once dataChanged runs.
     */
    private static int counterNotifications = 0;
    /**
     * Set to the newest instance in onCreate and cleared in onDestroy. updateNavigationIndicators
     * passes it as the context when it has to create the notification database.
     */
    public static MainActivity selfMain = null;

    private BottomNavigationView bottomNavigationView;
    /**
     * Called without a null check by the action-button click and by onKeyDown whenever the action
     * button is shown. A fragment must therefore register here before it makes the button visible.
     */
    private OnActionActiveListener listener;
    /**
     * onBackPressed clears it on every press, so a fragment's handler covers at most one back
     * press before it must register again.
     */
    private OnBackMenuButtonListener backMenuListener;
    private NotificationListener notificationListener;
    private View headerView;
    private View expandedHeaderView;
    private View clickableHeaderView;
    private View dropDownIcon;
    private View activeAddonsButton;
    private ImageView actionButton;
    private ProgressBar actionProgress;
    private View badgeView;
    private TextView badgeViewText;
    private InAppUpdate inAppUpdate;
    private InAppReview inAppReview;

    /**
     * Callers set this flag after an action worth a review prompt. tryToShowInAppReview clears it
     * only when the prompt is actually shown.
     */
    public boolean isSuccessEventForReview = false;
    public ReturningAction returningAction = ReturningAction.getDefaultReturningAction();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes every view this activity inflates through ViewPump's
        // inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored before updateNavigationIndicators runs, because its background task may use
        // selfMain as the database context.
        selfMain = this;
        MyApplication.getInstance().activityCreated(this);
        inAppUpdate = new InAppUpdate(this);


        Toolbar toolbar = findViewById(R.id.toolbar);
        // Runs before any navigation so that actionButton exists when navigateTo hides it.
        setupActionBar(toolbar);

        // On a cold start the launching intent's extras stand in for saved state, so "show_nav"
        // from either source picks the screen. A missing key keeps the current static value.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState != null) {
            selectedNavItem = savedInstanceState.getInt("show_nav", selectedNavItem);
            // Unless the target is the credit transfer history, opening the screen clears system
            // notification id 0 and resets the stored notification count and titles.
            if (selectedNavItem != NAV_CREDIT_TRANSFER_HISTORY) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(0);
                PreferencesUtil.getInstance().saveNotificationNumber(0);
                PreferencesUtil.getInstance().saveNotificationTitles("");
            }
        }

        Log.i(TAG, "Creating main activity [selectedNav=" + selectedNavItem + "]");
        // Starts the background recount. The badge is redrawn when it finishes.
        updateNavigationIndicators();

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Every bottom item first empties the back stack and then replaces the content without
        // adding a back-stack entry. Back from a tab screen therefore reaches the double-press
        // exit logic in onBackPressed.
        bottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        int navigationId;
                        switch (item.getItemId()) {
                            case R.id.action_dashboard:
                                navigationId = NAV_HOME;
                                break;
                            case R.id.action_topup:
                                navigationId = NAV_TOPUP;
                                break;
                            case R.id.action_plans:
                                navigationId = NAV_ANTIPLANS;
                                break;
                            case R.id.action_data_binge:
                                navigationId = NAV_BAGS_DATA_BINGE;
                                break;
                            case R.id.action_more:
                                navigationId = NAV_MORE;
                                break;
                            default:
                                // Any menu id without a case here throws, so a new bottom menu
                                // item needs its own case mapping it to a navigation id.
                                throw new IllegalStateException("Not existing menu item");
                        }
                        setBackOnHome();
                        navigateTo(navigationId, false);
                        return true;
                    }
                }
        );
        // A null tint list leaves the icons in their own drawable colours rather than tinting them
        // by state.
        bottomNavigationView.setItemIconTintList(null);
        removeShiftMode(bottomNavigationView);

        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavigationView
                .getChildAt(0);
        // Takes the fifth item view (index 4), so the menu must hold at least five items. The
        // badge is inflated without attaching it to the parent and is then added to that item view
        // by hand.
        BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(4);
        badgeView = LayoutInflater.from(this)
                .inflate(R.layout.notification_badge, bottomNavigationMenuView, false);

        badgeViewText = badgeView.findViewById(R.id.notifications_count);
        itemView.addView(badgeView);

        //  change font of the bottomNavigation bar

        for (int i = 0; i < bottomNavigationView.getChildCount(); i++) {
            View v = bottomNavigationView.getChildAt(i);

            if (v instanceof BottomNavigationMenuView) {
                BottomNavigationMenuView view = (BottomNavigationMenuView) v;
                for (int j = 0; j < view.getChildCount(); j++) {
                    View button = view.getChildAt(j);
                    View smallLabel = button.findViewById(R.id.navigation_bar_item_small_label_view);
                    if (smallLabel instanceof TextView) {
                        ((TextView) smallLabel).setTypeface(ResourcesCompat.getFont(this, R.font.gotham_medium));
                    }
                    View largeLabel = button.findViewById(R.id.navigation_bar_item_large_label_view);
                    if (largeLabel instanceof TextView) {
                        ((TextView) largeLabel).setTypeface(ResourcesCompat.getFont(this, R.font.gotham_medium));
                    }
                }
            }
        }


        // Shows the badge with the count already held, before the background recount finishes.
        updateBadgeView();

        // Runs on every creation, including recreation. It sets up the header and shows the first
        // screen, and a null extra leads to home. On recreation this overwrites selectedNavItem,
        // which onRestoreInstanceState later sets back to the saved id.
        handleDeeplinkWithNavigation(getIntent().getStringExtra("key_extra_deep_link"));
        // count of app launches is incremented of every cold start
        PreferencesUtil.putAppLaunches(PreferencesUtil.getAppLaunchesCount() + 1);
        inAppReview = new InAppReview(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, which stops the default handling from running as
        // well. While the action button is visible the registered listener handles back; otherwise
        // the key goes to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!actionButton.isShown()) { // action button hidden
                onBackPressed();
            } else {
                listener.onBackButtonClicked();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setupActionBar(Toolbar toolbar) {
        // Looks up the action button and progress bar, and tints the spinner white so it shows
        // against the toolbar. The title always starts as the accounts title.
        this.actionButton = findViewById(R.id.actionBarActionButton);
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onActionButtonClicked();
            }
        });
        this.actionProgress = findViewById(R.id.actionBarProgress);
        actionProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.white),
                PorterDuff.Mode.SRC_IN);

        TextView actionBarTitle = findViewById(R.id.actionBarTitle);
        actionBarTitle.setText(R.string.actionBar_title_accounts);

        setSupportActionBar(toolbar);
    }

    public void addActionModeListener(OnActionActiveListener listener) {
        this.listener = listener;
    }

    public void addBackMenuButtonListener(OnBackMenuButtonListener listener) {
        this.backMenuListener = listener;
    }

    /**
     * Handles app links with redirection to a specific screen, e.g. skinnyapp://topup opens the Top Up screen.
     *
     * @param url app link (deep link)
     */
    public void handleDeeplinkWithNavigation(final String url) {
        // A nestedNavigationId of -1 means nothing is pushed on top. Any URL that is null or
        // unmatched ends on NAV_HOME.
        int navigationId = NAV_HOME, nestedNavigationId = -1;

        if (url != null) {
            final String deepLink = "skinnyapp://";
            Log.i("Activity", "App Link Target URL: " + url);
            // replace removes the prefix wherever it occurs and is case-sensitive, while the
            // comparisons below ignore case. The prefix followed by "TopUp" becomes "TopUp" and
            // matches "topup", but an upper-case prefix is not removed and matches nothing.
            String deepLinkUrl = url.replace(deepLink, "");

            if ("topup".equalsIgnoreCase(deepLinkUrl)) {
                // Each branch highlights the bottom item that matches the screen shown below.
                bottomNavigationView.setSelectedItemId(R.id.action_topup);
                navigationId = NAV_TOPUP;
            } else if ("plans".equalsIgnoreCase(deepLinkUrl)) {
                bottomNavigationView.setSelectedItemId(R.id.action_plans);
                navigationId = NAV_ANTIPLANS;
            } else if ("databinge".equalsIgnoreCase(deepLinkUrl)) {
                bottomNavigationView.setSelectedItemId(R.id.action_data_binge);
                navigationId = NAV_BAGS_DATA_BINGE;
            } else if ("gifting".equalsIgnoreCase(deepLinkUrl)) {
                bottomNavigationView.setSelectedItemId(R.id.action_more);
                // Gifting highlights More but shows the transfers screen directly, as a top-level
                // replace without a back-stack entry.
                navigationId = NAV_TRANSFERS;
            } else if ("buddyrewards".equalsIgnoreCase(deepLinkUrl)
                    || "buddyrewards/influencer".equalsIgnoreCase(deepLinkUrl)) {
                bottomNavigationView.setSelectedItemId(R.id.action_more);
                navigationId = NAV_MORE;
                // The More screen is shown first. The nested screen is then pushed with a
                // back-stack entry, so back returns to More.
                nestedNavigationId = NAV_BUDDY_REWARDS;
            } else if ("usageandspend".equalsIgnoreCase(deepLinkUrl)) {
                bottomNavigationView.setSelectedItemId(R.id.action_more);
                navigationId = NAV_MORE;
                nestedNavigationId = NAV_USAGE_AND_SPEND_SUMMARY;
            } else if ("managepayments".equalsIgnoreCase(deepLinkUrl)) {
                bottomNavigationView.setSelectedItemId(R.id.action_more);
                navigationId = NAV_MORE;
                nestedNavigationId = NAV_MANAGE_PAYMENT;
            }
        }

        // This is the only call to setupHeader. The header methods, such as expandHeaderView,
        // enableHeader and showHeader, depend on the views it looks up.
        setupHeader();
        navigateTo(navigationId, false);
        if (nestedNavigationId >= 0) {
            navigateTo(nestedNavigationId, true);
        }
    }

    public int getSelectedNavItem() {
        return selectedNavItem;
    }

    /**
     * key is a bottom menu item id such as R.id.action_topup, not one of the NAV_ ids.
     */
    public void navigateBottomMenuView(int key) {
        bottomNavigationView.setSelectedItemId(key);
    }

    public void navigateWithReturningAction(final int key, ReturningAction action) {
        navigateBottomMenuView(key);
        // The returning action is stored only after the bottom selection has been made.
        this.returningAction = action;
    }

    /**
     * Public navigation always adds a back-stack entry, so back returns to the previous screen.
     */
    public void navigateTo(int nav) {
        navigateTo(nav, true);
    }

    /**
     * When arguments are given they replace the default bundle, including any "fragmentTitle".
     */
    public void navigateToWithArguments(int nav, Bundle arguments) {
        navigateTo(nav, true, arguments);
    }

    private void navigateTo(int nav, boolean addToBackStack) {
        navigateTo(nav, addToBackStack, null);
    }

    private void navigateTo(int nav, boolean addToBackStack, Bundle arguments) {
        // nav must be a key of NAVIGATION. An id without an entry, such as 14, leaves
        // navigationItem null, and nothing can be shown for it.
        NavigationItem navigationItem = NAVIGATION.get(nav);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Creates a new fragment instance on every call through the class's no-argument
        // constructor, using the application context.
        Fragment fragment = Fragment.instantiate(this.getApplicationContext(), navigationItem.getFragmentClass().getName());
        Bundle bundle = new Bundle();
        // Only the four bag ids receive a title resource. Every other id gets an empty bundle.
        switch (navigationItem.getId()) {
            case NAV_BAGS_DATA:
                bundle.putInt("fragmentTitle", R.string.actionBar_title_bags_data);
                break;
            case NAV_BAGS_VOICE:
                bundle.putInt("fragmentTitle", R.string.actionBar_title_bags_voice);
                break;
            case NAV_BAGS_SMS:
                bundle.putInt("fragmentTitle", R.string.actionBar_title_bags_sms);
                break;
            case NAV_BAGS_DATA_BINGE:
                bundle.putInt("fragmentTitle", R.string.actionBar_title_bags_data_binge);
                break;
        }

        if (addToBackStack) {
            // The name and the tag are built from selectedNavItem before it is updated at the end,
            // so they name the screen being left. Going from home (0) to top-up, for example,
            // gives "nav_0".
            transaction.addToBackStack("nav_" + selectedNavItem);
        }
        fragment.setArguments(bundle);
        // setArguments replaces rather than merges, so passed arguments drop the "fragmentTitle"
        // set above.
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        transaction.replace(R.id.content_frame, fragment, "nav_" + selectedNavItem);
        // commitAllowingStateLoss lets navigation run after onSaveInstanceState, as async
        // callbacks and onResume may do, without throwing. The transaction may not survive a
        // restore.
        transaction.commitAllowingStateLoss();

        // Every navigation hides the action button. A screen that needs it has to make it visible
        // again.
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }
        selectedNavItem = navigationItem.getId();
    }

    private void setupHeader() {
        this.dropDownIcon = findViewById(R.id.dropDownIcon);
        this.expandedHeaderView = findViewById(R.id.accounts_additional_info);
        this.headerView = findViewById(R.id.accounts_info);
        this.clickableHeaderView = findViewById(R.id.accounts_header_content);
        clickableHeaderView.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Toggles the expanded part based on its current visibility.
                        expandHeaderView(expandedHeaderView.getVisibility() != View.VISIBLE);
                    }
                });

        this.activeAddonsButton = findViewById(R.id.active_addons_button);
        activeAddonsButton.setSelected(true);
        activeAddonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(NAV_BAGS);
            }
        });
    }

    private void expandHeaderView(boolean expand) {
        expandedHeaderView.setVisibility(expand ? View.VISIBLE : View.GONE);
        // The drop-down arrow turns to 180 degrees when the header is open and back to 0 when it
        // is closed.
        dropDownIcon.animate().rotation(expand ? 180 : 0).start();
    }

    public void showHeader(boolean visible) {
        headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void enableHeader(boolean enabled) {
        // Collapses the header first so a disabled header never stays open, then hides the arrow
        // when the header is disabled.
        expandHeaderView(false);
        clickableHeaderView.setEnabled(enabled);
        dropDownIcon.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void showActiveAddonsButton(boolean visible) {
        activeAddonsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws the header from the given profile and the account service's last result. A null
     * profile changes nothing. The views are found on each call, so this needs the layout set in
     * onCreate.
     */
    public void reloadHeader(Profile profile) {
        @Nullable
        Date expiryDate;
        if (profile == null) {
            return;
        }
        expiryDate = profile.getExpiryDate();

        final AccountUtil service = MyApplication.getInstance().getAccountService();
        // The balance is refreshed only when the last account check succeeded. Otherwise the
        // previous text stays, and no expiry date is taken from the accounts.
        if (service.getLastResponseCode() == CheckAccountsResponse.ResponseCode.OK) {
            AccountSummary mainSummary = service.getAccounts().getMonetarySummary();
            ((TextView) findViewById(R.id.mainAccountBalance))
                    .setText(Html.fromHtml(getString(R.string.home_header_mainAccountBalance, mainSummary.getFormattedNotRoundedBalance())));

            if (expiryDate == null) {
                expiryDate = mainSummary.getExpiryDate();
            }
        }

        String lastTopupDate;
        // "-" is shown when neither the profile nor the accounts supply an expiry date.
        if (expiryDate == null) {
            lastTopupDate = "-";
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(expiryDate);
            // Adds PAST_YEAR (-12) months to the expiry date, so an expiry on the 15th of a month
            // shows the 15th of the same month one year earlier.
            calendar.add(Calendar.MONTH, PAST_YEAR);
            lastTopupDate = Constants.FORMAT_HEADER_DATE.format(calendar.getTime());
        }

        ((TextView) findViewById(R.id.lastTopupDate))
                .setText(lastTopupDate);
        // Only tariff plans show a renewal date and a plan name. Otherwise the renewal row is
        // hidden and a no-plan text is shown.
        if (profile.getTariffInfo().isTariffPlan()) {

            Date renewalDate = profile.getTariffInfo().getNextRenewalDate();
            String formattedRenewalDate = Constants.FORMAT_HEADER_DATE.format(renewalDate);

            ((TextView) findViewById(R.id.renewalDate))
                    .setText(formattedRenewalDate);
            findViewById(R.id.planRenewalWrapper).setVisibility(View.VISIBLE);

            Antiplan plan = MyApplication.getInstance().getActivePlan();
            // "Plan" is used as the name when no active plan is cached.
            String planName = "Plan";
            if (plan != null) {
                planName = plan.getFormattedName();
            }
            int renewalDays = profile.getTariffInfo().getRenewalDaysRemaining();
            String renewalText;
            // Three days gives "3 " plus the plural day string, and one day uses the singular
            // string.
            if (renewalDays > 0) {
                renewalText = renewalDays + " "
                        + (renewalDays == 1 ? getString(R.string.home_account_expiry_day) : getString(R.string.home_account_expiry_days));
            } else {
                int renewalHours = profile.getTariffInfo().getRenewalHoursRemaining();
                // When no whole day is left, hours are shown. Zero hours gives "< 1" with the
                // singular hour string, one hour is also singular, and five hours gives "5" with
                // the plural string.
                renewalText = (renewalHours == 0 ? "< 1" : renewalHours) + " "
                        + (renewalHours <= 1 ? getString(R.string.home_account_expiry_hour) : getString(R.string.home_account_expiry_hours));
            }

            ((TextView) findViewById(R.id.planNameAndRenewal))
                    .setText(Html.fromHtml(getString(R.string.home_header_tariffNameRenewal, planName, renewalText)));

        } else {
            findViewById(R.id.planRenewalWrapper).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.planNameAndRenewal)).setText(R.string.plan_no_active_plan);
        }

    }

    public void reloadTariffInfo() {
        Log.d(TAG, "Reloading tariff information from the server");
        final MyApplication application = MyApplication.getInstance();
        final TariffUtil tariffService = TariffUtil.getInstance();
        String subscriberId = application.getSubscriberId();
        // The request runs asynchronously. On success the response is turned into a profile, and
        // that profile redraws the header.
        tariffService.updateTariffInfo(subscriberId, new TariffUtil.OnTariffInfoListener() {
            @Override
            public void onTariffInfoReceived(TariffInfoResponse response) {
                Profile profile = tariffService.processTariffInfoResponse(response);
                reloadHeader(profile);
            }

            @Override
            public void onTariffInfoFailed(ResponseCode errorCode) {
                // Only one error code is acted on, by showing the application's dedicated screen.
                // Any other failure leaves the header as it is.
                if (errorCode == ResponseCode.SKINNY_DIRECT_USER) {
                    application.showSkinnyDirectScreen();
                }
            }
        });
    }

    public void reloadAccounts() {
        // Shows the spinner, which onAccountsChanged hides when the service reports back. That
        // report reaches this activity only while it is resumed.
        getActionProgressBar().setVisibility(View.VISIBLE);
        MyApplication.getInstance().getAccountService().initializeAndStop();
    }

    @Override
    public void onAccountsChanged(CheckAccountsResponse.ResponseCode responseCode, AccountWrapper accountWrapper) {
        // Any code other than OK skips the header redraw, but the spinner is hidden in every case.
        if (responseCode == CheckAccountsResponse.ResponseCode.OK) {
            reloadHeader(MyApplication.getInstance().getSubscriberProfile());
        }
        getActionProgressBar().setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remove intent after used
        getIntent().removeExtra("show_nav");

        outState.putInt("show_nav", selectedNavItem);
    }

    private void setBackOnHome() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Requests one pop per entry, all queued asynchronously. The transaction is empty and is
        // committed only to close the one that was begun.
        while (count-- > 0) {
            fm.popBackStack();
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void updateBadgeView() {
        // badgeView is null until onCreate has inflated it.
        if (badgeView == null) {
            return;
        }

        if (counterNotifications > 0) {
            badgeView.setVisibility(View.VISIBLE);
            // Counts from 10 upward show "9+". For example 12 shows "9+" and 9 shows "9".
            badgeViewText.setText(counterNotifications >= 10 ? "9+" : String.valueOf(counterNotifications));
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call from any thread, because the badge update and the listener call are both posted
     * to the UI thread.
     */
    public void dataChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBadgeView();
                if (notificationListener != null) {
                    notificationListener.notificationsChanged();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The toolbar's home button goes first to the back-menu listener, which returns
                // true when it has handled the press. Otherwise it acts as back. The item is then
                // passed to super in either case.
                if (backMenuListener == null || !backMenuListener.onBackMenuButtonClicked()) {
                    onBackPressed();
                }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True for two seconds after a back press at the root, during which a second press exits.
     */
    private boolean doubleBackPressed = false;

    @Override
    public void onBackPressed() {
        // Every back press, consumed or not, removes the back-menu listener.
        backMenuListener = null;
        if (doubleBackPressed) {
            exit();
        } else {
            // At the root the first press only warns and opens a 2000 ms window. A press inside
            // that window calls exit, while deeper screens simply pop the back stack.
            if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                doubleBackPressed = true;
                Toast.makeText(this, "Press back once more to exit", Toast.LENGTH_SHORT).show();
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        doubleBackPressed = false;
                    }
                };
                handler.postDelayed(runnable, 2000);
            } else {
                super.onBackPressed();
            }
        }
    }

    public void exit() {
        // Marks the user as signed out in the application before closing the activity.
        MyApplication.getInstance().setSignIn(false);
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes what onResume registers: the accounts listener and the EFTPOS broadcast receiver.
        // It also pauses Adobe lifecycle tracking.
        MyApplication.getInstance().getAccountService().removeOnAccountsChangedListener(this);
        EftposHelper.getInstance().unregisterEftposBroadcast(this);
        MobileCore.lifecyclePause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().getAccountService().addOnAccountsChangedListener(this);
        // On KitKat or older, the splash screen is reopened when Google Play services report
        // anything other than SUCCESS.
        if (SplashScreen.isKitKatOrOlder()) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                Log.w(TAG, "Google Play services require udpate");
                Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
                startActivity(intent);
            }
        }

        checkInAppUpdate();

        // A "show_nav" extra that differs from the current screen is opened with a back-stack
        // entry. The extra is then removed so the next resume does not repeat it.
        int showNavItem = getIntent().getIntExtra("show_nav", selectedNavItem);
        if (showNavItem != selectedNavItem) {
            navigateTo(showNavItem);
            getIntent().removeExtra("show_nav");
        }

        // Starts the profile, tariff, account and plan refreshes, whose callbacks redraw the
        // header. The header is also drawn at once from the cached profile.
        ProfileUtil.getInstance().updateProfile(this);
        reloadTariffInfo();
        reloadAccounts();
        updatePlans();
        reloadHeader(MyApplication.getInstance().getSubscriberProfile());
        EftposHelper.getInstance().registerReceiverForEftposPush(this);
        EftposHelper.getInstance().checkEftpos(this);

        // Adobe Mobile Core is given the application before lifecycle tracking starts. onPause
        // pauses that tracking.
        MobileCore.setApplication(getApplication());
        MobileCore.lifecycleStart(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        inAppUpdate.onDestroy();
        // The static reference must not keep a destroyed activity.
        if (selfMain == this) selfMain = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key yields 0, which is NAV_HOME.
        selectedNavItem = savedInstanceState.getInt("show_nav");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the in-app update flow's result is examined. A result other than RESULT_OK is just
        // logged.
        if (requestCode == InAppUpdate.APP_UPDATE_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                Log.d(TAG, "onActivityResult: Update flow failed! Result code: " + resultCode);
            }
        }
    }

    public ProgressBar getActionProgressBar() {
        // Looked up and tinted lazily, so callers work even before setupActionBar has run. Before
        // the layout is set, as when a recreated activity restores its fragments, there is none
        // yet and null is returned.
        if (actionProgress == null) {
            this.actionProgress = findViewById(R.id.actionBarProgress);
            if (actionProgress != null) {
                actionProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.white),
                        PorterDuff.Mode.SRC_IN);
            }
        }
        return actionProgress;
    }

    public ImageView getActionButton() {
        // Looked up on demand so callers get the button even when they call before setupActionBar
        // has run.
        if (actionButton == null) {
            actionButton = findViewById(R.id.actionBarActionButton);
        }
        return actionButton;
    }

    public void sendEventToAnalytics(String categoryId, String actionId, String labelId) {
        MyApplication application = (MyApplication) getApplication();
        // Every event is sent through the application's APP_TRACKER.
        application.sendEventToAnalytics(MyApplication.TrackerName.APP_TRACKER, categoryId, actionId, labelId);
    }

    private void checkInAppUpdate() {
        AppInfo appInfo = PreferencesUtil.loadAppInfo();
        // The update flow starts only when the stored app info reports a newer version.
        if (inAppUpdate.isNewVersionAvailable(appInfo)) {
            inAppUpdate.checkAppUpdate(appInfo);
        }
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public void updateNavigationIndicators() {
        // Reset on the calling thread before the background query, which then stores the sum of
        // each category's unseen count. Categories absent from the result count as zero.
        counterNotifications = 0;
        // The database query runs in an AsyncTask. When it finishes, onPostExecute runs on the UI
        // thread and redraws the badge through dataChanged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // When no shared database instance exists yet, one is constructed with selfMain as
                // its context before the notification groups are loaded.
                if (DatabaseUtil.getInstance() == null) {
                    new DatabaseUtil(selfMain);
                }
                new NotificationsFragment.GroupDbModel(new NotificationsFragment.OnGroupModelChangedListener() {
                    @Override
                    public void groupsChanged(Map<NotificationGroups.NotificationCategory, NotificationsFragment.GroupInfo> groups) {
                        // Summed here and stored once, so an overlapping refresh does not add to it.
                        int unseen = 0;
                        for (NotificationGroups.NotificationCategory category : NotificationGroups.NotificationCategory.values()) {
                            NotificationsFragment.GroupInfo group = groups.containsKey(category) ? groups.get(category) : NotificationsFragment.GroupInfo.EMPTY;
                            if (group.getCountUnseen() > 0) {
                                unseen += group.getCountUnseen();
                            }
                        }
                        counterNotifications = unseen;
                    }
                }).setModel(DatabaseUtil.getInstance().loadNotificationGroups());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                dataChanged();
            }
        }.execute(null, null, null);
    }

    /**
     * Adds a signed delta, so a negative count lowers the total. The badge changes only on the
     * next dataChanged.
     */
    public static void changeCounterNotifications(int count) {
        counterNotifications += count;
    }

    public static int getCounterNotifications() {
        return counterNotifications;
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    /**
     * Implemented by screens that use the toolbar action button. It receives both its clicks and
     * the back key while the button is shown.
     */
    public interface OnActionActiveListener {
        void onActionButtonClicked();

        void onBackButtonClicked();
    }

    public interface OnBackMenuButtonListener {
        /**
         * Returns true when the press was handled. false makes the home button fall back to
         * onBackPressed.
         */
        boolean onBackMenuButtonClicked();
    }

    private interface NavigationItem {
        int getId();

        Class<?> getFragmentClass();
    }

    /**
     * Immutable pair of a navigation id and the fragment class shown for it.
     */
    public static class Item implements NavigationItem {
        private final Class<?> fragmentClass;
        private final int id;

        public Item(int id, Class<?> fragmentClass) {
            this.fragmentClass = fragmentClass;
            this.id = id;
        }

        @Override
        public Class<?> getFragmentClass() {
            return fragmentClass;
        }

        @Override
        public int getId() {
            return id;
        }
    }

    /**
     * Uses reflection to turn off the bar's shifting mode so all items keep their labels and equal
     * widths. It relies on the private field "mShiftingMode".
     */
    private void removeShiftMode(BottomNavigationView view) {
        @SuppressLint("RestrictedApi")
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            // noinspection JavaReflectionMemberAccess
            @SuppressLint("DiscouragedPrivateApi")
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            // The field is made accessible only for this write and is closed again afterwards.
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            // Each item also drops shifting. Setting its checked state again forces the item to
            // redraw with the new mode.
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setShifting(false);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            // If the field is missing or not writable, only a log entry is made and the loop above
            // does not run, so the items keep their shifting.
            Log.e("ERROR NO SUCH FIELD", "Unable to get shift mode field");
        } catch (IllegalAccessException e) {
            Log.e("ERROR ILLEGAL ALG", "Unable to change value of shift mode");
        }
    }

    public interface NotificationListener {
        void notificationsChanged();
    }


    private void updatePlans() {
        PlansUtil.getInstance().updatePlans(new PlansUtil.OnPlansUpdated() {
            @Override
            public void onPlansUpdateSuccessful(Plan activePlan, Plans plans) {
                // Stores the active plan and plan list in preferences, then redraws the header
                // from the subscriber profile.
                PreferencesUtil.saveActivePlan(activePlan);
                PreferencesUtil.savePlans(plans);
                reloadHeader(MyApplication.getInstance().getSubscriberProfile());
            }

            @Override
            public void onPlansUpdateFailed(ResponseCode errorCode, String errorMessage) {
            }
        });
    }

    public void tryToShowInAppReview() {
        // The prompt needs both a success flag and a ready review helper. When the helper is not
        // ready, the flag stays set for a later call.
        if (isSuccessEventForReview && inAppReview.isInAppReviewReadyToShow()) {
            inAppReview.showInAppReview();
            isSuccessEventForReview = false;
        }
    }
}
