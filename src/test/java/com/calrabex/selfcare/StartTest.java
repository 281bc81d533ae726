/*
 * Checks that a first start with no saved state passes from SplashScreen to ActivationActivity and
 * lands on the welcome step. The Intent taken from the splash shadow is fed into the next build,
 * chaining the two activities.
 */
package com.calrabex.selfcare;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.calrabex.selfcare.activities.ActivationActivity;
import com.calrabex.selfcare.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallStartsOnWelcome() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());

        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
        // Runs pending main-looper work so the fragment transaction finishes before the content
        // frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activation.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof ActivationActivity.WelcomeFragment);
    }
}
