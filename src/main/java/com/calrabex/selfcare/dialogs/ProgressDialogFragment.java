/*
 * Shows progress on the horizontal bar that ActionDialogFragment provides, then the outcome icon
 * and message. The caller builds it with the step count, updates it as steps complete, and then
 * calls finished(), and hideProgress() if the bar should go.
 */
package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.calrabex.selfcare.R;

/**
 * Shows the progress of a task with a known number of steps on ActionDialogFragment's horizontal
 * progress bar, then its outcome.
 */
public class ProgressDialogFragment extends ActionDialogFragment {

    /**
     * Upper bound of the bar. The no-argument constructor leaves it at 0.
     */
    private int total;

    public ProgressDialogFragment() {
    }

    public ProgressDialogFragment(int total) {
        this.total = total;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // When shouldDismissDialog reports true, the bar is not set up.
        if (shouldDismissDialog(savedInstanceState)) {
            return dialogView;
        }
        horizontalProgress.setMax(total);
        horizontalProgress.setProgress(0);
        horizontalProgressWrapper.setVisibility(View.VISIBLE);
        return dialogView;
    }

    /**
     * Sets the bar to index rather than adding to it. For example, with total 5, index 3 shows
     * three of five.
     */
    public void updateProgressBy(int index, String text) {
        horizontalProgress.setProgress(index);
        horizontalProgressText.setText(text);
    }

    /**
     * Changes only the image and message. The bar stays visible until hideProgress().
     */
    public void finished(String message, boolean success) {
        setImage(success ? R.drawable.ic_success : R.drawable.ic_alert);
        setMessageText(message);
    }

    public void hideProgress() {
        horizontalProgressWrapper.setVisibility(View.GONE);
    }
}
