/*
 * Shows a full-screen translucent dialog that pages through image entries and their captions using
 * ViewAddedImagesAdapter, and keeps the title as a "page of total" counter. Callers set fields
 * through Builder. build() resolves the title and calls init(), which creates the window once, and
 * after that the caller uses show() and dismiss(). The back row dismisses the dialog and then
 * reports purpose and backpack to the listener. Once dismissed, the dialog is cleared and cannot
 * be shown again without building a new one.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.adapter.ViewAddedImagesAdapter;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Full-screen dialog that shows a list of images with captions in a pager.
 */
public class AddImagesDialog {

    private static final String TAG = "AddImagesDialog";

    /**
     * Must be non-null. build() reads strings from it, and show, dismiss and the counter do
     * nothing without it.
     */
    private Activity activity;
    private Dialog mDialog;
    /**
     * purpose is returned untouched to the listener. currentItem is the starting page and then
     * follows the page the user selects.
     */
    private int purpose, currentItem;
    private String title;
    private RelativeLayout rlActionBar;
    private TextView tvTitle;
    private Listener listener;
    private Bundle backpack;
    /**
     * Starts empty, so the counter reads "of 0" when images() is never called. images(null)
     * replaces it with null.
     */
    private ArrayList<String> imagesList = new ArrayList<>() ;
    private ArrayList<String> captionList ;

    /**
     * Initializing data
     */
    private AddImagesDialog init() {
        // Any setup exception is logged and swallowed, so init still returns this. mDialog may be
        // null or only partly wired, and show() only checks for null.
        try {

            mDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            mDialog.setContentView(R.layout.dialog_view_images);
            Window mWindow = mDialog.getWindow();
            mWindow.getAttributes().dimAmount = 0.6f;
            mWindow.getAttributes().windowAnimations = R.style.CustomDialog;
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            mDialog.setCancelable(true);

            tvTitle = (TextView) mDialog.findViewById(R.id.tvTitle);
            tvTitle.setText(title);
            rlActionBar =(RelativeLayout)mDialog.findViewById(R.id.rlActionBar);
            // Dismisses before it notifies, so the listener sees the dialog already closed.
            mDialog.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null)
                        listener.onBackPressed(purpose, backpack);
                }
            });

            // Overwrites the title set just above with the counter for the starting page whenever
            // activity is non-null.
            inflateIndicators(currentItem);

            ViewPager vpImages = (ViewPager) mDialog.findViewById(R.id.vpImages);
            vpImages.setAdapter(new ViewAddedImagesAdapter(activity, imagesList,captionList));
            // Jumps to the requested start page. ViewPager clamps an index that is out of range.
            vpImages.setCurrentItem(currentItem);
            vpImages.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Keeps the counter and currentItem in step with the visible page.
                    inflateIndicators(position);
                    currentItem = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }

            });

        } catch (Exception e) {
            Log.e(TAG, "init(): " + e);
        }
        return this;
    }

    /**
     * Shows the current page position in the title
     * @param position
     */
    private void inflateIndicators(int position) {

        if(activity != null){
            // For example, position 2 with 5 images gives "3", the of_text string and "5", joined
            // by single spaces.
            String pages = (position+1)+" " +activity.getString(R.string.of_text)+" "+imagesList.size();
            tvTitle.setText(pages);
        }
    }

    /**
     * Shows the dialog
     */
    public void show() {
        if (activity != null && mDialog != null) {

            try {
                mDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismisses the dialog
     */
    public void dismiss() {
        // Acts only while the dialog is showing. Clearing mDialog afterwards makes later show()
        // calls do nothing.
        if (activity != null && mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
                mDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set header visibility of the dialog
     * @param isHide
     */
    public void setHeaderVisibility(boolean isHide){
        // false flips the current state (VISIBLE becomes GONE and GONE becomes VISIBLE), while
        // true always hides the bar. rlActionBar is null if init failed.
        if(!isHide){
            rlActionBar.setVisibility(rlActionBar.getVisibility() == View.VISIBLE ? View.GONE: View.VISIBLE);
        }else {
            rlActionBar.setVisibility(isHide ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Listener to communicate with activity
     */
    public interface Listener {
        void onBackPressed(int purpose, Bundle backpack);
    }

    /**
     * Builder to parse data from Activity to Dialog
     */
    public static class Builder {
        private AddImagesDialog viewImagesDialog;

        /**
         * An activity that implements Listener is registered on its own. A later listener() call
         * replaces it, because the last assignment wins.
         */
        public Builder(Activity activity) {
            viewImagesDialog = new AddImagesDialog();
            viewImagesDialog.activity = activity;
            if (activity instanceof Listener)
                viewImagesDialog.listener = (Listener) activity;
        }

        public Builder(Fragment fragment) {
            viewImagesDialog = new AddImagesDialog();
            // getActivity() is null for a fragment that is not attached, and build() would then
            // fail when it calls getString.
            viewImagesDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener)
                viewImagesDialog.listener = (Listener) fragment;
        }

        public Builder title(String title) {
            viewImagesDialog.title = title;
            return this;
        }

        public Builder purpose(int purpose) {
            viewImagesDialog.purpose = purpose;
            return this;
        }

        public Builder position(int position) {
            viewImagesDialog.currentItem = position;
            return this;
        }

        public Builder listener(Listener listener){
            viewImagesDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack){
            viewImagesDialog.backpack = backpack;
            return this;
        }

        public AddImagesDialog build() {
            // The string resource is resolved eagerly even when a title was set, and Utils.assign
            // picks the final title from the two.
            viewImagesDialog.title = Utils.assign(viewImagesDialog.title, viewImagesDialog.activity.getString(R.string.view_images_text));
            // init reads the fields once, so every setter must be called before build. Later
            // setter calls do not reach the views.
            return viewImagesDialog.init();
        }

        public Builder images(ArrayList<String> templateImages) {
            viewImagesDialog.imagesList = templateImages;
            return this;
        }

        public Builder caption(ArrayList<String> templateList) {
            viewImagesDialog.captionList = templateList;
            return this;
        }
    }
}
