/*
 * Drives MainActivity through AppHarness and its test server to check two flows: a top-up with a
 * new card paid on a web payment page, and the manage payment screen. start activates the app and
 * launches it. openNewCardPage picks an amount, and waitForPage waits until the WebView has loaded
 * the page for server.lastTransactionId. submitPage records a payment on the server and then
 * reports the page as finished at its submitted address, which is the event the app reacts to.
 * Each test then checks the result dialog and the subscriber values read back from
 * server.subscriber(MSISDN): balance, card, pin and set and forget.
 */
package com.calrabex.selfcare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.server.Subscriber;
import com.calrabex.selfcare.topup.fragments.TopupNewCardFragmentNew;
import com.calrabex.selfcare.topup.fragments.WebAppInterface;
import com.calrabex.selfcare.view.CustomSwitchButton;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J6 (new card, paid on the payment page) and J7 (manage payment). */
public class NewCardAndManagePaymentTest extends AppHarness {

    /**
     * Reassigned whenever the activity is recreated or opened again, so the helpers always look up
     * views in the current one.
     */
    private MainActivity main;

    private Subscriber subscriber() {
        return server.subscriber(MSISDN);
    }

    private Fragment screen() {
        // Idling first lets pending fragment transactions finish before content_frame is looked
        // up.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void start() throws Exception {
        activate();
        main = (MainActivity) launch();
    }

    private void openManagePayment() {
        click(main.findViewById(R.id.action_more));
        click(main.findViewById(R.id.more_manage_payment));
        // Every test that uses this screen acts only after this button turns enabled.
        waitFor(() -> main.findViewById(R.id.register_replace_card).isEnabled());
    }

    /** Top-up tab, new card, $20: the payment page of a new transaction. */
    private void openNewCardPage() throws Exception {
        start();
        click(main.findViewById(R.id.action_topup));
        click(main.findViewById(R.id.topup_new_card));
        // Child 2 is the third amount button. The balance checks below show it adds 20: 12.5
        // becomes 32.5.
        click(((ViewGroup) main.findViewById(R.id.valuesWrapper)).getChildAt(2));
        click(main.findViewById(R.id.topupConfirmButton));
        waitForPage();
    }

    private WebView webView() {
        return main.findViewById(R.id.topup_new_card_webview);
    }

    /** Waits until the page of the last transaction the stand-in opened is loaded. */
    private void waitForPage() {
        // webView() may still be null before the fragment is attached, and String.valueOf turns a
        // URL that was never loaded into "null" instead of throwing.
        waitFor(() -> server.lastTransactionId != null && webView() != null
                && String.valueOf(shadowOf(webView()).getLastLoadedUrl()).endsWith(server.lastTransactionId));
    }

    /** The user submits the payment page with a card, which then goes to its "submitted" address. */
    private void submitPage(String issuer, String lastDigits) {
        server.submitPayment(server.lastTransactionId, issuer, lastDigits);
        // The page is never really navigated, so calling the client by hand is how the test makes
        // it arrive at its submitted address.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(),
                "https://pay.carrier.example/pay/" + server.lastTransactionId + "/submitted");
        idle();
    }

    private void confirm(String tag) {
        click(dialog(main, tag).findViewById(R.id.confirmButton));
    }

    /** A tap on the switch; it reports the change when its animation ends. */
    private static void tap(SwitchButton button) {
        button.toggle();
        // One second of main looper time lets the animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void newCardTopUpIsPaidOnThePaymentPage() throws Exception {
        openNewCardPage();
        // no payment page: an address without a readable scheme, and a failed image on the page
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // A null URL and a data: URL have no payment page scheme, so neither may be taken as the
        // page finishing.
        client.onPageFinished(webView(), null);
        client.onPageFinished(webView(), "data:text/html,ready");
        // The request is built by hand with isForMainFrame false, which marks the failure as an
        // image on the page rather than the page itself.
        client.onReceivedError(webView(), new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("https://pay.carrier.example/logo.png");
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        }, null);
        idle();
        // None of the three events may raise the error dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ActionDialogFragment"));
        waitForPage();
        submitPage("Visa", "1111");
        assertResult(main, "TopupNewCardDialogFragmentNew", R.string.topup_dialog_success_desc);
        // The balance rises by the 20 chosen, from 12.5 to 32.5. The failed payment test finds
        // 12.5 unchanged.
        assertEquals(32.5f, subscriber().balance, 0.001);
    }

    @Test
    public void managePaymentRegistersACardAndDeletesIt() throws Exception {
        // With no card saved, registering asks straight for the PIN. When a card exists, replacing
        // it first asks for a confirmation.
        subscriber().card = null;
        start();
        openManagePayment();
        assertEquals(View.VISIBLE, main.findViewById(R.id.header_no_cc_info_text).getVisibility());

        click(main.findViewById(R.id.register_replace_card));
        enterPin(main, "4321");
        waitForPage();
        submitPage("Visa", "1111");
        assertResult(main, "TopupNewCardDialogFragmentNew", R.string.manage_payment_dialog_card_saved);
        confirm("TopupNewCardDialogFragmentNew");
        openManagePayment();
        assertEquals("•••• 1111", text(main, R.id.cc_number));
        // The PIN entered while registering becomes the subscriber's PIN.
        assertEquals("4321", subscriber().pin);

        // Deleting takes three steps in order: a confirmation, then the PIN, then the result
        // dialog.
        click(main.findViewById(R.id.delete_card));
        confirm("ActionDialogFragment");
        enterPin(main, "4321");
        assertResult(main, "MngPaymentDialogFragment", R.string.manage_payment_dialog_card_removed);
        assertNull(subscriber().card);
        confirm("MngPaymentDialogFragment");
        openManagePayment();
        assertEquals(View.VISIBLE, main.findViewById(R.id.header_no_cc_info_text).getVisibility());
    }

    @Test
    public void replaceChecksThePinAndOpensTheNewCardScreen() throws Exception {
        start();
        openManagePayment();
        click(main.findViewById(R.id.register_replace_card));
        confirm("ActionDialogFragment");
        // A wrong PIN gives the bad PIN dialog, and after it is dismissed the PIN is asked for
        // again.
        enterPin(main, "9999");
        assertResult(main, "MngPaymentDialogFragment", R.string.topup_dialog_bad_pin_desc);
        confirm("MngPaymentDialogFragment");
        enterPin(main, "1234");
        waitForPage();
        Fragment newCard = screen();
        assertTrue(newCard instanceof TopupNewCardFragmentNew);
        // The new card screen receives ActionType 2 and the PIN that was checked, and registers
        // through payment/register_card_web.
        assertEquals(2, newCard.getArguments().getInt("ActionType"));
        assertEquals("1234", newCard.getArguments().getString("pin"));
        assertTrue(server.requests.contains("payment/register_card_web"));

        submitPage("MasterCard", "4444");
        assertResult(main, "TopupNewCardDialogFragmentNew", R.string.manage_payment_dialog_card_saved);
        confirm("TopupNewCardDialogFragmentNew");
        openManagePayment();
        assertEquals("•••• 4444", text(main, R.id.cc_number));
    }

    @Test
    public void setAndForgetOnAsksForThePinAndOffAsksToConfirm() throws Exception {
        start();
        // Each test that reads the switch first waits for the active plan to be loaded.
        waitFor(() -> MyApplication.getInstance().getActivePlan() != null);
        openManagePayment();
        CustomSwitchButton button = main.findViewById(R.id.switch_set_forget_button_new);
        assertTrue(button.isEnabled());
        tap(button);
        click(dialog(main, "PinDialogFragment").findViewById(R.id.cancelButton));
        // Cancelling the PIN dialog puts the switch back off.
        assertFalse(button.isChecked());

        tap(button);
        enterPin(main, "1234");
        assertResult(main, "MngPaymentDialogFragment", R.string.manage_payment_dialog_set_and_forget_on);
        assertTrue(subscriber().setAndForget);
        confirm("MngPaymentDialogFragment");
        openManagePayment();
        button = main.findViewById(R.id.switch_set_forget_button_new);
        assertTrue(button.isChecked());

        tap(button);
        click(dialog(main, "ActionDialogFragment").findViewById(R.id.cancelButton));
        // Cancelling the off confirmation leaves the switch on.
        assertTrue(button.isChecked());
        tap(button);
        confirm("ActionDialogFragment");
        assertResult(main, "MngPaymentDialogFragment", R.string.manage_payment_dialog_set_and_forget_off);
        assertFalse(subscriber().setAndForget);
    }

    @Test
    public void planWithoutSetAndForgetDisablesTheSwitch() throws Exception {
        // The active plan reports that set and forget is not supported, so the switch stays
        // disabled and the alert explains why.
        subscriber().setForgetSupported = false;
        start();
        waitFor(() -> MyApplication.getInstance().getActivePlan() != null);
        openManagePayment();
        assertFalse(main.findViewById(R.id.switch_set_forget_button_new).isEnabled());
        assertEquals(main.getString(R.string.manage_payment_set_forget_has_not_alert_info_text),
                text(main, R.id.set_forget_alert_text));
    }

    @Test
    public void autoTopUpShowsItsAlert() throws Exception {
        // An auto top-up makes the alert visible with its own text.
        subscriber().autoTopup = true;
        start();
        waitFor(() -> MyApplication.getInstance().getActivePlan() != null);
        openManagePayment();
        assertTrue(main.findViewById(R.id.set_forget_alert_text).isShown());
        assertEquals(main.getString(R.string.manage_payment_set_forget_has_topup_alert_info_text),
                text(main, R.id.set_forget_alert_text));
    }

    @Test
    public void savingTheCardAsksForThePinUntilThePageProcessesThePayment() throws Exception {
        subscriber().card = null;
        openNewCardPage();
        SwitchButton saveCard = main.findViewById(R.id.save_card_switch);
        // Turning on save card asks for a PIN, and the choice is sent as payment/update_save_card.
        tap(saveCard);
        enterPin(main, "5678");
        waitFor(() -> server.requests.contains("payment/update_save_card"));
        // a declined payment tried again: its new transaction is told of the choice too
        subscriber().declineReason = "INSUFFICIENT_FUNDS";
        submitPage("Visa", "1111");
        click(result(main, "TopupNewCardDialogFragmentNew").findViewById(R.id.confirmButton));
        waitForPage();
        subscriber().declineReason = null;
        // A count of exactly 2 shows the retried transaction got its own update.
        waitFor(() -> Collections.frequency(server.requests, "payment/update_save_card") == 2);
        ((WebAppInterface) shadowOf(webView()).getJavascriptInterface("android")).postMessage("processing-payment");
        idle();
        assertFalse(saveCard.isEnabled());

        submitPage("Visa", "1111");
        assertResult(main, "TopupNewCardDialogFragmentNew", R.string.topup_dialog_success_desc);
        // The PIN given for saving the card becomes the subscriber's PIN, and the paid card is
        // saved.
        assertEquals("5678", subscriber().pin);
        assertTrue(subscriber().card.endsWith("1111"));
    }

    @Test
    public void pinCheckAnsweredAfterARotationIsDropped() throws Exception {
        start();
        ActivityController<? extends Activity> controller = open(new Intent(main, MainActivity.class)
                .putExtra("key_extra_deep_link", "skinnyapp://managepayments"));
        main = (MainActivity) controller.get();
        waitFor(() -> main.findViewById(R.id.register_replace_card).isEnabled());
        click(main.findViewById(R.id.register_replace_card));
        confirm("ActionDialogFragment");
        // Pending work is held as Runnables, so the answer to the PIN check arrives only after the
        // activity is recreated.
        List<Runnable> held = hold();
        enterPin(main, "1234");
        controller.recreate();
        main = (MainActivity) controller.get();
        release(held);
        // The answer meant for the destroyed activity must not open the new card screen in the new
        // one.
        assertFalse(screen() instanceof TopupNewCardFragmentNew);
    }

    @Test
    public void pageErrorAndFailedPaymentRetryWithANewTransaction() throws Exception {
        openNewCardPage();
        String first = server.lastTransactionId;
        // A 500 on the page shows the general error. Confirming it starts a new transaction, so
        // the id changes.
        shadowOf(webView()).getWebViewClient().onReceivedHttpError(webView(), null,
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        assertEquals(main.getString(R.string.common_something_went_wrong), text(dialog(main, "ActionDialogFragment"), R.id.message));
        confirm("ActionDialogFragment");
        waitForPage();
        String second = server.lastTransactionId;
        assertNotEquals(first, second);

        subscriber().declineReason = "INSUFFICIENT_FUNDS";
        submitPage("Visa", "1111");
        Dialog failed = result(main, "TopupNewCardDialogFragmentNew");
        // An insufficient funds decline has its own message, and the confirm button turns into a
        // try again button.
        assertEquals(main.getString(R.string.topup_dialog_payment_declined_insufficient_funds), text(failed, R.id.message));
        assertEquals(main.getString(R.string.button_try_again), text(failed, R.id.confirmButton));
        click(failed.findViewById(R.id.confirmButton));
        waitForPage();
        // Trying again starts yet another transaction, and the balance stays at 12.5 because
        // nothing was paid.
        assertNotEquals(second, server.lastTransactionId);
        assertEquals(12.5f, subscriber().balance, 0.001);
    }

    /** With the active plan saved, the tariff answer reaches the screen before the payment profile. */
    @Test
    public void deepLinkOpensManagePaymentOnALaterStart() throws Exception {
        // The first start saves the active plan. The second activity is then opened from the deep
        // link and must still show the card and an enabled switch.
        start();
        waitFor(() -> MyApplication.getInstance().getActivePlan() != null);
        main = (MainActivity) open(new Intent(main, MainActivity.class)
                .putExtra("key_extra_deep_link", "skinnyapp://managepayments")).get();
        waitFor(() -> main.findViewById(R.id.register_replace_card) != null
                && main.findViewById(R.id.register_replace_card).isEnabled());
        assertEquals("•••• 1111", text(main, R.id.cc_number));
        assertTrue(main.findViewById(R.id.switch_set_forget_button_new).isEnabled());
    }
}
