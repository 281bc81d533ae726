/*
 * Drives the app through its screens and checks both what is shown and the state of the subscriber
 * record held by the harness's server. Each test first gets that record through start, may change
 * it before launch, then navigates with the helpers below. It reads rows by their amount text and
 * waits on conditions that the app updates asynchronously. The balances are consistent across
 * tests: a $10 purchase takes 12.5 to 2.5, a removal leaves 12.5 and a $20 voucher brings it to
 * 32.5.
 */
package com.calrabex.selfcare;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.addons.fragments.BagsFragment;
import com.calrabex.selfcare.server.Subscriber;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The add-on lists, their dialogs and the way back after a top-up. */
public class AddOnsTest extends AppHarness {

    private MainActivity main;

    /**
     * Returns the server's record for MSISDN. Tests preset plan, activeBags or dataBingeRefusal on
     * it and later read balance and activeBags from it.
     */
    private Subscriber start() throws Exception {
        activate();
        return server.subscriber(MSISDN);
    }

    /** Launches the app and opens More, then the item; the add-ons overview's button if one is given. */
    private void openFromMore(int moreItem, int overviewButton) {
        // Kept in the field because screen, list and amounts all look views up through main.
        main = (MainActivity) launch();
        click(main.findViewById(R.id.action_more));
        click(main.findViewById(moreItem));
        // 0 stays on the add-ons overview; roaming and the active-add-on test use this.
        if (overviewButton != 0) click(main.findViewById(overviewButton));
    }

    private Fragment screen() {
        // The fragment now in content_frame, used to check which screen a top-up returns to.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ViewGroup list(int id) {
        // Looked up on each call rather than cached, so it always reads the current screen.
        return main.findViewById(id);
    }

    /** The amounts shown in the list, waiting for it to fill. */
    private List<String> amounts(int listId) {
        // Each row must hold a TextView with id amount. The list keeps the order of the children.
        waitFor(() -> list(listId) != null && list(listId).getChildCount() > 0);
        List<String> amounts = new ArrayList<>();
        for (int i = 0; i < list(listId).getChildCount(); i++) {
            amounts.add(((TextView) list(listId).getChildAt(i).findViewById(R.id.amount)).getText().toString());
        }
        return amounts;
    }

    private View bag(int listId, String amount) {
        // An amount that is not shown gives index -1, for which getChildAt returns null.
        return list(listId).getChildAt(amounts(listId).indexOf(amount));
    }

    @Test
    public void dataAddOnIsActivatedFromTheList() throws Exception {
        Subscriber subscriber = start();
        openFromMore(R.id.more_addons, R.id.bags_overview_data);
        assertEquals("Data add-ons", text(main, R.id.bundlesTitle));
        // The $10 data add-on is listed under the monthly cycle shown first.
        assertTrue(amounts(R.id.recurrent_bags).contains("$10"));
        assertTrue(server.requests.contains("bundles/get_available"));

        click(bag(R.id.recurrent_bags, "$10"));
        Dialog dialog = dialog(main, "BagsDialogFragment");
        assertEquals("Data Add-On", text(dialog, R.id.dialog_product_name));
        click(dialog.findViewById(R.id.confirmButton));
        // The confirmation turns into the activated message within the same dialog.
        waitFor(() -> main.getString(R.string.bundle_dialog_activated).equals(text(dialog, R.id.message)));

        // 12.5 minus the $10 price.
        assertEquals(2.5f, subscriber.balance, 0.001);
        assertTrue(subscriber.activeBags.containsKey("DATA_2GB_28D"));
        // The active add-on's row becomes selected, and its validity text switches to a renewal
        // countdown.
        waitFor(() -> bag(R.id.recurrent_bags, "$10").isSelected());
        assertTrue(((TextView) bag(R.id.recurrent_bags, "$10").findViewById(R.id.validity)).getText().toString()
                .startsWith("Renews in"));

        // The header and the credit check follow at once: $5 is now more than the $2.50 left.
        waitFor(() -> "$2.50 balance".equals(text(main, R.id.mainAccountBalance)));
        click(dialog.findViewById(R.id.cancelButton));
        click(main.findViewById(R.id.bundleWeekly));
        // The $5 weekly add-on costs more than the 2.50 left, so the not-enough dialog opens
        // instead of the confirmation.
        click(bag(R.id.recurrent_bags, "$5"));
        dialog(main, "NotEnoughMoneyDialogFragment");
    }

    @Test
    public void listsSortByPriceAndRoamingByNameWithDigitsLast() throws Exception {
        start();
        // Roaming opens its list straight from More, so no overview button is clicked.
        openFromMore(R.id.more_roaming, 0);
        assertEquals(main.getString(R.string.roam_inter_roaming_title), text(main, R.id.actionBarTitle));
        // Australia Day Pass, World Week Pass, Zone 1 Day Pass, Zone 2 Week Pass
        assertEquals(List.of("$8", "$30", "$10", "$25"), amounts(R.id.one_off_bags));

        // Reaches the data list through More again, from the roaming screen.
        click(main.findViewById(R.id.action_more));
        click(main.findViewById(R.id.more_addons));
        click(main.findViewById(R.id.bags_overview_data));
        // Recurring data add-ons come in ascending price order.
        assertEquals(List.of("$10", "$20"), amounts(R.id.recurrent_bags));
    }

    @Test
    public void monthlyButtonBecomes28DaysWhenTheListRunsOn28Days() throws Exception {
        start();
        openFromMore(R.id.more_addons, R.id.bags_overview_voice);
        TextView monthly = main.findViewById(R.id.bundleMonthly);
        assertEquals(List.of("$8"), amounts(R.id.recurrent_bags));
        // For a 28-day list, the monthly button shows the 28-day label and the header shows the
        // matching help text.
        assertEquals(main.getString(R.string.period_cycle_28days), monthly.getText().toString());
        assertEquals(main.getString(R.string.bags_help_text_voice_28), text(main, R.id.header_bundles_text));

        // Switching cycle and back refills the list each time, from $8 to $3 and back to $8.
        click(main.findViewById(R.id.bundleWeekly));
        assertEquals(List.of("$3"), amounts(R.id.recurrent_bags));
        click(monthly);
        assertEquals(List.of("$8"), amounts(R.id.recurrent_bags));
    }

    @Test
    public void cycleButtonsFilterTheRecurringAddOns() throws Exception {
        start();
        openFromMore(R.id.more_addons, R.id.bags_overview_international);
        assertEquals("International add-ons", text(main, R.id.bundlesTitle));
        assertEquals(List.of("$10"), amounts(R.id.recurrent_bags));
        assertEquals(main.getString(R.string.period_cycle_monthly), text(main, R.id.bundleMonthly));

        click(main.findViewById(R.id.bundleWeekly));
        assertEquals(List.of("$4"), amounts(R.id.recurrent_bags));
        click(main.findViewById(R.id.bundleMonthly));
        assertEquals(List.of("$10"), amounts(R.id.recurrent_bags));
        // International add-ons here have no one-off section, so its wrapper stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.bundleListOneOffWrapper).getVisibility());
    }

    @Test
    public void notEnoughCreditTopsUpAndComesBackToTheAddOns() throws Exception {
        Subscriber subscriber = start();
        openFromMore(R.id.more_addons, R.id.bags_overview_data);
        click(bag(R.id.recurrent_bags, "$20"));
        Dialog notEnough = dialog(main, "NotEnoughMoneyDialogFragment");
        assertEquals(main.getString(R.string.not_enough_credit_bundle), text(notEnough, R.id.message));
        // Confirming the not-enough dialog leads to the top-up screen.
        click(notEnough.findViewById(R.id.confirmButton));

        click(main.findViewById(R.id.topup_voucher));
        type(main.findViewById(R.id.topup_voucher_edittext), server.issueVoucher(20));
        click(main.findViewById(R.id.topupConfirmButton));
        Dialog result = dialog(main, "TopupVoucherDialogFragment");
        // Because the top-up started from the add-ons, the result dialog's button turns into a way
        // back to them once the voucher is applied.
        waitFor(() -> main.getString(R.string.base_return_to_add_ons).equals(text(result, R.id.confirmButton)));
        click(result.findViewById(R.id.confirmButton));

        assertTrue(screen() instanceof BagsFragment);
        assertEquals("Data add-ons", text(main, R.id.bundlesTitle));
        // 12.5 plus the $20 voucher.
        assertEquals(32.5f, subscriber.balance, 0.001);
        // Waits until the app's own account summary sees more than 30, so the $20 retry shows the
        // confirmation rather than the not-enough dialog.
        waitFor(() -> MyApplication.getInstance().getAccountService().getAccounts().getMonetarySummary()
                .getNotRoundedBalance() > 30);
        click(bag(R.id.recurrent_bags, "$20"));
        dialog(main, "BagsDialogFragment");
    }

    @Test
    public void activeAddOnIsRemoved() throws Exception {
        Subscriber subscriber = start();
        // The add-on is active from before launch, stamped with the current time.
        subscriber.activeBags.put("DATA_2GB_28D", System.currentTimeMillis());
        openFromMore(R.id.more_addons, 0);
        waitFor(() -> list(R.id.bags_overview_active_list).getChildCount() > 0);
        assertEquals("2GB Data", ((TextView) list(R.id.bags_overview_active_list).getChildAt(0)).getText().toString());
        click(main.findViewById(R.id.bags_overview_data));
        waitFor(() -> bag(R.id.recurrent_bags, "$10").isSelected());

        click(bag(R.id.recurrent_bags, "$10"));
        Dialog dialog = dialog(main, "BagsDialogFragment");
        // On an active add-on, the dialog offers removal instead of purchase.
        assertEquals(main.getString(R.string.bundles_dialog_title_remove_addon), text(dialog, R.id.title));
        assertEquals("$10 Data Add-On", text(dialog, R.id.dialog_product_name));
        click(dialog.findViewById(R.id.confirmButton));
        waitFor(() -> main.getString(R.string.bundle_dialog_deactivated).equals(text(dialog, R.id.message)));

        assertTrue(subscriber.activeBags.isEmpty());
        // Removal leaves the balance at 12.5, neither charging nor refunding.
        assertEquals(12.5f, subscriber.balance, 0.001);
        waitFor(() -> !bag(R.id.recurrent_bags, "$10").isSelected());
    }

    @Test
    public void dataBingeTellsOfLocationAndWifiRefusals() throws Exception {
        Subscriber subscriber = start();
        // With this refusal code set, opening the binge screen puts the location error in its
        // header.
        subscriber.dataBingeRefusal = "093";
        main = (MainActivity) launch();
        click(main.findViewById(R.id.action_data_binge));
        waitFor(() -> main.getString(R.string.bundles_binge_header_location_error).equals(text(main, R.id.header_bundles_text)));

        subscriber.dataBingeRefusal = null;
        // Leaves and reopens the binge screen so that it loads again without the refusal.
        click(main.findViewById(R.id.action_dashboard));
        click(main.findViewById(R.id.action_data_binge));
        assertEquals(List.of("$3", "$6"), amounts(R.id.one_off_bags));
        // Set only after the list has loaded, so the refusal applies to the purchase. The dialog
        // then shows the wifi error and nothing is activated.
        subscriber.dataBingeRefusal = "094";
        click(bag(R.id.one_off_bags, "$3"));
        Dialog dialog = dialog(main, "DataBingeBagsDialogFragment");
        click(dialog.findViewById(R.id.confirmButton));
        waitFor(() -> main.getString(R.string.bundles_binge_header_wifi_error).equals(text(dialog, R.id.message)));
        assertTrue(subscriber.activeBags.isEmpty());
    }

    @Test
    public void dataBingePromoIsGoneOnceBought() throws Exception {
        Subscriber subscriber = start();
        main = (MainActivity) launch();
        click(main.findViewById(R.id.action_data_binge));
        waitFor(() -> main.findViewById(R.id.promo_bag_item).getVisibility() == View.VISIBLE);
        // The extra header advertises the promo while the promo row is visible.
        assertEquals("Try it for $1", text(main, R.id.extra_header_bundles_text));
        click(main.findViewById(R.id.free_data_binge_item));
        click(dialog(main, "DataBingeBagsDialogFragment").findViewById(R.id.confirmButton));
        waitFor(() -> main.findViewById(R.id.promo_bag_item).getVisibility() == View.GONE);
        // After buying, the promo row and its header are hidden, while the paid one-off list stays
        // the same.
        assertTrue(subscriber.activeBags.containsKey("BINGE_PROMO_1H"));
        assertEquals(View.GONE, main.findViewById(R.id.extra_header_bundles_text).getVisibility());
        assertEquals(List.of("$3", "$6"), amounts(R.id.one_off_bags));
    }

    @Test
    public void withoutPlanMinutesTextsAndDataAskForOne() throws Exception {
        // With no plan, each of the voice, text and data lists shows the no-plan header. The test
        // reopens each one from More.
        start().plan = null;
        main = (MainActivity) launch();
        for (int button : new int[]{R.id.bags_overview_voice, R.id.bags_overview_sms, R.id.bags_overview_data}) {
            click(main.findViewById(R.id.action_more));
            click(main.findViewById(R.id.more_addons));
            click(main.findViewById(button));
            waitFor(() -> main.getString(R.string.bundles_no_active_plan).equals(text(main, R.id.header_bundles_text)));
        }
    }
}
