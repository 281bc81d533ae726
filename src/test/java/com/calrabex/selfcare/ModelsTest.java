/*
 * Checks the app's plan, usage and payment answer models against JSON input and Android parcels
 * under Robolectric. Test JSON is written with single quotes, and json() turns it into real JSON
 * before a model constructor reads it. roundTrip writes a model to a Parcel and rebuilds it
 * through its CREATOR. describe, and the lambda in the usage test, flatten every getter into one
 * string, so one equality compares an original with its copy. The payment test gives the same raw
 * answers to PaymentTopupResponse and MngPaymentResponse and expects the same ResponseCode name
 * from both.
 */
package com.calrabex.selfcare;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrabex.selfcare.models.MngPaymentResponse;
import com.calrabex.selfcare.models.PaymentTopupResponse;
import com.calrabex.selfcare.models.ResponseCode;
import com.calrabex.selfcare.models.UsageAndSpend;
import com.calrabex.selfcare.plans.models.Group;
import com.calrabex.selfcare.plans.models.Plan;
import com.calrabex.selfcare.plans.models.Plans;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Plan parsing, parcels of Plan and UsageAndSpend, and the payment answers' code rules. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * A full plan with a discount and two quotas. The second quota is unlimited, with empty
     * amount, unit and info, so empty strings have to survive parsing and the parcel. Because
     * json() swaps every apostrophe, no value here may contain one.
     */
    private static final String PLAN = "{'id':'PLAN_16','name':'$16 Plan','renewal_period':'4 weeks','next_renewal':'12 Jan',"
            + "'cost':'$16','cost_raw':1600,'price_info':'every 4 weeks','renewals_remaining':'3','type':'TARIFF_PLAN',"
            + "'included_quotas':[{'type':'Data','amount':'3','unlimited':false,'unit':'GB','info':'full speed'},"
            + "{'type':'Minutes','amount':'','unlimited':true,'unit':'','info':''}],"
            + "'discount':{'plan_name':'$16 Plan promo','title':'Half price','description':'First month'},"
            + "'disclaimer_short':'Fair use','disclaimer_long':'Fair use applies'}";

    private static JSONObject json(String text) throws JSONException {
        // Every single quote becomes a double quote, so a literal apostrophe inside a value would
        // break the JSON rather than stay as text.
        return new JSONObject(text.replace('\'', '"'));
    }

    /**
     * The parcel must be rewound to position 0 after writing, or createFromParcel would start
     * reading at the end. The parcel is recycled only after the copy has been read out of it.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * String.join prints a null field as the word null, and costRaw is joined to "" to become
     * text, so absent values still line up by position. The discount part is added only when there
     * is a discount, and quotas follow in list order.
     */
    private static String describe(Plan p) {
        StringBuilder s = new StringBuilder(String.join("|", p.getId(), p.getName(), p.getRenewalPeriod(), p.getNextRenewal(),
                p.getCost(), "" + p.getCostRaw(), p.getPriceInfo(), p.getRenewalsRemaining(), p.getType(),
                p.getDisclaimerShort(), p.getDisclaimerLong()));
        if (p.getDiscount() != null) {
            s.append('|').append(p.getDiscount().getPlanName()).append(p.getDiscount().getTitle()).append(p.getDiscount().getDescription());
        }
        for (Plan.IncludedQuota q : p.getIncludedQuotas()) {
            s.append('|').append(String.join(",", q.getType(), q.getAmount(false), "" + q.isUnlimited(), q.getUnit(false), q.getInfo()));
        }
        return s.toString();
    }

    @Test
    public void planParseAndParcel() throws Exception {
        Plan plan = new Plan(json(PLAN));
        assertEquals("$16 Plan|3|Half price|2", plan.getName() + "|" + plan.getRenewalsRemaining() + "|"
                + plan.getDiscount().getTitle() + "|" + plan.getIncludedQuotas().size());
        assertEquals(describe(plan), describe(roundTrip(plan, Plan.CREATOR)));
        // The constructor also accepts the plan wrapped under an active_plan key and yields the
        // same name.
        assertEquals("$16 Plan", new Plan(json("{'active_plan':" + PLAN + "}")).getName());

        Plan plain = new Plan(json("{'name':'Basic','cost':'$5','price_info':null}"));
        // With only name and cost given, the other nine text fields come out null and cost_raw
        // comes out 0. There is no discount and no quota, so nothing follows the eleven fields.
        assertEquals("null|Basic|null|null|$5|0|null|null|null|null|null", describe(plain));
        assertEquals(describe(plain), describe(roundTrip(plain, Plan.CREATOR)));
        // Name and cost are both required: leaving out either one makes the constructor throw
        // JSONException, and fail(missing) names the input that was wrongly accepted.
        for (String missing : new String[]{"{'cost':'$5'}", "{'name':'Basic'}"}) {
            try {
                new Plan(json(missing));
                fail(missing);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void plansSkipABadPlanButNotABadGroup() throws Exception {
        String group = "{'name':'Plans','description':'Monthly','sections':[{'section_name':'All','is_favourite':true,"
                + "'plan_ids':['PLAN_16','BAD']}]}";
        // The BAD plan has no cost, so it is dropped from the map while the good plan stays.
        Plans plans = new Plans(json("{'plans':{'PLAN_16':" + PLAN + ",'BAD':{'name':'No cost'}},'groups':[" + group + "]}"));
        assertEquals(1, plans.getPlansMap().size());
        assertEquals("$16 Plan", plans.getPlansMap().get("PLAN_16").getName());
        Group.SectionObject section = plans.getGroupsList().get(0).getSections().get(0);
        // The section still lists BAD, because plan ids in a section are kept as given and are not
        // checked against the map.
        assertEquals("All [PLAN_16, BAD] true", section.getSectionName() + " " + section.getPlanIds() + " " + section.isFavourite());
        try {
            // A group without a description is not skipped the way a bad plan is: the whole Plans
            // constructor throws.
            new Plans(json("{'plans':{},'groups':[" + group + ",{'name':'No description','sections':[]}]}"));
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void usageAndSpendParcel() throws Exception {
        // The template fills in the month number, total and additional_cost with %d, so each month
        // differs only in those values.
        String month = "{'month_date':'2026-0%d-01','total':%d,'plan_included':1.5,'additional_paid':0.25,'additional_free':0,"
                + "'plan_cost':16,'additional_cost':%d}";
        UsageAndSpend original = new UsageAndSpend(json("{'usage':[{'type':'DATA','avg':1.5,'total':3,'monthly':["
                + String.format(month, 1, 1, 0) + "," + String.format(month, 2, 2, 0) + "]}],"
                + "'spend':{'avg':18,'total':36,'monthly':[" + String.format(month, 1, 16, 0) + "," + String.format(month, 2, 20, 4) + "]}}"));
        Function<UsageAndSpend, String> describe = u -> {
            StringBuilder s = new StringBuilder(u.getSpend().getAvg() + "/" + u.getSpend().getTotal());
            for (UsageAndSpend.UsageObject o : u.getUsages()) {
                s.append('|').append(o.getType()).append(o.getAvg()).append('/').append(o.getTotal());
                for (UsageAndSpend.MonthlyUsageObject m : o.getMonthlyUsageObjects()) {
                    s.append(',').append(m.getMonthDate()).append(m.getTotal()).append(m.getPlanIncluded())
                            .append(m.getAdditionalPaid()).append(m.getAdditionalFree());
                }
            }
            for (UsageAndSpend.MonthlySpendObject m : u.getSpend().getMonthlySpendObjects()) {
                s.append(';').append(m.getMonthDate()).append(m.getTotal()).append(m.getPlanCost()).append(m.getAdditionalCost());
            }
            return s.toString();
        };
        UsageAndSpend copy = roundTrip(original, UsageAndSpend.CREATOR);
        assertEquals(describe.apply(original), describe.apply(copy));
        // Traced for the second spend month: month_date 2026-02-01, total 20, plan_cost 16 and
        // additional_cost 4 come back as 20.0, 16.0 and 4.0. The whole numbers are held as
        // floating point, and the values are joined with no separators.
        assertTrue(describe.apply(copy).contains(";2026-02-0120.016.04.0"));

        // a new process, where no monthly entry was parsed yet, reads the parcel alone
        for (Class<?> type : new Class<?>[]{UsageAndSpend.MonthlyUsageObject.class, UsageAndSpend.MonthlySpendObject.class}) {
            Field json = type.getDeclaredField("jsonObject");
            json.setAccessible(true);
            // set(null, null) works only because jsonObject is static. Clearing it shows that
            // reading a parcel does not depend on a monthly entry having been parsed before.
            json.set(null, null);
        }
        assertEquals(describe.apply(original), describe.apply(roundTrip(original, UsageAndSpend.CREATOR)));
    }

    @Test
    public void paymentAnswerCodes() {
        // Each pair is a raw answer and the expected ResponseCode name. Padded " FINISHED\n"
        // counts as OK, bare lowercase "finished" is ERROR, code 001 with message finished is OK,
        // and HTML or null is ERROR.
        String[][] cases = {{"{\"code\":\"000\"}", "OK"}, {"{\"code\":\"010\"}", "BAD_PIN"},
                {"{\"code\":\"011\",\"message\":\"EXPIRED\"}", "PAYMENT_DECLINED"}, {" FINISHED\n", "OK"},
                {"{\"code\":\"001\",\"message\":\"finished\"}", "OK"}, {"finished", "ERROR"}, {"<html/>", "ERROR"},
                {null, "ERROR"}};
        for (String[] c : cases) {
            // The raw answer is the assertion message, so a failing case names its input.
            assertEquals(c[0], c[1], new PaymentTopupResponse(c[0]).getResponseCode().name());
            assertEquals(c[0], c[1], new MngPaymentResponse(c[0]).getResponseCode().name());
        }
        PaymentTopupResponse declined = new PaymentTopupResponse("{\"code\":\"011\",\"message\":\"EXPIRED\"}");
        assertTrue(declined.isDeclined() && "EXPIRED".equals(declined.getMessage()));
        // Code 012 counts as accepted, even though it is not in the table above.
        assertTrue(new PaymentTopupResponse("{\"code\":\"012\"}").isAccepted());
        assertTrue(new MngPaymentResponse("{\"code\":\"010\"}").isPinBad());
        assertNull(new MngPaymentResponse(null).getMessage());
        // Code 002 maps to TIMEOUT rather than ERROR.
        assertEquals(ResponseCode.TIMEOUT, new MngPaymentResponse("{\"code\":\"002\"}").getResponseCode());
    }
}
