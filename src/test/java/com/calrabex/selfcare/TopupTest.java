/*
 * Exercises MainActivity's top-up tab for registered card, voucher and EFTPOS bank payments. Each
 * test checks the result dialog and the subscriber balance held by the server. The field main
 * persists within a test: openTopupTab activates and launches only on its first call, and later
 * calls just reselect the tab. EFTPOS requests start a countdown that polls the server, and pass
 * advances the main-looper clock so ticks and polls run without real waiting. The balances checked
 * imply a starting balance of 12.5, since a $16 top-up gives 28.5 and $20 gives 32.5.
 */
package com.calrabex.selfcare;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.fragments.TopupBankDetailsFragment;
import com.calrabex.selfcare.fragments.TopupRegisteredCardFragment;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.calrabex.selfcare.view.TextInputView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Top-up by registered card, voucher and EFTPOS bank. */
public class TopupTest extends AppHarness {

    /**
     * Null until the first openTopupTab; kept so a test can leave the tab and come back to the
     * same activity.
     */
    private MainActivity main;

    /**
     * Idles first so pending fragment transactions land before the content frame is read.
     */
    private Fragment screen() {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ViewGroup view(int id) {
        return main.findViewById(id);
    }

    private void openTopupTab() throws Exception {
        if (main == null) {
            activate();
            main = (MainActivity) launch();
        }
        click(main.findViewById(R.id.action_topup));
        // The tab counts as ready once the registered card list has a child, which the card tests
        // then click.
        waitFor(() -> view(R.id.topup_registered_wrapper).getChildCount() > 0);
    }

    private void sendVoucher(String code) {
        type((TextView) main.findViewById(R.id.topup_voucher_edittext), code);
        click(main.findViewById(R.id.topupConfirmButton));
    }

    private void closeResult(String tag) {
        click(result(main, tag).findViewById(R.id.cancelButton));
    }

    /** Top-up tab, EFTPOS, $20, the bank, the banking id, send. */
    private void requestEftpos(int bank, String bankingId) throws Exception {
        openTopupTab();
        click(main.findViewById(R.id.topup_eftpos));
        // Child 2 of the amount row is $20: a successful request raises the balance from 12.5 to
        // 32.5.
        click(view(R.id.valuesWrapper).getChildAt(2));
        click(main.findViewById(R.id.topupConfirmButton));
        // bank is a view id, so each test picks its bank by passing one of the R.id.button_bank
        // ids.
        click(main.findViewById(bank));
        type(((TextInputView) main.findViewById(R.id.topup_bank_detail)).getEditText(), bankingId);
        click(main.findViewById(R.id.topup_bank_send));
    }

    private void waitForCountdown() {
        // take_action_view becomes visible once the countdown runs, the sign that the request was
        // accepted.
        waitFor(() -> view(R.id.take_action_view).getVisibility() == View.VISIBLE);
    }

    /** Lets the countdown run; its ticks come a little over a second apart. */
    private static void pass(int seconds) {
        // Advances the main-looper clock by the given seconds, running every tick and poll due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void registeredCardTopsUpAfterThePin() throws Exception {
        openTopupTab();
        // The first registered card opens TopupRegisteredCardFragment; amount child 1 is $16, so
        // success takes the balance from 12.5 to 28.5.
        click(view(R.id.topup_registered_wrapper).getChildAt(0));
        assertTrue(screen() instanceof TopupRegisteredCardFragment);
        click(view(R.id.valuesWrapper).getChildAt(1));
        assertEquals("$16", text(main, R.id.amount_view));
        click(main.findViewById(R.id.topupConfirmButton));
        enterPin(main, "1234");
        assertResult(main, "TopupRegisteredCardDialogFragment", R.string.topup_dialog_success_desc);
        assertEquals(28.5f, server.subscriber(MSISDN).balance, 0.001);
    }

    @Test
    public void amountStaysWithinLimitsAndABadPinReopensPinEntry() throws Exception {
        openTopupTab();
        click(view(R.id.topup_registered_wrapper).getChildAt(0));
        // One minus press shows $5, and 150 plus presses stop at $150, the highest amount.
        click(main.findViewById(R.id.amount_minus));
        assertEquals("$5", text(main, R.id.amount_view));
        for (int i = 0; i < 150; i++) main.findViewById(R.id.amount_plus).performClick();
        assertEquals("$150", text(main, R.id.amount_view));
        click(main.findViewById(R.id.topupConfirmButton));
        // PIN 9999 is refused: the balance stays at 12.5 and the confirm button offers Try again,
        // which reopens PIN entry; 1234 then adds 150 for 162.5.
        enterPin(main, "9999");
        Dialog failed = result(main, "TopupRegisteredCardDialogFragment");
        assertEquals(main.getString(R.string.topup_dialog_bad_pin_desc), text(failed, R.id.message));
        assertEquals(main.getString(R.string.button_try_again), text(failed, R.id.confirmButton));
        assertEquals(12.5f, server.subscriber(MSISDN).balance, 0.001);

        click(failed.findViewById(R.id.confirmButton));
        enterPin(main, "1234");
        assertResult(main, "TopupRegisteredCardDialogFragment", R.string.topup_dialog_success_desc);
        assertEquals(162.5f, server.subscriber(MSISDN).balance, 0.001);
    }

    @Test
    public void voucherTopsUpOnce() throws Exception {
        // The voucher works once: the second use of the same code is reported as used and the
        // balance stays at 32.5.
        String code = server.issueVoucher(20);
        openTopupTab();
        click(main.findViewById(R.id.topup_voucher));
        sendVoucher(code);
        assertResult(main, "TopupVoucherDialogFragment", R.string.topup_dialog_success_desc);
        assertEquals(32.5f, server.subscriber(MSISDN).balance, 0.001);

        closeResult("TopupVoucherDialogFragment");
        sendVoucher(code);
        assertResult(main, "TopupVoucherDialogFragment", R.string.topup_dialog_voucher_used);
        assertEquals(32.5f, server.subscriber(MSISDN).balance, 0.001);
    }

    @Test
    public void emptyVoucherCodeToastsAndAnInvalidOneIsRefused() throws Exception {
        openTopupTab();
        click(main.findViewById(R.id.topup_voucher));
        // An empty code is stopped in the app with a toast and no payment/topup_voucher request; a
        // 12-digit code the server refuses gets the invalid dialog.
        sendVoucher("");
        assertEquals(main.getString(R.string.topup_voucher_not_valid_code), ShadowToast.getTextOfLatestToast());
        assertFalse(server.requests.contains("payment/topup_voucher"));

        sendVoucher("123456789012");
        assertResult(main, "TopupVoucherDialogFragment", R.string.topup_dialog_voucher_invalid);
    }

    @Test
    public void eftposPollsUntilAuthorised() throws Exception {
        requestEftpos(R.id.button_bank_westpac, "jo.bloggs");
        waitForCountdown();
        // The countdown starts at 04:00; once a status poll has been seen, 11 more seconds bring
        // it to 03:5x and the polled status completes the payment.
        assertEquals("04:00", text(main, R.id.count_down_time_left));
        waitFor(() -> server.requests.contains("payment/eftpos_status"));
        pass(11);
        assertTrue(text(main, R.id.count_down_time_left).startsWith("03:5"));
        assertResult(main, "EftposDialogFragment", R.string.topup_dialog_success_desc);
        assertEquals(32.5f, server.subscriber(MSISDN).balance, 0.001);
    }

    @Test
    public void eftposResultMessageShowsTheResultWhileTheTopupWaits() throws Exception {
        requestEftpos(R.id.button_bank_westpac, "jo.bloggs");
        waitForCountdown();
        // The pushed message carries the stored EFTPOS transaction id with status AUTHORISED, so
        // success shows without advancing the clock.
        push("transaction_id", PreferencesUtil.getInstance().getEftposTransactionId(), "status", "AUTHORISED");
        assertResult(main, "EftposDialogFragment", R.string.topup_dialog_success_desc);
    }

    @Test
    public void invalidBankingIdShowsTheServersMessage() throws Exception {
        // The server's message for a non-numeric ASB customer number shows in the dialog, and the
        // banking id field stays visible for correction.
        requestEftpos(R.id.button_bank_asb, "jo.bloggs");
        Dialog dialog = dialog(main, "EftposDialogFragment");
        assertEquals("A customer number has digits only", text(dialog, R.id.additional_message));
        assertEquals(View.VISIBLE, view(R.id.banking_id_wrapper).getVisibility());
    }

    @Test
    public void runningCountdownReopensTheBankDetailsOnReturn() throws Exception {
        requestEftpos(R.id.button_bank_heartland, "12345678");
        waitForCountdown();
        // Leaving for the dashboard while the countdown runs, then choosing EFTPOS again, reopens
        // the bank details screen with the banking id field hidden.
        click(main.findViewById(R.id.action_dashboard));
        openTopupTab();
        click(main.findViewById(R.id.topup_eftpos));
        assertTrue(screen() instanceof TopupBankDetailsFragment);
        waitForCountdown();
        assertEquals(View.GONE, view(R.id.banking_id_wrapper).getVisibility());
        pass(11);
        assertResult(main, "EftposDialogFragment", R.string.topup_dialog_success_desc);
        // the result stopped the countdown
        String stopped = text(main, R.id.count_down_time_left);
        // Twenty further seconds must leave the shown time unchanged.
        pass(20);
        assertEquals(stopped, text(main, R.id.count_down_time_left));
    }

    @Test
    public void declinedAndExpiredPaymentsShowTheirDialogs() throws Exception {
        // Ids in declinedBankingIds and expiredBankingIds make the server answer declined or
        // expired; 250 seconds outlasts the 04:00 (240 s) countdown, so the expired dialog appears
        // and the balance stays 12.5.
        server.declinedBankingIds.add("declined.id");
        requestEftpos(R.id.button_bank_cooperative, "declined.id");
        waitForCountdown();
        pass(11);
        Dialog declined = result(main, "EftposDialogFragment");
        assertEquals(main.getString(R.string.topup_bank_dialog_failure_declined_desc), text(declined, R.id.message));

        // Confirming closes the declined dialog so the second request starts on the same activity.
        click(declined.findViewById(R.id.confirmButton));
        server.expiredBankingIds.add("expired.id");
        requestEftpos(R.id.button_bank_cooperative, "expired.id");
        waitForCountdown();
        pass(250);
        assertResult(main, "EftposDialogFragment", R.string.topup_bank_dialog_failure_expired_desc);
        assertEquals(12.5f, server.subscriber(MSISDN).balance, 0.001);
    }
}
