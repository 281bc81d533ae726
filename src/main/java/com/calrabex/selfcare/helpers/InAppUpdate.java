package com.calrabex.selfcare.helpers;

import android.app.Activity;
import android.content.IntentSender;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calrabex.selfcare.R;
import com.calrabex.selfcare.models.AppInfo;
import com.calrabex.selfcare.utils.PreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InAppUpdate implements InstallStateUpdatedListener {
    //General app update info
    private static final int DAYS_FOR_FLEXIBLE_UPDATE = 180; // Staleness threshold in days used to pick the update type
    private static final int MIN_UPDATE_PRIORITY = 0; // Priority must exceed this for an update to be started
    private static final int MIN_IMMEDIATE_UPDATE_PRIORITY = 4; // Minimum priority to enforce immediate update
    /**
     * Play Core delivers the flow's result to the activity's onActivityResult with this code.
     */
    public static final int APP_UPDATE_REQUEST_CODE = 9876; // Request code for the update flow
    /**
     * Day granularity: two timestamps format to the same string only on the same calendar day,
     * which is how the once-a-day limit is checked.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

    private final Activity activity;
    private final AppUpdateManager appUpdateManager;

    /**
     * The activity is kept for the object's lifetime; it hosts the update flow and the restart
     * snackbar.
     */
    public InAppUpdate(Activity activity) {
        this.activity = activity;
        appUpdateManager = AppUpdateManagerFactory.create(activity);
    }

    /**
     * Check if app update is needed. The update process is:
     * 1. If an update is already downloaded, prompt the user to restart the app
     * 2. Otherwise start the update when it is available, an update type is allowed and
     *    the priority from AppInfo is above the minimum, or when an update is already in progress
     * @param appInfo AppInfo object with all relevant information for apps update
     */
    public void checkAppUpdate(AppInfo appInfo) {
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener((AppUpdateInfo appUpdateInfo) -> {
                    boolean isInstallingUpdate = appUpdateInfo.updateAvailability() ==
                            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;

                    boolean isInstallReady = appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED;

                    boolean isUpdateAvailable = appUpdateInfo.updateAvailability() ==
                            UpdateAvailability.UPDATE_AVAILABLE;

                    boolean isUpdateAllowed = appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) ||
                            appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);

                    int priority;

                    // A missing priority counts as the minimum, so only the downloaded or
                    // in-progress paths can act.
                    if(appInfo.getUpdatePriority() == null) {
                        priority = MIN_UPDATE_PRIORITY;
                    } else {
                        priority = appInfo.getUpdatePriority();
                    }

                    boolean minPriorityNeeded = priority > MIN_UPDATE_PRIORITY;

                    try {
                        // A downloaded update takes precedence over starting a new flow.
                        if (isInstallReady) {
                            //When update is ready, take necessary actions to complete it
                            // Notify the user to complete the update.
                            popupSnackbarForCompleteUpdate(appUpdateManager);
                        } else if (isUpdateAvailable && isUpdateAllowed && minPriorityNeeded ||
                                isInstallingUpdate) {
                            // && binds tighter than ||, so an update already in progress is
                            // resumed whatever its availability or priority, as an immediate one.
                            tryStartUpdate(appUpdateManager, appUpdateInfo,
                                    isInstallingUpdate ? MIN_IMMEDIATE_UPDATE_PRIORITY : priority, activity);
                        }
                    } catch (IntentSender.SendIntentException e) {
                        // A failed flow launch is recorded and swallowed; the check can simply run
                        // again later.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });

    }

    @Override
    public void onStateUpdate(@NonNull InstallState installState) {
        // Only reached for flexible updates, as the listener is registered only for them.
        if (installState.installStatus() == InstallStatus.DOWNLOADED){
            //If update is downloaded, inform user to restart the app
            popupSnackbarForCompleteUpdate(appUpdateManager);
        }
    }

    // Unregisters the install state listener
    public void onDestroy() {
        appUpdateManager.unregisterListener(this);
    }

    /**
     * Check if the current version from AppInfo is newer than the bundled version
     *
     * @return true if a newer version is available
     */
    public boolean isNewVersionAvailable(AppInfo appInfo) {
        boolean newVersionAvailable = false;
        String minimumSelfCareVersion = "2.17.1";

        if(appInfo != null) {
            // The version must have at least three dot-separated integer parts, otherwise indexing
            // or parseInt throws.
            String currentVersion = appInfo.getCurrentVersion();
            String[] currentVersionNumber = currentVersion.split("\\.");
            int currentMajor = Integer.parseInt(currentVersionNumber[0]);
            int currentMinor = Integer.parseInt(currentVersionNumber[1]);
            int currentPatch = Integer.parseInt(currentVersionNumber[2]);

            String[] minimumVersionNumber = minimumSelfCareVersion.split("\\.");
            int minimumMajor = Integer.parseInt(minimumVersionNumber[0]);
            int minimumMinor = Integer.parseInt(minimumVersionNumber[1]);
            int minimumPatch = Integer.parseInt(minimumVersionNumber[2]);

            //Compare major, then minor, then patch
            if(currentMajor != minimumMajor) {
                newVersionAvailable = currentMajor > minimumMajor;
            } else if(currentMinor != minimumMinor) {
                newVersionAvailable = currentMinor > minimumMinor;
            } else {
                newVersionAvailable = currentPatch > minimumPatch;
            }
        }

        return newVersionAvailable;
    }

    private void tryStartUpdate(@NonNull AppUpdateManager appUpdateManager,
                                                          @NonNull AppUpdateInfo appUpdateInfo,
                                                          int priority, Activity activity) throws IntentSender.SendIntentException {
        int updateType;

        //For priority 4 and 5 force immediate update
        if(priority >= MIN_IMMEDIATE_UPDATE_PRIORITY) {
            updateType = AppUpdateType.IMMEDIATE;
        } else {
            //For priority 2 offer flexible update once a day
            if(priority == 2 && isTimeToShowFlexible()) {
                updateType = AppUpdateType.FLEXIBLE;
            } else {
                //Get number of days since the update became available
                Integer daysSinceLastUpdate = appUpdateInfo.clientVersionStalenessDays();

                // No staleness figure means no flow is started.
                if(daysSinceLastUpdate == null) {
                    updateType = -1;
                } else {
                    //For priority 1 wait 180 days, then offer flexible update once a day
                    if(priority == 1 && daysSinceLastUpdate < DAYS_FOR_FLEXIBLE_UPDATE) {
                        return;
                    } else if(priority == 1 && isTimeToShowFlexible()) {
                        updateType = AppUpdateType.FLEXIBLE;
                    } else if(priority == 3 && daysSinceLastUpdate < DAYS_FOR_FLEXIBLE_UPDATE &&
                            isTimeToShowFlexible()) {
                        updateType = AppUpdateType.FLEXIBLE;
                    } else if(priority == 3 && daysSinceLastUpdate >= DAYS_FOR_FLEXIBLE_UPDATE) {
                        updateType = AppUpdateType.IMMEDIATE;
                    } else {
                        updateType = -1;
                    }
                }
            }
        }
        startUpdateWithType(updateType, appUpdateManager, appUpdateInfo, activity);
    }

    private void startUpdateWithType(int updateType, @NonNull AppUpdateManager appUpdateManager, @NonNull AppUpdateInfo appUpdateInfo, Activity activity) throws IntentSender.SendIntentException {
        //Register the listener for flexible update so we can notify the
        //user after the download is finished
        if(updateType == AppUpdateType.FLEXIBLE) {
            appUpdateManager.registerListener(this);
        }

        // -1 marks "don't update".
        if(updateType != -1) {
            //Request update
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    updateType,
                    activity,
                    APP_UPDATE_REQUEST_CODE);
        }
    }

    /**
     * We must request flexible update only one time in a day (to prevent user canceling an
     * update because it's annoyed)
     *
     * @return true if flexible update can be tried in a day
     */
    private boolean isTimeToShowFlexible() {
        String dateInPreferences = PreferencesUtil.getInstance().getUpdateTryingDate();
        String dateToday = dateFormat.format(new Date());

        // The first call on a new day stores today's date, so later calls that day return false.
        if(dateInPreferences == null || !dateInPreferences.equals(dateToday)) {
            PreferencesUtil.getInstance().setUpdateTryingDate(dateToday);

            return true;
        }

        return false;
    }

    /**
     * Creates and shows a popup promting a user to install a downloaded update
     *
     * @param appUpdateManager The AppUpdateManager used to complete the update
     */
    private void popupSnackbarForCompleteUpdate(AppUpdateManager appUpdateManager) {
        // The activity's layout must contain this view to anchor the snackbar.
        Snackbar snackbar =
                Snackbar.make(
                        activity.findViewById(R.id.activity_main_drawerLayout),
                        activity.getString(R.string.app_update_ready_to_be_installed),
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(activity.getString(R.string.app_update_restart), view -> appUpdateManager.completeUpdate());
        snackbar.getView().setBackgroundColor(activity.getResources()
                .getColor(R.color.skinny_orange));
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.white));
        snackbar.show();

        // Unregistering after showing keeps later state updates from showing the snackbar again.
        onDestroy();
    }
}
