package com.calrabex.selfcare.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrabex.selfcare.R;

/**
 * Title only: the screen's content is not part of the app yet.
 */
public class HelpMenuFragment extends BaseFragment {

    public HelpMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleRes(R.string.nav_title_help);
        setBackNavigation();
        return inflater.inflate(R.layout.fragment_nav_placeholder, container, false);
    }
}
