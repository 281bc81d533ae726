/*
 * Drives ActivationActivity and MainActivity through the harness helpers launch, type, click and
 * waitFor to check four things: sign-up by SMS code, the start of an already activated subscriber,
 * recovery from a connection failure, and access-token refresh. Each test finds out which step is
 * shown by reading the fragment in R.id.content_frame. It then checks what the app sent by looking
 * at server.requests. The field activation is set by a launch at the start of a test, and the
 * helpers below read it, so they only work after openPhoneNumberScreen or an explicit launch has
 * assigned it.
 */
package com.calrabex.selfcare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrabex.selfcare.activities.ActivationActivity;
import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.utils.Constants;
import com.calrabex.selfcare.utils.OAuthUtil;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.calrabex.selfcare.view.TextInputView;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J1, J2 and J11: sign-up, start of a returning subscriber, token refresh. */
public class SignupTest extends AppHarness {

    /**
     * Assigned in each test before any helper runs, because screen, input, actionButton and
     * nextActivity all dereference it.
     */
    private ActivationActivity activation;

    /**
     * The fragment in the content frame is how each test tells which sign-up step is on screen.
     */
    private Fragment screen() {
        return activation.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Launches without prior activation and presses the first screen's action button, which must
     * lead to the phone number step; the cast fails if launch returns another activity.
     */
    private void openPhoneNumberScreen() {
        activation = (ActivationActivity) launch();
        click(activation.findViewById(R.id.actionButton));
        assertTrue(screen() instanceof ActivationActivity.PhoneNumberRequestFragment);
    }

    /**
     * Typing and reading go through the EditText inside the custom TextInputView, not the wrapper
     * view.
     */
    private TextView input() {
        return ((TextInputView) activation.findViewById(R.id.inputField)).getEditText();
    }

    private Button actionButton() {
        return activation.findViewById(R.id.actionButton);
    }

    private void sendNumber(String number) {
        type(input(), number);
        click(actionButton());
    }

    /**
     * The one-element array lets the lambda store the Intent, since a lambda may only capture
     * effectively final locals; the polled value is kept rather than fetched again after the wait.
     */
    private Intent nextActivity() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activation).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void newNumberReachesMainScreenAfterTheSmsCode() {
        openPhoneNumberScreen();
        // The number is typed in local form with spaces, yet MSISDN is what must be saved at the
        // end.
        sendNumber("021 123 4567");
        waitFor(() -> screen() instanceof ActivationActivity.CodeRequestFragment);

        // The code is read from the server for MSISDN, so the test enters the real code without
        // guessing it.
        type(input(), server.codeFor(MSISDN));
        click(actionButton());

        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("activated", PreferencesUtil.getInstance().loadSignupState());
        assertEquals(MSISDN, PreferencesUtil.loadMyPhoneNumber());
    }

    @Test
    public void activatedSubscriberStartsStraightIntoMainScreen() throws Exception {
        // After activate() no sign-up screens appear; startup itself must send both sign-in and
        // the account check.
        activate();
        Activity started = launch();
        assertTrue(started instanceof MainActivity);
        assertTrue(server.requests.contains("initialization/signin"));
        assertTrue(server.requests.contains("account/check_accounts"));
    }

    @Test
    public void retryOnTheConnectionErrorScreenSignsInBeforeTheMainScreen() throws Exception {
        activate();
        // Pointing the static URL at a local port where nothing answers forces the connection
        // failure screen before any sign-in reaches the server.
        Constants.SERVER_URL = "http://127.0.0.1:1";
        activation = (ActivationActivity) launch();
        waitFor(() -> screen() instanceof ActivationActivity.SignupConnectionFailureFragment);
        assertFalse(server.requests.contains("initialization/signin"));

        // The URL is pointed back at the server before Retry, so the retry's requests reach it.
        Constants.SERVER_URL = server.url();
        click(actionButton());
        // The intent started by Retry is opened and followed to MainActivity; the buddy rewards
        // code shown afterwards comes from the signed-in account.
        MainActivity main = (MainActivity) follow(open(nextActivity()).get());
        assertTrue(server.requests.contains("initialization/signin"));
        assertTrue(MyApplication.getInstance().isSignedIn());
        click(main.findViewById(R.id.action_more));
        click(main.findViewById(R.id.more_buddy_rewards));
        assertEquals("BUDDY4567", text(main, R.id.buddy_rewards_referral_code));
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestResent() throws Exception {
        activate();
        // With access tokens expired, the first sign-in is refused; the app must refresh once and
        // resend, so sign-in is counted twice.
        server.expireAccessTokens();
        assertTrue(launch() instanceof MainActivity);
        assertTrue(server.requests.contains("oauth/refresh_token"));
        assertEquals(2, Collections.frequency(server.requests, "initialization/signin"));
        assertFalse(OAuthUtil.getInstance().isInvalidRefreshToken());
    }

    @Test
    public void refusedRefreshAsksForTheSavedNumberAgain() throws Exception {
        activate();
        server.expireAccessTokens();
        // Revoking refresh tokens as well makes the refresh fail, so the app flags the refresh
        // token invalid and returns to the phone number step with the saved number filled in.
        server.revokeRefreshTokens();
        activation = (ActivationActivity) launch();
        assertTrue(OAuthUtil.getInstance().isInvalidRefreshToken());
        assertTrue(screen() instanceof ActivationActivity.PhoneNumberRequestFragment);
        assertEquals(MSISDN, input().getText().toString());
    }

    @Test
    public void phoneNumberScreenAnswers() {
        openPhoneNumberScreen();
        TextView error = activation.findViewById(R.id.inputFieldError);

        // An incomplete number keeps the button disabled and shows the format hint.
        type(input(), "12345");
        assertFalse(actionButton().isEnabled());
        assertEquals(activation.getString(R.string.signup_hint_invalid_format_msisdn), error.getText().toString());

        // Numbers are registered in international form but typed locally: 0217654321 reaches the
        // server as 64217654321, and each registered kind opens its own ActionDialogFragment
        // message.
        server.callMeNumbers.add("64217654321");
        sendNumber("0217654321");
        Dialog call = dialog(activation, "ActionDialogFragment");
        assertEquals(activation.getString(R.string.signup_text_call), text(call, R.id.message));
        click(call.findViewById(R.id.cancelButton));

        server.directNumbers.add("64219999999");
        sendNumber("0219999999");
        Dialog direct = dialog(activation, "ActionDialogFragment");
        assertEquals(activation.getString(R.string.skinny_direct_text), text(direct, R.id.message));
        click(direct.findViewById(R.id.confirmButton));

        // With the server stopped the request fails; up to 20000 ms is allowed for the sign-up
        // error to become visible.
        server.stop();
        sendNumber("0211234567");
        waitFor(() -> error.getVisibility() == View.VISIBLE
                && error.getText().toString().equals(activation.getString(R.string.signup_text_signup_error)), 20000);
    }

    @Test
    public void wrongCodesCountDownToTheMaxAttemptsDialog() {
        openPhoneNumberScreen();
        sendNumber("0211234567");
        waitFor(() -> screen() instanceof ActivationActivity.CodeRequestFragment);
        TextView error = activation.findViewById(R.id.inputFieldError);
        // Picks a code certain to differ from the real one: if the real code is 000000, 111111 is
        // sent instead.
        String wrong = server.codeFor(MSISDN).equals("000000") ? "111111" : "000000";

        // Wrong attempts 1 to 4 show 5 - attempt codes left, so 4, 3, 2 and then 1; the fifth
        // wrong code brings the max attempts dialog and a stored attempt count of 5.
        for (int attempt = 1; attempt <= 4; attempt++) {
            type(input(), wrong);
            click(actionButton());
            String left = activation.getString(R.string.activation_code_invalid, String.valueOf(5 - attempt));
            waitFor(() -> error.getText().toString().equals(left));
        }
        type(input(), wrong);
        click(actionButton());
        Dialog max = dialog(activation, "ActionDialogFragment");
        assertEquals(activation.getString(R.string.activation_code_max_attempts), text(max, R.id.message));
        assertEquals(5, PreferencesUtil.loadSignupAttempts());
    }
}
