/*
 * The pager creates pages through getInstance(), which stores the referral code and image in the
 * arguments so they survive recreation. The page is a bare ImageView built in code. It tries the
 * saved file first and falls back to drawing the code onto the bundled asset.
 */
package com.calrabex.selfcare.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.calrabex.selfcare.models.FriendGetFriend;
import com.calrabex.selfcare.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * One page of the influencer pager: the image with the referral code drawn on it. It shows the file
 * BuddyRewardsInfluencerFragment saved under files/SharedImages; while that file is not written yet
 * it draws the code onto the asset image itself.
 */
public class ViewPagerItemFragment extends Fragment {

    /**
     * Argument keys that getInstance() and onCreateView() share.
     */
    private static final String ARG_REFERRAL = "referral";
    private static final String ARG_IMAGE = "image";

    /**
     * The image goes in as Serializable and is read back with the same key and cast.
     */
    public static Fragment getInstance(String referral, FriendGetFriend.Image image) {
        ViewPagerItemFragment fragment = new ViewPagerItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_REFERRAL, referral);
        args.putSerializable(ARG_IMAGE, image);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FriendGetFriend.Image image = (FriendGetFriend.Image) requireArguments().getSerializable(ARG_IMAGE);
        ImageView imageView = new ImageView(requireContext());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Path: filesDir / PRIVATE_FOLDER_NAME / the template path of the image.
        File file = new File(new File(requireContext().getFilesDir(), BuddyRewardsInfluencerFragment.PRIVATE_FOLDER_NAME),
                image.getTemplatePath());
        // decodeFile returns null for a file it cannot decode, and that case also falls back to
        // the asset.
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            // try-with-resources closes the asset stream.
            try (InputStream is = requireContext().getAssets().open("influencer_images_2/" + image.getTemplatePath())) {
                bitmap = Utils.drawTextToBitmap(requireContext(), BitmapFactory.decodeStream(is),
                        requireArguments().getString(ARG_REFERRAL), image);
            } catch (IOException e) {
                // On a failed asset read, bitmap stays null and the ImageView shows nothing.
                e.printStackTrace();
            }
        }
        imageView.setImageBitmap(bitmap);
        return imageView;
    }
}
