/*
 * Drives the buddy rewards influencer screen from start to finish on top of AppHarness.
 * openInfluencer activates the subscriber, enters through the buddy rewards deep link and waits
 * until three influencer PNGs exist in the app's SharedImages folder. The TextCanvas shadow
 * records texts drawn through drawText off the main thread, so tests can check what was rendered
 * into the images. Each test then takes one path: paging, sharing and the full-pack download into
 * the gallery streams from galleryFiles; a denied permission; both buttons of the rationale
 * dialog; and a download after one saved file was removed.
 */
package com.calrabex.selfcare;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.activities.SplashScreen;
import com.calrabex.selfcare.fragments.BuddyRewardsInfluencerFragment;
import com.calrabex.selfcare.fragments.ViewPagerItemFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buddy rewards influencer images: written with the code, paged, shared, downloaded. */
@Config(shadows = BuddyRewardsTest.TextCanvas.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BuddyRewardsTest extends AppHarness {

    /**
     * Fragment tag of the download progress dialog. The tests look it up to read its views and
     * also to show that it was never added.
     */
    private static final String PROGRESS = "BuddyRewardsFriendvertiser";
    /**
     * Set by openInfluencer, which every test calls first, so the helpers below rely on it being
     * non-null.
     */
    private MainActivity main;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Path where an influencer image is expected, numbered from 1. For example, saved(2) is
     * filesDir/SharedImages/influencer_2.png, the same name the share URI in the first test ends
     * in.
     */
    private File saved(int image) {
        return new File(new File(app.getFilesDir(), "SharedImages"), "influencer_" + image + ".png");
    }

    private void openInfluencer() throws Exception {
        // The recorded list is static and outlives a single test, so it is emptied before anything
        // can draw into it.
        TextCanvas.written.clear();
        activate();
        // The deep link reaches SplashScreen as an extra, so launch follows it into MainActivity
        // already on the buddy rewards screen, where the referral code is checked next.
        Intent link = new Intent(app, SplashScreen.class).putExtra("key_extra_deep_link", "skinnyapp://buddyrewards");
        main = (MainActivity) launch(link);
        assertEquals("BUDDY4567", text(main, R.id.buddy_rewards_referral_code));
        click(main.findViewById(R.id.buddy_rewards_influencer_button));
        assertTrue(screen() instanceof BuddyRewardsInfluencerFragment);
        // The images are drawn off the main thread and may not exist yet when the fragment
        // appears, so the test polls until all three files are there.
        waitFor(() -> saved(1).exists() && saved(2).exists() && saved(3).exists());
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Records the texts drawn off the main thread, where the influencer images are written. */
    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * A copy-on-write list, because a background thread appends to it while the test thread
         * reads it.
         */
        static final List<String> written = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void drawText(String text, float x, float y, Paint paint) {
            // Only draws made away from the main looper are kept, so text drawn by ordinary views
            // never lands in the list.
            if (Looper.myLooper() != Looper.getMainLooper()) written.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    /**
     * What the gallery entries receive. Robolectric's media provider hands out file descriptors whose
     * closing needs java.io opened to reflection; the entries' streams are taken over instead.
     */
    private ByteArrayOutputStream[] galleryFiles() {
        // One in-memory stream per gallery entry, for ids 1 to 3 under the external images URI.
        // The first test compares gallery[i] with saved(i + 1), so entry order must follow image
        // order.
        ByteArrayOutputStream[] files = new ByteArrayOutputStream[3];
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream file = files[i] = new ByteArrayOutputStream();
            // The supplier hands back the same stream every time, so everything written to entry i
            // + 1 collects in files[i].
            shadowOf(app.getContentResolver()).registerOutputStreamSupplier(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1), () -> file);
        }
        return files;
    }

    @Test
    public void influencerImagesAreWrittenPagedSharedAndDownloaded() throws Exception {
        openInfluencer();
        // Three images were drawn, and in each one the referral code is the only text drawn off
        // the main thread, which gives exactly three entries.
        assertEquals(Arrays.asList("BUDDY4567", "BUDDY4567", "BUDDY4567"), TextCanvas.written);
        // the third image is hidden: saved (and in the full pack below) but not paged
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());

        // Page index 1 is the second image, so the share must point at influencer_2.png.
        pager.setCurrentItem(1);
        idle();
        click(main.findViewById(R.id.share_image_button));
        // The button starts a chooser. Its wrapped EXTRA_INTENT is the real ACTION_SEND, which
        // carries the file provider URI.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.calrabex.selfcare.fileprovider/shared_images/influencer_2.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The streams are registered and the storage permission granted before the tap, so the
        // download goes ahead without stopping for the permission.
        ByteArrayOutputStream[] gallery = galleryFiles();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(main.findViewById(R.id.download_full_pack_button));
        Dialog progress = dialog(main, PROGRESS);
        // The message switches to the finished text only when the copy completes. That makes this
        // wait, not the dialog lookup, the marker for the end of the download.
        waitFor(() -> app.getString(R.string.influencer_images_downloaded).equals(text(progress, R.id.message)));
        for (int i = 0; i < 3; i++) {
            // Each gallery entry must hold exactly the bytes of the saved file with the same
            // number, including the third image that the pager does not show.
            assertArrayEquals(Files.readAllBytes(saved(i + 1).toPath()), gallery[i].toByteArray());
        }
        // The progress text shows the finished count over the total, 3 of 3, and the horizontal
        // bar is hidden once the download is done.
        assertEquals(app.getString(R.string.influencer_images_download_progress, 3, 3), text(progress, R.id.progress_text));
        assertEquals(View.GONE, progress.findViewById(R.id.horizontal_progress_wrapper).getVisibility());
        click(progress.findViewById(R.id.confirmButton));
        assertFalse(progress.isShowing());

        // the pages go with the screen
        main.onBackPressed();
        idle();
        // Leaving the influencer screen must also remove its page fragments. Any
        // ViewPagerItemFragment still in the activity's manager fails this check.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ViewPagerItemFragment));
    }

    @Test
    public void deniedPermissionDoesNotDownload() throws Exception {
        openInfluencer();
        click(main.findViewById(R.id.download_full_pack_button));
        // Without a grant, the tap only asks for WRITE_EXTERNAL_STORAGE. The denial is delivered
        // by calling onRequestPermissionsResult directly with the recorded request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // After a denial there must be no progress dialog and no MediaStore insert.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(PROGRESS));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void rationaleDenyCancelsAndAllowAsks() throws Exception {
        openInfluencer();
        // When a rationale is due, the tap shows an explanation dialog before making any
        // permission request.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(main.findViewById(R.id.download_full_pack_button));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        click(rationale.getButton(AlertDialog.BUTTON_NEGATIVE));
        // The negative button cancels: no permission request is recorded and no download starts.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(PROGRESS));

        // The flag is still set, so the second tap shows the rationale again, and this time the
        // positive button goes on to request the permission.
        click(main.findViewById(R.id.download_full_pack_button));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertNotNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void unreadableImageReportsTheFailure() throws Exception {
        openInfluencer();
        // The streams are registered only so the gallery writes for the readable images have
        // somewhere to go. Their contents are not checked here.
        galleryFiles();
        // Removing the second saved file makes one of the copies fail.
        saved(2).delete();
        assertFalse(saved(2).exists());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(main.findViewById(R.id.download_full_pack_button));
        Dialog progress = dialog(main, PROGRESS);
        // The confirm button becomes visible once the download stops, here because of the failure.
        // The idle that follows runs any posted updates before the message is read.
        waitFor(() -> progress.findViewById(R.id.confirmButton).getVisibility() == View.VISIBLE);
        idle();
        assertEquals(app.getString(R.string.influencer_images_download_error), text(progress, R.id.message));
        click(progress.findViewById(R.id.confirmButton));
        assertFalse(progress.isShowing());
    }
}
