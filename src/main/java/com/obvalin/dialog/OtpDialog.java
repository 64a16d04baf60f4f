/*
 * Shows a modal dialog that collects a four-character one-time code, one character per box, and
 * reports the result through a Listener. The Builder fills in default texts from string resources
 * and then calls init, which inflates the layout and attaches a text watcher and key listener to
 * each box. The watchers move focus between boxes as characters are typed or deleted. Once all
 * four boxes hold text, onOtpCompleted locks the boxes, joins the code into the backpack under
 * MESSAGE and calls performPositiveAction. The caller answers a rejected code with clearOtp, while
 * the cancel button and the error view both dismiss the dialog and call performNegativeAction.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

public class OtpDialog {

	/**
	 * Bundle key under which the entered code is passed to the listener.
	 */
	public static final String MESSAGE = "message";
	private final String TAG = OtpDialog.class.getSimpleName();
	/**
	 * build runs each of these through Utils.assign with a string resource as the fallback; of
	 * them, init puts only negativeButton on a view.
	 */
	private String  message, negativeButton, positiveButton, hint, errorMessage;
	private Dialog dialog;
	/**
	 * Handed back unchanged in both listener callbacks, so the receiver can tell which request is
	 * being answered.
	 */
	private int purposeCode;
	/**
	 * The caller's bundle is returned with each callback; onOtpCompleted creates it when it is
	 * null and writes the code into it, so a bundle the caller supplied is modified in place.
	 */
	private Bundle backpack;
	private Activity activity;
	private Button btnCancel;
	private TextView btnError;
	private ProgressBar progressOtp;
	/**
	 * May stay null; every callback checks for null first.
	 */
	private Listener listener;
	private MaterialEditText etOTP1, etOTP2, etOTP3, etOTP4;

	/**
	 * Must run after the Builder has set every field, since negativeButton is read here. Any
	 * exception is logged and swallowed, so the returned object can be partly set up; show and
	 * hide guard against a null dialog.
	 */
	private OtpDialog init() {
		try {
			dialog = new Dialog(activity, R.style.DialogTheme);
			dialog.setContentView(R.layout.dialog_otp);
			etOTP1 = (MaterialEditText) dialog.findViewById( R.id.etOTP1);
			etOTP2 = (MaterialEditText) dialog.findViewById( R.id.etOTP2);
			etOTP3 = (MaterialEditText) dialog.findViewById( R.id.etOTP3);
			etOTP4 = (MaterialEditText) dialog.findViewById( R.id.etOTP4);
			btnError=(TextView)dialog.findViewById(R.id.otp_dialog_tv_error);
			progressOtp=(ProgressBar)dialog.findViewById(R.id.otp_dialog_progress);
			// Needs the four boxes found first, or the listeners are attached to null.
			setFilters();

			Window window = dialog.getWindow();
			// The dim amount takes effect only together with FLAG_DIM_BEHIND, which is added
			// below.
			window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialog;
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			// Back presses and outside touches do not close the dialog; it closes through
			// onDialogCancel or when the caller dismisses it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			// Resizes the window when the soft keyboard opens, so the boxes stay visible.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onDialogCancel();
				}
			});
			btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
			// Progress stays hidden until a complete code is submitted.
			progressOtp.setVisibility(View.GONE);
			btnCancel.setText(negativeButton);
			btnError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogCancel();

                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDialogCancel();

                }
            });

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "init: "+e.getMessage());
		}
		return this;
	}

	/**
	 * Dismisses first, then notifies, so the listener runs with the dialog already closed.
	 */
	private void onDialogCancel() {
		dialog.dismiss();
		if (listener != null) {
			listener.performNegativeAction(purposeCode, backpack);
		}
	}

	private boolean isNotEmpty(EditText editText) {
		return !editText.getText().toString().isEmpty();
	}

	private void onOtpCompleted() {
		// The boxes stay disabled until clearOtp re-enables them, even when listener is null and
		// nothing is sent.
		etOTP1.setEnabled(false);
		etOTP2.setEnabled(false);
		etOTP3.setEnabled(false);
		etOTP4.setEnabled(false);

		// validate returns true when a box is empty, so the code is sent only when it returns
		// false.
		if (!validate()) {
			String otp =  etOTP1.getText().toString() + etOTP2.getText().toString() + etOTP3.getText().toString() + etOTP4.getText().toString();
			if (listener != null) {
				if (backpack == null) {
					backpack = new Bundle();
				}
				// Overwrites any MESSAGE value left over from an earlier attempt.
				backpack.putString(MESSAGE, otp);
				listener.performPositiveAction(purposeCode, backpack);
				// The cancel button is hidden during the wait, so the caller must call clearOtp,
				// hide or dismiss to leave this state.
				progressOtp.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks the boxes from 4 down to 1, so the last assignment leaves focusView on the first
	 * empty box. For example, with boxes 2 and 4 empty, two snackbars are shown and focus goes to
	 * etOTP2.
	 */
	private boolean validate() {

		boolean cancel = false;
		View focusView = null;
		if (TextUtils.isEmpty(etOTP4.getText().toString())) {
			Utils.snackBar(activity, activity.getString(R.string.verification_code_field_required), 0);
			focusView = etOTP4;
			cancel = true;
		}
		if (TextUtils.isEmpty(etOTP3.getText().toString())) {
			Utils.snackBar(activity, activity.getString(R.string.verification_code_field_required), 0);
			focusView = etOTP3;
			cancel = true;
		}
		if (TextUtils.isEmpty(etOTP2.getText().toString())) {
			Utils.snackBar(activity, activity.getString(R.string.verification_code_field_required), 0);
			focusView = etOTP2;
			cancel = true;
		}
		if (TextUtils.isEmpty(etOTP1.getText().toString())) {
			Utils.snackBar(activity, activity.getString(R.string.verification_code_field_required), 0);
			focusView = etOTP1;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		}

		return cancel;
	}

	private void setFilters() {
		etOTP1.addTextChangedListener(new GenericTextWatcher(etOTP1));
		etOTP2.addTextChangedListener(new GenericTextWatcher(etOTP2));
		etOTP3.addTextChangedListener(new GenericTextWatcher(etOTP3));
		etOTP4.addTextChangedListener(new GenericTextWatcher(etOTP4));
		etOTP1.setOnKeyListener(new GenericKeyListener(etOTP1));
		etOTP2.setOnKeyListener(new GenericKeyListener(etOTP2));
		etOTP3.setOnKeyListener(new GenericKeyListener(etOTP3));
		etOTP4.setOnKeyListener(new GenericKeyListener(etOTP4));
	}

	public void show() {
		if (activity != null && dialog != null) {
			dialog.show();
		}
	}

	/**
	 * Each setText("") runs the watchers, which pull focus backwards, so focus is set on etOTP1
	 * afterwards. The error view is made visible only after the clears, so the watchers'
	 * hide-error branch does not undo it.
	 */
	public void clearOtp() {
		etOTP1.setText("");
		etOTP2.setText("");
		etOTP3.setText("");
		etOTP4.setText("");
		etOTP1.setEnabled(true);
		etOTP2.setEnabled(true);
		etOTP3.setEnabled(true);
		etOTP4.setEnabled(true);
		etOTP1.requestFocus();
		progressOtp.setVisibility(View.GONE);
		btnError.setVisibility(View.VISIBLE);
		// After 1500 ms the error hides and cancel returns, unless a newer submission has shown
		// the progress bar in the meantime.
		btnError.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnError.setVisibility(View.GONE);
				if (progressOtp.getVisibility() != View.VISIBLE) {
					btnCancel.setVisibility(View.VISIBLE);
				}
			}
		},1500);
	}

	/**
	 * Unlike dismiss, hide keeps the dialog so that show can display it again.
	 */
	public void hide() {
		if (activity != null && dialog != null) {
			dialog.hide();
		}
	}


	public static class Builder {
		private OtpDialog otpDialog;

		public Builder(Activity activity) {
			otpDialog = new OtpDialog();
			otpDialog.activity = activity;
			// An activity that implements Listener becomes the default receiver; listener() can
			// replace it.
			if (activity instanceof Listener) {
				otpDialog.listener = (Listener) activity;
			}
		}

		public Builder(Fragment fragment) {
			otpDialog = new OtpDialog();
			// The fragment must be attached, because build reads its strings through this
			// activity.
			otpDialog.activity = fragment.getActivity();
			if (fragment instanceof Listener) {
				otpDialog.listener = (Listener) fragment;
			}
		}


		public Builder purpose(int purposeCode) {
			otpDialog.purposeCode = purposeCode;
			return this;
		}

		public Builder errorMessage(String errorMessage) {
			otpDialog.errorMessage = errorMessage;
			return this;
		}

		public Builder listener(Listener listener) {
			otpDialog.listener = listener;
			return this;
		}

		public Builder backpack(Bundle backpack) {
			otpDialog.backpack = backpack;
			return this;
		}

		public Builder hint(String hint) {
			otpDialog.hint = hint;
			return this;
		}

		public Builder message(String message) {
			otpDialog.message = message;
			return this;
		}

		public Builder positiveButton(String positiveButton) {
			otpDialog.positiveButton = positiveButton;
			return this;
		}

		public Builder negativeButton(String negativeButton) {
			otpDialog.negativeButton = negativeButton;
			return this;
		}


		/**
		 * Returns the dialog after init has run.
		 */
		public OtpDialog build() {
			otpDialog.hint = Utils.assign(otpDialog.hint, getString(R.string.add_text_here_text));
			otpDialog.message = Utils.assign(otpDialog.message, getString(R.string.empty));
			otpDialog.errorMessage = Utils.assign(otpDialog.errorMessage, getString(R.string.field_cannot_be_left_blank));
			otpDialog.positiveButton = Utils.assign(otpDialog.positiveButton, getString(R.string.ok_text));
			otpDialog.negativeButton = Utils.assign(otpDialog.negativeButton, getString(R.string.cancel_text));
			return otpDialog.init();
		}

		private String getString(int resId) {
			return otpDialog.activity.getString(resId);
		}
	}


	public interface Listener {
		void performNegativeAction(int purpose, Bundle backPack);

		void performPositiveAction(int purpose, Bundle backPack);

	}

	private class GenericTextWatcher implements TextWatcher {

		private EditText editText;

		private GenericTextWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing during the error flash ends it early and brings the cancel button back.
			if (btnError.getVisibility() == View.VISIBLE) {
				btnError.setVisibility(View.GONE);
				btnCancel.setVisibility(View.VISIBLE);
			}
			// When a box is emptied, focus moves to the previous box with the cursor at the end of
			// its text.
			if (s.length() == 0) {
				switch (editText.getId()) {
					case R.id.etOTP1:
						break;
					case R.id.etOTP2:
						etOTP1.requestFocus();
						etOTP1.setSelection(etOTP1.getText().length());
						break;
					case R.id.etOTP3:
						etOTP2.requestFocus();
						etOTP2.setSelection(etOTP2.getText().length());
						break;
					case R.id.etOTP4:
						etOTP3.requestFocus();
						etOTP3.setSelection(etOTP3.getText().length());
						break;
				}
			} else if (s.length() == 1) {
				// One character moves focus to the next box; the fourth box stays, and the
				// completion check below runs.
				switch (editText.getId()) {
					case R.id.etOTP1:
						etOTP2.requestFocus();
						etOTP2.setSelection(etOTP2.getText().length());
						break;
					case R.id.etOTP2:
						etOTP3.requestFocus();
						etOTP3.setSelection(etOTP3.getText().length());
						break;
					case R.id.etOTP3:
						etOTP4.requestFocus();
						etOTP4.setSelection(etOTP4.getText().length());
						break;
					case R.id.etOTP4:
						break;
				}
			} else if (s.length() > 1) {
				// Two characters mean the box already held one and another was typed; the one at
				// index 1 is kept. For example, "3" followed by a typed "7" gives "37", which
				// becomes "7". The setText re-enters this method with a length of 1, which moves
				// the focus.
				switch (editText.getId()) {
					case R.id.etOTP1:
						etOTP1.setText(String.valueOf(s.charAt(1)));
						etOTP2.requestFocus();
						etOTP2.setSelection(etOTP2.getText().length());
						break;
					case R.id.etOTP2:
						etOTP2.setText(String.valueOf(s.charAt(1)));
						etOTP3.requestFocus();
						etOTP3.setSelection(etOTP3.getText().length());
						break;
					case R.id.etOTP3:
						etOTP3.setText(String.valueOf(s.charAt(1)));
						etOTP4.requestFocus();
						etOTP4.setSelection(etOTP4.getText().length());
						break;
					case R.id.etOTP4:
						// Focus is taken before setText, so the nested call that runs the
						// completion check sees etOTP4 focused.
						etOTP4.requestFocus();
						etOTP4.setText(String.valueOf(s.charAt(1)));
						break;
				}
				// The setText above triggers a nested change that already checked completion.
				return;
			}
			// Runs on every edit that leaves a box with zero or one character, so the last box
			// filled, in any order, submits the code.
			if (isNotEmpty(etOTP1) && isNotEmpty(etOTP2) && isNotEmpty(etOTP3) && isNotEmpty(etOTP4)) {
				onOtpCompleted();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	private class GenericKeyListener implements View.OnKeyListener {

		private EditText editText;

		private GenericKeyListener(EditText editText) {
			this.editText = editText;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Handles delete in an already empty box. That key changes no text, so onTextChanged
			// does not fire and cannot move focus back.
			switch (editText.getId()) {
				case R.id.etOTP1:
					// The first box has no previous box, so it only keeps its cursor at the end.
					if (isNotEmpty(etOTP1)) {
						etOTP1.setSelection(etOTP1.getText().length());
					}
					break;
				case R.id.etOTP2:
					if (keyCode == KeyEvent.KEYCODE_DEL) {
						// Whitespace counts as empty here because of trim, unlike isNotEmpty.
						if (etOTP2.getText().toString().trim().length() == 0) {
							etOTP1.requestFocus();
							if (isNotEmpty(etOTP1)) {
								etOTP1.setSelection(etOTP1.getText().length());
							}
						}
					}
					break;
				case R.id.etOTP3:
					if (keyCode == KeyEvent.KEYCODE_DEL) {
						if (etOTP3.getText().toString().trim().length() == 0) {
							etOTP2.requestFocus();
							if (isNotEmpty(etOTP2)) {
								etOTP2.setSelection(etOTP2.getText().length());
							}
						}
					}
					break;
				case R.id.etOTP4:
					if (keyCode == KeyEvent.KEYCODE_DEL) {
						if (etOTP4.getText().toString().trim().length() == 0) {
							etOTP3.requestFocus();
							if (isNotEmpty(etOTP3)) {
								etOTP3.setSelection(etOTP3.getText().length());
							}
						}
					}
					break;
			}
			// Returning false lets the box still handle the key itself.
			return false;
		}
	}


}
