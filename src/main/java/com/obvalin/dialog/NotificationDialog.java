/*
 * Shows an in-app banner-style dialog at the top of the screen for one AppNotification. Each
 * showDialog() call cancels the previous timer and dismisses the previous dialog, so at most one
 * is visible. The first line is built from the time, job type and customer name, and the second
 * from the message. The close button and a five-second timer both go through dismissDialog(), and
 * alert-message notifications skip the timer.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.model.AppNotification;
import com.obvalin.utility.Utils;

public class NotificationDialog extends DialogFragment {

	private Dialog notificationDialog;
	private CountDownTimer timer;

	public void showDialog(Activity activity, AppNotification notification) {
		if(timer != null){
			timer.cancel();
		}
		// Dismissing first lets a new notification replace the one on screen.
		dismissDialog();
		notificationDialog = new Dialog(activity, R.style.NotificationDialogTheme);
		notificationDialog.setCancelable(true);
		notificationDialog.setContentView(R.layout.layout_push_notification);
		Window window = notificationDialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Gravity takes effect only when wlp is written back by setAttributes() further down;
		// setLayout gives full width with content height.
		wlp.gravity = Gravity.TOP;
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		TextView tvTimeAndType = (TextView) notificationDialog.findViewById(R.id.tvTimeAndType);
		// For a DELIVERY at "10:30" the line reads "10:30 - <type label> <to> <customer>"; PICK_UP
		// uses the "from" string, and any other type shows only the time.
		if(notification.getJob_type() == Constants.TaskType.DELIVERY){
			tvTimeAndType.setText(notification.getTime() +" - "+activity.getString(notification.getJob_type().resourceId)
					+" "+activity.getString(R.string.to_text) +" "+ notification.getCust_name());
		} else if(notification.getJob_type() == Constants.TaskType.PICK_UP){
			tvTimeAndType.setText(notification.getTime() +" - "+activity.getString(notification.getJob_type().resourceId)
					+" "+activity.getString(R.string.from_text) +" "+ notification.getCust_name());
		} else{
			tvTimeAndType.setText(notification.getTime());
		}

		TextView tvMessage = (TextView) notificationDialog.findViewById(R.id.tvMessage);
		tvMessage.setText(Utils.assign(notification.getMessage(), activity.getString(R.string.obvalin_notification)));

		// This runs after the branch above, so alert messages replace the time line with the app
		// name.
		if(notification.getFlag() == Constants.NotificationFlags.ALERT_MESSAGE){
			tvTimeAndType.setText(R.string.app_name);
		}

		LinearLayout earningsContainer = (LinearLayout)notificationDialog.findViewById(R.id.llCloseNotification);
		earningsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});

		window.setAttributes(wlp);
		try {
			notificationDialog.show();
			// Five seconds in total with one-second ticks; the ticks do nothing, and only onFinish
			// matters.
			timer = new CountDownTimer(5000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					dismissDialog();
				}
			};
			// flag 16 notifications stay until closed by the user
			if(notification.getFlag() == Constants.NotificationFlags.ALERT_MESSAGE){
				// The timer is still assigned before returning, so dismissDialog() can call
				// cancel() on it.
				return;
			}
			timer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless a dialog is showing; the timer is cancelled first so a pending onFinish
	 * cannot run against a dismissed dialog.
	 */
	public void dismissDialog(){
		if(notificationDialog != null && notificationDialog.isShowing()){
			try {
				timer.cancel();
				notificationDialog.dismiss();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
