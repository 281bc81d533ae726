/*
 * Runs downloadPopup only when WRITE_EXTERNAL_STORAGE is held, using the PermissionsDispatcher
 * helper library. If the permission is missing, the fragment either shows its rationale or asks
 * the system directly, and the result callback starts the download only if every result is a
 * grant. Request code 1 ties the request to its result.
 */
package com.calrabex.selfcare.fragments;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BuddyRewardsInfluencerFragmentPermissionsDispatcher {
  private static final int REQUEST_DOWNLOADPOPUP = 1;

  private static final String[] PERMISSION_DOWNLOADPOPUP = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private BuddyRewardsInfluencerFragmentPermissionsDispatcher() {
  }

  static void downloadPopupWithPermissionCheck(BuddyRewardsInfluencerFragment target) {
    FragmentActivity activity = target.requireActivity();
    if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_DOWNLOADPOPUP)) {
      target.downloadPopup();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOWNLOADPOPUP)) {
        target.showRationaleForDownloadImages(new BuddyRewardsInfluencerFragmentDownloadPopupPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_DOWNLOADPOPUP, REQUEST_DOWNLOADPOPUP);
      }
    }
  }

  static void onRequestPermissionsResult(BuddyRewardsInfluencerFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_DOWNLOADPOPUP:
      // A denial does nothing and shows no message.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.downloadPopup();
      }
      break;
      default:
      break;
    }
  }

  private static final class BuddyRewardsInfluencerFragmentDownloadPopupPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending rationale does not keep the fragment alive; proceed does nothing
     * once the fragment is gone.
     */
    private final WeakReference<BuddyRewardsInfluencerFragment> weakTarget;

    private BuddyRewardsInfluencerFragmentDownloadPopupPermissionRequest(BuddyRewardsInfluencerFragment target) {
      this.weakTarget = new WeakReference<BuddyRewardsInfluencerFragment>(target);
    }

    @Override
    public void proceed() {
      BuddyRewardsInfluencerFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_DOWNLOADPOPUP, REQUEST_DOWNLOADPOPUP);
    }

    @Override
    public void cancel() {
    }
  }
}
