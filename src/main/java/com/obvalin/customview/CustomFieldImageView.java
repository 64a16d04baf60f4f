package com.obvalin.customview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.adapter.CustomFieldImageAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Caption;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows an image custom field of the task: its images in a row, and an add button that picks one
 * from the camera (result 512) or the gallery (513), optionally captioned (541). Each image is
 * uploaded through update_custom_fields, or kept for the next sync when caching is on; fleet_data
 * holds the images' URLs as a JSON list.
 */
public class CustomFieldImageView implements CustomField.Listener {

    private final String TAG = CustomFieldImageView.class.getSimpleName();
    private TaskDetailsActivity activity;
    private View view;
    private Task task;
    private CustomField customField;
    private TextView tvCustomFieldLabel;
    private TextView tvRequired;
    private RelativeLayout rlAddImages;
    private LinearLayout llImages;
    private RecyclerView rvAddedImages;
    private CustomFieldImageAdapter customFieldImageAdapter;
    private ArrayList<ImageListItem> imagesList = new ArrayList<>();

    public ImageUtils imageUtils;

    public CustomFieldImageView(Context context) {
        activity = (TaskDetailsActivity) context;
        if (activity == null)
            return;
        task = activity.getCurrentTask();
        view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_custom_field_image, null);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = (TextView) view.findViewById(R.id.tvRequired);
        rlAddImages = (RelativeLayout) view.findViewById(R.id.rlAddImages);
        llImages = (LinearLayout) view.findViewById(R.id.llImages);
        rvAddedImages = (RecyclerView) view.findViewById(R.id.rvImages);
        rvAddedImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        imageUtils = new ImageUtils(activity);

        rlAddImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field's index tells the activity which view the picked image belongs to.
                activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
                imageUtils.pickImage(512, 513, customField.getAttribute());
            }
        });
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        tvCustomFieldLabel.setText(Utils.assign(this.customField.getDisplayName(), activity.getString(R.string.custom_field_text)));

        imagesList.clear();
        for (String url : readUrls(Utils.assign(Utils.assign(this.customField.getFleet_data(), this.customField.getData())))) {
            ImageListItem item = new ImageListItem(url);
            item.setServerUrl(url);
            item.setCaption(getCaptionOf(url));
            imagesList.add(item);
        }
        customFieldImageAdapter = new CustomFieldImageAdapter(activity, imagesList, this.customField);
        rvAddedImages.setAdapter(customFieldImageAdapter);
        refresh();

        boolean editable = task.isEditable() && !this.customField.isReadOnly();
        rlAddImages.setVisibility(editable ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * fleet_data is a JSON list of URLs; a plain value that is not a list counts as one URL.
     */
    private ArrayList<String> readUrls(String value) {
        ArrayList<String> urls = new ArrayList<>();
        if (value.isEmpty()) {
            return urls;
        }
        try {
            ArrayList<String> list = new Gson().fromJson(value, new TypeToken<ArrayList<String>>() {
            }.getType());
            if (list != null) {
                for (String url : list) {
                    if (url != null && !url.isEmpty()) {
                        urls.add(url);
                    }
                }
            }
        } catch (Exception e) {
            urls.add(value);
        }
        return urls;
    }

    private String getCaptionOf(String url) {
        if (customField.getCaption() != null) {
            for (Caption caption : customField.getCaption()) {
                if (url.equals(caption.getImage_url())) {
                    return caption.getCaption_data();
                }
            }
        }
        return "";
    }

    /**
     * Called with the picked image (results 512 and 513); with captions on, the caption screen
     * opens first and its result (541) comes back to uploadCustomFieldImage.
     */
    public void compressAndSaveImageBitmap() {
        String filePath = imageUtils.compressImage();
        Log.e(TAG, "Image Path: " + filePath);
        if (filePath == null) {
            Utils.snackBar(activity, activity.getString(R.string.could_not_read_from_source_text), 0);
            return;
        }
        if (task.hasImagesCaption()) {
            activity.openAddCaptionsActivity(filePath, 541);
        } else {
            uploadCustomFieldImage(filePath, "");
        }
    }

    public void uploadCustomFieldImage(final String imagePath, final String caption) {
        final ImageListItem item = new ImageListItem(imagePath);
        item.setCaption(Utils.assign(caption));
        imagesList.add(item);

        if (AppManager.getInstance().isCachingRequired(activity)) {
            saveImageOffline(item);
            return;
        }

        AppManager.getInstance().logFirebaseEvent("add_custom_field_image");
        // UPLOADING keeps the task from completing and the image from being deleted until the
        // server answers.
        item.setEvent(Constants.ActionEvent.UPLOADING);
        refresh();
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("job_id", task.getJob_id())
                .addFile("custom_image", new File(imagePath))
                .add("captions", item.getCaption())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();
        RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                item.setServerUrl(commonResponse.getData());
                item.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                customField.setNeedsUpdate(false);
                updateCustomField();
                refresh();
                RealmOperations.updateTaskIfExist(activity, task);
            }

            @Override
            public void failure(APIError error) {
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    saveImageOffline(item);
                } else {
                    imagesList.remove(item);
                    refresh();
                    Utils.snackBar(activity, activity.getString(R.string.failed_to_upload_image), 0);
                }
            }
        });
    }

    /**
     * Keeps the image on the device: fleet_data lists its local path, and a pending upload is
     * queued for the next sync.
     */
    private void saveImageOffline(ImageListItem item) {
        item.setServerUrl(item.getImageUrl());
        item.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
        updateCustomField();
        refresh();
        RealmOperations.updateRealmDatabase(activity, task);
        RealmOperations.insertImage(activity, customField.getLabel(), "custom_field_image_added", task.getJob_id(),
                item.getImageUrl(), "", item.getCaption());
    }

    /**
     * Removes the image at the position (the adapter has asked for confirmation). Online the image
     * stays, marked DELETING, until the server confirms.
     */
    public void deleteImage(int position) {
        if (position < 0 || position >= imagesList.size()) {
            return;
        }
        final ImageListItem item = imagesList.get(position);
        final String url = Utils.assign(item.getServerUrl(), item.getImageUrl());

        if (AppManager.getInstance().isCachingRequired(activity)) {
            deleteImageOffline(item, url);
            return;
        }

        AppManager.getInstance().logFirebaseEvent("delete_custom_field_image");
        item.setEvent(Constants.ActionEvent.DELETING);
        refresh();
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("job_id", task.getJob_id())
                .add("status", "delete")
                .add("data", url)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();
        RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                imagesList.remove(item);
                updateCustomField();
                refresh();
                RealmOperations.updateTaskIfExist(activity, task);
            }

            @Override
            public void failure(APIError error) {
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    deleteImageOffline(item, url);
                } else {
                    item.setEvent(Constants.ActionEvent.FAILED_TO_DELETE);
                    refresh();
                    Utils.snackBar(activity, activity.getString(R.string.failed_to_delete), 0);
                }
            }
        });
    }

    /**
     * An image still waiting to be uploaded is dropped from the queue; one already on the server
     * is queued for deletion.
     */
    private void deleteImageOffline(ImageListItem item, String url) {
        imagesList.remove(item);
        updateCustomField();
        refresh();
        RealmOperations.updateRealmDatabase(activity, task);
        RealmOperations.deleteImage(activity, url, customField.getLabel(), "delete", task.getJob_id(), url);
    }

    /**
     * Writes the uploaded images' URLs, in list order, into fleet_data as a JSON list; no images
     * leave it empty.
     */
    private void updateCustomField() {
        ArrayList<String> urls = new ArrayList<>();
        for (ImageListItem item : imagesList) {
            if (item.getServerUrl() != null) {
                urls.add(item.getServerUrl());
            }
        }
        customField.setFleet_data(urls.isEmpty() ? "" : new Gson().toJson(urls));
    }

    private void refresh() {
        customFieldImageAdapter.notifyDataSetChanged();
        llImages.setVisibility(imagesList.isEmpty() ? View.GONE : View.VISIBLE);
        tvRequired.setVisibility(task.isInProgress() && customField.isMandatory() && imagesList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * NONE without images, the state of the first image still being processed, otherwise
     * SUCCESSFULLY_UPLOADED.
     */
    @Override
    public Constants.ActionEvent getStatus() {
        if (imagesList.isEmpty()) {
            return Constants.ActionEvent.NONE;
        }
        for (ImageListItem item : imagesList) {
            if (item.getEvent().isProcessing()) {
                return item.getEvent();
            }
        }
        return Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public Object getView() {
        return this;
    }
}
