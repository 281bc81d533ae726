/*
 * Shows a referral-branded image set in a swipeable pager and lets the user share the current
 * image or save the whole set to the device gallery. onCreate takes every image from the
 * application's FriendGetFriend data and also keeps the non-hidden ones in order; onCreateView
 * binds the views and calls init, which renders every image, hidden ones included, with the
 * referral code into a private cache folder on background tasks. Sharing and downloading both read
 * those cached files by template path. Download goes through the permissions dispatcher, then a
 * progress dialog, and only then the background copy, which reports back through
 * OnImagesDownloadedListener.
 */
package com.calrabex.selfcare.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.R;
import com.calrabex.selfcare.adapters.ImagesViewPagerAdapter;
import com.calrabex.selfcare.dialogs.ActionDialogFragment;
import com.calrabex.selfcare.dialogs.BaseDialogFragment;
import com.calrabex.selfcare.dialogs.ProgressDialogFragment;
import com.calrabex.selfcare.helpers.AsyncProcessor;
import com.calrabex.selfcare.models.FriendGetFriend;
import com.calrabex.selfcare.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

public class BuddyRewardsInfluencerFragment extends BaseFragment {

    private static final String TAG = "BuddyRewardsFriendvertiser";

    public static final String PRIVATE_FOLDER_NAME = "SharedImages";
    /**
     * Subfolder under Pictures on Android 10 and later, or under the external storage root on
     * older versions.
     */
    private static final String PUBLIC_FOLDER_NAME = "Skinny";

    /**
     * Every image, hidden ones included; these are rendered, counted in the progress dialog and
     * downloaded.
     */
    private List<FriendGetFriend.Image> allImages = new ArrayList<>();
    /**
     * Non-hidden subset in model order; pager positions index into this list, not into allImages.
     */
    private List<FriendGetFriend.Image> images =  new ArrayList<>();
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Button shareButton, downloadFullPack;

    /**
     * Set in init and read by the background render tasks, shareImage and the download task.
     */
    private File imagesFolder;
    private String referral;

    public BuddyRewardsInfluencerFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendScreenToAnalytics(TAG);
        // The model must already be loaded with a referral and a brandplay, or the calls below
        // throw a NullPointerException.
        FriendGetFriend friendGetFriend = MyApplication.getInstance().getFriendGetFriend();

        referral = friendGetFriend.getReferral().getReferralCode();
        allImages = friendGetFriend.getBrandplay().getImages();

        for (FriendGetFriend.Image image : friendGetFriend.getBrandplay().getImages()) {
            if (!image.isHidden()) {
                images.add(image);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected boolean shouldShowHeader() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_buddy_rewards_influencer, container, false);

        viewPager = view.findViewById(R.id.view_pager);
        tabLayout = view.findViewById(R.id.tab_layout);
        shareButton = view.findViewById(R.id.share_image_button);
        downloadFullPack = view.findViewById(R.id.download_full_pack_button);

        setTitleRes(R.string.influencer_title);
        setBackNavigation();

        // Must run after the views are found, since it sets the adapter and click listeners on
        // them.
        init();

        return view;
    }

    private void init() {
        Context context = requireContext();
        imagesFolder = new File(context.getFilesDir(), PRIVATE_FOLDER_NAME);

        // save all images to internal memory, we need to have all the images available in case the user opts to "download full pack"
        for (FriendGetFriend.Image image : allImages) {
            // Each image gets its own background task and init does not wait for them, so the
            // pager and buttons can be used before the cached files exist.
            saveImageIntoInternalFolder(image);
        }

        initImageViewPager();

        shareButton.setOnClickListener(v -> {
            sendEventToAnalytics("Buddy Rewards Share Image", "Success", "");

            shareImage();
        });

        downloadFullPack.setOnClickListener(v -> {
            sendEventToAnalytics("Buddy Rewards Download Pack", "Success", "");

            // Goes through the dispatcher instead of calling downloadPopup so that
            // WRITE_EXTERNAL_STORAGE is checked or requested first.
            BuddyRewardsInfluencerFragmentPermissionsDispatcher.downloadPopupWithPermissionCheck(this);
        });
    }

    /**
     * Decodes the image's asset, draws the referral code onto it and caches the result as a JPEG
     * named by its template path; an existing file is never rendered again, so a cached image
     * keeps whatever code it was first drawn with.
     */
    private void saveImageIntoInternalFolder(FriendGetFriend.Image image) {
        AsyncProcessor<List<FriendGetFriend.Image>> asyncProcessor = new AsyncProcessor<>(new AsyncProcessor.OnAsyncProcess<List<FriendGetFriend.Image>>() {
            @Override
            public List<FriendGetFriend.Image> backgroundTask() {
                try {
                    // The result of mkdirs is ignored; if the folder cannot be made, the
                    // FileOutputStream below throws and the catch handles it.
                    if (!imagesFolder.exists()){
                        imagesFolder.mkdirs();
                    }

                    // The template path serves as both the asset name and the cached file name,
                    // which is how shareImage and the download find the rendering.
                    File file = new File(imagesFolder, image.getTemplatePath());

                    if (!file.exists()) {
                        AssetManager assetManager = requireContext().getAssets();
                        InputStream is = assetManager.open("influencer_images_2/" + image.getTemplatePath());

                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        is.close();
                        Bitmap editedBitmap = Utils.drawTextToBitmap(requireContext(), bmp, referral, image);

                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            editedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A partly written file would be reused as it is, so it is removed.
                    new File(imagesFolder, image.getTemplatePath()).delete();
                }
                // The result is never used, since postExecute is empty; the task's only effect is
                // the cached file.
                return new ArrayList<>();
            }

            @Override
            public void postExecute(List<FriendGetFriend.Image> result) {
            }
        });
        asyncProcessor.execute();
    }

    /**
     * Builds one page fragment per visible image, each given the referral code.
     */
    private void initImageViewPager() {
        ArrayList<Fragment> fragments = new ArrayList<>();

        for (FriendGetFriend.Image image : images) {
            fragments.add(ViewPagerItemFragment.getInstance(referral, image));
        }

        // Uses the system display width, not the measured width of the pager.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        ImagesViewPagerAdapter pagerAdapter = new ImagesViewPagerAdapter(getChildFragmentManager(), fragments);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(Utils.dpToPx(requireContext(), 20, false));

        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        // Keeps the pager close to square: on a 1080-pixel-wide screen the height is 1080 minus
        // the pixel value of 60dp.
        lp.height = screenWidth - Utils.dpToPx(requireContext(), 60, false);
        // Needed so the height changed on the existing layout params takes effect.
        viewPager.requestLayout();

        // With true, the tab indicators follow any later change to the adapter's pages.
        tabLayout.setupWithViewPager(viewPager, true);

    }

    /**
     * Shares the cached rendering of the page in view; the pager position is looked up in images,
     * so hidden images can never be shared.
     */
    void shareImage() {
        String imageName = images.get(viewPager.getCurrentItem()).getTemplatePath();
        File file = new File(imagesFolder, imageName);
        // FileProvider throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        Uri uri = FileProvider.getUriForFile(requireContext(), "com.calrabex.selfcare.fileprovider", file);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/jpg");
        startActivity(Intent.createChooser(intent, getString(R.string.buddy_rewards_share_code_button)));
    }

    /**
     * Reached through the dispatcher once the storage permission is held.
     */
    void downloadPopup() {
        // Download full pack of images
        final ProgressDialogFragment dialog = new ProgressDialogFragment(allImages.size());
        BaseDialogFragment.showDialog(getHostFragmentManager(), dialog, TAG);
        // The copy starts only once the dialog is created, so progress updates have views to write
        // into.
        dialog.setCreateDialogListener(new ActionDialogFragment.CreateDialogListener() {
            @Override
            public void onDialogCreated() {
                downloadFullPackIntoGallery(new OnImagesDownloadedListener() {

                    @Override
                    public void onProgress(int index) {
                        // The dialog may have been dismissed while copying; later callbacks are
                        // then ignored.
                        if (dialog.isAdded()) {
                            // Turns the zero-based index into a count, so with 5 images the text
                            // runs from 1 of 5 to 5 of 5.
                            index = index + 1;
                            String text = getString(R.string.influencer_images_download_progress, index, allImages.size());
                            dialog.updateProgressBy(index, text);
                        }
                    }

                    @Override
                    public void onDownloadSuccess() {
                        if (dialog.isAdded()) {
                            dialog.finished(getString(R.string.influencer_images_downloaded), true);
                            dialog.hideProgress();
                            dialog.setConfirmButtonText(R.string.ok);
                            dialog.setConfirmButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }

                    @Override
                    public void onDownloadFailure(String errorText) {
                        if (dialog.isAdded()) {
                            dialog.finished(errorText, false);
                            dialog.hideProgress();
                            dialog.setConfirmButtonText(R.string.ok);
                            dialog.setConfirmButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies each cached file to the public gallery in allImages order; the first failure removes
     * that image's half-made gallery entry, reports the error and stops the loop, while success is
     * reported only after every file is copied.
     */
    private void downloadFullPackIntoGallery(OnImagesDownloadedListener onImagesDownloadedListener) {

        AsyncProcessor<List<FriendGetFriend.Image>> asyncProcessor = new AsyncProcessor<>(new AsyncProcessor.OnAsyncProcess<List<FriendGetFriend.Image>>() {

            // Relative path under Pictures, used as RELATIVE_PATH for MediaStore on Android 10 and
            // later.
            final String relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + PUBLIC_FOLDER_NAME;
            // Absolute folder written directly on older versions, which is what needs
            // WRITE_EXTERNAL_STORAGE.
            final String legacyLocation = Environment.getExternalStorageDirectory().toString() + File.separator + PUBLIC_FOLDER_NAME;
            final ContentResolver resolver = requireContext().getContentResolver();
            // The listener updates the dialog's views, so it is called on the main thread.
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            // Shared across loop iterations; imageFile is only ever set on the legacy path, so it
            // stays null on Android 10 and later.
            OutputStream fos = null;
            Uri imageUri = null;
            File imageFile = null;

            @Override
            public List<FriendGetFriend.Image> backgroundTask() {
                for (FriendGetFriend.Image image : allImages) {
                    // indexOf returns the first equal element, which matches the loop position
                    // when the list holds no equal duplicates.
                    int index = allImages.indexOf(image);
                    // Reported before the copy, so index k means image k is starting.
                    mainHandler.post(() -> onImagesDownloadedListener.onProgress(index));

                    // only the entry inserted for this image may be removed on failure
                    imageUri = null;

                    try {
                        File file = new File(imagesFolder, image.getTemplatePath());
                        // A cached file that is missing, because its render task failed or has not
                        // finished, throws FileNotFoundException and ends the whole download as a
                        // failure.
                        InputStream inputStream = new FileInputStream(file);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                            Uri imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, image.getTemplatePath());
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

                            // Creates the gallery row first and then writes its content through
                            // the returned URI.
                            imageUri = resolver.insert(imageCollection, contentValues);
                            fos = resolver.openOutputStream(imageUri);

                        } else {
                            File imagesDir = new File(legacyLocation);
                            if (!imagesDir.exists()) {
                                imagesDir.mkdirs();
                            }

                            this.imageFile = new File(imagesDir, image.getTemplatePath());
                            fos = new FileOutputStream(this.imageFile);
                        }

                        // copyFile closes neither stream; the input is closed here and the output
                        // in the finally block.
                        copyFile(inputStream, fos);
                        inputStream.close();

                    } catch (IOException e) {
                        if (imageUri != null) {
                            resolver.delete(imageUri, null, null);
                        }

                        String error = getString(R.string.influencer_images_download_error);
                        mainHandler.post(() -> onImagesDownloadedListener.onDownloadFailure(error));
                        // A null result makes postExecute skip onDownloadSuccess, so a failed run
                        // reports only the failure.
                        return null;

                    } finally {
                        // Also runs on the return from the catch, so the output is closed before
                        // the task ends.
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Legacy files are announced to the media scanner so they show up in the
                    // gallery; MediaStore inserts need no scan.
                    if (this.imageFile != null) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(this.imageFile);
                        intent.setData(uri);
                        requireActivity().sendBroadcast(intent);
                    }
                }
                // A non-null empty list is how postExecute tells success from failure.
                return new ArrayList<>();
            }

            @Override
            public void postExecute(List<FriendGetFriend.Image> result) {
                if (result != null) onImagesDownloadedListener.onDownloadSuccess();
            }
        });

        //noinspection unchecked
        asyncProcessor.execute(allImages);
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and writes exactly the bytes read, so the
     * last, shorter chunk is copied without padding.
     */
    private void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
    }

    /**
     * Allow calls proceed, which asks for the permission again; Deny calls cancel, which does
     * nothing, so the download is dropped.
     */
    void showRationaleForDownloadImages(final PermissionRequest request) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.influencer_storage_permission)
                .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        request.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                    @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the dispatcher start the download when the request it made is granted.
        BuddyRewardsInfluencerFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * onProgress and onDownloadFailure are posted to the main thread; onDownloadSuccess is called
     * from postExecute.
     */
    public interface OnImagesDownloadedListener {
        void onProgress(int index);
        void onDownloadSuccess();
        void onDownloadFailure(String errorText);
    }
}
