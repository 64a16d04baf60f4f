/*
 * Builds and shows a modal text-entry dialog whose hint, starting text and button labels are set
 * through a fluent Builder, and reports the outcome to a Listener. build() passes each text
 * through Utils.assign with a string-resource fallback and then calls init(), which inflates the
 * layout and wires both buttons. show() displays the dialog only if init() managed to create it.
 * OK stores the entered text under MESSAGE in the backpack Bundle and passes it with the purpose
 * code to the listener. Cancel passes the backpack unchanged.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obvalin.R;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class TextInputDialog {

	/**
	 * Key under which the entered text is put into the backpack handed to performPositiveAction.
	 */
	public static final String MESSAGE = "message";

	private Activity activity;
	/**
	 * Caller-supplied Bundle returned to the listener. Only the OK handler creates one when it is
	 * null, so the negative callback can receive null.
	 */
	private Bundle backpack;
	/**
	 * Code echoed unchanged to both listener callbacks, so one listener can tell several dialogs
	 * apart.
	 */
	private int purposeCode;
	private String message, errorMessage, hint;
	private String positiveButton, negativeButton;

	private Listener listener;
	private Dialog dialog;

	private final String TAG = TextInputDialog.class.getSimpleName();

	public static class Builder {
		private TextInputDialog textInputDialog;

		public Builder(final Activity activity) {
			textInputDialog = new TextInputDialog();

			this.textInputDialog.activity = activity;

			// An activity that implements Listener becomes the default listener. A later
			// listener(...) call replaces it.
			if (activity instanceof Listener) {
				this.textInputDialog.listener = (Listener) activity;
			}
		}

		public Builder(final Fragment fragment) {
			this.textInputDialog = new TextInputDialog();

			// The dialog is hosted by the fragment's activity, but the fragment itself is the
			// default listener when it implements Listener.
			this.textInputDialog.activity = fragment.getActivity();

			if (fragment instanceof Listener) {
				this.textInputDialog.listener = (Listener) fragment;
			}
		}

		public Builder purpose(int purposeCode) {
			this.textInputDialog.purposeCode = purposeCode;
			return this;
		}

		public Builder errorMessage(String message) {
			this.textInputDialog.errorMessage = message;
			return this;
		}

		public Builder listener(Listener listener) {
			this.textInputDialog.listener = listener;
			return this;
		}

		public Builder backpack(Bundle backpack) {
			this.textInputDialog.backpack = backpack;
			return this;
		}

		public Builder hint(String hint) {
			this.textInputDialog.hint = hint;
			return this;
		}

		public Builder message(String message) {
			this.textInputDialog.message = message;
			return this;
		}

		public Builder positiveButton(String positiveButton) {
			this.textInputDialog.positiveButton = positiveButton;
			return this;
		}

		public Builder negativeButton(String negativeButton) {
			this.textInputDialog.negativeButton = negativeButton;
			return this;
		}

		private String getString(int stringId) {
			return this.textInputDialog.activity.getString(stringId);
		}

		/**
		 * The fallbacks must be applied before init() runs, because init copies these fields into
		 * the views.
		 */
		public TextInputDialog build() {
			this.textInputDialog.hint = Utils.assign(this.textInputDialog.hint, getString(R.string.add_text_here_text));
			this.textInputDialog.message = Utils.assign(this.textInputDialog.message, getString(R.string.empty));
			this.textInputDialog.errorMessage = Utils.assign(this.textInputDialog.errorMessage, getString(R.string.field_cannot_be_left_blank));
			this.textInputDialog.positiveButton = Utils.assign(this.textInputDialog.positiveButton, getString(R.string.ok_text));
			this.textInputDialog.negativeButton = Utils.assign(this.textInputDialog.negativeButton, getString(R.string.cancel_text));
			return this.textInputDialog.init();
		}
	}

	/**
	 * Any exception here is logged and swallowed, and this instance is still returned. If the
	 * Dialog constructor throws, dialog stays null, which show() checks for.
	 */
	private TextInputDialog init() {
		try {
			this.dialog = new Dialog(activity, R.style.DialogTheme);
			this.dialog.setContentView(R.layout.dialog_text_input);
			Window window = this.dialog.getWindow();
			// The 0.6 dim amount only takes effect together with FLAG_DIM_BEHIND, which is added
			// below.
			window.getAttributes().dimAmount = 0.6f;
			window.getAttributes().windowAnimations = R.style.CustomDialog;

			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// Back presses and outside touches are blocked, so the dialog closes only through its
			// two buttons.
			this.dialog.setCancelable(false);
			this.dialog.setCanceledOnTouchOutside(false);
			// ADJUST_RESIZE resizes the dialog window when the soft keyboard opens.
			this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			final EditText etMessage = (EditText) this.dialog.findViewById(R.id.etMessage);
			Button btnYes = (Button) this.dialog.findViewById(R.id.btnOk);
			Button btnNo = (Button) this.dialog.findViewById(R.id.btnCancel);

			etMessage.setHint(this.hint);
			etMessage.setText(this.message);
			btnYes.setText(this.positiveButton);
			btnNo.setText(this.negativeButton);

			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When Utils.isEmpty is true, the handler returns before dismissing, so the
					// dialog stays open for another try.
					if (Utils.isEmpty(etMessage, errorMessage)) {
						return;
					}

					dialog.dismiss();

					if (listener != null) {
						// A missing backpack is created and kept in the field, so a later callback
						// from this instance sees the same Bundle with MESSAGE already set.
						if (backpack == null) {
							backpack = new Bundle();
						}

						backpack.putString(MESSAGE, Utils.get(etMessage));
						listener.performPositiveAction(purposeCode, backpack);
					}
				}
			});

			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					if (listener != null) {
						// This path never creates a Bundle, so backpack may be null here.
						listener.performNegativeAction(purposeCode, backpack);
					}
				}
			});
		} catch (Exception exception) {
			exception.printStackTrace();
			Log.e(TAG, "init: " + exception.getMessage());
		}

		return this;
	}

	public void show() {
		// Guards against a null activity from the fragment builder and against a dialog that was
		// never created because init() failed.
		if (this.activity != null && dialog != null) {
			this.dialog.show();
		}
	}

	public interface Listener {
		void performPositiveAction(int purposeCode, Bundle backpack);

		void performNegativeAction(int purposeCode, final Bundle backpack);
	}
}
