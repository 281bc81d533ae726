/*
 * Tests the notifications list, its category filter, deleting, marking rows seen, the badge on the
 * More tab, and status bar pushes. Rows are either written straight into the notifications table
 * by store or arrive through push. MainActivity is then launched and the More tab selected.
 * openList lays the ListView out at a fixed size so rows can be built from its adapter and read.
 * DatabaseUtil is created by the first store and closed after each test.
 */
package com.calrabex.selfcare;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.fragments.NotificationsFragment;
import com.calrabex.selfcare.fragments.TopupFragment;
import com.calrabex.selfcare.models.Notification;
import com.calrabex.selfcare.models.NotificationGroups;
import com.calrabex.selfcare.utils.DatabaseUtil;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications from the local database, filter, delete, seen on leaving, the badge. */
public class NotificationsTest extends AppHarness {

    private MainActivity main;

    @After
    public void closeDatabase() {
        // The singleton may not exist when a test never touched the database, hence the null
        // check.
        if (DatabaseUtil.getInstance() != null) DatabaseUtil.getInstance().close();
    }

    /** A notification row put in through the database itself; newer for lower server ids. */
    private static void store(int serverId, String key, String title, int seen) {
        // The constructor is called only for its side effect: after it, getInstance returns the
        // instance the insert uses.
        if (DatabaseUtil.getInstance() == null) new DatabaseUtil(RuntimeEnvironment.getApplication());
        ContentValues row = new ContentValues();
        row.put("server_id", serverId);
        row.put("key", key);
        row.put("title", title);
        row.put("description", title + " text");
        // A row is serverId seconds old, so lower ids are newer. For ids 1, 2 and 3 the list shows
        // 1 first and 3 third, as the first test asserts.
        row.put("created_at", System.currentTimeMillis() - 1000L * serverId);
        row.put("seen", seen);
        DatabaseUtil.getInstance().getWritableDatabase().insert("notifications", null, row);
    }

    private void start() throws Exception {
        activate();
        main = (MainActivity) launch();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_more);
        idle();
    }

    /** Opens the screen from the More tab; the list is laid out as on a phone. */
    private ListView openList() {
        click(main.findViewById(R.id.more_notifications));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NotificationsFragment);
        ListView list = main.findViewById(R.id.notificationListView);
        // A fixed 480 by 2000 pixel measure and layout stand in for a phone screen, so the list's
        // adapter and checked items behave as they do on a device.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String title(ListView list, int position) {
        // Passing null as the recycled view makes the adapter build a fresh row on each call.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.notificationTitle)).getText().toString();
    }

    /** The badge on the More tab, "" while hidden. */
    private String badge() {
        View count = main.findViewById(R.id.notifications_count);
        // Visibility is read from the count's parent, so the count text is ignored while its
        // container is hidden.
        return ((View) count.getParent()).getVisibility() == View.VISIBLE ? ((TextView) count).getText().toString() : "";
    }

    /**
     * Searches depth first, the root before its children and children in order, and returns null
     * when nothing matches.
     */
    private static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static long unseenInDatabase() {
        // Counts rows whose seen value is 0 among those loadNotificationsToArrayList(100) returns.
        return DatabaseUtil.getInstance().loadNotificationsToArrayList(100).stream().filter(n -> n.getSeen() == 0).count();
    }

    @Test
    public void storedNotificationsShowAndTheBadgeCountsUnseen() throws Exception {
        store(1, "topup", "Topped up", 0);
        store(2, "transfer", "Gift received", 0);
        store(3, "low_balance", "Low balance", 1);
        store(4, null, "No category", 1);
        start();
        // Two of the four rows are unseen, so both the badge and the menu label show 2.
        waitFor(() -> "2".equals(badge()));
        assertEquals("Notifications (2)", text(main, R.id.more_notifications));

        ListView list = openList();
        assertEquals(4, list.getAdapter().getCount());
        // The row whose key is null shows an empty category.
        assertEquals("", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.notificationCategory)).getText().toString());
        assertEquals("Topped up", title(list, 0));
        assertEquals("Low balance", title(list, 2));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Top-ups", ((TextView) row.findViewById(R.id.notificationCategory)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.notificationSeenIndicator).getVisibility());
    }

    @Test
    public void categoryFilterShowsOnlyThatCategory() throws Exception {
        store(1, "topup", "Topped up", 0);
        store(2, "transfer", "Gift received", 0);
        start();
        ListView list = openList();
        click(main.findViewById(R.id.filter));
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = (ListView) find(menu, v -> v instanceof ListView);
        items.performItemClick(null, 2, 2); // Top-ups
        idle();
        assertEquals("Top-ups", text(main, R.id.filter_category_name));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Topped up", title(list, 0));
    }

    @Test
    public void multiSelectDeleteAsksTheServerOnlyForServerIds() throws Exception {
        // Server id 0 makes this row the newest, so it sits at position 0 and id 7 at position 1.
        store(0, "topup", "Only here", 0);
        store(7, "transfer", "From the server", 0);
        store(8, "transfer", "Kept", 0);
        start();
        waitFor(() -> "3".equals(badge()));
        ListView list = openList();
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        idle();
        click(find(main.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView
                && ((ActionMenuItemView) v).getItemData().getItemId() == R.id.menu_delete));

        waitFor(() -> server.requests.contains("notifications/delete"));
        // Two rows are deleted but only one request goes out: the row with server id 0 is removed
        // locally only.
        assertEquals(1, Collections.frequency(server.requests, "notifications/delete"));
        assertEquals(Collections.singletonList("Kept"),
                DatabaseUtil.getInstance().loadNotificationsToArrayList(100).stream().map(Notification::getTitle)
                        .collect(java.util.stream.Collectors.toList()));
        assertEquals(1, list.getAdapter().getCount());
        // Only Kept remains unseen, so the badge drops from 3 to 1.
        assertEquals("1", badge());
    }

    @Test
    public void leavingTheScreenMarksTheShownOnesSeen() throws Exception {
        store(1, "topup", "Topped up", 0);
        store(2, "transfer", "Gift received", 0);
        start();
        waitFor(() -> "2".equals(badge()));
        openList();
        // Leaving the screen marks every row shown there as seen, which empties the badge and the
        // label count.
        main.onBackPressed();
        idle();
        assertEquals("", badge());
        assertEquals(0, unseenInDatabase());
        assertEquals("Notifications", text(main, R.id.more_notifications));
    }

    /** The intent a tap on status-bar notification 0 starts. */
    private static Intent tapNotification() {
        // Id 0 is the single status bar notification that pushes are merged into.
        android.app.Notification shown = shadowOf(notificationManager()).getNotification(0);
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushedNotificationsShowInTheListAndTheBadge() throws Exception {
        // The arguments are key and value pairs for the pushed message.
        push("server_id", "21", "key", "topup", "title", "Topped up", "description", "You added $20");
        push("server_id", "22", "key", "transfer", "title", "Gift received", "description", "Jo sent you $5");
        android.app.Notification shown = shadowOf(notificationManager()).getNotification(0);
        // Two pushes share one notification, titled with their count, with their titles joined by
        // a newline.
        assertEquals("2 new notifications", shadowOf(shown).getContentTitle());
        assertEquals("Topped up\nGift received", shadowOf(shown).getContentText());

        start();
        waitFor(() -> "2".equals(badge()));
        ListView list = openList();
        assertEquals(2, list.getAdapter().getCount());
        // The later push, server id 22, comes first in the list.
        assertEquals("Gift received", title(list, 0));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Top-ups", ((TextView) row.findViewById(R.id.notificationCategory)).getText().toString());
        assertEquals(22, DatabaseUtil.getInstance().loadNotificationsToArrayList(100).get(0).getServerId());
    }

    @Test
    public void tappingNotificationZeroOpensNotificationsAndResetsTheCount() throws Exception {
        activate();
        push("server_id", "21", "key", "topup", "title", "Topped up", "description", "You added $20");
        // The count of pushed messages is kept in preferences until the tap resets it.
        assertEquals(1, PreferencesUtil.getInstance().loadNotificationNumber());
        main = (MainActivity) launch(tapNotification());
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NotificationsFragment);
        assertEquals(0, PreferencesUtil.getInstance().loadNotificationNumber());
        assertEquals("", PreferencesUtil.getInstance().loadNotificationTitles());
        // The tap also clears the stored titles and removes the status bar notification.
        assertNull(shadowOf(notificationManager()).getNotification(0));
    }

    @Test
    public void aDeepLinkInAMessageOpensItsScreenFromTheTap() throws Exception {
        activate();
        // A message carrying deep_link opens that screen from the tap instead of the notifications
        // list.
        push("server_id", "23", "key", "other", "title", "Top up now", "description", "Double data on top-ups",
                "deep_link", "skinnyapp://topup");
        main = (MainActivity) launch(tapNotification());
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TopupFragment);
    }

    @Test
    public void groupCountsMergeKeysOfOneCategory() throws Exception {
        store(1, "promo", "Promo", 0);
        store(2, "news", "News", 0);
        store(3, "other", "Other", 1);
        start();
        waitFor(() -> "2".equals(badge()));

        // a model kept and given the same rows again hears nothing new, and its sums stay
        List<Map<NotificationGroups.NotificationCategory, NotificationsFragment.GroupInfo>> heard = new ArrayList<>();
        // heard collects each map the model passes to the listener, one entry per change.
        NotificationsFragment.GroupDbModel model = new NotificationsFragment.GroupDbModel(heard::add);
        model.setModel(DatabaseUtil.getInstance().loadNotificationGroups());
        model.setModel(DatabaseUtil.getInstance().loadNotificationGroups());
        assertEquals(1, heard.size());
        // Promo and news are both unseen and count under OTHER, and the third row is already seen,
        // so OTHER has 2 unseen.
        assertEquals(2, heard.get(0).get(NotificationGroups.NotificationCategory.OTHER).getCountUnseen());
    }
}
