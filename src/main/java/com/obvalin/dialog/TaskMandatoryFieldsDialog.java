/*
 * Builds a modal dialog listing the mandatory parts that are still missing, each as a bulleted
 * line with its missing fields indented beneath it. A caller fills the Builder with a message,
 * items, bullets and a listener; build then resolves the message against the fields_mandatory_text
 * string and calls init, which creates the window and lays out every line once. show only displays
 * what init built, and the single action button dismisses the dialog and then calls the listener.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Lists the mandatory parts still missing before a task (or template) can go on: one bulleted line
 * per part, with its missing fields as sub-bullets beneath it.
 */
public class TaskMandatoryFieldsDialog {

    private static final String TAG = "TaskMandatoryFieldsDialog";

    private Activity activity;
    private Dialog dialog;
    private String message;
    /**
     * Item lines start with the bullet character and sub-item lines with a hyphen unless the
     * Builder sets other characters.
     */
    private char itemBullet = '\u2022', subItemBullet = '-';
    /**
     * Kept in insertion order, which is the order the lines appear in; items added after build do
     * not appear, since init lays out the lines only once.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private Listener listener;

    private static class Item {
        private final String title;
        private final String[] subItems;
        private final View.OnClickListener clickListener;

        private Item(String title, String[] subItems, View.OnClickListener clickListener) {
            this.title = title;
            this.subItems = subItems;
            this.clickListener = clickListener;
        }
    }

    /**
     * Any exception while building is logged and the same object is still returned; if the Dialog
     * itself could not be created, dialog stays null and show does nothing.
     */
    private TaskMandatoryFieldsDialog init() {
        try {
            // A translucent, title-less theme, so the dim amount and the animation style set below
            // decide how the window looks.
            dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.dialog_task_mandatory_fields);
            Window window = dialog.getWindow();
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialog;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Only the button closes it, so the listener hears of every close.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
            tvMessage.setText(message);

            LinearLayout llItems = (LinearLayout) dialog.findViewById(R.id.llItems);
            for (Item item : items) {
                // For example, the title "Address" becomes "• Address" at 16sp with no indent, and
                // its sub-item "City" becomes "- City" at 14sp indented 16dp; only the title line
                // gets the item's click listener.
                TextView tvItem = addLine(llItems, itemBullet + " " + item.title, 16, 0);
                tvItem.setOnClickListener(item.clickListener);
                // A null subItems array means the part has no field lines, only its title.
                if (item.subItems != null) {
                    for (String subItem : item.subItems) {
                        addLine(llItems, subItemBullet + " " + subItem, 14, 16);
                    }
                }
            }

            Button btnAction = (Button) dialog.findViewById(R.id.btnAction);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the listener runs, so the listener can open other UI
                    // without this dialog still on screen; the Bundle passed is always null.
                    dialog.dismiss();
                    if (listener != null)
                        listener.performPostAlertAction(null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "init: " + e.getMessage());
        }
        return this;
    }

    /**
     * Appends one line to the parent and returns it so the caller can attach a click listener;
     * both the indent and the 4dp vertical padding are converted from dp to pixels for the current
     * screen.
     */
    private TextView addLine(LinearLayout parent, String text, int textSizeSp, int indentDp) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.app_text_color));
        textView.setPadding(Utils.dpToPx(activity, indentDp), Utils.dpToPx(activity, 4), 0, Utils.dpToPx(activity, 4));
        parent.addView(textView);
        return textView;
    }

    public void show() {
        // Needs both a context and a built dialog; an exception from showing, such as when the
        // activity's window is already gone, is printed and swallowed.
        if (activity != null && dialog != null) {
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface Listener {
        void performPostAlertAction(Bundle backpack);
    }

    public static class Builder {
        private TaskMandatoryFieldsDialog dialog;

        /**
         * Each Builder owns one dialog object, and every setter writes straight into it.
         */
        public Builder(Activity activity) {
            dialog = new TaskMandatoryFieldsDialog();
            dialog.activity = activity;
        }

        public Builder message(String message) {
            dialog.message = message;
            return this;
        }

        /**
         * Adds a missing part; subItems (may be null) name the fields missing within it.
         */
        public Builder add(String item, String[] subItems, View.OnClickListener clickListener) {
            dialog.items.add(new Item(item, subItems, clickListener));
            return this;
        }

        public Builder itemBullet(char bullet) {
            dialog.itemBullet = bullet;
            return this;
        }

        public Builder subItemBullet(char bullet) {
            dialog.subItemBullet = bullet;
            return this;
        }

        public Builder listener(Listener listener) {
            dialog.listener = listener;
            return this;
        }

        public TaskMandatoryFieldsDialog build() {
            // Requires a non-null activity, because its string resources are read here before init
            // runs.
            dialog.message = Utils.assign(dialog.message, dialog.activity.getString(R.string.fields_mandatory_text));
            return dialog.init();
        }
    }
}
