package com.calrabex.selfcare.helpers;

import android.os.Bundle;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.activities.MainActivity;

/**
 * Where a flow returns after it succeeds, e.g. back to the add-on the user could not afford once
 * the top-up is done. MainActivity keeps one in returningAction; the success dialog's button
 * selects getMenuDestinationRes() in the bottom bar, then opens getDestination() with getBundle().
 */
public class ReturningAction {

    private final ReturningActionType type;
    private final Bundle bundle;

    public ReturningAction(ReturningActionType type, Bundle bundle) {
        this.type = type;
        this.bundle = bundle;
    }

    public static ReturningAction getDefaultReturningAction() {
        return new ReturningAction(ReturningActionType.NONE, null);
    }

    public boolean hasReturningAction() {
        return type != ReturningActionType.NONE;
    }

    public ReturningActionType getType() {
        return type;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * BUY_ADD_ON opens a BagsFragment (NAV_BAGS_DATA) under the More tab: its bundle must hold
     * "fragmentTitle", the title res of the add-on screen to return to (data, voice or roaming).
     * BUY_DATA_BINGE opens the Data Binge tab.
     */
    public enum ReturningActionType {
        NONE(R.string.return_to_dashboard, R.id.action_dashboard, MainActivity.NAV_HOME),
        BUY_ADD_ON(R.string.base_return_to_add_ons, R.id.action_more, MainActivity.NAV_BAGS_DATA),
        BUY_DATA_BINGE(R.string.base_return_to_data_binge, R.id.action_data_binge, MainActivity.NAV_BAGS_DATA_BINGE);

        private final int buttonTextResource;
        private final int menuDestinationRes;
        private final int destination;

        ReturningActionType(int buttonTextResource, int menuDestinationRes, int destination) {
            this.buttonTextResource = buttonTextResource;
            this.menuDestinationRes = menuDestinationRes;
            this.destination = destination;
        }

        public int getButtonTextResource() {
            return buttonTextResource;
        }

        public int getMenuDestinationRes() {
            return menuDestinationRes;
        }

        public int getDestination() {
            return destination;
        }
    }
}
