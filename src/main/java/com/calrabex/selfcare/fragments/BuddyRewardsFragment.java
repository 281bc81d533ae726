/*
 * Shows the referral code taken from the application's friend-get-friend data. Its button pushes
 * the influencer images screen onto the back stack, so back returns here.
 */
package com.calrabex.selfcare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.R;

/**
 * Shows the subscriber's referral code and opens the influencer images screen.
 */
public class BuddyRewardsFragment extends BaseFragment {

    public BuddyRewardsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buddy_rewards, container, false);
        setTitleRes(R.string.nav_title_buddy_rewards);
        setBackNavigation();
        ((TextView) view.findViewById(R.id.buddy_rewards_referral_code))
                .setText(MyApplication.getInstance().getFriendGetFriend().getReferral().getReferralCode());
        view.findViewById(R.id.buddy_rewards_influencer_button)
                .setOnClickListener(v -> replaceContent(BuddyRewardsInfluencerFragment.class, null, true));
        return view;
    }
}
