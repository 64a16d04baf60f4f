/*
 * Shows a modal yes/no dialog and reports the user's choice back to a listener. Builder collects
 * the title, message, button labels, a purpose code and a Bundle. build() fills any text left
 * unset from string resources and calls init(), which creates the window and wires both buttons.
 * Each button dismisses the dialog and then calls the matching listener method with the purpose
 * code and Bundle unchanged, so one listener can tell apart several confirmations. The dialog
 * cannot be cancelled, so only the two buttons close it.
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
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

/**
 * Dialog asking the user to confirm an action, with a positive and a negative button.
 */
public class ConfirmationDialog {

    private static final String TAG = "ConfirmationDialog";

    private Activity activity;
    private Dialog optionsDialog;
    private String title, message, positiveButton, negativeButton;
    /**
     * Returned unchanged in both callbacks so the caller can tell which confirmation was answered.
     */
    private int purposeCode;
    private Listener listener;
    private Bundle backpack;

    /**
     * Initializing data
     */
    private ConfirmationDialog init() {
        try {

            optionsDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            optionsDialog.setContentView(R.layout.dialog_confirmation);
            Window mWindow = optionsDialog.getWindow();
            mWindow.getAttributes().dimAmount = 0.6f;
            mWindow.getAttributes().windowAnimations = R.style.CustomDialog;
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Together with the next line, this ignores both the back key and outside touches, so
            // the user has to pick a button.
            optionsDialog.setCancelable(false);
            optionsDialog.setCanceledOnTouchOutside(false);

            TextView tvTitle = (TextView) optionsDialog.findViewById(R.id.tvTitle);
            TextView tvMessage = (TextView) optionsDialog.findViewById(R.id.tvMessage);
            tvTitle.setText(title);
            // Only the message goes through Utils.fromHtml; the title is set as plain text.
            tvMessage.setText(Utils.fromHtml(message));

            // btnCancel carries the negative label and btnConfirm the positive one.
            Button btnNo = (Button) optionsDialog.findViewById(R.id.btnCancel);
            Button btnYes = (Button) optionsDialog.findViewById(R.id.btnConfirm);
            btnYes.setText(positiveButton);
            btnNo.setText(negativeButton);

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, so the listener may open another dialog right away.
                    optionsDialog.dismiss();
                    if (listener != null)
                        listener.performPositiveAction(purposeCode, backpack);
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsDialog.dismiss();
                    if (listener != null)
                        listener.performNegativeAction(purposeCode, backpack);
                }
            });
        } catch (Exception e) {
            // Setup errors are printed and logged but not thrown, so build still returns this
            // instance.
            e.printStackTrace();
            Log.e(TAG, "init: " + e.getMessage());
        }
        return this;
    }

    /**
     * Shows the dialog
     */
    public void show() {
        // Unlike the other dialogs here, show() is not wrapped in try, so an exception from
        // Dialog.show reaches the caller.
        if (activity != null && optionsDialog != null) {

            optionsDialog.show();
        }
    }

    /**
     * Listener to communicate with activity
     */
    public interface Listener {
        void performPositiveAction(int purposeCode, Bundle backpack);
        void performNegativeAction(int purposeCode, Bundle backpack);
    }

    /**
     * Builder to parse data from Activity to Dialog
     */
    public static class Builder {
        private ConfirmationDialog optionsDialog;

        public Builder(Activity activity) {
            optionsDialog = new ConfirmationDialog();
            optionsDialog.activity = activity;
            // An activity that implements Listener is registered automatically, and listener() can
            // replace it.
            if (activity instanceof Listener)
                optionsDialog.listener = (Listener) activity;
        }

        public Builder(Fragment fragment) {
            optionsDialog = new ConfirmationDialog();
            optionsDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener)
                optionsDialog.listener = (Listener) fragment;
        }

        public Builder purpose(int code){
            optionsDialog.purposeCode = code;
            return this;
        }

        public Builder listener(Listener listener){
            optionsDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack){
            optionsDialog.backpack = backpack;
            return this;
        }

        public Builder title(String title) {
            optionsDialog.title = title;
            return this;
        }

        public Builder message(String message) {
            optionsDialog.message = message;
            return this;
        }

        public Builder positiveButton(String positiveButton) {
            optionsDialog.positiveButton = positiveButton;
            return this;
        }
        public Builder negativeButton(String negativeButton) {
            optionsDialog.negativeButton = negativeButton;
            return this;
        }

        public ConfirmationDialog build() {
            // All four default strings are read eagerly, even when every text was already set, so
            // activity must be non-null here.
            optionsDialog.title = Utils.assign(optionsDialog.title, getString(R.string.confirmation_required_text));
            optionsDialog.message = Utils.assign(optionsDialog.message, getString(R.string.are_you_sure_text));
            optionsDialog.positiveButton = Utils.assign(optionsDialog.positiveButton, getString(R.string.yes_text));
            optionsDialog.negativeButton = Utils.assign(optionsDialog.negativeButton, getString(R.string.no_text));
            return optionsDialog.init();
        }

        /**
         * Resolves resources through the dialog's activity, which is set in the constructor.
         */
        private String getString(int resId) {
            return optionsDialog.activity.getString(resId);
        }
    }
}
