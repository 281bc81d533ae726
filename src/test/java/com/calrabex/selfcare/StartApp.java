package com.calrabex.selfcare;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * Runs the app in its host, Robolectric (see README): with the server stand-in started and the app pointed
 * at it (AppHarness), launches SplashScreen through the real manifest, follows to the screen that shows,
 * prints its texts and saves target/start-screen.png. With -Dactivated=true the subscriber 64211234567 is
 * signed up first.
 */
@RunWith(StartApp.HostRunner.class)
public class StartApp extends AppHarness {

    /** Robolectric draws real pictures only where its native runtime is built for this machine. */
    static final boolean PICTURES = StartApp.class.getClassLoader().getResource("native/"
            + (System.getProperty("os.name").startsWith("Mac") ? "mac/" : "linux/")
            + System.getProperty("os.arch").replace("amd64", "x86_64") + "/") != null;

    public static class HostRunner extends RobolectricTestRunner {
        public HostRunner(Class<?> testClass) throws InitializationError {
            super(withGraphics(testClass));
        }

        private static Class<?> withGraphics(Class<?> testClass) {
            if (PICTURES) System.setProperty("robolectric.graphicsMode", "NATIVE");
            return testClass;
        }
    }

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("activated")) activate();
        Activity activity = launch();
        for (int i = 0; i < 40; i++) {
            idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        if (!PICTURES) {
            System.out.println("No picture: Robolectric has no native graphics for this machine");
            return;
        }
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Saved target/start-screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No picture: " + e);
        }
    }
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
