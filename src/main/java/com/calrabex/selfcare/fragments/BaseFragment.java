/*
 * Each screen records its title, back-arrow choice and header flags in fields.
 * screenStateChanged() pushes them to MainActivity only while the fragment is resumed and visible.
 * Setters called earlier, as in onCreateView, wait for onResume. Subclasses switch the header and
 * add-ons button by overriding the two should… hooks. They navigate by swapping the activity's
 * content frame, or through MainActivity's nav ids, and reach analytics and the keyboard through
 * small wrappers.
 */
package com.calrabex.selfcare.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.R;
import com.calrabex.selfcare.activities.MainActivity;

/**
 * Base of the app's screens. Whenever the screen shows (onResume, onHiddenChanged(false)) it
 * applies its title, back arrow and header state to MainActivity. Outside MainActivity
 * getMainActivity() is null and the MainActivity parts are skipped.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * 0 means no resource title was set.
     */
    private int titleRes;
    /**
     * When non-null, it wins over titleRes.
     */
    private String title;
    /**
     * Defaults to false, so screens show no back arrow unless they ask for one.
     */
    private boolean backNavigation;

    public BaseFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            applyScreenState();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            applyScreenState();
        }
    }

    private void applyScreenState() {
        MainActivity activity = getMainActivity();
        if (activity == null) {
            return;
        }
        TextView titleView = activity.findViewById(R.id.actionBarTitle);
        // With neither title set, the title view keeps the previous screen's text.
        if (titleView != null && title != null) {
            titleView.setText(title);
        } else if (titleView != null && titleRes != 0) {
            titleView.setText(titleRes);
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The title lives in R.id.actionBarTitle; the arrow sends android.R.id.home to MainActivity.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(backNavigation);
        }
        // Both calls take the same shouldShowHeader() value.
        activity.showHeader(shouldShowHeader());
        activity.enableHeader(shouldShowHeader());
        activity.showActiveAddonsButton(shouldShowActiveAddonsButton());
    }

    /**
     * Applies at once when the screen is already showing, otherwise when it shows.
     */
    private void screenStateChanged() {
        // Before onResume this does nothing, and onResume applies the stored state instead.
        if (isResumed() && !isHidden()) {
            applyScreenState();
        }
    }

    protected void setTitleRes(int stringRes) {
        this.titleRes = stringRes;
        // Clearing the string lets the resource title show, since the string takes precedence.
        this.title = null;
        screenStateChanged();
    }

    /**
     * Only the string changes. Passing null falls back to any resource title set earlier.
     */
    protected void setTitleRes(String title) {
        this.title = title;
        screenStateChanged();
    }

    protected void setBackNavigation() {
        backNavigation = true;
        screenStateChanged();
    }

    protected void removeBackNavigation() {
        backNavigation = false;
        screenStateChanged();
    }

    /**
     * Hook for subclasses. It defaults to true.
     */
    protected boolean shouldShowHeader() {
        return true;
    }

    protected boolean shouldShowActiveAddonsButton() {
        return true;
    }

    protected void replaceContent(Class<? extends Fragment> cls, Bundle args, boolean addToBackStack) {
        FragmentManager fm = getHostFragmentManager();
        // The class is instantiated by name through the FragmentFactory, so it needs a public
        // no-argument constructor. args may be null.
        Fragment fragment = fm.getFragmentFactory().instantiate(requireContext().getClassLoader(), cls.getName());
        fragment.setArguments(args);
        // Uses the activity's fragment manager, so the new screen replaces whatever occupies
        // R.id.content_frame, not a child of this fragment.
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            // Without this, back does not return to the replaced screen.
            transaction.addToBackStack(null);
        }
        // Commits even after the activity has saved its state, and accepts that such a change may
        // be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    protected void replaceContent(Class<? extends Fragment> cls, boolean addToBackStack) {
        replaceContent(cls, null, addToBackStack);
    }

    protected void navigateTo(int navId) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            // Outside MainActivity the request is dropped silently.
            activity.navigateTo(navId);
        }
    }

    protected void navigateToWithArguments(int navId, Bundle args) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.navigateToWithArguments(navId, args);
        }
    }

    /**
     * Closes this screen by popping the back stack. The pop is queued, so it may be called from
     * onCreateView.
     */
    protected void finish() {
        getHostFragmentManager().popBackStack();
    }

    /**
     * The host activity when it is a MainActivity, otherwise null.
     */
    protected MainActivity getMainActivity() {
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    protected MyApplication getApplication() {
        return MyApplication.getInstance();
    }

    protected FragmentManager getHostFragmentManager() {
        // Throws IllegalStateException when the fragment is not attached to an activity.
        return requireActivity().getSupportFragmentManager();
    }

    protected void sendScreenToAnalytics(String screen) {
        MyApplication.getInstance().sendScreenToAnalytics(screen);
    }

    protected void sendEventToAnalytics(String category, String action, String label) {
        MyApplication.getInstance().sendEventToAnalytics(MyApplication.TrackerName.APP_TRACKER, category, action, label);
    }

    protected void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view supplies the window token, so it should be attached to a window.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
