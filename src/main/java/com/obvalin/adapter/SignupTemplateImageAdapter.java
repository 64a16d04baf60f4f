/*
 * Shows the images attached to one signup custom field as a horizontal list of rounded thumbnails,
 * each with an upload progress overlay and a delete control. Binding chooses a remote or local
 * load by the URL's prefix. Tapping a thumbnail opens AddImagesDialog over every item's URL at
 * that index. Tapping delete first checks that the item is idle, then asks for confirmation. It
 * then tells the VerificationActivity which field to act on and passes it the image position to
 * delete.
 */
package com.obvalin.adapter;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.plugin.RoundedCornerTransform;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * <h1>SignupTemplateImageAdapter</h1>
 * <p>This adapter is used to show image in the signup screen.</p>
 */

public class SignupTemplateImageAdapter extends RecyclerView.Adapter<SignupTemplateImageAdapter.ViewHolder> {

    /**
     * Backing list held by reference from the caller. Its order is the position order used by
     * binding, the viewer dialog and deletion.
     */
    private ArrayList<ImageListItem> imagesList;
    private VerificationActivity activity;
    /**
     * May be null: binding then treats the field as editable and shows the delete control.
     */
    private final CustomField customField;

    /**
     * The Constructor.
     *
     * @param activity    the activity
     * @param imagesList  the images list
     * @param customField the custom field the images belong to
     */
    public SignupTemplateImageAdapter(VerificationActivity activity, @NonNull ArrayList<ImageListItem> imagesList , CustomField customField) {
        this.imagesList = imagesList;
        this.activity = activity;
        this.customField = customField;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_image_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ImageListItem imageListItem = imagesList.get(position);
        String imageUrl = imageListItem.getImageUrl();
        // The overlay is visible only while the item's event is UPLOADING. It is set in both
        // directions so a recycled row does not keep a previous item's overlay.
        holder.rlProgressBar.setVisibility(imageListItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);

        if (imageUrl.startsWith("https://") || imageUrl.startsWith("http://")) {
            Picasso.get()
                    .load(imageUrl)
                    .transform(new RoundedCornerTransform())
                    .placeholder(R.mipmap.image_placeholder)
                    .into(holder.imgSnapshot);
        } else {
            // Local image file
            Picasso.get()
                    .load(new File(imageUrl))
                    .transform(new RoundedCornerTransform())
                    .placeholder(R.mipmap.image_placeholder)
                    .into(holder.imgSnapshot);
        }
        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time to open the viewer at that index.
                viewImages(position);
            }
        });

        // Both branches set visibility so a recycled row never keeps the previous field's delete
        // state. The click listener below is still attached when the control is hidden.
        if(customField != null && customField.isReadOnly()) {
            holder.llDeleteImage.setVisibility(View.GONE);
        } else {
            holder.llDeleteImage.setVisibility(View.VISIBLE);
        }

        holder.llDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkDeleteStatus(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    /**
     * <p>This method is used for view the images.</p>
     *
     * @param position the position
     */
    private void viewImages(int position) {
        // Builds a new URL list in adapter order so the dialog's index lines up with the clicked
        // position. The local name shadows the field, hence the explicit this on the next line.
        ArrayList<String> imagesList = new ArrayList<>();
        for (ImageListItem imageListItem : this.imagesList) {
            imagesList.add(imageListItem.getImageUrl());
        }

        new AddImagesDialog.Builder(activity)
                .images(imagesList)
                .title("Images")
                .position(position)
                .build()
                .show();
    }

    /**
     * The type View holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View snapshotView;
        private ImageView imgSnapshot;
        private RelativeLayout rlProgressBar;
        private LinearLayout llDeleteImage;

        /**
         * Instantiates a new View holder.
         *
         * @param itemView the item view
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.snapshotView = itemView;
            imgSnapshot = (ImageView) snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = (RelativeLayout) snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = (LinearLayout)snapshotView.findViewById(R.id.llDeleteImage);
        }
    }

    /**
     * Refuses deletion while the item's event is not idle. It reports the event's message with
     * every "..." removed, so a message "Uploading..." becomes "Please wait: Uploading is in
     * progress...".
     */
    public void checkDeleteStatus(final int position) {

        ImageListItem imageListItem = imagesList.get(position);
        if (!imageListItem.getEvent().isIdle()) {
            String action = imageListItem.getEvent().getMessage(activity);
            action = action.replace("...", "");
            String message = "Please wait: " + action + " is in progress...";
            Utils.snackBar(activity, message, 2);
            return;
        }
        new OptionsDialog.Builder(activity)
                .message(R.string.delete_this_image_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogId, Bundle bundle) {
                        // The field index must be set on the activity before
                        // deleteCustomFieldImage, which receives only the image position. indexOf
                        // yields -1 when the field is not in the signup template.
                        activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField));
                        activity.deleteCustomFieldImage(position);
                    }

                    @Override
                    public void performNegativeAction(int dialogId, Bundle bundle) {
                    }
                })
                .build()
                .show();
    }
}
