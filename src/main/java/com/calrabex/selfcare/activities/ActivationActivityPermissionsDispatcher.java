package com.calrabex.selfcare.activities;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Gates call behind the CALL_PHONE permission.
 */
final class ActivationActivityPermissionsDispatcher {
  private static final int REQUEST_CALL = 0;

  private static final String[] PERMISSION_CALL = new String[] {"android.permission.CALL_PHONE"};

  private ActivationActivityPermissionsDispatcher() {
  }

  static void callWithPermissionCheck(ActivationActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALL)) {
      target.call();
    } else {
      // A rationale is shown only when the system asks for one; otherwise the permission is
      // requested directly.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALL)) {
        target.showRationaleForCall(new ActivationActivityCallPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_CALL, REQUEST_CALL);
      }
    }
  }

  static void onRequestPermissionsResult(ActivationActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALL:
      // The call is placed only if the permission was granted. A denial does nothing.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.call();
      }
      break;
      default:
      break;
    }
  }

  private static final class ActivationActivityCallPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending request does not keep the activity alive. proceed does nothing if
     * the activity is gone.
     */
    private final WeakReference<ActivationActivity> weakTarget;

    private ActivationActivityCallPermissionRequest(ActivationActivity target) {
      this.weakTarget = new WeakReference<ActivationActivity>(target);
    }

    @Override
    public void proceed() {
      ActivationActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CALL, REQUEST_CALL);
    }

    @Override
    public void cancel() {
    }
  }
}
