/*
 * Builds a two-button confirmation dialog: the Builder fills in texts, a purpose code and a
 * listener, and build() gives defaults to any unset text before calling init() to create the
 * Android Dialog. Back presses and outside touches are ignored, so the dialog ends through one of
 * its two buttons, each of which dismisses it and then calls the matching listener method with the
 * same purpose code and a null bundle. Only show() is offered on the dialog itself, so closing
 * happens through the buttons.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

/**
 * Dialog offering a choice between a positive and a negative button; each closes it and tells the
 * listener which one was picked.
 */
public class OptionsDialog {

    private static final String TAG = "OptionsDialog";

    private Activity activity;
    private Dialog optionsDialog;
    private int purposeCode;
    private String title, message, positiveButton, negativeButton;
    private Listener listener;

    private OptionsDialog init() {
        try {
            // The translucent no-title theme lets dialog_options draw its own card, with the
            // activity behind dimmed by 0.6 through FLAG_DIM_BEHIND.
            optionsDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            optionsDialog.setContentView(R.layout.dialog_options);
            Window window = optionsDialog.getWindow();
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialog;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // With both off, the user must pick one of the two buttons to leave the dialog.
            optionsDialog.setCancelable(false);
            optionsDialog.setCanceledOnTouchOutside(false);

            TextView tvTitle = (TextView) optionsDialog.findViewById(R.id.tvTitle);
            TextView tvMessage = (TextView) optionsDialog.findViewById(R.id.tvMessage);
            Button btnPositive = (Button) optionsDialog.findViewById(R.id.btnPositive);
            Button btnNegative = (Button) optionsDialog.findViewById(R.id.btnNegative);

            // Unlike AlertDialog there is no null test, so this relies on build() having filled
            // the title before init() runs.
            if (!title.isEmpty()) {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            }
            tvMessage.setText(Utils.fromHtml(message));
            btnPositive.setText(positiveButton);
            btnNegative.setText(negativeButton);

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed first so the listener can open another dialog.
                    optionsDialog.dismiss();
                    // Without a listener the buttons only close the dialog.
                    if (listener != null)
                        listener.performPositiveAction(purposeCode, null);
                }
            });

            // Mirrors the positive button; both report the same purposeCode, so the listener
            // decides by code and by which method is called.
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsDialog.dismiss();
                    if (listener != null)
                        listener.performNegativeAction(purposeCode, null);
                }
            });
        } catch (Exception e) {
            // A failure while building is only logged and init still returns this; if the Dialog
            // was never created, show() does nothing.
            e.printStackTrace();
            Log.e(TAG, "init: " + e.getMessage());
        }
        return this;
    }

    public void show() {
        // There is no isShowing check, so a second call shows the same Dialog again.
        if (activity != null && optionsDialog != null) {
            try {
                optionsDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both methods receive the Builder's purpose code, letting one listener, often the Activity,
     * serve several dialogs; backpack is always null from this class.
     */
    public interface Listener {
        void performPositiveAction(int purposeCode, Bundle backpack);

        void performNegativeAction(int purposeCode, Bundle backpack);
    }

    public static class Builder {
        private OptionsDialog optionsDialog;

        /**
         * An Activity that implements Listener is picked up automatically; listener() can replace
         * it later.
         */
        public Builder(Activity activity) {
            optionsDialog = new OptionsDialog();
            optionsDialog.activity = activity;
            if (activity instanceof Listener)
                optionsDialog.listener = (Listener) activity;
        }

        /**
         * Unset, the purpose code stays at the int default 0, which listeners see as that value.
         */
        public Builder purpose(int purposeCode) {
            optionsDialog.purposeCode = purposeCode;
            return this;
        }

        public Builder listener(Listener listener) {
            optionsDialog.listener = listener;
            return this;
        }

        public Builder title(String title) {
            optionsDialog.title = title;
            return this;
        }

        public Builder message(int resId) {
            return message(getString(resId));
        }

        public Builder message(String message) {
            optionsDialog.message = message;
            return this;
        }

        /**
         * Resource overloads look up the text at once through the Builder's activity.
         */
        public Builder positiveButton(int resId) {
            return positiveButton(getString(resId));
        }

        public Builder positiveButton(String positiveButton) {
            optionsDialog.positiveButton = positiveButton;
            return this;
        }

        public Builder negativeButton(int resId) {
            return negativeButton(getString(resId));
        }

        public Builder negativeButton(String negativeButton) {
            optionsDialog.negativeButton = negativeButton;
            return this;
        }

        /**
         * Unset texts fall back to resource defaults: no title, "are you sure", yes and no.
         */
        public OptionsDialog build() {
            optionsDialog.title = Utils.assign(optionsDialog.title, getString(R.string.empty));
            optionsDialog.message = Utils.assign(optionsDialog.message, getString(R.string.are_you_sure_text));
            optionsDialog.positiveButton = Utils.assign(optionsDialog.positiveButton, getString(R.string.yes_text));
            optionsDialog.negativeButton = Utils.assign(optionsDialog.negativeButton, getString(R.string.no_text));
            // init() works on the same OptionsDialog the Builder filled, so a second build()
            // re-applies defaults and creates a new Dialog on that object.
            return optionsDialog.init();
        }

        /**
         * A null activity makes this throw, so build() and every resource overload need a non-null
         * activity.
         */
        private String getString(int resId) {
            return optionsDialog.activity.getString(resId);
        }
    }
}
