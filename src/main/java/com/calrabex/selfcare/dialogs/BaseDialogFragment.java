package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.activities.MainActivity;

/**
 * Base of the app's dialogs: a plain untitled Dialog holding the layout from getContentView().
 * Subclasses keep their state in fields set by their constructors, so a dialog the framework
 * restores is dismissed (see shouldDismissDialog).
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected Dialog dialogView;

    protected abstract int getContentView();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialogView = new Dialog(requireContext());
        dialogView.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogView.setContentView(getContentView());
        return dialogView;
    }

    /**
     * True when the dialog is being restored from saved state; it is then dismissed, and the
     * subclass returns dialogView without setting it up.
     */
    protected boolean shouldDismissDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
            return true;
        }
        return false;
    }

    /**
     * A closing dialog lets MainActivity show the in-app review after a success result.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getMainActivity() != null) {
            getMainActivity().tryToShowInAppReview();
        }
    }

    /**
     * Shows the dialog unless the manager is null or already holds a fragment with this tag.
     */
    public static void showDialog(FragmentManager fm, DialogFragment dialog, String tag) {
        if (fm == null) {
            return;
        }
        fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
    }

    /**
     * The host activity when it is a MainActivity, otherwise null.
     */
    protected MainActivity getMainActivity() {
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }

    protected void sendEventToAnalytics(String category, String action, String label) {
        MyApplication.getInstance().sendEventToAnalytics(MyApplication.TrackerName.APP_TRACKER, category, action, label);
    }
}
