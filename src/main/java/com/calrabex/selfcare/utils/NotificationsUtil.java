/*
 * Asks the server to delete one notification and tells the listener whether it worked. A null
 * answer and a code other than OK both count as failure, and the listener gets no reason either
 * way.
 */
package com.calrabex.selfcare.utils;

import com.calrabex.selfcare.models.Request;
import com.calrabex.selfcare.models.ResponseCode;

import org.json.JSONException;

/**
 * Notifications on the server. Operation, service "notifications":
 * <pre>
 * delete {server_id} -> {code}
 * </pre>
 */
public class NotificationsUtil {

    private static NotificationsUtil instance;

    public interface OnNotificationDeleteListener {
        void onNotificationDeleteSuccessful();

        void onNotificationDeleteFailed();
    }

    public static NotificationsUtil getInstance() {
        if (instance == null) {
            instance = new NotificationsUtil();
        }
        return instance;
    }

    public void deleteNotification(int serverId, OnNotificationDeleteListener listener) {
        Request request = new Request("notifications", "delete");
        try {
            // The server's id of the notification, which is not the id of its local database row.
            request.put("server_id", serverId);
        } catch (JSONException ignored) {
        }
        new HttpGUIUtil(response -> {
            if (response != null && response.getResponseCode() == ResponseCode.OK) {
                listener.onNotificationDeleteSuccessful();
            } else {
                listener.onNotificationDeleteFailed();
            }
        }).execute(request);
    }
}
