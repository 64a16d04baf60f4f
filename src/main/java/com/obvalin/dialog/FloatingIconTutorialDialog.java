/*
 * Builds and shows a translucent dialog that explains the floating icon feature and reports the
 * user's choice back to a Listener. A Builder creates the instance and records the activity,
 * purpose, backpack and listener; build() then calls init(), which inflates the layout and wires
 * the buttons. Call build() before show() and dismiss(). Each button dismisses the dialog and then
 * calls the listener with the stored purpose and backpack. Below Android M, only an
 * acknowledgement button is shown.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.utility.Utils;

/**
 * <p>
 * Dialog explaining the floating icon feature.
 * </p>
 */
public class FloatingIconTutorialDialog {

	private static final String TAG = "FloatingIconTutorialDialog";

	/**
	 * Set automatically when the builder's activity or fragment implements Listener, or through
	 * Builder.listener(); when null, the buttons only dismiss the dialog.
	 */
	private Listener listener;

	private Activity activity;

	private Dialog alertDialog;

	/**
	 * Handed back to both listener callbacks as the same reference, so the caller can carry values
	 * through the dialog.
	 */
	private Bundle backpack;

	private ProgressBar progressBar;

	/**
	 * Defaults to 0 unless Builder.purpose() is called; it is echoed to the listener so one
	 * callback can tell its dialogs apart.
	 */
	private int purpose;

	private String title, message, actionButton;

	/**
	 * Any exception is caught and this is still returned, so alertDialog may be null or only
	 * partly wired; show() does nothing when it is null.
	 */
	private FloatingIconTutorialDialog init() {
		try {
			alertDialog = new Dialog(activity,
					android.R.style.Theme_Translucent_NoTitleBar);
			alertDialog.setContentView(R.layout.dialog_floating_icons_tutorial);
			Window dialogWindow = alertDialog.getWindow();

			LayoutParams lp = dialogWindow.getAttributes();
			lp.dimAmount = 0.0f;
			dialogWindow.getAttributes().windowAnimations = R.style.CustomDialog;
			dialogWindow.addFlags(LayoutParams.FLAG_DIM_BEHIND);

			alertDialog.setCancelable(true);
			alertDialog.setCanceledOnTouchOutside(true);

			TextView tvMessage = (TextView) alertDialog
					.findViewById(R.id.tvMessage);

			// The app name is placed between two message resources, giving "<part 1> <app name>
			// <part 2>".
			tvMessage.setText(activity.getString(R.string.floating_icon_tutorial_message_1) +  " " + activity.getString(R.string.app_name) + " " + activity.getString(R.string.floating_icon_tutorial_message_2));

			TextView tvNote = (TextView)alertDialog.findViewById(R.id.tvNote);

			TextView tvPositiveAction = (TextView) alertDialog
					.findViewById(R.id.tvPositiveAction);
			LinearLayout positiveAction = (LinearLayout) alertDialog
					.findViewById(R.id.llPositiveAction);
			positiveAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the callback runs, so the listener never sees
					// it still on screen.
					alertDialog.dismiss();
					if (listener != null) {
						listener.performPostAlertAction(purpose, backpack);
					}
				}
			});

			TextView tvNegativeAction = (TextView) alertDialog
					.findViewById(R.id.tvNegativeAction);
			tvNegativeAction.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					if (listener != null) {
						listener.performNegativeAction(purpose, backpack);
					}
				}
			});

			// Below API 23 the negative action, message and note are removed, and the positive
			// button is relabelled as a plain acknowledgement.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				tvNegativeAction.setVisibility(View.GONE);
				tvMessage.setVisibility(View.GONE);
				tvNote.setVisibility(View.GONE);
				tvPositiveAction.setText(R.string.ok_got_it);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public void show() {
		// Does nothing if the activity was null or init() failed, and swallows errors raised by
		// showing.
		if ((activity != null) && (alertDialog != null)) {
			try {
				alertDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dismiss the alert dialog
	 */
	public void dismiss() {
		if ((activity != null) && (alertDialog != null)) {
			try {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
					// The reference is cleared only when the dialog was showing; after that,
					// show() and dismiss() do nothing until a new instance is built.
					alertDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builder class to build the alert dialog
	 */
	public static class Builder {
		private FloatingIconTutorialDialog alertDialog;

		/**
		 * An activity that implements Listener is registered at once; a later listener() call
		 * replaces it.
		 */
		public Builder(Activity activity) {
			alertDialog = new FloatingIconTutorialDialog();
			alertDialog.activity = activity;
			if (activity instanceof Listener) {
				alertDialog.listener = (Listener) activity;
			}
		}

		public Builder(Fragment fragment) {
			alertDialog = new FloatingIconTutorialDialog();
			// getActivity() is null for a detached fragment, and build() then throws when it
			// resolves string resources, so build while the fragment is attached.
			alertDialog.activity = fragment.getActivity();
			if (fragment instanceof Listener) {
				alertDialog.listener = (Listener) fragment;
			}
		}

		/**
		 * @param purpose
		 *            for which alert dialog is show
		 */
		public Builder purpose(int purpose) {
			alertDialog.purpose = purpose;
			return this;
		}

		/**
		 * @param listener
		 *            to perform actions in APP
		 */
		public Builder listener(Listener listener) {
			alertDialog.listener = listener;
			return this;
		}

		/**
		 * @param backpack
		 *            to handover some values
		 */
		public Builder backpack(Bundle backpack) {
			alertDialog.backpack = backpack;
			return this;
		}

		/**
		 * @param title
		 *            to be shown as title of dialog
		 */
		public Builder title(int title) {
			// Resolved through the builder's activity, so the activity must be non-null here, as
			// in the other resource-id overloads.
			return title(alertDialog.activity.getString(title));
		}

		/**
		 * @param title
		 *            to be shown as title of dialog
		 */
		public Builder title(String title) {
			alertDialog.title = title;
			return this;
		}

		/**
		 * @param message
		 *            message of dialog
		 */
		public Builder message(int message) {
			return message(alertDialog.activity.getString(message));
		}

		/**
		 * @param message
		 *            message of dialog
		 */
		public Builder message(String message) {
			alertDialog.message = message;
			return this;
		}

		/**
		 * @param button
		 *            text of the action button
		 */
		public Builder button(int button) {
			return button(alertDialog.activity.getString(button));
		}

		/**
		 * @param actionButton
		 *            text of the action button
		 */
		public Builder button(String actionButton) {
			alertDialog.actionButton = actionButton;
			return this;
		}

		public FloatingIconTutorialDialog build() {
			alertDialog.message = Utils.assign(alertDialog.message,
					getString(R.string.message));
			alertDialog.actionButton = Utils.assign(alertDialog.actionButton,
					getString(R.string.ok_text));
			// Each call runs init() again on the same instance, creating a new Dialog and
			// replacing the previous one.
			return alertDialog.init();
		}

		private String getString(int resId) {
			return alertDialog.activity.getString(resId);
		}

	}

	/**
	 * Both callbacks run after the dialog has been dismissed; a custom listener set through the
	 * builder takes precedence over an activity or fragment listener.
	 */
	public interface Listener {

		public void performPostAlertAction(int purpose, Bundle backpack);
		public void performNegativeAction(int purpose, Bundle backpack);
	}
}
