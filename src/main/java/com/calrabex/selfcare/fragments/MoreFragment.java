/*
 * Wires each entry of the More list to a MainActivity nav id. Roaming goes through arguments,
 * because BagsFragment needs a title to pick its mode. The screen also registers as MainActivity's
 * notification listener from view creation until view destruction, so the Notifications entry's
 * unseen count follows changes.
 */
package com.calrabex.selfcare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.activities.MainActivity;

/**
 * The More tab: a plain list of the screens that are not on the bottom bar. The Notifications
 * entry shows the unseen count and follows it while this screen is shown.
 */
public class MoreFragment extends BaseFragment implements MainActivity.NotificationListener {

    /**
     * Notifications entry, whose text notificationsChanged() rewrites.
     */
    private TextView notifications;

    public MoreFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        setTitleRes(R.string.nav_title_more);
        removeBackNavigation();

        link(view, R.id.more_addons, MainActivity.NAV_BAGS);
        view.findViewById(R.id.more_roaming).setOnClickListener(v -> {
            // BagsFragment tells its modes apart by this title; MainActivity sets none for roaming.
            Bundle args = new Bundle();
            // BagsFragment reads the key "fragmentTitle" as the mode title.
            args.putInt("fragmentTitle", R.string.roam_inter_roaming_title);
            navigateToWithArguments(MainActivity.NAV_ROAMING, args);
        });
        link(view, R.id.more_notifications, MainActivity.NAV_NOTIFICATIONS);
        link(view, R.id.more_buddy_rewards, MainActivity.NAV_BUDDY_REWARDS);
        link(view, R.id.more_usage_and_spend, MainActivity.NAV_USAGE_AND_SPEND_SUMMARY);
        link(view, R.id.more_manage_payment, MainActivity.NAV_MANAGE_PAYMENT);
        link(view, R.id.more_transfers, MainActivity.NAV_TRANSFERS);
        link(view, R.id.more_transfer_history, MainActivity.NAV_CREDIT_TRANSFER_HISTORY);
        link(view, R.id.more_transaction_history, MainActivity.NAV_TRANSACTION_HISTORY);
        link(view, R.id.more_profile, MainActivity.NAV_PROFILE);
        link(view, R.id.more_help, MainActivity.NAV_HELP);

        // Assigned before the listener is registered and before notificationsChanged() runs,
        // because both paths write to this view.
        notifications = view.findViewById(R.id.more_notifications);
        if (getMainActivity() != null) {
            getMainActivity().setNotificationListener(this);
        }
        // Sets the initial text, since no callback may arrive until the count changes.
        notificationsChanged();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getMainActivity() != null) {
            // Clearing the listener stops callbacks into a destroyed view.
            getMainActivity().setNotificationListener(null);
        }
    }

    @Override
    public void notificationsChanged() {
        int unseen = MainActivity.getCounterNotifications();
        String title = getString(R.string.actionBar_title_notifications);
        // With 3 unseen, the count and title go through nav_notifications_unseen. With 0, the
        // plain title shows.
        notifications.setText(unseen > 0 ? getString(R.string.nav_notifications_unseen, title, unseen) : title);
    }

    private void link(View view, int buttonId, int navId) {
        // navId is captured per button, so each click opens its own screen.
        view.findViewById(buttonId).setOnClickListener(v -> navigateTo(navId));
    }
}
