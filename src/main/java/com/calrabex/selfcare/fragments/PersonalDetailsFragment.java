/*
 * Shows the formatted subscriber number and the profile's credit expiry date. Both are read once
 * when the view is created.
 */
package com.calrabex.selfcare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.R;
import com.calrabex.selfcare.models.Profile;
import com.calrabex.selfcare.utils.Constants;
import com.calrabex.selfcare.utils.FormatUtil;

/**
 * The subscriber's number and the credit expiry date of the profile ("-" when unknown).
 */
public class PersonalDetailsFragment extends BaseFragment {

    public PersonalDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_details, container, false);
        setTitleRes(R.string.nav_title_profile);
        setBackNavigation();
        ((TextView) view.findViewById(R.id.personal_details_number))
                .setText(FormatUtil.formatMSISDN(MyApplication.getInstance().getMsisdn()));
        // A missing profile and a profile without an expiry date both show "-".
        Profile profile = MyApplication.getInstance().getSubscriberProfile();
        ((TextView) view.findViewById(R.id.personal_details_expiry))
                .setText(profile == null || profile.getExpiryDate() == null
                        ? "-" : Constants.FORMAT_HEADER_DATE.format(profile.getExpiryDate()));
        return view;
    }
}
