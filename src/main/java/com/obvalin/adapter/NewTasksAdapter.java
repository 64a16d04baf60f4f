/*
 * Shows task offers as rows the user can accept or decline, each row built from a NewTask in the
 * list given to the constructor. Binding fills the summary rows, time and address, then sets the
 * linked-task connector and buttons from the task's linking status. In task view mode it swaps
 * that look for flat padding and a distance line. Accept and decline send a status change to the
 * server, and the decline path first asks for a reason when the next status is a cancellation.
 * Each success makes the hosting NewTaskActivity refresh its list, and rows with a parent job
 * timer run a per-holder countdown that writes the remaining time back into the task.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TextInputDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;
import com.obvalin.utility.ViewUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NewTasksAdapter extends RecyclerView.Adapter<NewTasksAdapter.ViewHolder> {

	private Activity activity;
	private ArrayList<NewTask> tasksList;
	/**
	 * Holds the task groups that getParentTaskList searches to find the tasks linked to a row's
	 * task.
	 */
	private NewTaskData newTaskData;
	/**
	 * Set from the parent in onCreateViewHolder, so it is null until the first holder is created;
	 * onBindViewHolder and getPositiveButtonText both depend on it.
	 */
	private Context context;
	/**
	 * Scratch builder reused for every label in the key/value rows; it holds nothing that matters
	 * between binds.
	 */
	private SpannableStringBuilder spannableString;
	/**
	 * Read once from the fleet info at construction, so a later change to that setting takes
	 * effect only in a new adapter.
	 */
	private boolean isTaskView;


	public NewTasksAdapter(Activity activity, @NonNull ArrayList<NewTask> tasksList, NewTaskData newTaskData) {
		this.activity = activity;
		this.tasksList = tasksList;
		this.newTaskData = newTaskData;
		isTaskView = AppManager.getInstance().getFleetInfo().isTaskView();
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		context = parent.getContext();
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.layout_new_task_item, parent, false);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
		// New params are built on each bind and handed to rlRoot by the linking-status switch
		// below; the negative 20dp top margin pulls a row up toward the one above, while first and
		// only tasks get a positive 9dp gap.
		final LinearLayout.LayoutParams layoutParamsFor20Dp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsFor20Dp.setMargins(0, -Utils.dpToPx(context, 20), 0, 0);

		final LinearLayout.LayoutParams layoutParamsFor9Dp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsFor9Dp.setMargins(0, Utils.dpToPx(context, 9), 0, 0);

		final NewTask newTask = tasksList.get(position);
		Constants.TaskType taskType = newTask.getTaskType();
		String jobSummary = newTask.getM();
		// Recycled holders still carry the key/value rows of the previous item
		viewHolder.llKeyValue.removeAllViews();
		if (!jobSummary.isEmpty()) {
			// The summary is a pipe-separated list of alternating labels and values, e.g.
			// "Ref|42|t_d|Fragile" gives the rows "Ref: 42" and "Description: Fragile"; an odd
			// number of pieces cannot be paired, so then no rows are added at all.
			String[] split = jobSummary.split("\\|");
			if (split.length % 2 == 0) {
				// The loop advances i twice per pass, once in the header and once in the append
				// below, so each pass consumes one label and its value.
				for (int i = 0; i < split.length; i++) {
					TextView textView = new TextView(context);
					if(split[i].equals("t_d")){
						spannableString = new SpannableStringBuilder("Description: ");
					}else {
						spannableString = new SpannableStringBuilder(split[i] + ": ");
					}
					// The bold span ends one character short, so the label and colon are bold but
					// the trailing space is not.
					spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannableString.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					textView.setText(spannableString);
					// setTextAppearance(int) exists only from API 23, so older devices keep the
					// default appearance.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						textView.setTextAppearance(R.style.CustomTextAppearance_Bold);
					}
					textView.append(split[++i]);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					viewHolder.llKeyValue.addView(textView);
				}
			}
		}

		// Only pickup and delivery rows add the task type text after the time.
		if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
			viewHolder.tvTaskTimeAndType.setText(newTask.getTimeAndDateOfTask(activity).toLowerCase() + " - " + newTask.getTaskTypeText(activity));
		} else {
			viewHolder.tvTaskTimeAndType.setText(newTask.getTimeAndDateOfTask(activity).toLowerCase());
		}
		if (!newTask.getCustomerName().isEmpty()) {
			// Newlines are stripped so the address reads as one line of text.
			viewHolder.tvTaskAddress.setText(newTask.getCustomerName() + ", " + newTask.getJobAddress().replaceAll("\\n", ""));
		} else {
			viewHolder.tvTaskAddress.setText(newTask.getJobAddress().replaceAll("\\n", ""));
		}
		viewHolder.vVerticalSeparator.setBackgroundResource(R.drawable.vertical_dotted_line);
		// On the related-tasks screen the rows form one chain: the first row gets the filled dot
		// and the last row has no connector below it.
		if (activity instanceof RelatedTaskActivity) {
			viewHolder.vVerticalSeparator.setVisibility(position == tasksList.size() - 1 ? View.GONE : View.VISIBLE);
			viewHolder.imgDot.setBackgroundResource(position == 0 ? R.drawable.black_color_oval : R.drawable.white_oval_stroke);
		} else {
			// Elsewhere the linking status sets the connector, dot, buttons and margin: a first
			// task has a connector and no buttons, an only or last task has buttons and may run a
			// timer, and any other status is drawn as a middle link.
			Constants.TASK_LINKING_STATUS linkingStatus = Constants.TASK_LINKING_STATUS.getLinkingSatusByValue(newTask.getLinkedStatus());
			switch (linkingStatus) {
				case FIRST_TASK:
					viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
					viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
					viewHolder.llBottomButtons.setVisibility(View.GONE);
					viewHolder.rlRoot.setLayoutParams(layoutParamsFor9Dp);
					break;
				case ONLY_TASK:
					viewHolder.vVerticalSeparator.setVisibility(View.GONE);
					viewHolder.imgDot.setBackgroundResource(R.drawable.black_color_oval);
					viewHolder.llBottomButtons.setVisibility(View.VISIBLE);
					viewHolder.rlRoot.setLayoutParams(layoutParamsFor9Dp);
					// A positive parent job timer means the offer expires, so the countdown is
					// started; otherwise the timer text is hidden.
					if (newTask.getParentJobTimer() > 0) {
						setTimer(viewHolder, newTask);
					} else {
						viewHolder.tvTimerText.setVisibility(View.GONE);
					}
					break;
				case LAST_TASK:
					viewHolder.vVerticalSeparator.setVisibility(View.GONE);
					viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
					viewHolder.llBottomButtons.setVisibility(View.VISIBLE);
					viewHolder.rlRoot.setLayoutParams(layoutParamsFor20Dp);
					if (newTask.getParentJobTimer() > 0) {
						setTimer(viewHolder, newTask);
					} else {
						viewHolder.tvTimerText.setVisibility(View.GONE);
					}
					break;
				default:
					viewHolder.vVerticalSeparator.setVisibility(View.VISIBLE);
					viewHolder.imgDot.setBackgroundResource(R.drawable.white_oval_stroke);
					viewHolder.llBottomButtons.setVisibility(View.GONE);
					viewHolder.rlRoot.setLayoutParams(layoutParamsFor20Dp);
					break;
			}
		}

		try {
			// The accept flag is parsed through Double so that text such as "1.0" still gives 1; a
			// non-numeric or null value is caught and leaves the button text and decline
			// visibility as they were on this holder.
			int acceptButton = Double.valueOf(newTask.getAccept_button()).intValue();
			viewHolder.tvAccept.setText(getPositiveButtonText(acceptButton));
			// Decline is offered only when the flag is 1, the value whose button reads as
			// accepted.
			if (acceptButton != 1) {
				viewHolder.llDecline.setVisibility(View.GONE);
			} else {
				viewHolder.llDecline.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		viewHolder.llAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time rather than captured at bind, since rows may
				// have moved since then; a holder no longer in the list reports NO_POSITION and is
				// ignored.
				if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && !tasksList.isEmpty() && tasksList.get(viewHolder.getAdapterPosition()) != null) {
					NewTask newTask = tasksList.get(viewHolder.getAdapterPosition());
					changeTaskStatus(newTask.getParentJobID(), newTask.getNextPositiveStatusNotification(), null, viewHolder.getAdapterPosition(), newTask);
				}
			}
		});
		viewHolder.llDecline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
				NewTask newTask = tasksList.get(viewHolder.getAdapterPosition());
				checkForReason(viewHolder.getAdapterPosition(), newTask);
			}
		});

		// Task view mode replaces the linked-chain look: the dot and connector are hidden, a
		// bottom line separates rows, and padding is set on the text, key/value and button areas.
		if (isTaskView) {
			viewHolder.vKeyValueLine.setVisibility(viewHolder.llKeyValue.getChildCount() > 0 ? View.VISIBLE : View.GONE);
			ViewUtils.show(viewHolder.vBottomLine);
			ViewUtils.hide(viewHolder.vVerticalSeparator, viewHolder.imgDot);
			ViewUtils.setPadding(viewHolder.tvTaskTimeAndType, 10, 0, 10, 0);
			ViewUtils.setPadding(viewHolder.tvTaskAddress, 10, 0, 10, 0);
			ViewUtils.setPadding(viewHolder.llKeyValue, 10, 0, 10, 0);
			ViewUtils.setPadding(viewHolder.rlRoot, 0, 10, 0, 10);
			ViewUtils.setPadding(viewHolder.llBottomButtons, 10, 0, 10, 0);
			// Cleared first so a recycled holder never shows the previous task's distance when
			// this task shows none.
			viewHolder.tvtaskDistance.setText("");
			if (isShowDistance(newTask, taskType) && newTask.getLatLng() != null) {
				try {
					// The raw distance from the last known location is scaled by the fleet
					// distance factor and divided by 1000; e.g. a raw 2500 with factor 1 gives
					// 2.5, shown as "2.50" followed by the km_away text.
					Double distance = MapUtils.distance(LocationUtils.getLastLatLng(activity), newTask.getLatLng())
							* AppManager.getInstance().getFleetInfo().getDistancefactor() / 1000;
					// The locale's number format supplies the locale's decimal separator, and the
					// DecimalFormat cast lets the fixed two-decimal pattern apply; any exception
					// here lands in the catch below.
					DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Dependencies.getLocale(activity));
					formatter.applyPattern("0.00");
					String distanceValue = formatter.format(distance);
					viewHolder.tvtaskDistance.setText(distanceValue + " " + activity.getString(R.string.km_away));
				} catch (Exception e) {
					// Failures are reported as a Firebase event carrying the exception message,
					// and the distance stays empty.
					Bundle bundle = new Bundle();
					bundle.putString("exception_message", e.getMessage());
					AppManager.getInstance().logFirebaseEvent("double_distance_parse_exception", bundle);
					e.printStackTrace();
				}
			}
			Constants.TASK_LINKING_STATUS lastLinkedStatus = Constants.TASK_LINKING_STATUS.getLinkingSatusByValue(newTask.getLinkedStatus());
			// An only task with no key/value rows has nothing below it to separate, so its bottom
			// line is hidden.
			if (lastLinkedStatus == Constants.TASK_LINKING_STATUS.ONLY_TASK && viewHolder.llKeyValue.getChildCount() == 0) {
				ViewUtils.hide(viewHolder.vBottomLine);
			}
		}
	}

	/**
	 * Looks up each row view once so that binds do not search the layout again.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		private TextView tvTaskTimeAndType;
		private TextView tvTaskAddress;
		private View vVerticalSeparator;
		private View taskView;
		private ImageView imgDot;
		private View rlTask;
		private LinearLayout llBottomButtons;
		private LinearLayout llAccept;
		private LinearLayout llDecline;
		private TextView tvAccept;
		private RelativeLayout rlRoot;
		private TextView tvTimerText;
		private LinearLayout llKeyValue;
		/**
		 * Each holder has at most one timer; it is replaced on each bind and cancelled on recycle.
		 */
		private CountDownTimer cdTimer;
		private TextView tvtaskDistance;
		private View vBottomLine;
		private View vKeyValueLine;

		public ViewHolder(View itemView) {
			super(itemView);
			tvTaskTimeAndType = itemView.findViewById(R.id.tvTimeAndType);
			tvTaskAddress = itemView.findViewById(R.id.tvAddress);
			vVerticalSeparator = itemView.findViewById(R.id.vSeparator);
			imgDot = itemView.findViewById(R.id.imgDot);
			taskView = itemView;
			rlTask = itemView.findViewById(R.id.rlTask);
			llBottomButtons = itemView.findViewById(R.id.llBottomButtons);
			llAccept = itemView.findViewById(R.id.llAccept);
			llDecline = itemView.findViewById(R.id.llDecline);
			tvAccept = itemView.findViewById(R.id.tvAccept);
			rlRoot = itemView.findViewById(R.id.rlRoot);
			tvTimerText = itemView.findViewById(R.id.tvTimer);
			llKeyValue = itemView.findViewById(R.id.llKeyValue);
			vBottomLine = itemView.findViewById(R.id.vBottomLine);
			tvtaskDistance = itemView.findViewById(R.id.tvtaskDistance);
			vKeyValueLine = itemView.findViewById(R.id.vKeyValueLine);
		}
	}

	/**
	 * Starts a one-second countdown from the task's remaining seconds and shows it as minutes and
	 * seconds in tvTimerText.
	 */
	private void setTimer(ViewHolder viewHolder, NewTask newTask) {
		// Each bind replaces the holder's timer, so a recycled holder does not keep counting for
		// the task it showed before.
		if (viewHolder.cdTimer != null) {
			viewHolder.cdTimer.cancel();
		}
		// The total is the task's remaining seconds in milliseconds, ticking once a second; e.g.
		// 90 seconds left gives a 90000 ms timer.
		viewHolder.cdTimer = new CountDownTimer(newTask.getTime_left_in_seconds() * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// A finishing activity stops the timer so it no longer writes to that activity's
				// views.
				if (activity.isFinishing()) {
					cancel();
					return;
				}
				// Minutes and seconds are each taken modulo the next larger unit, so hours are
				// dropped: 3725000 ms is 62 minutes and 3725 seconds, shown as "02:05".
				String text = String.format("%02d:%02d",
						TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
						TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
				viewHolder.tvTimerText.setText(text);
				// Writing the remaining seconds back into the task lets a later bind restart the
				// countdown from the current value instead of the original one.
				newTask.setTime_left_in_seconds(millisUntilFinished / 1000);
			}

			@Override
			public void onFinish() {
				// The expired flag is set before the refresh, so the refresh for a task runs at
				// most once even if another timer for it finishes later; the cast below needs the
				// adapter's activity to be a NewTaskActivity.
				if (newTask.getTime_left_in_seconds() <= 1 && !newTask.isTimerExpired()) {
					viewHolder.cdTimer.cancel();
					newTask.setTimerExpired(true);
					((NewTaskActivity) activity).refreshTaskList(newTask.getParentJobID(), newTask.getJust_now(), 100, true);
				}
			}
		};
		viewHolder.tvTimerText.setVisibility(View.VISIBLE);
		viewHolder.cdTimer.start();
	}


	@Override
	public int getItemCount() {
		return tasksList.size();
	}

	@Override
	public void onViewRecycled(@NonNull ViewHolder holder) {
		super.onViewRecycled(holder);
		if (holder.cdTimer != null) {
			holder.cdTimer.cancel();
		}
	}

	/**
	 * Maps the numeric accept flag to a task status's active label: 0 to acknowledged, 1 to
	 * accepted, 2 to OK, and any other value falls back to acknowledged.
	 */
	public String getPositiveButtonText(int acceptButton) {
		switch (acceptButton) {
			case 0:
				return Constants.TaskStatus.ACKNOWLEDGED.getActive(context);
			case 1:
				return Constants.TaskStatus.ACCEPTED.getActive(context);
			case 2:
				return Constants.TaskStatus.OK.getActive(context);
		}
		return Constants.TaskStatus.ACKNOWLEDGED.getActive(context);
	}

	private void changeTaskStatus(int jobId, final int intendedStatus, String reason, int index, NewTask newTask) {
		// When caching is on, the device is online and there are pending offline changes, those
		// changes are synced; this status change is sent as well, since no screen sends it after
		// the sync.
		isCachingRequired(intendedStatus, false, reason);
		// The reason is null except for a cancellation with a typed reason, and the current
		// latitude and longitude go with the request.
		CommonParams commonParams = new CommonParams.Builder()
				.add("access_token", Dependencies.getAccessToken(activity))
				.add("job_status", intendedStatus)
				.add("job_id", jobId)
				.add("reason", reason)
				.add("lat", LocationUtils.getLATITUDE(activity))
				.add("version", "v2")
				.add("lng", LocationUtils.getLONGITUDE(activity)).build();
		// On success a snackbar with the server message is shown if the task was deleted, then the
		// hosting NewTaskActivity refreshes its list, and a taxi task is fetched again so an
		// in-progress ride can open its screen; failure is only logged.
		RestClient.getApiInterface(activity).changeJobStatus(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
			@Override
			public void success(CommonResponse commonResponse) {
				if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.TASK_DELETED)
					Utils.snackBar(activity, commonResponse.getMessage(), 0);
				((NewTaskActivity) activity).refreshTaskList(newTask.getParentJobID(), newTask.getJust_now(), 1000, false);
				if (newTask.getVertical() == Constants.Vertical.TAXI) getTaskFromServer(newTask.getJob_id(), activity);
			}

			@Override
			public void failure(APIError error) {
				Log.e("FAILURE", error.getStatusCode() + "\t" + error.getMessage());
			}
		});
	}

	private void checkForReason(final int index, NewTask newTask) {
		// The status is read from the list at the index captured when decline was clicked.
		final int intendedStatus = tasksList.get(index).getNextNegativeStatusNotification();
		// Only a cancellation asks for a reason: the dialog's discard button sends nothing, while
		// submit sends the typed text, read from the bundle key "message", as the reason.
		if (intendedStatus == Constants.TaskStatus.CANCELED.value) {
			TextInputDialog textInputDialog = new TextInputDialog.Builder(activity)
					.hint(activity.getString(R.string.add_a_reason_text))
					.positiveButton(activity.getString(R.string.submit))
					.negativeButton(activity.getString(R.string.discard_text))
					.listener(new TextInputDialog.Listener() {
						@Override
						public void performPositiveAction(int requestCode, Bundle bundle) {
							ProgressDialog.dismiss();
							String reason = bundle.getString("message");
							changeTaskStatus(tasksList.get(index).getParentJobID(), intendedStatus, reason, index, newTask);
						}

						@Override
						public void performNegativeAction(int requestCode, Bundle bundle) {
						}
					})
					.build();
			textInputDialog.show();
		} else {
			// Any other negative status is sent at once with no reason.
			ProgressDialog.dismiss();
			changeTaskStatus(tasksList.get(index).getParentJobID(), intendedStatus, null, index, newTask);
		}
	}

	/**
	 * Asks the server for one task by job id and, when the first returned task is in progress,
	 * opens TaxiActivity with it; an empty result or a failure does nothing.
	 */
	private void getTaskFromServer(String job_id, final Activity activity) {
		CommonParams commonParams = new CommonParams.Builder()
				.add("access_token", Dependencies.getAccessToken(activity))
				.add("job_id", job_id)
				.build();
		RestClient.getApiInterface(activity).viewTaskViaId(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, true, false) {
			@Override
			public void success(CommonResponse commonResponse) {
				Task[] task = commonResponse.toResponseModel(Task[].class);
				if (task.length > 0) {
					if (task[0].isInProgress()) {
						Bundle bundle = new Bundle();
						bundle.putParcelable(Task.class.getName(), task[0]);
						Intent intent = new Intent(activity, TaxiActivity.class);
						intent.putExtras(bundle);
						// Clearing the top and finishing the affinity leave TaxiActivity in front,
						// with this activity and those below it in the same task closed.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent);
						ActivityCompat.finishAffinity(activity);
						activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				}
			}

			@Override
			public void failure(APIError error) {

			}
		});
	}

	/**
	 * Triggers a sync of pending offline changes only when caching is enabled, the device is
	 * online and something is pending, and returns whether it did so.
	 */
	private boolean isCachingRequired(int jobStatus, boolean isNotification, String reason) {
		if (AppManager.getInstance().isCachingEnable(activity) && NetworkUtils.isDeviceOnline(activity) && RealmOperations.isPending(activity)) {
			RealmOperations.syncPendingTask(activity, isNotification, reason);
			return true;
		}
		return false;
	}

	/**
	 * Pickups always show a distance, and appointments and mobile workforce tasks never do; any
	 * other type shows it only when no task in its linked group is a pickup, e.g. a delivery
	 * linked to a pickup shows none.
	 */
	private boolean isShowDistance(NewTask newTask, Constants.TaskType taskType) {
		if (taskType == Constants.TaskType.PICK_UP) {
			return true;
		} else if (taskType == Constants.TaskType.APPOINTMENT || taskType == Constants.TaskType.MOBILE_WORKFORCE) {
			return false;
		} else {
			// getParentTaskList returns an empty list rather than null when no group matches, and
			// an empty group has no pickup, so such a task shows a distance.
			ArrayList<NewTask> parentTask = getParentTaskList(newTask);
			if (parentTask != null) {
				boolean isSelfPickupLinked = false;
				for (NewTask newTask_ : parentTask) {
					if (newTask_.getTaskType() == Constants.TaskType.PICK_UP) {
						isSelfPickupLinked = true;
						break;
					}
				}
				return !isSelfPickupLinked;
			}
		}
		return false;
	}

	/**
	 * Returns a new list holding every task of the first group in newTaskData that contains a task
	 * with the same job id, compared ignoring case; the labelled break stops the search at that
	 * first match.
	 */
	private ArrayList<NewTask> getParentTaskList(@NonNull NewTask mNewTasks) {
		ArrayList<NewTask> newTasks = new ArrayList<>();
		outer:
		for (int i = 0; i < newTaskData.getNewTasks().size(); i++) {
			List<NewTask> myTasks = newTaskData.getNewTasks().get(i);
			for (NewTask newTask : myTasks) {
				if (newTask.getJob_id().equalsIgnoreCase(mNewTasks.getJob_id())) {
					newTasks.addAll(myTasks);
					break outer;
				}
			}
		}
		return newTasks;
	}

}
