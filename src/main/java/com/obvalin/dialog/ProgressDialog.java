package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

import com.obvalin.R;

import java.lang.ref.WeakReference;

/**
 * The app's single blocking "please wait" dialog, shown while a request is in flight; one at a
 * time across the app.
 */
public class ProgressDialog {

    private static Dialog progressDialog;
    private static WeakReference<Activity> owner;

    /**
     * Does nothing while this activity's progress dialog is already on screen or when the
     * activity is going away; one left over from another activity is replaced.
     */
    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (progressDialog != null && progressDialog.isShowing() && owner != null && owner.get() == activity) return;
        dismiss();
        try {
            owner = new WeakReference<>(activity);
            progressDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            progressDialog.setContentView(R.layout.dialog_progress);
            Window window = progressDialog.getWindow();
            window.getAttributes().dimAmount = 0.4f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog = null;
        }
    }

    public static void dismiss() {
        if (progressDialog == null) return;
        try {
            if (progressDialog.isShowing()) progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }
}
