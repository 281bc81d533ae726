/*
 * Runs a bank-app top-up. The user enters a banking id, the request goes out through EftposHelper,
 * and a success callback starts a four-minute countdown that polls the payment status until a
 * result arrives or the time runs out. The eftposEventListener is the shared path back from
 * EftposHelper: success starts the countdown, failure returns to the input form, and a result
 * stops the ticking. onPause unregisters it and stops the ticks. onResume registers it again and
 * restarts the countdown from a stored end time in preferences when that time is still ahead.
 */
package com.calrabex.selfcare.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.helpers.EftposHelper;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.calrabex.selfcare.utils.StringUtil;
import com.calrabex.selfcare.view.HorseShoeView;
import com.calrabex.selfcare.view.TextInputView;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TopupBankDetailsFragment extends BaseFragment {
    private static final String TAG = TopupBankDetailsFragment.class.getSimpleName();
    /**
     * Countdown length in seconds, so 240 gives a start of 04:00.
     */
    public static final int MAX_TIME_FRAME = 240;
    /**
     * Scale of the horseshoe bar; the remaining fraction of MAX_TIME_FRAME is multiplied by this.
     */
    private static final int MAX_PROGRESS = 1000;
    /**
     * At or below this many seconds, the unit label switches from minutes to seconds.
     */
    private static final int MINUTE_MILESTONE = 59;
    private static final String FILE_ANDROID_ASSET_LOADER_ORANGE_HTML = "file:///android_asset/loader_orange.html";

    private int topUpAmount;
    private String bankId;
    /**
     * Seconds left, shared with the running countdownRunnable, which counts it down.
     */
    private long seconds;

    private Runnable countdownRunnable;
    private Handler updateHandler;

    private TextInputView inputBankingDetail;
    private Button btnSendRequest;
    private FrameLayout progressCloudWrapper;
    private LinearLayout bankingIdWrapper;
    private LinearLayout takeActionView;
    private TextView countDownTimeLeft;
    private TextView countDownTimeUnit;
    private HorseShoeView countDownProgressbar;

    private final EftposHelper.OnEftposEventListener eftposEventListener = new EftposHelper.OnEftposEventListener() {
        @Override
        public void onEftposRequestSuccess() {
            // Passing 0 makes runCountdown use the full MAX_TIME_FRAME.
            runCountdown(0);
        }

        @Override
        public void onEftposFailure() {
            // Brings back the input form so the user can send the request again.
            progressCloudWrapper.setVisibility(View.GONE);
            bankingIdWrapper.setVisibility(View.VISIBLE);
        }

        @Override
        public void onEftposResult() {
            if (updateHandler != null) {
                updateHandler.removeCallbacks(countdownRunnable);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendScreenToAnalytics(TAG);

        Bundle bundle = getArguments();
        // Without arguments, the amount stays 0 and bankId stays null, so no bank-specific hint is
        // set.
        if (bundle != null && !bundle.isEmpty()) {
            topUpAmount = bundle.getInt("KEY_TOPUP_AMOUNT");
            bankId = bundle.getString("KEY_BANK_NAME");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topup_bank_detail, container, false);

        setBackNavigation();

        bankingIdWrapper = view.findViewById(R.id.banking_id_wrapper);
        inputBankingDetail = view.findViewById(R.id.topup_bank_detail);
        btnSendRequest = view.findViewById(R.id.topup_bank_send);

        progressCloudWrapper = view.findViewById(R.id.progress_cloud_wrapper);
        WebView progress = view.findViewById(R.id.progress);
        progress.setBackgroundColor(getResources().getColor(R.color.skinny_orange));
        progress.loadUrl(FILE_ANDROID_ASSET_LOADER_ORANGE_HTML);

        takeActionView = view.findViewById(R.id.take_action_view);

        countDownTimeLeft = view.findViewById(R.id.count_down_time_left);
        countDownTimeUnit = view.findViewById(R.id.count_down_time_unit);
        countDownProgressbar = view.findViewById(R.id.count_down_progress_bar);
        setProgressBar(countDownProgressbar, R.color.skinny_orange);

        watchTextFieldChange(inputBankingDetail.getEditText());

        btnSendRequest.setOnClickListener(v -> {
            sendPaymentRequest();
            hideSoftKeyboard(v);
        });

        adjustInputFieldHint();

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        onHiddenChanged(false);
        // Registered again on every resume, so a result that comes after a pause still stops the
        // countdown.
        EftposHelper.getInstance().registerEftposEventListener(eftposEventListener);
        long now = new Date().getTime();
        long eftposPersistedTimestamp = PreferencesUtil.getInstance().getEftposCountDown();
        // A stored timestamp of 0 means no countdown is pending. Seconds left are truncated: an
        // end 1,500 ms away gives 1 and restarts the countdown, while 900 ms away gives 0 and
        // clears the stored time.
        if (eftposPersistedTimestamp != 0) {
            long secondsLeft = TimeUnit.MILLISECONDS.toSeconds(eftposPersistedTimestamp - now);
            if (secondsLeft > 0) {
                bankingIdWrapper.setVisibility(View.GONE);
                runCountdown(secondsLeft);
            } else {
                PreferencesUtil.getInstance().setEftposCountDown(0);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener and the ticking stop while paused. onResume registers the listener again, and
        // only the stored end time can restart the countdown there.
        EftposHelper.getInstance().unregisterEftposEventListener();
        if (updateHandler != null) {
            updateHandler.removeCallbacks(countdownRunnable);
        }
    }

    @Override
    protected boolean shouldShowActiveAddonsButton() {
        return false;
    }

    private void adjustInputFieldHint() {
        // Banks not listed keep the hint from the layout.
        if (TopupBankFragment.Bank.ASB.equals(bankId) || TopupBankFragment.Bank.HEARTLAND.equals(bankId)) {
            inputBankingDetail.setInputLayoutHint(getString(R.string.topup_bank_detail_input_hint_1));
        } else if (TopupBankFragment.Bank.COOPERATIVE.equals(bankId) || TopupBankFragment.Bank.WESTPAC.equals(bankId)) {
            inputBankingDetail.setInputLayoutHint(getString(R.string.topup_bank_detail_input_hint_2));
        }
    }

    private void watchTextFieldChange(final EditText etText) {
        etText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input keeps the send button disabled.
                btnSendRequest.setEnabled(!StringUtil.isEmpty(s.toString().trim()));
            }
        });

    }

    private void sendPaymentRequest() {
        // Swaps the form for the loading animation and registers the listener before the request,
        // so its callbacks reach this fragment.
        bankingIdWrapper.setVisibility(View.GONE);
        progressCloudWrapper.setVisibility(View.VISIBLE);

        EftposHelper.getInstance().registerEftposEventListener(eftposEventListener);

        // Sent as typed, without the trim used for enabling the button.
        String bankingId = inputBankingDetail.getEditText().getText().toString();
        EftposHelper.getInstance().sendEftposPaymentRequest(getActivity(), bankId, bankingId, topUpAmount);
    }

    /**
     * Creates a fresh Handler and runnable on each call. The fields always point at the latest
     * one, which is the one onPause and onEftposResult remove.
     */
    private void runCountdown(long secondsLeft) {
        progressCloudWrapper.setVisibility(View.GONE);
        takeActionView.setVisibility(View.VISIBLE);
        // 0 means a new request with the full window; any other value is the time left, passed in
        // from onResume.
        seconds = secondsLeft == 0 ? MAX_TIME_FRAME : secondsLeft;
        updateHandler = new Handler();
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // For example, 125 seconds shows 02:05.
                countDownTimeLeft.setText(
                        String.format(
                                Locale.getDefault(),
                                "%02d:%02d",
                                seconds / 60,
                                seconds % 60
                        )
                );

                countDownTimeUnit.setText(
                        requireContext().getString(
                                (seconds <= MINUTE_MILESTONE) ? R.string.topup_bank_detail_horse_shoe_seconds
                                        : R.string.topup_bank_detail_horse_shoe_minutes
                        )
                );

                // For example, 120 of 240 seconds gives 0.5, drawn as 500 of 1000.
                float newValue = seconds / (float) MAX_TIME_FRAME;
                countDownProgressbar.setDataValue((int) (newValue * MAX_PROGRESS));
                // Poll the payment status every 10 seconds
                if (seconds % 10 == 0) {
                    EftposHelper.getInstance().checkEftpos(getActivity());
                }
                // The tick for 0 still runs, so a count from N shows N+1 ticks. After it, seconds
                // becomes -1, the action view hides and the expired result dialog opens.
                if (--seconds >= 0) {
                    updateHandler.postDelayed(this, 1000);
                } else {
                    takeActionView.setVisibility(View.GONE);
                    EftposHelper.getInstance()
                            .showEftposResultDialog(getActivity(), EftposHelper.EftposStatus.EXPIRED.value());
                }
            }
        };
        updateHandler.post(countdownRunnable);
    }

    private void setProgressBar(HorseShoeView countDownProgressbar, int colorResId) {
        // Sets the bar's maximum to MAX_PROGRESS, matching the scale used for each countdown tick.
        countDownProgressbar.setInitialData(MAX_PROGRESS, colorResId);
    }
}
