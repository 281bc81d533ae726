package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.calrabex.selfcare.R;

/**
 * Shows the progress of a task with a known number of steps on ActionDialogFragment's horizontal
 * progress bar, then its outcome. The update methods may be called from any thread.
 */
public class ProgressDialogFragment extends ActionDialogFragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int total;

    public ProgressDialogFragment() {
    }

    public ProgressDialogFragment(int total) {
        this.total = total;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (shouldDismissDialog(savedInstanceState)) {
            return dialogView;
        }
        horizontalProgress.setMax(total);
        horizontalProgress.setProgress(0);
        horizontalProgresssWrapper.setVisibility(View.VISIBLE);
        return dialogView;
    }

    public void updateProgressBy(int index, String text) {
        onMainThread(() -> {
            horizontalProgress.setProgress(index);
            horizontalProgressText.setText(text);
        });
    }

    public void finished(String message, boolean success) {
        onMainThread(() -> {
            setImage(success ? R.drawable.ic_success : R.drawable.ic_alert);
            setMessageRes(message);
        });
    }

    @Override
    public void setConfirmButtonText(int confirmButtonText) {
        onMainThread(() -> super.setConfirmButtonText(confirmButtonText));
    }

    public void hideProgress() {
        onMainThread(() -> horizontalProgresssWrapper.setVisibility(View.GONE));
    }

    private void onMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }
}
