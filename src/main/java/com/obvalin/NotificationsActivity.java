/*
 * Shows the stored app notifications in a list, newest first, and lets the user clear them through
 * a confirmation dialog or refresh them by swiping. getAdapter reloads from NotificationOperations
 * and rebuilds appNotificationsList, and setMessage reads that same list to switch the empty-state
 * text and the clear label. The same reload also runs whenever AppManager reports a task status
 * change, because the activity registers itself as a listener on every resume. Leaving through
 * back or the close control deletes every stored notification if any were showing, then finishes
 * with RESULT_OK.
 */
package com.obvalin;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.adapter.NotificationsAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.database.NotificationOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.AppNotification;
import com.obvalin.structure.BaseActivity;

import java.util.ArrayList;

public class NotificationsActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, TaskNotificationDialog.Listener {
	
	/**
	 * These are final fields set from resource ids, so onClick can use them as switch case labels.
	 */
	private final int iClearNotifications = R.id.tvClearNotifications, iClose = R.id.llCloseMenu;
	private TextView tvClearNotifications, tvMessage;
	private SwipeRefreshLayout srlRefreshNotification;
	private RecyclerView rvNotificationsList;
	private AppManager appManager;
	/**
	 * Bundle key under which the shown list is saved and restored.
	 */
	private final String APP_NOTIFICATIONS_LIST = "app_notifications_list";
	/**
	 * The same instance is handed to the adapter. refreshNotificationsData sets it to null
	 * briefly, which is why performBackAction checks for null.
	 */
	private ArrayList<AppNotification> appNotificationsList;
	/**
	 * Created on first use by getNotificationsDatabase and reused after that.
	 */
	private NotificationOperations operations;

	public NotificationsActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		// The restored list lasts only until initData, because getAdapter replaces it with a fresh
		// database read.
		if (savedInstanceState != null) {
			appNotificationsList = savedInstanceState.getParcelableArrayList(APP_NOTIFICATIONS_LIST);
		}
		initData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList(APP_NOTIFICATIONS_LIST, appNotificationsList);
		super.onSaveInstanceState(outState);
	}

	private void initData() {
		appManager = getAppManager();
		srlRefreshNotification = (SwipeRefreshLayout) findViewById(R.id.srlRefreshNotification);
		tvClearNotifications = (TextView) findViewById(R.id.tvClearNotifications);
		tvClearNotifications.setOnClickListener(this);
		tvMessage = (TextView) findViewById(R.id.tvMessage);
		rvNotificationsList = (RecyclerView) findViewById(R.id.rvNotificationsList);
		rvNotificationsList.setLayoutManager(new LinearLayoutManager(this));
		rvNotificationsList.setAdapter(getAdapter());
		srlRefreshNotification.setOnRefreshListener(this);
		((LinearLayout) findViewById(R.id.llCloseMenu))
				.setOnClickListener(this);
		// Must come after getAdapter has filled appNotificationsList, because setMessage calls
		// isEmpty on it.
		setMessage();
	}
	
	private RecyclerView.Adapter getAdapter(){
		// The database order is reversed into a new list. For example, rows [A, B, C] become [C,
		// B, A].
		ArrayList<AppNotification> notificationsList = getNotificationsDatabase().getAllNotifications();
		appNotificationsList = new ArrayList<AppNotification>();
		// Newest notifications first
		for(int i = notificationsList.size() - 1; i >= 0; i--){
			appNotificationsList.add(notificationsList.get(i));
		}
		return new NotificationsAdapter(this, appNotificationsList);
	}
	
	private NotificationOperations getNotificationsDatabase(){
		if(operations == null){
			operations = new NotificationOperations(this);
		}
		return operations;
	}
	
	private void askUserToClearAllNotifications(){
		OptionsDialog.Builder builder = new OptionsDialog.Builder(this);
		builder.message(R.string.clear_all_notifications_text)
		.positiveButton(R.string.clear_text)
		.negativeButton(R.string.cancel_text)
		.listener(new OptionsDialog.Listener() {		
			@Override
			public void performPositiveAction(int purpose, Bundle backpack) {
				// After the delete, onRefresh reloads the now empty list, so the empty message
				// shows and the clear label goes blank.
				getNotificationsDatabase().deleteAllNotifications();
				onRefresh();
			}
			@Override
			public void performNegativeAction(int purpose, Bundle backpack) {}
		}).build().show();
	}
	
	public void setMessage(){
		// The two texts swap on emptiness: the message shows only when there is nothing to list,
		// and the clear label only when there is something to clear.
		tvMessage.setText(appNotificationsList.isEmpty() ? R.string.no_notifications_for_now : R.string.empty);
		tvClearNotifications.setText(!appNotificationsList.isEmpty() ? R.string.clear_all_text : R.string.empty);
	}

	@Override
	public void onRefresh() {
		refreshNotificationsData();
	}

	private void refreshNotificationsData() {
		appNotificationsList = null;
		// A new adapter is built on each refresh rather than the old one being updated.
		rvNotificationsList.setAdapter(getAdapter());
		// Stops the spinner even when the refresh came from the dialog or the task listener and
		// not from a swipe.
		srlRefreshNotification.setRefreshing(false);
		setMessage();
	}

	@Override
	public void onBackPressed() {
		performBackAction();
	}

	/**
	 * Runs for both the back key and the close control. The delete happens only when something was
	 * listed, but RESULT_OK and the slide-down exit happen in every case.
	 */
	private void performBackAction() {
		// Notifications are cleared once they have been seen
		if (appNotificationsList != null && !appNotificationsList.isEmpty()) {
			getNotificationsDatabase().deleteAllNotifications();
		}
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers on every resume, so task status changes reach onTaskStatusChanged while the
		// screen is visible.
		appManager.registerTaskNotificationListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case iClearNotifications:
			askUserToClearAllNotifications();
			break;
		case iClose:
			performBackAction();
			break;
		default:
			break;
		}
	}

	@Override
	public void onTaskStatusChanged(int taskStatus, Bundle bundle) {
		// The status and bundle are ignored, and every change triggers a full reload from the
		// database.
		refreshNotificationsData();
	}
}
