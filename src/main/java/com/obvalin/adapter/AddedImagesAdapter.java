/*
 * Shows a task's images as rounded thumbnails in a horizontal list inside TaskDetailsActivity,
 * loading URLs from the network and other paths as local files. Tapping a thumbnail opens a
 * gallery dialog at that index. Deletion is offered only while the task is not completed. It first
 * requires every image to be idle with a server id, then asks for confirmation. deleteImage
 * removes the item and its matching "image_added" history entry. It then either records the
 * deletion in Realm when caching is required, or sends it to the server and stores the outcome on
 * the item's event.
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
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.TaskHistory;
import com.obvalin.plugin.RoundedCornerTransform;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;

public class AddedImagesAdapter extends RecyclerView.Adapter<AddedImagesAdapter.ViewHolder> {
    private static final String TAG = AddedImagesAdapter.class.getSimpleName();
    /**
     * Held by reference, so removals in deleteImage also change the list the activity passed in.
     */
    private ArrayList<AddImageItem> imagesList;
    private TaskDetailsActivity activity;

    public AddedImagesAdapter(TaskDetailsActivity activity, ArrayList<AddImageItem> list) {

        this.imagesList = list;
        this.activity = activity;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    @NonNull
    @Override
    public AddedImagesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.horizontal_scroll_image_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull AddedImagesAdapter.ViewHolder holder, final int position) {
        final AddImageItem addImageItem = imagesList.get(position);
        String imagePath = addImageItem.getImage();

        // The progress overlay shows only while this item's event is UPLOADING.
        holder.rlProgressBar.setVisibility(addImageItem.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);
        if (imagePath.startsWith("https://") || addImageItem.getImage().startsWith("http://")) {
            Picasso.get().load(imagePath).transform(new RoundedCornerTransform())
                    .placeholder(R.mipmap.image_placeholder)
                    .into(holder.imgSnapshot);
        } else {
            File imgPath = new File(imagePath);
            Picasso.get().load(imgPath).transform(new RoundedCornerTransform())
                    .placeholder(R.mipmap.image_placeholder)
                    .into(holder.imgSnapshot);
        }

        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time and used as the starting index of the
                // gallery.
                viewImages(position);
            }
        });

        // The delete listener is attached only for open tasks, and the delete control is hidden
        // for completed ones below.
        if (!activity.getCurrentTask().isCompleted()) {
            holder.llDeleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkDeleteStatus(position);
                }
            });
        }
        holder.llDeleteImage.setVisibility(activity.getCurrentTask().isCompleted() ? View.GONE : View.VISIBLE);
    }


    /**
     * The loop blocks deletion unless every image is idle and has a non-empty id. The first item
     * that fails names its event: a message such as "Uploading..." becomes "Please wait: Uploading
     * is in progress...".
     */
    public void checkDeleteStatus(int position) {
        try {
            final AddImageItem item = imagesList.get(position);
            for (AddImageItem addImageItem : imagesList) {
                if (addImageItem.getEvent().isIdle() && !(addImageItem.getId().equalsIgnoreCase(""))) {
                    continue;
                } else {
                    String message = "Please wait: " + (addImageItem.getEvent().getMessage(activity).replace("...", "")) + " is in progress...";
                    Utils.snackBar(activity, message, activity.getWindow().getDecorView(), 2);
                    return;
                }
            }
            // Every event value, listed or default, falls into the same confirmation dialog.
            switch (item.getEvent()) {
                case FAILED_TO_DELETE:
                case SUCCESSFULLY_DELETED:
                case FAILED_TO_UPLOAD:
                case SUCCESSFULLY_UPLOADED:
                default:
                    new OptionsDialog.Builder(activity).message(R.string.delete_this_image_text).listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int requestCode, Bundle data) {
                            // The item is marked DELETING before deleteImage takes it out of the
                            // list.
                            item.setEvent(Constants.ActionEvent.DELETING);
                            deleteImage(position);
                        }

                        @Override
                        public void performNegativeAction(int requestCode, Bundle data)
                        {

                            /* do nothing */
                        }
                    }).build().show();
                    break;
            }
        } catch (Exception e) {
            // Any exception here, such as a bad index or a null id or event, ends in the
            // please-wait snackbar.
            e.printStackTrace();
            Utils.snackBar(activity, activity.getString(R.string.please_wait_while_image_is_uploading) + "...", activity.getWindow().getDecorView(), 2);
        }
    }

    @Override
    public int getItemCount() {
        return imagesList.size();
    }

    /**
     * Images and captions are collected in list order, so pos points to the same item in the
     * dialog.
     */
    private void viewImages(int pos) {
        ArrayList<String> imageList = new ArrayList<>();
        ArrayList<String> captionList = new ArrayList<>();
        for (AddImageItem imageItem : imagesList) {
            imageList.add(imageItem.getImage());
            captionList.add(imageItem.getCaption());
        }

        new AddImagesDialog.Builder(activity)
                .images(imageList)
                .caption(captionList)
                .title("Images")
                .position(pos)
                .build()
                .show();
    }

    private void deleteImage(final int pos) {

        try {
            final AddImageItem addImageItem = imagesList.get(pos);
            // The item leaves the list at once, before the server or Realm step, and a failure
            // later does not put it back.
            imagesList.remove(pos);
            notifyDataSetChanged();

            ArrayList<TaskHistory> taskHistoryList = activity.getCurrentTask().getTask_history();


            // Only the first "image_added" history entry with the same id is removed, and the loop
            // stops there.
            for (int i = 0; i < taskHistoryList.size(); i++) {
                if (taskHistoryList.get(i).getType().equals("image_added") && taskHistoryList.get(i).getId().equals(addImageItem.getId())) {
                    taskHistoryList.remove(i);
                    break;
                }
            }

            final String identifier = Utils.assign(addImageItem.getId());
            final String type = "image_deleted";
            // When caching is required, the task is saved to Realm and the deletion is recorded
            // there with job id and identifier. Otherwise the activity is told of the change and
            // the request is sent.
            if (AppManager.getInstance().isCachingRequired(activity)) {
                RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                Log.e(TAG, addImageItem.getImage() + "   " + activity.getCurrentTask().getJob_id() + " " + identifier);
                RealmOperations.deleteImage(activity, addImageItem.getImage(), "image_app_optional_field", type, activity.getCurrentTask().getJob_id(), identifier);
            } else {
                activity.itemAdded(type);

                // Sends the access token, the "image_deleted" type, the job id, the image
                // identifier and the current coordinates.
                CommonParams commonParams = new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(activity))
                        .add("type", type)
                        .add("job_id", activity.getCurrentTask().getJob_id())
                        .add("id", identifier)
                        .add("lat", LocationUtils.getLATITUDE(activity))
                        .add("lng", LocationUtils.getLONGITUDE(activity))
                        .build();


                Call<CommonResponse> call = RestClient.getApiInterface(activity).deleteTaskDetail(commonParams.getMap());
                call.enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse)
                    {
                        // Success and failure only set the event on the removed item object; the
                        // list is not touched again.
                        addImageItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_DELETED);
                    }

                    @Override
                    public void failure(APIError error)
                    {

                        addImageItem.setEvent(Constants.ActionEvent.FAILED_TO_DELETE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(activity, activity.getString(R.string.please_wait_while_image_is_uploading) + "...", activity.getWindow().getDecorView(), 2);
        }
    }

    /**
     * Caches the thumbnail, progress overlay and delete control so binding does not search the
     * layout each time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View snapshotView;
        private ImageView imgSnapshot;
        private RelativeLayout rlProgressBar;
        private LinearLayout llDeleteImage;

        public ViewHolder(View itemView) {
            super(itemView);
            snapshotView = itemView;
            imgSnapshot = (ImageView) snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = (RelativeLayout) snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = (LinearLayout) snapshotView.findViewById(R.id.llDeleteImage);
        }
    }
}
