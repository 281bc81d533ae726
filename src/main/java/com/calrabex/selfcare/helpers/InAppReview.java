package com.calrabex.selfcare.helpers;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Play in-app review. The review flow is requested at creation; once its ReviewInfo has arrived
 * the review can be shown, once per ReviewInfo.
 */
public class InAppReview {

    private final Activity activity;
    private final ReviewManager reviewManager;
    private ReviewInfo reviewInfo;

    public InAppReview(Activity activity) {
        this.activity = activity;
        reviewManager = ReviewManagerFactory.create(activity);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
            }
        });
    }

    public boolean isInAppReviewReadyToShow() {
        return reviewInfo != null;
    }

    public void showInAppReview() {
        reviewManager.launchReviewFlow(activity, reviewInfo);
        reviewInfo = null;
    }
}
