/*
 * Runs the signup flow in one activity that swaps fragments into a single content frame. onCreate
 * picks the first screen from the launch intent extras, the refresh-token state and the saved
 * waiting-for-SMS flag. From there the user enters a phone number, the server chooses SMS or a
 * phone call for verification, and the SMS code is exchanged for a token before sign-in, account
 * loading and the move to MainActivity. The fragments move between steps only through
 * replaceContent on the host activity, and they share state through PreferencesUtil: the saved
 * phone number, the failed-code count and the waiting-for-SMS flag.
 */
package com.calrabex.selfcare.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.UserProfile;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.R;
import com.calrabex.selfcare.dialogs.ActionDialogFragment;
import com.calrabex.selfcare.dialogs.BaseDialogFragment;
import com.calrabex.selfcare.models.Ads;
import com.calrabex.selfcare.models.AppInfo;
import com.calrabex.selfcare.models.CheckAccountsResponse;
import com.calrabex.selfcare.models.Profile;
import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.models.Response;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.models.TransferRules;
import com.calrabex.selfcare.utils.AccountUtil;
import com.calrabex.selfcare.utils.AccountWrapper;
import com.calrabex.selfcare.utils.HttpGUIUtil;
import com.calrabex.selfcare.utils.HttpResponseListener;
import com.calrabex.selfcare.utils.InitUtil;
import com.calrabex.selfcare.utils.NormalizationUtil;
import com.calrabex.selfcare.utils.OAuthUtil;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.calrabex.selfcare.utils.Utils;
import com.calrabex.selfcare.utils.ValidationUtil;
import com.calrabex.selfcare.view.TextInputView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONException;

import permissions.dispatcher.PermissionRequest;

public class ActivationActivity extends FragmentActivity{

    public static final String TAG = "Activation";
    /**
     * Set by every replaceContent call to the fragment it has just placed in the content frame.
     */
    private Fragment currentFragment;


    /**
     * Wraps the base context with ViewPump so that its inflation interceptors apply to every view
     * inflated in this activity and its fragments.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        // PreferencesUtil keeps a static initialized flag. When the flag is unset, it is
        // initialized here with the same preferences file before any of the PreferencesUtil reads
        // below or in the fragments.
        if(!PreferencesUtil.sharedPrefsInitialized){
            PreferencesUtil.Initialize(getSharedPreferences("creditTransfer", Context.MODE_PRIVATE));
            Log.d(TAG, "Preferences REINITIALIZED!");
        }

        MyApplication.getInstance().getDb(this);

        Intent incoming = this.getIntent();

        // Only the first matching case wins. A connection error beats every other case, an
        // explicit phone-number request or an invalid refresh token sends the user to number
        // entry, and a saved waiting-for-SMS flag resumes at code entry. Otherwise the flow starts
        // at the welcome screen. For example, an intent with both connection_error and
        // signup_phone_number shows the failure screen.
        if (incoming.hasExtra("connection_error")) {
            replaceContent(SignupConnectionFailureFragment.class, incoming.getExtras(),false);
        }else if (incoming.hasExtra("signup_phone_number")) {
            replaceContent(PhoneNumberRequestFragment.class, false);
        }else if(incoming.hasExtra("skinny_direct_user")){
            replaceContent(PhoneNumberRequestFragment.class, false);
        }else if(OAuthUtil.getInstance().isInvalidRefreshToken()){
            replaceContent(PhoneNumberRequestFragment.class, false);
        }else if(PreferencesUtil.isStateWaitingSms()){
            replaceContent(CodeRequestFragment.class, false);
        } else
            replaceContent(WelcomeFragment.class, false);
    }

    /**
     * Starts MobileCore lifecycle tracking on each resume; it is paired with lifecyclePause in
     * onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobileCore.setApplication(this.getApplication());
        MobileCore.lifecycleStart(null);
    }


    @Override
    public void onPause() {
        super.onPause();
        MobileCore.lifecyclePause();
    }

    /**
     * Each overload fills in the missing arguments. Only this one and the full form let the caller
     * skip the fade; the other overloads always fade.
     */
    public void replaceContent(Class<? extends Fragment> fragmentClass, boolean crossFade) {
        replaceContent(fragmentClass, null, crossFade);
    }

    public void replaceContent(Class<? extends Fragment> fragmentClass) {
        replaceContent(fragmentClass, null, true);
    }

    public void replaceContent(Class<? extends Fragment> fragmentClass, Bundle args) {
        replaceContent(fragmentClass, args, true);
    }

    /**
     * Creates a new fragment instance from its class name on every call, so the arguments bundle
     * is the only state a step receives.
     */
    public void replaceContent(Class<? extends Fragment> fragmentClass, Bundle args, boolean crossFade) {
        currentFragment = Fragment.instantiate(this.getApplicationContext(), fragmentClass.getName(), args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, currentFragment);
        if (crossFade)
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Every screen, including the first one from onCreate, goes onto the back stack.
        // onBackPressed depends on this to count how many screens have been shown.
        transaction.addToBackStack(null);
        // Allowing state loss lets this run from network callbacks that may arrive after the
        // activity has saved its state; without it such a commit would throw
        // IllegalStateException. A transaction committed at that point can be lost if the activity
        // is later restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Any back press, even one that only pops a screen, clears the waiting-for-SMS flag, so
        // the next launch no longer opens code entry directly.
        PreferencesUtil.saveStateWaitingSms(false);

        // A count of 1 means only the first screen is on the stack. Popping it would leave an
        // empty frame, so the activity finishes instead. For example, Welcome then PhoneNumber
        // gives a count of 2, and back returns to Welcome.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1)
            super.onBackPressed();
        else
            finish();
    }

    /**
     * Closes the activity.
     */
    public void finish(View v) {
        finish();
    }

    /**
     * Passes the permission result to ActivationActivityPermissionsDispatcher, which completes the
     * permission check started by callWithPermissionCheck in the call-me dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivationActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Starts an ACTION_CALL intent to a fixed number. Placing the call needs the call permission,
     * so it is reached through ActivationActivityPermissionsDispatcher rather than called
     * directly.
     */
    void call() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:456"));
        startActivity(intent);
    }

    // Explains why the call permission is needed before asking for it
    void showRationaleForCall(PermissionRequest request) {
        new AlertDialog.Builder(this).setMessage(R.string.signup_call_permission)
                .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                }).setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                }).show();
    }

    /**
     * First screen of the flow. Its only action moves to phone number entry with the default fade.
     */
    public static class WelcomeFragment extends Fragment {
        @Override
        @SuppressWarnings("ConstantConditions")
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            MobileCore.trackState("Signup",null);
            UserProfile.updateUserAttribute("user.profile.authState", "Unknown");
            View view = inflater.inflate(R.layout.fragment_signup_welcome_jackie_chan, container, false);
            // Lay out behind the status bar
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // Because the window now lays out behind the status bar, top padding equal to the
            // status bar height keeps the content below it. SignupFragment clears the flag again
            // for the later steps.
            view.findViewById(R.id.llJacky).setPadding(0, Utils.getStatusBarHeight(getActivity()), 0, 0);

            ((Button) view.findViewById(R.id.actionButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivationActivity) getActivity()).replaceContent(PhoneNumberRequestFragment.class);
                }
            });
            return view;
        }
    }  



    /**
     * Reuses the signup layout as an error screen: it hides the step circles and the input field,
     * and shows the network-error image with a retry button that is always enabled.
     */
    public static class SignupConnectionFailureFragment extends SignupFragment {
        private View currentView;
        @Override
        @SuppressWarnings("ConstantConditions")
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            MobileCore.trackState("SignupConnectionFailure",null);
            UserProfile.updateUserAttribute("user.profile.authState", "Unknown");
            currentView = super.onCreateView(inflater, container, savedInstanceState);

            findViewById(LinearLayout.class, R.id.circles_wrapper).setVisibility(View.INVISIBLE);

            findViewById(TextView.class, R.id.text).setText(getString(R.string.signup_text_network_error));
            findViewById(TextInputView.class, R.id.inputField).setVisibility(View.GONE);

            findViewById(Button.class, R.id.actionButton).setText(getString(R.string.signup_button_error_retry));
            findViewById(Button.class, R.id.actionButton).setEnabled(true);
            findViewById(ImageView.class,R.id.imgNetworkError).setVisibility(View.VISIBLE);

            // The retry handler is used only when the arguments carry connection_error, which
            // onCreate passes along from the intent extras. Without that key, the action button
            // simply moves on to code entry.
            if (getArguments() != null && getArguments().containsKey("connection_error")) {
                findViewById(Button.class, R.id.actionButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry leaves signup for SplashScreen, which signs in and opens MainActivity,
                        // only when the network is back. Otherwise it stays here and shows a toast.
                        if (MyApplication.isNetworkAvailable(getActivity())) {
                            Intent intent = new Intent(getActivity(), SplashScreen.class);

                            // Forwards the optional show_nav value to SplashScreen unchanged, read
                            // as an int.
                            if (getArguments() != null && getArguments().containsKey("show_nav")) {
                                intent.putExtra("show_nav", getArguments().getInt("show_nav"));
                            }
                            // The splash screen is started before this activity finishes, so the
                            // signup activity is not left on the task.
                            startActivityForResult(intent, 0);
                            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            getActivity().finish();
                        } else {
                            Toast.makeText(getActivity(), "No internet connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // Signup
                next(CodeRequestFragment.class);
            }

            return currentView;
        }
    }

    /**
     * Step one: the user enters a phone number, which is checked locally and then sent to the
     * server. The server's answer decides whether the flow goes on to SMS code entry or offers a
     * phone call instead.
     */
    public static class PhoneNumberRequestFragment extends SignupFragment {
        /**
         * A length filter caps the field at 15 characters. Longer typed or pasted input is
         * truncated before the format check runs.
         */
        private static final int MAX_NUMBER_LENGTH = 15;
        TextInputView editNumber;
        /**
         * WebView that plays a local HTML loader animation while the request is in flight.
         * SignupFragment hides it when the view is created.
         */
        WebView progress;

        @Override
        @SuppressWarnings("ConstantConditions")
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            MobileCore.trackState("SignupMsisdn",null);
            UserProfile.updateUserAttribute("user.profile.authState", "Unknown");
            currentView = super.onCreateView(inflater, container, savedInstanceState);

            findViewById(LinearLayout.class, R.id.circles_wrapper).setVisibility(View.VISIBLE);

            findViewById(TextInputView.class, R.id.inputField).getEditText().setHint(R.string.signup_hint_enter_msisdn_hint);

            findViewById(Button.class, R.id.actionButton).setText(R.string.signup_button_continue);

            // Shrinks and shifts the logo as the form scrolls; see ScrollPositionObserver for the
            // numbers.
            findViewById(ScrollView.class, R.id.scrollViewSW).getViewTreeObserver().addOnScrollChangedListener(new ScrollPositionObserver());
            progress = currentView.findViewById(R.id.progress);
            progress.loadUrl("file:///android_asset/loader_orange.html");
            editNumber = currentView.findViewById(R.id.inputField);
            editNumber.doNotShowHintOnFocus();
            editNumber.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            // Clearing the field through the delete button also greys the underline and disables
            // the action button, because the empty text that follows only hides the error message.
            editNumber.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editNumber.getEditText().setText("");
                    findViewById(View.class, R.id.first_line_part).setBackgroundColor(getResources().getColor(R.color.middle_grey));
                    findViewById(Button.class, R.id.actionButton).setEnabled(false);
                }
            });

            // After an invalid refresh token, the number saved earlier is prefilled so the user
            // can sign in again. "not_loaded" is the value loadMyPhoneNumber returns when nothing
            // was saved, and in that case the field is left empty.
            if (OAuthUtil.getInstance().isInvalidRefreshToken()) {
                findViewById(TextView.class, R.id.text).setText(R.string.signup_text_invalid_refresh_token);
                String phoneNumber = PreferencesUtil.loadMyPhoneNumber();
                if (!phoneNumber.equals("not_loaded"))
                    editNumber.getEditText().setText(phoneNumber);
                else
                    editNumber.getEditText().setText(null);
            } else
                editNumber.getEditText().setText("");

            InputFilter[] numberFilter = new InputFilter[] { new InputFilter.LengthFilter(MAX_NUMBER_LENGTH) };
            editNumber.getEditText().setFilters(numberFilter);

            // Validates on every edit. A valid number turns the underline orange and enables the
            // button; an invalid one shows the format error, greys the underline and disables the
            // button. Empty text only hides the error and leaves the button state as it was.
            editNumber.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    if (!TextUtils.isEmpty(s.toString())) {
                        if (ValidationUtil.isMsisdnFormatValid(s.toString())) {
                            findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.GONE);
                            findViewById(View.class, R.id.first_line_part).setBackgroundColor(getResources().getColor(R.color.skinny_orange));
                            findViewById(Button.class, R.id.actionButton).setEnabled(true);
                        } else {
                            findViewById(TextView.class, R.id.inputFieldError).setText(R.string.signup_hint_invalid_format_msisdn);
                            findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.VISIBLE);
                            findViewById(View.class, R.id.first_line_part).setBackgroundColor(getResources().getColor(R.color.middle_grey));
                            findViewById(Button.class, R.id.actionButton).setEnabled(false);
                        }
                    } else
                        findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.GONE);
                }
            });

            /**
             * This method handles the actions on the keyboard
             */
            editNumber.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    //hide soft keyboard
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Every editor action, whatever its actionId, hides the keyboard and submits.
                    // sendPhoneNumber therefore validates again, because this path does not go
                    // through the button's enabled state.
                    sendPhoneNumber();

                    return true;
                }
            });

            // The button is enabled only after the watcher has accepted the format, but
            // sendPhoneNumber still checks the number itself.
            findViewById(Button.class, R.id.actionButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendPhoneNumber();
                }
            });

            return currentView;
        }

        /**
         * Validates the raw text and, if it passes, locks the form: it hides the button, shows the
         * loader and disables the field until the response listener restores them. An invalid
         * number gets a toast and the inline error instead, and no request is sent.
         */
        public void sendPhoneNumber() {
            // Disable editText and button for multiple clicks
            String number = editNumber.getEditText().getText().toString();

            if (ValidationUtil.isMsisdnFormatValid(number)) {
                hideActionButton();
                progress.setVisibility(View.VISIBLE);
                editNumber.getEditText().setEnabled(false);

                // The normalized form is what gets sent and saved, and code entry later reads it
                // back as the msisdn.
                confirmPhoneNumber(NormalizationUtil.normalizeNZ(number));
            } else {
                Toast.makeText(getActivity(), getString(R.string.signup_hint_invalid_format_msisdn), Toast.LENGTH_SHORT).show();
                findViewById(TextView.class, R.id.inputFieldError).setText(R.string.signup_hint_invalid_format_msisdn);
                findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.VISIBLE);
                findViewById(View.class, R.id.first_line_part).setBackgroundColor(getResources().getColor(R.color.middle_grey));
                findViewById(Button.class, R.id.actionButton).setEnabled(false);
            }
        }

        /**
         * Saves the number before sending, because CodeRequestFragment.confirmCode loads it from
         * preferences to request the token. A JSONException while building the request is only
         * printed, and the form stays locked with the loader showing.
         */
        public void confirmPhoneNumber(String phoneNumber) {
            try {
                PreferencesUtil.saveMyPhoneNumber(phoneNumber);

                Request data = new Request();
                data.put("service", "initialization");
                data.put("operation", "signup");
                data.put("msisdn", phoneNumber);
                data.put("device_type", "android");

                // HttpGUIUtil sends the signup request in the background and delivers the result
                // to OnConfirmPhoneNumberResponseListener.
                new HttpGUIUtil(new OnConfirmPhoneNumberResponseListener()).execute(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Handles the signup answer. Every branch except the move to SMS code entry, and the
         * direct-user branch until its dialog is confirmed, puts the loader, button and field back
         * so the user can try again.
         */
        public class OnConfirmPhoneNumberResponseListener implements HttpResponseListener {

            @Override
            public void updateFromHTTPThread(Response response) {
                try {
                    if (response != null) {
                        // The code string is mapped to a ResponseCode, and the branches below
                        // compare against OK and the direct-user code; any other value goes to the
                        // invalid-number branch.
                        ResponseCode responseCode = ResponseCode.forCode(response.getString("code"));

                        if (responseCode == ResponseCode.OK) {
                            String validationType = response.getString("validation_type");
                            // Only a validation_type of exactly "SMS" moves on to code entry. Any
                            // other value, including a missing one, is handled as the call-me
                            // path.
                            if ("SMS".equals(validationType)) {
                                getActivationActivity().replaceContent(CodeRequestFragment.class);
                            } else { // CallMe
                                // For call-me, the form is unlocked first and then a dialog that
                                // cannot be dismissed by back offers the call. Confirming it runs
                                // the permission check and dismisses the dialog; cancelling only
                                // dismisses it.
                                progress.setVisibility(View.GONE);
                                showActionButton();
                                editNumber.getEditText().setEnabled(true);
                                ActionDialogFragment infoDialog = new ActionDialogFragment(
                                        R.drawable.ic_alert, 0,
                                        R.string.signup_text_call, R.string.signup_button_call, R.string.button_cancel);
                                infoDialog.setCancelable(false);
                                infoDialog.setConfirmButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Goes through the permission dispatcher so that call()
                                        // runs only once the call permission is available, with
                                        // showRationaleForCall shown first when the platform asks
                                        // for a rationale.
                                        ActivationActivityPermissionsDispatcher.callWithPermissionCheck(getActivationActivity());
                                        infoDialog.dismiss();
                                    }
                                });
                                infoDialog.setCancelButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        infoDialog.dismiss();
                                    }
                                });
                                BaseDialogFragment.showDialog(getFragmentManager(), infoDialog, "ActionDialogFragment");
                            }

                        } else if (responseCode == ResponseCode.SKINNY_DIRECT_USER) {
                            // The loader is hidden here, but the field stays disabled and the
                            // button hidden until the user presses OK in the dialog, which cannot
                            // be dismissed by back.
                            progress.setVisibility(View.GONE);
                            final ActionDialogFragment infoDialog = new ActionDialogFragment(
                                    R.drawable.ic_alert, 0,
                                    R.string.skinny_direct_text, R.string.button_ok, 0);
                            infoDialog.setCancelable(false);
                            infoDialog.setConfirmButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    infoDialog.dismiss();
                                    showActionButton();
                                    editNumber.getEditText().setEnabled(true);
                                }
                            });

                            BaseDialogFragment.showDialog(getFragmentManager(), infoDialog, "ActionDialogFragment");

                        } else  {
                            // Any other code is treated as an invalid number. The form is unlocked
                            // but the button stays disabled and the underline grey until an edit
                            // passes validation again.
                            Toast.makeText(getActivity(), getString(R.string.signup_hint_invalid_msisdn), Toast.LENGTH_SHORT).show();
                            findViewById(TextView.class, R.id.inputFieldError).setText(R.string.signup_hint_invalid_msisdn);
                            findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.VISIBLE);
                            showActionButton();
    
                            progress.setVisibility(View.GONE);
                            editNumber.getEditText().setEnabled(true);
    
                            findViewById(View.class, R.id.first_line_part).setBackgroundColor(getResources().getColor(R.color.middle_grey));
    
                            findViewById(Button.class, R.id.actionButton).setEnabled(false);
                        }
                    } else {
                        // A null response means the request did not produce an answer. The button
                        // is shown and the field re-enabled, while the button keeps whatever
                        // enabled state it had.
                        Toast.makeText(getActivity(), getString(R.string.signup_text_signup_error), Toast.LENGTH_SHORT).show();
                        findViewById(TextView.class, R.id.inputFieldError).setText(R.string.signup_text_signup_error);
                        findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.VISIBLE);
                        showActionButton();

                        progress.setVisibility(View.GONE);
                        editNumber.getEditText().setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An answer that cannot be read leaves the number free to send again.
                    progress.setVisibility(View.GONE);
                    showActionButton();
                    editNumber.getEditText().setEnabled(true);
                }
            }
        }
    }


    /**
     * Base for the signup steps. It inflates the shared layout and resets every widget to the
     * state of step one, and subclasses call it first and then change only what differs. It also
     * provides the typed view lookup, the action-button helpers and the logo scroll effect.
     */
    public static class SignupFragment extends Fragment {

        @NonNull
        protected View currentView;

        protected Button actionButton;

        @Override
        public @NonNull View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // currentView must be set here before any findViewById or ScrollPositionObserver call,
            // because both read from it.
            currentView = inflater.inflate(R.layout.fragment_signup, container, false);

            // Undoes the full-screen layout flag that WelcomeFragment sets, so later steps are
            // laid out below the status bar again.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            actionButton = findViewById(Button.class, R.id.actionButton);

            findViewById(TextView.class, R.id.text).setVisibility(View.VISIBLE);
            findViewById(ImageView.class, R.id.skinnyLogo).setVisibility(View.VISIBLE);
            findViewById(TextInputView.class, R.id.inputField).setVisibility(View.VISIBLE);

            findViewById(WebView.class, R.id.progress).setVisibility(View.GONE);

            findViewById(ImageView.class,R.id.imgNetworkError).setVisibility(View.GONE);

            // Step indicator for step one: the first circle shows its number and is active, and
            // the second circle, its label and both connecting lines are inactive or grey.
            findViewById(TextView.class, R.id.first_circle_number).setEnabled(true);
            findViewById(ImageView.class, R.id.first_circle_check).setVisibility(View.GONE);
            findViewById(TextView.class, R.id.second_circle).setEnabled(false);

            findViewById(View.class, R.id.first_line_part).setBackgroundColor(getResources().getColor(R.color.middle_grey));
            findViewById(View.class, R.id.second_line_part).setBackgroundColor(getResources().getColor(R.color.middle_grey));

            findViewById(TextView.class, R.id.first_circle_label).setEnabled(true);
            findViewById(TextView.class, R.id.second_circle_label).setEnabled(false);

            // The action button starts disabled; each step's text watcher enables it only for
            // input in a valid format.
            findViewById(Button.class, R.id.actionButton).setEnabled(false);

            findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.GONE);

            return currentView;
        }

        /**
         * The class argument only fixes the return type for the caller and is never checked.
         * Asking for the wrong type fails with a ClassCastException where the result is assigned.
         */
        protected <T extends View> T findViewById(Class<T> clazz, int id) {
            //noinspection ConstantConditions
            return currentView.findViewById(id);
        }

        /**
         * Replaces any existing click handler on the action button with a move to the given step
         * using the default fade.
         */
        protected void next(final Class<? extends Fragment> fragmentClass) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivationActivity().replaceContent(fragmentClass);
                }
            });
        }

        /**
         * actionButton is set in onCreateView, so the show and hide helpers must not be called
         * before the view exists.
         */
        protected void showActionButton() {
            actionButton.setVisibility(View.VISIBLE);
        }

        protected void hideActionButton() {
            actionButton.setVisibility(View.GONE);
        }

        public ActivationActivity getActivationActivity() {
            return (ActivationActivity) getActivity();
        }

        /**
         * Collapses the logo as the form scrolls. The scroll offset is clamped to between 0 and
         * the logo height; the logo moves down by that amount and its height shrinks by the same
         * amount.
         */
        public class ScrollPositionObserver implements ViewTreeObserver.OnScrollChangedListener {

            private int mImageViewHeight;

            public ScrollPositionObserver() {
                // Reads resources in the constructor, so it must be created while the fragment is
                // attached, as both onCreateView methods do.
                mImageViewHeight = getResources().getDimensionPixelSize(R.dimen.signup_logo_height);
            }

            @Override
            public void onScrollChanged() {

                // Example with a 120 px logo: scrolling 50 gives a 50 px shift and a 70 px height;
                // scrolling 200 is clamped to 120 and gives a height of 0; an overscroll of -10 is
                // clamped to 0 and leaves the logo unchanged.
                int scrollY = Math.min(
                        Math.max(findViewById(ScrollView.class, R.id.scrollViewSW).getScrollY(), 0), mImageViewHeight);

                findViewById(ImageView.class, R.id.skinnyLogo).setTranslationY(scrollY);
                findViewById(ImageView.class, R.id.skinnyLogo).getLayoutParams().height = mImageViewHeight -scrollY;
                findViewById(ImageView.class, R.id.skinnyLogo).requestLayout();
            }
        }
    }


    /**
     * Step two: the user enters the SMS code, which is exchanged for an OAuth token using the
     * saved number. Sign-in follows, then account loading, and the flow ends when an
     * accounts-changed callback opens MainActivity. Failed codes are counted and saved so the
     * limit holds across restarts of this screen.
     */
    public static class CodeRequestFragment extends SignupFragment implements AccountUtil.OnAccountsChangedListener {
        /**
         * Number of failed codes before the max-attempts message replaces the remaining-attempts
         * message.
         */
        private static final int MAX_ATTEMPTS = 5;
        private static final int MAX_CODE_LENGTH = 6;

        /**
         * Mirrors the saved count. addAttempt and resetAttempts change both this field and the
         * saved value so they stay the same.
         */
        private int signupAttempts = 0;
        private MyApplication application;
        private TextInputView editCode;

        @Override
        @SuppressWarnings("ConstantConditions")
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            MobileCore.trackState("SignupSmsCode",null);
            UserProfile.updateUserAttribute("user.profile.authState", "Unknown");
            currentView = super.onCreateView(inflater, container, savedInstanceState);
            application = MyApplication.getInstance();

            // Restores the failed-code count, so reopening this step does not reset the limit.
            signupAttempts = PreferencesUtil.loadSignupAttempts();

            findViewById(LinearLayout.class, R.id.circles_wrapper).setVisibility(View.VISIBLE);

            // Marks step one as done: its number is replaced by a check mark, and the second
            // circle, its label and both lines become active or orange.
            findViewById(TextView.class, R.id.first_circle_number).setVisibility(View.GONE);
            findViewById(ImageView.class, R.id.first_circle_check).setVisibility(View.VISIBLE);
            findViewById(TextView.class, R.id.second_circle).setEnabled(true);

            findViewById(View.class, R.id.first_line_part).setBackgroundColor(getResources().getColor(R.color.skinny_orange));
            findViewById(View.class, R.id.second_line_part).setBackgroundColor(getResources().getColor(R.color.skinny_orange));

            findViewById(TextView.class, R.id.second_circle_label).setEnabled(true);

            findViewById(Button.class, R.id.actionButton).setEnabled(false);

            findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.GONE);

            findViewById(ScrollView.class, R.id.scrollViewSW).getViewTreeObserver().addOnScrollChangedListener(new ScrollPositionObserver());

            findViewById(Button.class, R.id.actionButton).setText(getString(R.string.signup_button_code_confirm));
            findViewById(TextView.class, R.id.text).setText(getString(R.string.signup_text_enter_code));

            editCode = findViewById(TextInputView.class, R.id.inputField);
            editCode.doNotShowHintOnFocus();
            editCode.getEditText().setHint(R.string.signup_hint_enter_code);
            editCode.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            editCode.getEditText().setText("");
            editCode.setVisibility(View.VISIBLE);
            editCode.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editCode.getEditText().setText("");
                    findViewById(Button.class, R.id.actionButton).setEnabled(false);
                }
            });

            // Saves the waiting-for-SMS flag as soon as this screen is built, so that
            // ActivationActivity.onCreate opens this step on the next launch until back or a
            // successful sign-in clears it.
            PreferencesUtil.saveStateWaitingSms(true);

            // Limits the code to 6 characters before isCodeFormatValid checks its format.
            InputFilter[] codeFilter = new InputFilter[] { new InputFilter.LengthFilter(MAX_CODE_LENGTH) };
            editCode.getEditText().setFilters(codeFilter);

            // Enables the confirm button only for a code in a valid format. Empty text only hides
            // the error and leaves the button state as it was.
            editCode.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    if (!TextUtils.isEmpty(s.toString())) {
                        if (ValidationUtil.isCodeFormatValid(s.toString())) {
                            findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.GONE);
                            findViewById(Button.class, R.id.actionButton).setEnabled(true);
                        } else {
                            findViewById(TextView.class, R.id.inputFieldError).setText(getString(R.string.activation_code_invalid_format));
                            findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.VISIBLE);
                            findViewById(Button.class, R.id.actionButton).setEnabled(false);
                        }
                    } else
                        findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.GONE);
                }
            });

            /**
             * This method handles the actions on the keyboard
             */
            editCode.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    //hide soft keyboard
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // Any editor action submits, so sendCode checks the format again instead of
                    // relying on the button's enabled state.
                    sendCode();
                    return true;
                }
            });

            // Hides the keyboard before submitting so that the loader and any error message below
            // the field stay visible.
            findViewById(Button.class, R.id.actionButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        // hide soft keyboard
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    sendCode();
                }
            });

            return currentView;
        }

        /**
         * Locks the form while the token request runs: it hides the button, starts and shows the
         * loader and disables the field. An invalid code only shows a toast and disables the
         * button, with no request sent.
         */
        public void sendCode() {
            // Disable editText and button for multiple clicks
            String code = editCode.getEditText().getText().toString();
            if (ValidationUtil.isCodeFormatValid(code)) {
                hideActionButton();
                WebView currentProgress =currentView.findViewById(R.id.progress);
                currentProgress.loadUrl("file:///android_asset/loader_orange.html");
                currentProgress.setVisibility(View.VISIBLE);
                editCode.getEditText().setEnabled(false);
                confirmCode(code);
            } else {
                Toast.makeText(getActivity(), R.string.activation_code_invalid_format, Toast.LENGTH_SHORT).show();
                findViewById(Button.class, R.id.actionButton).setEnabled(false);
            }
        }

        /**
         * Token callbacks can arrive after the user has left this step, so each one first checks
         * isAdded before touching views or the context.
         */
        public void confirmCode(String code) {
            // This is the normalized number saved by
            // PhoneNumberRequestFragment.confirmPhoneNumber; the token is requested for that
            // number.
            String msisdn = PreferencesUtil.loadMyPhoneNumber();

            OAuthUtil.getInstance().requestToken(msisdn, code, new OAuthUtil.OnOAuth2AccessTokenResponse() {
                @Override
                public void accessTokenReceived() {
                    if (!isAdded())
                        return;
                    // Reading the advertising ID blocks and is not allowed on the main thread, so
                    // it runs in the background. Any failure is only logged, and sign-in goes on
                    // without the ID.
                    AsyncTask.execute(()->{
                        String GAID;
                        try {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(requireContext());
                            GAID = (adInfo != null) ? adInfo.getId() : null;
                            UserProfile.updateUserAttribute("user.device.deviceID",GAID);
                        } catch (Exception exception) {
                            Log.e(TAG, "Error while getting GAID: " + exception.getMessage());
                        }
                    });

                    // A correct code clears the failed-code count before sign-in starts. The count
                    // is not restored if sign-in then fails.
                    resetAttempts();
                    application.signin(msisdn, signinListener);
                }

                @Override
                public void accessTokenError() {

                    if (!isAdded()){
                        return;
                    }
                    findViewById(WebView.class, R.id.progress).setVisibility(View.GONE);
                    // The count goes up before the check. For example, after a second failure
                    // signupAttempts is 2 and the message shows 5 - 2 = 3 attempts left; the fifth
                    // failure gives 5, which is not below 5, so the max-attempts dialog appears.
                    addAttempt();
                    if (signupAttempts < MAX_ATTEMPTS) {
                        findViewById(TextView.class, R.id.inputFieldError).setText(getString(R.string.activation_code_invalid, String.valueOf(MAX_ATTEMPTS - signupAttempts)));
                        findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(TextView.class, R.id.inputFieldError).setText(R.string.activation_code_max_attempts);
                        findViewById(TextView.class, R.id.inputFieldError).setVisibility(View.VISIBLE);

                        final ActionDialogFragment infoDialog = new ActionDialogFragment(
                                R.drawable.ic_alert, 0, R.string.activation_code_max_attempts, R.string.button_ok, 0);
                        infoDialog.setCancelable(false);
                        infoDialog.setConfirmButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                infoDialog.dismiss();
                            }
                        });
                        BaseDialogFragment.showDialog(getFragmentManager(), infoDialog, "ActionDialogFragment");
                    }

                    // On every error, including after the limit, the form is unlocked with the
                    // cursor at the end of the code and the button disabled until the code is
                    // edited.
                    showActionButton();
                    editCode.getEditText().setEnabled(true);
                    editCode.getEditText().setSelection(editCode.getText().length());

                    findViewById(Button.class, R.id.actionButton).setEnabled(false);
                }
            });
        }

        /**
         * Called only after a token has been received; it saves 0 so the next visit to this step
         * starts counting again.
         */
        public void resetAttempts() {
            signupAttempts = 0;
            PreferencesUtil.saveSignupAttempts(signupAttempts);
        }

        public void addAttempt() {
            signupAttempts++;
            PreferencesUtil.saveSignupAttempts(signupAttempts);
        }

        /**
         * Result of application.signin after a valid token. Success records the activated state
         * and the current SIM serial number, clears the waiting-for-SMS flag and starts loading
         * accounts. Failure unlocks the form and clears the code.
         */
        final InitUtil.OnSigninListener signinListener = new InitUtil.OnSigninListener() {
            @Override
            public void onSigninSuccessful(Profile profile, TransferRules transferRules, Ads ads, AppInfo appInfo) {
                // Saving the activated state and clearing the waiting-for-SMS flag together means
                // a later launch no longer opens the code step.
                PreferencesUtil.getInstance().saveSignupState("activated");
                PreferencesUtil.getInstance().setParameter("sim_serial_number", MyApplication.getInstance().getSimSerialNumber());
                PreferencesUtil.saveStateWaitingSms(false);

                // Navigation to MainActivity happens in onAccountsChanged, which is received only
                // while this fragment is resumed and registered as a listener.
                fetchAccountsAndGoToHomeScreen();

            }

            @Override
            public void onSigninFailed(ResponseCode responseCode, String errorMessage) {
                // A toast appears only for a non-empty message; the form is reset either way.
                if(errorMessage != null && !errorMessage.isEmpty()){
                    Toast.makeText(requireActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }

                findViewById(WebView.class, R.id.progress).setVisibility(View.GONE);
                showActionButton();
                editCode.getEditText().setEnabled(true);
                editCode.getEditText().setText("");
                findViewById(Button.class, R.id.actionButton).setEnabled(false);
            }
        };

        /**
         * Starts account loading through AccountUtil. The outcome arrives through
         * onAccountsChanged rather than as a return value here.
         */
        private void fetchAccountsAndGoToHomeScreen(){
            AccountUtil.getInstance().initializeAndStop();

        }

        /**
         * The listener is registered only between onResume and onPause, so an accounts change
         * while the screen is paused is not received here.
         */
        @Override
        public void onResume() {
            super.onResume();
            AccountUtil.getInstance().addOnAccountsChangedListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            AccountUtil.getInstance().removeOnAccountsChangedListener(this);
        }

        /**
         * Any accounts callback ends signup, whatever its response code or wrapper. It sets
         * AccountUtil as the application's account service, opens MainActivity with a fade and
         * finishes the signup activity.
         */
        @Override
        public void onAccountsChanged(CheckAccountsResponse.ResponseCode responseCode, AccountWrapper wrapper) {
            if (!isAdded())
                return;
        
            MyApplication.getInstance().setAccountService(AccountUtil.getInstance());

            Intent intent = new Intent(CodeRequestFragment.this.getActivity(), MainActivity.class);
            CodeRequestFragment.this.startActivityForResult(intent, 0);
            CodeRequestFragment.this.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            CodeRequestFragment.this.getActivity().finish();
        }

    }

}
