/*
 * Shows locally stored notifications in a list, optionally narrowed to one category, and lets the
 * user multi-select rows to delete them. A category can come from the arguments or from a popup
 * menu. While the fragment is resumed or visible, a handler re-runs the reload every two seconds.
 * That reload reads the database only while the shared Constants.SHOULD_RELOAD_NOTIFICATIONS flag
 * is raised, and it lowers the flag afterwards. Pausing or hiding marks the shown notifications
 * seen, lowers the main activity's unread counter and raises the flag. GroupDbModel and GroupInfo
 * turn per-key count rows into per-category totals for a listener.
 */
package com.calrabex.selfcare.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.R;
import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.models.Notification;
import com.calrabex.selfcare.models.NotificationGroups;
import com.calrabex.selfcare.models.NotificationGroups.NotificationCategory;
import com.calrabex.selfcare.utils.Constants;
import com.calrabex.selfcare.utils.DatabaseUtil;
import com.calrabex.selfcare.utils.NotificationsUtil;
import com.calrabex.selfcare.view.helper.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends BaseFragment {
	private static final String TAG = "Notifications";
	public static final String EXTRA_NOTIFICATION_CATEGORY = "notification_category";

	/**
	 * Static so that the static adapter can read it to shade selected rows. A new list is created
	 * each time an action mode starts, so it is null until the first one.
	 */
	private static List<Notification> notificationRemoveList;
	private ListView notificationListView;
	private List<Notification> notificationList;
	private ActionMode mActionMode;
	/**
	 * Set true when an action mode starts and false by the delete action, which empties the
	 * selection itself through updateAfterDeleteAction. onDestroyActionMode clears the list only
	 * when the mode ended without a delete.
	 */
	private boolean clearRemoveList;

	/**
	 * Caps both the rows loaded from the database and the rows marked seen. A new value set
	 * through the setter is used from the next database reload.
	 */
	private int numDisplayNotifications = 100;
	private NotificationCategory category;
	private NotificationArrayAdapter notificationListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendScreenToAnalytics(TAG);
		if (getArguments() != null && getArguments().containsKey(EXTRA_NOTIFICATION_CATEGORY)) {
			// The argument must hold an enum constant name exactly, because valueOf throws for any
			// other string.
			category = NotificationCategory.valueOf(getArguments().getString(EXTRA_NOTIFICATION_CATEGORY));
			Log.d(TAG, "Filtering only notifications of category: " + category);
		}
	}

	public void setNumDisplayNotifications(int numNotifications) {
		this.numDisplayNotifications = numNotifications;
	}

	public NotificationsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitleRes(R.string.actionBar_title_notifications);
		setBackNavigation();
		final View view = inflater.inflate(R.layout.fragment_notifications, container, false);
		final TextView filterCategoryName = view.findViewById(R.id.filter_category_name);

		view.findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is anchored to the label that shows the current filter, and that label
				// is updated after each choice.
				PopupMenu popupMenu = new PopupMenu(getContext(), filterCategoryName);
				popupMenu.getMenuInflater().inflate(R.menu.notifications_filter_menu, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						// Choosing "all" sets the category to null, which filter() treats as no
						// filtering. A menu id not listed here keeps the previous category.
						switch (menuItem.getItemId()) {
							case R.id.all:
								category = null;
								break;
							case R.id.transfer:
								category = NotificationCategory.TRANSFER;
								break;
							case R.id.topup:
								category = NotificationCategory.TOPUP;
								break;
							case R.id.product_activation:
								category = NotificationCategory.PRODUCT_ACTIVATION;
								break;
							case R.id.product_renewal:
								category = NotificationCategory.PRODUCT_RENEWAL;
								break;
							case R.id.low_balance:
								category = NotificationCategory.LOW_BALANCE;
								break;
							case R.id.expiry_reminder:
								category = NotificationCategory.EXPIRY_REMINDER;
								break;
							case R.id.other:
								category = NotificationCategory.OTHER;
								break;
						}
						if (category != null) {
							filterCategoryName.setText(category.getTitleResId());
						} else {
							filterCategoryName.setText(R.string.notg_all);
						}
						// The flag is forced up so the new filter shows at once; otherwise the
						// poll would skip the database while the flag is low.
						forceReloadNotifications();
						return true;
					}
				});
				popupMenu.show();
			}
		});

		// ListView notifications
		notificationListView = view.findViewById(R.id.notificationListView);
		// In this mode a long press starts an action mode, and the listener below tracks which
		// rows are checked.
		notificationListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		notificationListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				mActionMode = null;
				if (clearRemoveList) {
					// Runs only when the mode was dismissed without deleting. After a delete, the
					// list is already empty.
					notificationRemoveList.clear();
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context_menu, menu);
				clearRemoveList = true;
				// Each selection session gets a fresh list, which the adapter sees through the
				// static field.
				notificationRemoveList = new ArrayList<>();
				mActionMode = mode;
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returns false because the menu needs no update after creation.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_delete:
					clearRemoveList = false;
					// The loop walks a copy because updateAfterDeleteAction removes the head of
					// the original on every pass. With 3 selected, each pass deletes one
					// notification locally and shrinks the original by one. After the third pass
					// the original is empty, so a single reload runs.
					ArrayList<Notification> temporaryRemoveList = new ArrayList<>(notificationRemoveList);
					for (int c = 0; c < temporaryRemoveList.size(); c++) {
						Notification target = temporaryRemoveList.get(c);
						// Only notifications with a positive server id are also deleted on the
						// server. The callbacks are empty, so the local delete below happens
						// whatever the server answers.
						if (target.getServerId() > 0) {
							NotificationsUtil.getInstance().deleteNotification(target.getServerId(), new NotificationsUtil.OnNotificationDeleteListener() {
								@Override
								public void onNotificationDeleteSuccessful() {
								}

								@Override
								public void onNotificationDeleteFailed() {
								}
							});
						}
						permanentlyDeleteNotification(target);
						updateAfterDeleteAction();
					}
					mode.finish();
					return true;
				default:
					return false;
				}
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// Converts the adapter position into an index among the on-screen children. For
				// example, with first visible position 10 and no headers, position 12 maps to
				// child 2.
				int realPosition = position - (notificationListView.getFirstVisiblePosition() - notificationListView.getHeaderViewsCount());
				View v = notificationListView.getChildAt(realPosition);
				Notification target = notificationListAdapter.getItem(position);
				if (checked) {
					// The visible row is shaded directly here. getView repeats the shading from
					// the selection list for rows that are scrolled in or recycled.
					v.setBackgroundColor(getResources().getColor(R.color.light_grey));
					notificationRemoveList.add(target);
				} else {
					v.setBackgroundColor(Color.WHITE);
					// Removes by index of the same Notification object that was added when the row
					// was checked.
					int index = notificationRemoveList.indexOf(target);
					notificationRemoveList.remove(index);
				}
				// The title shows the running count, for example "2 selected".
				mode.setTitle(Integer.toString(notificationRemoveList.size()) + " selected");
			}
		});

		return view;
	}

	@Override
	protected boolean shouldShowHeader() {
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load ignores the flag's current state.
		forceReloadNotifications();
	}

	private void forceReloadNotifications() {
		try {
			Constants.SHOULD_RELOAD_NOTIFICATIONS = true;
			reloadNotifications();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Reload notification list
	private void reloadNotifications() throws JSONException {
		// A poll can fire after the fragment is detached, so nothing is loaded without an attached
		// activity.
		if (isAdded() && getActivity() != null) {
			if (Constants.SHOULD_RELOAD_NOTIFICATIONS) {
				List<Notification> notifications = DatabaseUtil.getInstance().loadNotificationsToArrayList(numDisplayNotifications);
				notificationList = filter(notifications);

				if (notificationList.size() >= 0) {

					// A new adapter wrapping the filtered list is set on each reload, on the UI
					// thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notificationListAdapter = new NotificationArrayAdapter(getActivity(), notificationList);
							notificationListView.setAdapter(notificationListAdapter);
						}
					});

				}
				// Lowered so later polls skip the database until a pause, hide, filter change or
				// delete raises the flag again.
				Constants.SHOULD_RELOAD_NOTIFICATIONS = false;
			}
		}
	}

	private List<Notification> filter(List<Notification> initialModel) {
		// With no category the loaded list itself is returned, not a copy.
		if (category == null) {
			return initialModel;
		} else {
			List<Notification> result = new ArrayList<>();
			for (Notification notification : initialModel) {
				// Here the category is non-null, so notifications whose key maps to no category
				// are left out.
				NotificationCategory notificationCategory = NotificationGroups.findCategoryByKey(notification.getKey());
				if (notificationCategory == category) {
					result.add(notification);
				}
			}
			return result;
		}
	}

	// loop through the current notification list and update notifications as
	// seen.
	private void updateShownNotificationsAsSeen() {
		if (notificationList == null)
			return;
		// Only the first numDisplayNotifications entries count as shown.
		int length = Math.min(notificationList.size(), numDisplayNotifications);
		String[] shownIds = new String[length];
		int seenDiff = 0;
		for (int i = 0; i < length; i++) {
			shownIds[i] = Integer.toString(notificationList.get(i).getId());
			// Each unseen shown notification lowers the counter by one; 5 shown with 2 unseen
			// gives a change of -2.
			if (notificationList.get(i).getSeen() == 0) {
				seenDiff -= 1;
			}
		}

		MainActivity.changeCounterNotifications(seenDiff);
		getMainActivity().dataChanged();
		// Update notifications as read in local DB
		DatabaseUtil.getInstance().updateNotificationsAsAlreadySeen(shownIds);
		// Raising the flag makes the next poll reload, so the seen indicators reflect the
		// database. Until then the list is dropped, so a second call does not count the same
		// notifications again.
		Constants.SHOULD_RELOAD_NOTIFICATIONS = true;
		notificationList = null;
	}

	/**
	 * Receives per-category totals whenever GroupDbModel detects a change.
	 */
	public interface OnGroupModelChangedListener {
		void groupsChanged(Map<NotificationCategory, GroupInfo> result);
	}

	/**
	 * Called once per deleted notification. Each call drops the head of the selection, and the
	 * reload runs only after the last one.
	 */
	private void updateAfterDeleteAction() {
		if (!notificationRemoveList.isEmpty()) {
			notificationRemoveList.remove(0);
		}

		if (notificationRemoveList.isEmpty()) {
			forceReloadNotifications();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs a poll immediately; the runnable then reschedules itself.
		guiUpdater.run();
	}

	@Override
	public void onPause() {
		super.onPause();
		updateShownNotificationsAsSeen();
		// Marking happens before polling stops, so the raised flag is picked up when polling
		// resumes.
		guiHandler.removeCallbacks(guiUpdater);
	}

	/**
	 * A Handler built with no arguments uses the looper of the thread that constructs the
	 * fragment.
	 */
	private Handler guiHandler = new Handler();
	private final Runnable guiUpdater = new Runnable() {
		@Override
		public void run() {
			try {
				if (DatabaseUtil.getInstance() != null) {
					// Call method to load notifications.
					reloadNotifications();
				} else {
					new DatabaseUtil(getActivity());
					reloadNotifications();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Rescheduled even after a JSONException, so polling continues until removeCallbacks
			// is called on pause or hide.
			guiHandler.postDelayed(this, 2000L);
		}
	};

	public void permanentlyDeleteNotification(Notification notification) {
		// The unread counter drops only for unseen notifications. The row is then marked seen
		// before it is deleted.
		if (notification.getSeen() == 0) {
			MainActivity.changeCounterNotifications(-1);
		}
		
		DatabaseUtil.getInstance().updateNotificationsAsAlreadySeen(new String[] { Integer.toString(notification.getId()) });
		DatabaseUtil.getInstance().deleteNotificationById(notification.getId());
		getMainActivity().dataChanged();
	}

	/**
	 * A server id of 0 means a local-only delete. Otherwise the local delete waits for server
	 * success. On failure the notification is reinserted at its old position, or appended if that
	 * position is now past the end.
	 */
	private void deleteNotification(final Notification notification, final int position) {
		if (notification.getServerId() == 0) {
			permanentlyDeleteNotification(notification);
		} else {
			NotificationsUtil.getInstance().deleteNotification(notification.getServerId(), new NotificationsUtil.OnNotificationDeleteListener() {
				@Override
				public void onNotificationDeleteSuccessful() {
					if (!isAdded())
						return;
					permanentlyDeleteNotification(notification);
				}

				@Override
				public void onNotificationDeleteFailed() {
					if (!isAdded())
						return;
					if (position >= notificationListAdapter.getCount()) {
						notificationListAdapter.insertItem(notification);
					} else {
						notificationListAdapter.insertItem(notification, position);
					}
					notificationListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// Finishing the mode triggers onDestroyActionMode, which resets mActionMode and may clear
		// the selection.
		if (mActionMode != null) {
			mActionMode.finish();
		}
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			// Hiding behaves like pausing: rows are marked seen and polling stops. Showing again
			// resumes polling immediately.
			updateShownNotificationsAsSeen();
			guiHandler.removeCallbacks(guiUpdater);
		} else {
			guiUpdater.run();
		}
	}

	/**
	 * Renders rows from the list passed to the constructor. Inserts and removals change that list
	 * directly, so callers must call notifyDataSetChanged afterwards.
	 */
	public static class NotificationArrayAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<Notification> notificationList;

		public NotificationArrayAdapter(Context context, List<Notification> notificationList) {
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.notificationList = notificationList;
		}

		public void removeItem(int positionChecked) {
			notificationList.remove(positionChecked);
		}

		public void insertItem(Notification notification) {
			notificationList.add(notification);
		}

		public void insertItem(Notification notification, int position) {
			notificationList.add(position, notification);
		}

		@Override
		public Notification getItem(int position) {
			return notificationList.get(position);
		}

		@Override
		public int getCount() {
			return notificationList.size();
		}

		@Override
		public long getItemId(int i) {
			// Item ids are just positions, so they do not follow a notification if the list
			// shifts.
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Notification notification = getItem(position);

			// Recycled views are reused, so every field below is set on each call to overwrite the
			// previous row's content.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom_notification_list_item, null);
			}

			TextView notificationCategory = convertView.findViewById(R.id.notificationCategory);
			TextView notificationText = convertView.findViewById(R.id.notificationText);
			TextView notificationDate = convertView.findViewById(R.id.notificationDate);
			ImageView notificationSeenIndicator = convertView.findViewById(R.id.notificationSeenIndicator);
			TextView notificationTitle = convertView.findViewById(R.id.notificationTitle);

			NotificationCategory notificationCategoryObject = NotificationGroups.findCategoryByKey(notification.getKey());
			// A notification whose key maps to no category shows no category name.
			notificationCategory.setText(notificationCategoryObject == null ? "" : context.getString(notificationCategoryObject.getTitleResId()));
			notificationText.setText(notification.getDescription());
			int seen = notification.getSeen();
			long createdAt = notification.getCreatedAt();
			String notificationTitleStr = notification.getTitle();

			// Today's notifications show only the time; older ones show date and time.
			if (DateUtil.isToday(createdAt)) {
				notificationDate.setText(Constants.FORMAT_TIME.format(createdAt));
			} else {
				notificationDate.setText(Constants.FORMAT_DATE_TIME.format(createdAt));
			}

			notificationDate.setTextColor(context.getResources().getColor(R.color.dark_grey));

			notificationTitle.setText(notificationTitleStr);
			// The unseen indicator and the category label's selected state both follow the seen
			// flag.
			if (seen == 0) {
				// message not yet seen
				notificationSeenIndicator.setVisibility(View.VISIBLE);
				notificationCategory.setSelected(true);
			} else {
				notificationSeenIndicator.setVisibility(View.INVISIBLE);
				notificationCategory.setSelected(false);
			}

			// Background is always set, because a recycled view could otherwise keep a previous
			// row's selection shading.
			if (notificationRemoveList != null && notificationRemoveList.indexOf(notification) != -1) {
				convertView.setBackgroundColor(MyApplication.getInstance().getContext().getResources().getColor(R.color.light_grey));
			} else {
				convertView.setBackgroundColor(Color.WHITE);
			}

			return convertView;
		}
	}

	/**
	 * Keeps the last GroupInfo seen for each notification key and notifies the listener when any
	 * key's counts change.
	 */
	public static class GroupDbModel {

		private final Map<String, GroupInfo> model;
		private OnGroupModelChangedListener changeListener;

		public GroupDbModel(OnGroupModelChangedListener changeListener) {
			this.changeListener = changeListener;
			this.model = new HashMap<>();
		}

		public void setModel(List<JSONObject> notificationList) {
			try {
				boolean somethingUpdated = false;
				for (JSONObject notification : notificationList) {
					String notificationKey = notification.optString("key");
					// getInt throws if a count column is missing. The catch below then ends the
					// update: keys stored before the failure stay changed, but the listener is not
					// called.
					GroupInfo currentGroupInfo = new GroupInfo(notification.getInt("count"), notification.getInt("count_unseen"), notification.getInt("count_seen"));
					GroupInfo currentStoredGroupInfo = model.get(notificationKey);
					// A key counts as changed when it is new or any of its three counts differs,
					// as compared by equals.
					if (currentStoredGroupInfo == null || !currentStoredGroupInfo.equals(currentGroupInfo)) {
						// Store the changed group info in the model
						model.put(notificationKey, currentGroupInfo);
						somethingUpdated = true;
					}
				}
				// An empty input also notifies, passing the stored model unchanged. Keys missing
				// from the input are never removed from the model.
				if (somethingUpdated || notificationList.size() == 0) {
					changeListener.groupsChanged(transformModel(this.model));
				}
			} catch (JSONException e) {
				Log.e(TAG, "Problem realoading notification group model. Some DB colums are missing: " + e.getMessage());
			}
		}

		/**
		 * Several keys may map to one category; their counts are summed into a new GroupInfo, so the
		 * model's own entries stay as stored. For example, (count 3, unseen 1, seen 2) and (2, 2, 0)
		 * give (5, 3, 2). Keys with no category are dropped.
		 */
		private Map<NotificationCategory, GroupInfo> transformModel(Map<String, GroupInfo> model) {
			Map<NotificationGroups.NotificationCategory, GroupInfo> result = new HashMap<>();
			for (Map.Entry<String, GroupInfo> entry : model.entrySet()) {
				NotificationCategory category = NotificationGroups.findCategoryByKey(entry.getKey());
				if (category != null) {
					GroupInfo groupInfo = result.get(category);
					GroupInfo itemGroupInfo = entry.getValue();
					if (groupInfo == null) {
						result.put(category, new GroupInfo(itemGroupInfo.getCount(), itemGroupInfo.getCountUnseen(), itemGroupInfo.getCountSeen()));
					} else {
						groupInfo.merge(itemGroupInfo);
					}
				}
			}
			return result;
		}

	}

	/**
	 * Holds a total, unseen and seen count for one key or category. Only merge changes it after
	 * construction.
	 */
	public static class GroupInfo {
		private int countUnseen;
		private int countSeen;
		private int count;

		/**
		 * Shared instance. merge changes the receiver, so merging into EMPTY would alter it for
		 * every user.
		 */
		public static final GroupInfo EMPTY = new GroupInfo(0, 0, 0);

		public GroupInfo(int count, int countUnseen, int countSeen) {
			this.countUnseen = countUnseen;
			this.countSeen = countSeen;
			this.count = count;
		}

		public int getCountUnseen() {
			return countUnseen;
		}

		public int getCountSeen() {
			return countSeen;
		}

		public int getCount() {
			return count;
		}

		/**
		 * Adds each count of the other GroupInfo into this one field by field.
		 */
		public void merge(GroupInfo that) {
			this.count += that.getCount();
			this.countSeen += that.getCountSeen();
			this.countUnseen += that.getCountUnseen();
		}

		/**
		 * Combines the same three fields that equals compares, so equal instances hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + count;
			result = prime * result + countSeen;
			result = prime * result + countUnseen;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			GroupInfo other = (GroupInfo) obj;
			if (count != other.count)
				return false;
			if (countSeen != other.countSeen)
				return false;
			if (countUnseen != other.countUnseen)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "GroupInfo [countUnseen=" + countUnseen + ", countSeen=" + countSeen + ", count=" + count + "]";
		}
	}
}
