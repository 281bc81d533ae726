package com.calrabex.selfcare;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.activities.SplashScreen;
import com.calrabex.selfcare.fragments.BuddyRewardsInfluencerFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job J8: buddy rewards influencer images: written with the code, paged, shared, downloaded. */
public class BuddyRewardsTest extends AppHarness {

    private static final String PROGRESS = "BuddyRewardsFriendvertiser";
    private MainActivity main;
    private final Application app = RuntimeEnvironment.getApplication();

    private File saved(int image) {
        return new File(new File(app.getFilesDir(), "SharedImages"), "influencer_" + image + ".png");
    }

    private void openInfluencer() throws Exception {
        activate();
        Intent link = new Intent(app, SplashScreen.class).putExtra("key_extra_deep_link", "skinnyapp://buddyrewards");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, link).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        main = (MainActivity) open(next[0]).get();
        assertEquals("BUDDY4567", text(main, R.id.buddy_rewards_referral_code));
        click(main.findViewById(R.id.buddy_rewards_influencer_button));
        assertTrue(screen() instanceof BuddyRewardsInfluencerFragment);
        waitFor(() -> saved(1).exists() && saved(2).exists() && saved(3).exists());
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Pixels of the saved image that differ clearly from its template. */
    private int drawnPixels(int image) throws Exception {
        Bitmap written = BitmapFactory.decodeFile(saved(image).getPath());
        Bitmap template;
        try (InputStream in = app.getAssets().open("influencer_images_2/influencer_" + image + ".png")) {
            template = BitmapFactory.decodeStream(in);
        }
        int count = 0;
        for (int x = 0; x < written.getWidth(); x++) {
            for (int y = 0; y < written.getHeight(); y++) {
                int a = written.getPixel(x, y), b = template.getPixel(x, y);
                if (Math.abs((a & 0xFF) - (b & 0xFF)) + Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF)) > 60) count++;
            }
        }
        return count;
    }

    /**
     * What the gallery entries receive. Robolectric's media provider hands out file descriptors whose
     * closing needs java.io opened to reflection; the entries' streams are taken over instead.
     */
    private ByteArrayOutputStream[] galleryFiles() {
        ByteArrayOutputStream[] files = new ByteArrayOutputStream[3];
        for (int i = 0; i < 3; i++) {
            ByteArrayOutputStream file = files[i] = new ByteArrayOutputStream();
            shadowOf(app.getContentResolver()).registerOutputStreamSupplier(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1), () -> file);
        }
        return files;
    }

    @Test
    public void influencerImagesAreWrittenPagedSharedAndDownloaded() throws Exception {
        openInfluencer();
        // saved one after the other: the first two are complete once the third exists
        assertTrue(drawnPixels(1) > 100);
        assertTrue(drawnPixels(2) > 100);
        // the third image is hidden: saved (and in the full pack below) but not paged
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());

        pager.setCurrentItem(1);
        idle();
        click(main.findViewById(R.id.share_image_button));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.calrabex.selfcare.fileprovider/shared_images/influencer_2.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        ByteArrayOutputStream[] gallery = galleryFiles();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(main.findViewById(R.id.download_full_pack_button));
        Dialog progress = dialog(main, PROGRESS);
        waitFor(() -> app.getString(R.string.influencer_images_downloaded).equals(text(progress, R.id.message)));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Files.readAllBytes(saved(i + 1).toPath()), gallery[i].toByteArray());
        }
        assertEquals(View.GONE, progress.findViewById(R.id.horizontal_progress_wrapper).getVisibility());
        click(progress.findViewById(R.id.confirmButton));
        assertFalse(progress.isShowing());
    }

    @Test
    public void deniedPermissionDoesNotDownload() throws Exception {
        openInfluencer();
        click(main.findViewById(R.id.download_full_pack_button));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(PROGRESS));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void rationaleDenyCancelsAndAllowAsks() throws Exception {
        openInfluencer();
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(main.findViewById(R.id.download_full_pack_button));
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        click(rationale.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(PROGRESS));

        click(main.findViewById(R.id.download_full_pack_button));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertNotNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void unreadableImageReportsTheFailure() throws Exception {
        openInfluencer();
        galleryFiles();
        assertTrue(saved(2).delete());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(main.findViewById(R.id.download_full_pack_button));
        Dialog progress = dialog(main, PROGRESS);
        waitFor(() -> progress.findViewById(R.id.confirmButton).getVisibility() == View.VISIBLE);
        idle();
        assertEquals(app.getString(R.string.influencer_images_download_error), text(progress, R.id.message));
        click(progress.findViewById(R.id.confirmButton));
        assertFalse(progress.isShowing());
    }
}
