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
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;
import com.obvalin.plugin.RoundedCornerTransform;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

public class CustomFieldImageAdapter extends RecyclerView.Adapter<CustomFieldImageAdapter.ViewHolder> {
    private String TAG = CustomFieldImageAdapter.class.getName();
    private TaskDetailsActivity activity;
    private Task task;
    /**
     * Kept by reference, not copied, so every bind, count and click reads the caller's current
     * list.
     */
    private ArrayList<ImageListItem> imagesList;
    /**
     * Its index in the task's custom field list is stored on the activity before each delete.
     */
    private final CustomField customField;

    public CustomFieldImageAdapter(TaskDetailsActivity activity, @NonNull ArrayList<ImageListItem> imagesList, CustomField customField) {
        this.imagesList = imagesList;
        this.activity = activity;
        // The task is cached once, so whether the delete control appears depends on this task's
        // completed state.
        this.task = activity.getCurrentTask();
        this.customField = customField;
        DisplayMetrics lDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(lDisplayMetrics);
    }


    @Override
    public CustomFieldImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_image_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomFieldImageAdapter.ViewHolder holder, final int position) {

        final ImageListItem imageItem = imagesList.get(position);
        /** Image URL**/
        String thumbnailImageUrl = imageItem.getImageUrl();
        // Only the UPLOADING event shows the spinner; every other event hides it.
        holder.rlProgressBar.setVisibility((imageItem.getEvent() == Constants.ActionEvent.UPLOADING) ? View.VISIBLE : View.GONE);
        // The thumbnail URL must not be null here, since startsWith is called on it directly.
        if (thumbnailImageUrl.startsWith("https://") || thumbnailImageUrl.startsWith("http://")) {
            Picasso.get().load(thumbnailImageUrl).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(holder.imgSnapshot);
        } else {
            // A non-http string is treated as a path on the device and loaded as a file.
            Picasso.get().load(new File(thumbnailImageUrl)).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(holder.imgSnapshot);
        }
        /** SetOnClick on Image**/
        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped position becomes the gallery's starting index because the lists below
                // keep the adapter's order.
                viewImages(position);
            }
        });

        // The delete control is wired and shown here only for tasks that are not completed.
        if (!task.isCompleted()) {
            holder.llDeleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkDeleteStatus(position);
                }
            });
            holder.llDeleteImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    /**
     * The URL and caption lists are filled in step, so entry i of each describes the same image.
     */
    private void viewImages(int position) {
        ArrayList<String> imageUrlList = new ArrayList<>();
        ArrayList<String> captionsList = new ArrayList<>();
        for (ImageListItem imageListItem : imagesList) {
            imageUrlList.add(imageListItem.getImageUrl());
            captionsList.add(imageListItem.getCaption());
        }
        AddImagesDialog dialog = new AddImagesDialog.Builder(activity)
                .images(imageUrlList)
                .caption(captionsList)
                .title("Images")
                .position(position)
                .build();
        dialog.show();
    }

    public void checkDeleteStatus(final int position) {
        ImageListItem imageListItem = imagesList.get(position);
        // A busy item cannot be deleted. Its event message, with the dots removed, is shown in a
        // "Please wait" snackbar.
        if (!imageListItem.getEvent().isIdle()) {
            String event = imageListItem.getEvent().getMessage(activity);
            event = event.replace("...", "");
            Utils.snackBar(activity, "Please wait: " + event + " is in progress...", activity.getWindow().getDecorView(), 2);
        } else {
            new OptionsDialog.Builder(activity)
                    .message(R.string.delete_this_image_text)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle backpack) {
                            // indexOf gives -1 if the field is no longer among the task's custom
                            // fields. The index is stored before the delete so the activity sees
                            // it with the position.
                            activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
                            Log.e(TAG, "Position :: " + position);
                            activity.deleteCustomFieldImage(position);
                        }

                        @Override
                        public void performNegativeAction(int purpose, Bundle backpack) {

                        }

                    })
                    .build()
                    .show();
        }
    }

    /**
     * Holder Class for Views
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View snapshotView;
        private ImageView imgSnapshot;
        private LinearLayout llDeleteImage;
        private RelativeLayout rlProgressBar;

        /**
         * Child views are found once here and reused on every bind.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            snapshotView = itemView;
            imgSnapshot = (ImageView) snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = (RelativeLayout) snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = (LinearLayout) snapshotView.findViewById(R.id.llDeleteImage);
        }
    }

}
