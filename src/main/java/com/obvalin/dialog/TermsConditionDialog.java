/*
 * Builds a translucent, non-cancelable dialog in which the user must tick a checkbox to accept
 * terms before the action button lets them continue. The Builder gathers the title, texts, terms
 * URL, an int purpose and a Bundle, applies defaults in build(), and then init() inflates the
 * layout and wires the click handlers. The checkbox state lives in the image view's tag, which
 * both the checkbox row and the action button read. Tapping the message opens a web view screen
 * for the terms URL. A confirmed tap dismisses the dialog and hands the purpose and bundle to the
 * listener.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.DynamicSideMenuWebView;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class TermsConditionDialog {

    private static final String TAG = TermsConditionDialog.class.getSimpleName();
    /**
     * Opaque code returned to the listener so one callback can tell which dialog finished.
     */
    private int purpose;
    private Listener listener;
    private String title;
    private Activity activity;
    /**
     * Handed back to the listener unchanged.
     */
    private Bundle backpack;
    private String message, actionButton,termsUrl;

    private Dialog alertDialog;
    private TextView tvMessage;
    private AppCompatImageView vCheckbox;
    private LinearLayout llCheckbox;

    public static class Builder {

        private TermsConditionDialog alertDialog;

        /**
         * An activity that implements Listener becomes the default listener, and a later
         * listener() call replaces it.
         */
        public Builder(@NonNull Activity activity) {
            this.alertDialog = new TermsConditionDialog();
            alertDialog.activity = activity;
            if (activity instanceof Listener) {
                alertDialog.listener = (Listener) activity;
            }
        }

        /**
         * The fragment's host activity supplies the context and strings, while the fragment itself
         * receives the callback if it implements Listener.
         */
        public Builder(@NonNull Fragment fragment) {
            this.alertDialog = new TermsConditionDialog();
            alertDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener) {
                alertDialog.listener = (Listener) fragment;
            }
        }

        public Builder purpose(int purpose) {
            alertDialog.purpose = purpose;
            return this;
        }

        public Builder listener(TermsConditionDialog.Listener listener) {
            alertDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack) {
            alertDialog.backpack = backpack;
            return this;
        }

        /**
         * Resource overloads resolve through the activity, which both constructors set before any
         * setter can run.
         */
        public Builder title(@StringRes int title) {
            return title(alertDialog.activity.getString(title));
        }

        public Builder title(String title) {
            alertDialog.title = title;
            return this;
        }

        public Builder message(@StringRes int message) {
            return message(alertDialog.activity.getString(message));
        }

        public Builder message(String message) {
            alertDialog.message = message;
            return this;
        }
        public Builder termUrl(String termsUrl) {
            alertDialog.termsUrl = termsUrl;
            return this;
        }

        public Builder button(@StringRes int button) {
            return button(alertDialog.activity.getString(button));
        }

        public Builder button(String button) {
            alertDialog.actionButton = button;
            return this;
        }

        /**
         * init() applies the fields to the views here, so setters called after build() no longer
         * affect what is shown.
         */
        public TermsConditionDialog build() {

            alertDialog.message = Utils.assign(alertDialog.message, getString(R.string.message));
            alertDialog.actionButton = Utils.assign(alertDialog.actionButton, getString(R.string.ok_text));

            return alertDialog.init();
        }

        private String getString(@StringRes int id) {
            return alertDialog.activity.getString(id);
        }
    }

    /**
     * Any exception during setup is printed and this is still returned, so show() may do nothing
     * if the Dialog was never created.
     */
    private TermsConditionDialog init() {

        try {
            alertDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            alertDialog.setContentView(R.layout.dialog_terms_condition);
            Window window = alertDialog.getWindow();
            // With FLAG_DIM_BEHIND, the content behind the dialog is darkened by a factor of 0.6.
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialog;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Back presses and outside touches are ignored, so the dialog closes only through a
            // confirmed action tap or dismiss().
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);

            TextView titleView = alertDialog.findViewById(R.id.tvTitle);
            tvMessage = alertDialog.findViewById(R.id.tvMessage);
            Button actionBtn = alertDialog.findViewById(R.id.btnAction);
            vCheckbox = alertDialog.findViewById(R.id.vCheckbox);
            llCheckbox = alertDialog.findViewById(R.id.llCheckbox);
            // The tag holds the drawable currently shown, i.e. the checkbox state
            vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);

            // The title view is changed only when a title was given, and otherwise it keeps the
            // visibility set in the layout.
            if (title != null) {
                titleView.setText(title);
                titleView.setTextAppearance(activity, R.style.CustomTextAppearance_Bold);
                titleView.setVisibility(View.VISIBLE);
            }
            actionBtn.setTextColor(ContextCompat.getColor(activity, R.color.slide_color12));
            llCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds a boxed resource id, so equals() compares values. The row
                    // flips between the checked and unchecked states.
                    if(vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)){
                        vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
                        vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
                    }else{
                        vCheckbox.setTag(R.drawable.custom_field_check_icon);
                        vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
                    }
                }
            });

            setMessage();

            actionBtn.setText(actionButton);
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the listener runs, so the callback can safely
                    // open another dialog or screen.
                    if(vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)){
                        alertDialog.dismiss();
                        if (listener != null) {
                            listener.performPostAlertAction(purpose, backpack);
                        }
                    }else{
                        // Only the background changes and the tag stays unchecked, so the error
                        // icon is purely visual and the next tap on the row sets it checked.
                        vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_error_icon);
                            }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    private void setMessage() {
        // The whole message is clickable, not just the coloured phrase. Request code 539 is passed
        // with the bundle, and termsUrl is null if termUrl() was never called.
        tvMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("url_webview", termsUrl);
                bundle.putString("header_webview", activity.getString(R.string.terms_and_conditions));
                Transition.transitForResult(activity, DynamicSideMenuWebView.class,539,bundle);
            }
        });
        // The span colours the full terms phrase with the same colour as the action button.
        Spannable wordToSpan = new SpannableString(activity.getString(R.string.terms_and_conditions));
        wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity,R.color.slide_color12)), 0, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // setText clears earlier content before the two appends. The result is i_agree + coloured
        // phrase + of_use_text, and append keeps the span.
        tvMessage.setText(activity.getString(R.string.i_agree));
        tvMessage.append(wordToSpan);
        tvMessage.append(activity.getString(R.string.of_use_text));
    }

    public void show() {
        if (activity != null && alertDialog != null) {
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only while the dialog is showing. The reference is then nulled, so later show() calls
     * do nothing and isShowing() returns false.
     */
    public void dismiss() {
        if (activity != null && alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
                alertDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the activity or dialog is missing, or when the check throws.
     */
    public boolean isShowing() {
        if (activity != null && alertDialog != null) {
            try {
                return alertDialog.isShowing();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public interface Listener {
        /**
         * Receives the purpose and bundle given to the Builder after the user has accepted the
         * terms.
         */
        void performPostAlertAction(int purpose, Bundle backpack);
    }
}
