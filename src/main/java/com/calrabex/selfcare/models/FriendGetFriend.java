/*
 * Reads the buddy rewards object into a referral code and a list of shareable images, and keeps
 * the raw object through JSONModel. A missing "referral" or "brandplay" is read as an empty
 * object, so both getters return a holder and callers need no null checks. An absent code then
 * reads as an empty string and absent images as an empty list. Each Image carries what a caller
 * needs to draw the code on its template.
 */
package com.calrabex.selfcare.models;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The buddy rewards programme from the sign-in answer's "friend_get_friend" object:
 * {"referral": {"referral_code"}, "brandplay": {"images": [Image, …]}}.
 */
public class FriendGetFriend extends JSONModel {

    private final Referral referral;
    private final Brandplay brandplay;

    public FriendGetFriend(JSONObject json) {
        super(json);
        JSONObject referralJson = json.optJSONObject("referral");
        JSONObject brandplayJson = json.optJSONObject("brandplay");
        // A missing or non-object part is read as an empty object, so Referral and Brandplay are
        // always built.
        referral = new Referral(referralJson == null ? new JSONObject() : referralJson);
        brandplay = new Brandplay(brandplayJson == null ? new JSONObject() : brandplayJson);
    }

    public Referral getReferral() {
        return referral;
    }

    public Brandplay getBrandplay() {
        return brandplay;
    }

    public static class Referral {
        private final String referralCode;

        Referral(JSONObject json) {
            // optString gives an empty string, not null, when the code is absent.
            referralCode = json.optString("referral_code");
        }

        public String getReferralCode() {
            return referralCode;
        }
    }

    public static class Brandplay {
        private final List<Image> images = new ArrayList<>();

        Brandplay(JSONObject json) {
            JSONArray array = json.optJSONArray("images");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject image = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so one bad entry does not fail
                // the whole list.
                if (image != null) images.add(new Image(image));
            }
        }

        public List<Image> getImages() {
            return images;
        }
    }

    /**
     * A shareable image: a template file in assets/influencer_images_2/ with the referral code drawn
     * on it. {"template_path": file name, "hidden": boolean, "text_x"/"text_y": where the text's
     * baseline starts, as fractions (0..1) of the image width/height, "text_size": the text height as
     * a fraction of the image width, "text_color": "#RRGGBB"}.
     */
    public static class Image implements Serializable {
        private final String templatePath;
        private final boolean hidden;
        private final float textX;
        private final float textY;
        private final float textSize;
        private final int textColor;

        Image(JSONObject json) {
            templatePath = json.optString("template_path");
            hidden = json.optBoolean("hidden");
            // The defaults put the text near the lower left. On a 1000x800 template, x = 0.1 *
            // 1000 = 100 px, the baseline is at y = 0.9 * 800 = 720 px, and the text height is
            // 0.08 * 1000 = 80 px.
            textX = (float) json.optDouble("text_x", 0.1);
            textY = (float) json.optDouble("text_y", 0.9);
            textSize = (float) json.optDouble("text_size", 0.08);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
            // malformed text_color fails this constructor; when the field is absent the colour is
            // white.
            textColor = Color.parseColor(json.optString("text_color", "#FFFFFF"));
        }

        public String getTemplatePath() {
            return templatePath;
        }

        public boolean isHidden() {
            return hidden;
        }

        public float getTextX() {
            return textX;
        }

        public float getTextY() {
            return textY;
        }

        public float getTextSize() {
            return textSize;
        }

        public int getTextColor() {
            return textColor;
        }
    }
}
