package com.calrabex.selfcare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.calrabex.selfcare.activities.SplashScreen;
import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.server.StubServer;
import com.calrabex.selfcare.services.PushMessagingService;
import com.calrabex.selfcare.utils.Constants;
import com.calrabex.selfcare.utils.HttpGUIUtil;
import com.calrabex.selfcare.utils.OAuthUtil;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test shares: the server stand-in, the app pointed at it, fresh singletons, and the ways a
 * person moves through the app (start it, wait for answers, tap, type, read dialogs).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final String MSISDN = "64211234567";
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        for (String name : new String[]{"helpers.EftposHelper", "plans.serviceutils.PlansUtil", "utils.TariffUtil",
                "utils.DatabaseUtil", "utils.InitUtil", "utils.AccountUtil", "utils.OAuthUtil", "utils.PaymentUtil",
                "utils.BundleUtil", "utils.NotificationsUtil", "utils.ProfileUtil"}) {
            Field instance = Class.forName("com.calrabex.selfcare." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Constants.SHOULD_RELOAD_NOTIFICATIONS = true;
        server = new StubServer();
        Constants.SERVER_URL = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Makes MSISDN an activated subscriber: signup and token request as the app sends them. */
    protected void activate() throws Exception {
        Request signup = new Request("initialization", "signup");
        signup.put("msisdn", MSISDN);
        new HttpGUIUtil(response -> { }).execute(signup);
        waitFor(() -> server.codeFor(MSISDN) != null);
        boolean[] done = new boolean[1];
        OAuthUtil.getInstance().requestToken(MSISDN, server.codeFor(MSISDN), new OAuthUtil.OnOAuth2AccessTokenResponse() {
            public void accessTokenReceived() {
                done[0] = true;
            }

            public void accessTokenError() {
            }
        });
        waitFor(() -> done[0]);
        PreferencesUtil.saveMyPhoneNumber(MSISDN);
        PreferencesUtil.getInstance().saveSignupState("activated");
    }

    /** Starts the app from its launcher and opens the screen the launcher routes to. */
    protected Activity launch() {
        return launch(null);
    }

    /** The same with the launcher's intent, e.g. the one a tapped notification starts. */
    protected Activity launch(Intent intent) {
        return follow(Robolectric.buildActivity(SplashScreen.class, intent).setup().get());
    }

    /** Opens the screen the given activity starts next. */
    protected Activity follow(Activity splash) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return open(next[0]).get();
    }

    @SuppressWarnings("unchecked")
    protected ActivityController<? extends Activity> open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A push message to the app's push service, built as FCM delivers one: its data as string extras. */
    protected static void push(String... data) {
        Bundle message = new Bundle();
        message.putString("from", "1234567890");
        message.putLong("google.sent_time", System.currentTimeMillis());
        for (int i = 0; i < data.length; i += 2) message.putString(data[i], data[i + 1]);
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(message));
        idle();
    }

    /** Holds the app's background work (its requests) until release runs it: answers that come late. */
    protected static List<Runnable> hold() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held work to its end, then lets the main looper take the answers. */
    protected static void release(List<Runnable> held) {
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 10000);
    }

    /** Runs the main looper until the condition holds: requests to the stand-in answer on other threads. */
    protected static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out");
    }

    protected static void click(View view) {
        assertNotNull(view);
        view.performClick();
        idle();
    }

    protected static void type(TextView field, String text) {
        field.setText(text);
        idle();
    }

    /** The dialog shown under the tag, once it is on screen. */
    protected static Dialog dialog(FragmentActivity activity, String tag) {
        waitFor(() -> {
            DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return shown != null && shown.getDialog() != null && shown.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    protected static void enterPin(FragmentActivity activity, String pin) {
        Dialog dialog = dialog(activity, "PinDialogFragment");
        type((TextView) dialog.findViewById(R.id.dialog_pin_input), pin);
        click(dialog.findViewById(R.id.confirmButton));
    }

    /** The dialog under the tag once its request is answered. */
    protected static Dialog result(FragmentActivity activity, String tag) {
        Dialog dialog = dialog(activity, tag);
        waitFor(() -> dialog.findViewById(R.id.progress).getVisibility() == View.GONE);
        return dialog;
    }

    protected static void assertResult(FragmentActivity activity, String tag, int message) {
        assertEquals(activity.getString(message), text(result(activity, tag), R.id.message));
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
