package com.calrabex.selfcare.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.models.Ads;
import com.calrabex.selfcare.models.AppInfo;
import com.calrabex.selfcare.models.CheckAccountsResponse;
import com.calrabex.selfcare.models.Profile;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.models.TransferRules;
import com.calrabex.selfcare.utils.AccountUtil;
import com.calrabex.selfcare.utils.AccountWrapper;
import com.calrabex.selfcare.utils.InitUtil;
import com.calrabex.selfcare.utils.OAuthUtil;
import com.calrabex.selfcare.utils.PreferencesUtil;

/**
 * The launcher. A subscriber who has not finished signup goes to ActivationActivity; an activated one
 * is signed in with the saved number, the accounts are fetched, and MainActivity opens. The launch
 * extras (e.g. "show_nav", "key_extra_deep_link") are passed on.
 */
public class SplashScreen extends Activity implements AccountUtil.OnAccountsChangedListener {

    public static boolean isKitKatOrOlder() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!"activated".equals(PreferencesUtil.getInstance().loadSignupState())) {
            open(ActivationActivity.class, null);
            return;
        }
        MyApplication application = MyApplication.getInstance();
        application.setAccountService(AccountUtil.getInstance());
        if (application.isSignedIn()) {
            open(MainActivity.class, null);
            return;
        }
        application.signin(PreferencesUtil.loadMyPhoneNumber(), new InitUtil.OnSigninListener() {
            @Override
            public void onSigninSuccessful(Profile profile, TransferRules transferRules, Ads ads, AppInfo appInfo) {
                AccountUtil.getInstance().addOnAccountsChangedListener(SplashScreen.this);
                AccountUtil.getInstance().initializeAndStop();
            }

            /**
             * A refused refresh token or another failure asks for the phone number again (the
             * activation screen fills in the saved one after a refused token); no answer at all
             * shows the connection error screen.
             */
            @Override
            public void onSigninFailed(ResponseCode responseCode, String errorMessage) {
                if (OAuthUtil.getInstance().isInvalidRefreshToken()) {
                    open(ActivationActivity.class, null);
                } else if (responseCode == ResponseCode.SKINNY_DIRECT_USER) {
                    open(ActivationActivity.class, "skinny_direct_user");
                } else if (responseCode == ResponseCode.TIMEOUT) {
                    open(ActivationActivity.class, "connection_error");
                } else {
                    open(ActivationActivity.class, "signup_phone_number");
                }
            }
        });
    }

    /**
     * Whatever the check answered, MainActivity shows what there is and checks again itself.
     */
    @Override
    public void onAccountsChanged(CheckAccountsResponse.ResponseCode responseCode, AccountWrapper wrapper) {
        AccountUtil.getInstance().removeOnAccountsChangedListener(this);
        open(MainActivity.class, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AccountUtil.getInstance().removeOnAccountsChangedListener(this);
    }

    private void open(Class<? extends Activity> activity, String flag) {
        if (isFinishing()) return;
        Intent intent = new Intent(this, activity);
        if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
        if (flag != null) intent.putExtra(flag, true);
        startActivity(intent);
        finish();
    }
}
