/*
 * Plain stand-in for the Adobe Experience Platform UserProfile extension (not the real SDK): it
 * writes each attribute update to the log. Nothing is stored or sent anywhere.
 */
package com.adobe.marketing.mobile;

import android.util.Log;

public class UserProfile {

    public static void updateUserAttribute(String attributeName, Object attributeValue) {
        Log.d("UserProfile", "updateUserAttribute " + attributeName + "=" + attributeValue);
    }
}
