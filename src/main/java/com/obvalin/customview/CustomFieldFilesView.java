package com.obvalin.customview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.database.RealmOperations;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * A custom field of the task that holds files (images or documents): the files in a row, and an
 * add button that opens the subclass's picker. Each file is uploaded through update_custom_fields,
 * or kept for the next sync when caching is on; fleet_data holds the files' URLs as a JSON list.
 */
public abstract class CustomFieldFilesView extends CustomFieldBaseView {

    /**
     * "image" or "document": names the events add_custom_field_KIND and delete_custom_field_KIND
     * and the offline action type custom_field_KIND_added.
     */
    private final String kind;
    private final int uploadFailedMessage;
    private RelativeLayout rlAdd;
    private LinearLayout llFiles;
    private RecyclerView rvFiles;
    private RecyclerView.Adapter adapter;
    private ArrayList<ImageListItem> filesList = new ArrayList<>();

    public CustomFieldFilesView(Context context, int layout, String kind, int uploadFailedMessage) {
        super(context, layout);
        this.kind = kind;
        this.uploadFailedMessage = uploadFailedMessage;
        if (activity == null)
            return;
        rlAdd = (RelativeLayout) view.findViewById(R.id.rlAddImages);
        llFiles = (LinearLayout) view.findViewById(R.id.llImages);
        rvFiles = (RecyclerView) view.findViewById(R.id.rvImages);
        rvFiles.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        rlAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
                pick();
            }
        });
    }

    /**
     * Opens the picker; its result comes back to the activity, which hands it to the view at the
     * position the picker sets.
     */
    protected abstract void pick();

    protected abstract RecyclerView.Adapter createAdapter(ArrayList<ImageListItem> filesList);

    /**
     * The caption shown with a file loaded from its URL; none by default.
     */
    protected String getCaptionOf(String url) {
        return null;
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        tvCustomFieldLabel.setText(Utils.assign(this.customField.getDisplayName(), activity.getString(R.string.custom_field_text)));

        filesList.clear();
        for (String url : readUrls(Utils.assign(Utils.assign(this.customField.getFleet_data(), this.customField.getData())))) {
            ImageListItem item = new ImageListItem(url);
            item.setServerUrl(url);
            item.setCaption(getCaptionOf(url));
            filesList.add(item);
        }
        adapter = createAdapter(filesList);
        rvFiles.setAdapter(adapter);
        refresh();

        boolean editable = task.isEditable() && !this.customField.isReadOnly();
        rlAdd.setVisibility(editable ? View.VISIBLE : View.GONE);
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

    /**
     * Adds the item for a picked file (its local path in imageUrl) and uploads it.
     */
    protected void upload(final ImageListItem item) {
        filesList.add(item);

        if (AppManager.getInstance().isCachingRequired(activity)) {
            saveOffline(item);
            return;
        }

        AppManager.getInstance().logFirebaseEvent("add_custom_field_" + kind);
        // UPLOADING keeps the task from completing and the file from being deleted until the
        // server answers.
        item.setEvent(Constants.ActionEvent.UPLOADING);
        refresh();
        RestClient.getApiInterface(activity).updateCustomFields(updateParams()
                .addFile("custom_image", new File(item.getImageUrl()))
                .add("captions", item.getCaption())
                .build().getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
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
                    saveOffline(item);
                } else {
                    filesList.remove(item);
                    refresh();
                    Utils.snackBar(activity, activity.getString(uploadFailedMessage), 0);
                }
            }
        });
    }

    /**
     * Keeps the file on the device: fleet_data lists its local path, and a pending upload is
     * queued for the next sync.
     */
    private void saveOffline(ImageListItem item) {
        item.setServerUrl(item.getImageUrl());
        item.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
        updateCustomField();
        refresh();
        RealmOperations.updateRealmDatabase(activity, task);
        RealmOperations.insertImage(activity, customField.getLabel(), "custom_field_" + kind + "_added", task.getJob_id(),
                item.getImageUrl(), "", item.getCaption());
    }

    /**
     * Removes the file at the position (the adapter has asked for confirmation). Online the file
     * stays, marked DELETING, until the server confirms.
     */
    protected void delete(int position) {
        if (position < 0 || position >= filesList.size()) {
            return;
        }
        final ImageListItem item = filesList.get(position);
        final String url = Utils.assign(item.getServerUrl(), item.getImageUrl());

        if (AppManager.getInstance().isCachingRequired(activity)) {
            deleteOffline(item, url);
            return;
        }

        AppManager.getInstance().logFirebaseEvent("delete_custom_field_" + kind);
        item.setEvent(Constants.ActionEvent.DELETING);
        refresh();
        RestClient.getApiInterface(activity).updateCustomFields(updateParams()
                .add("status", "delete")
                .add("data", url)
                .build().getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                filesList.remove(item);
                updateCustomField();
                refresh();
                RealmOperations.updateTaskIfExist(activity, task);
            }

            @Override
            public void failure(APIError error) {
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    deleteOffline(item, url);
                } else {
                    item.setEvent(Constants.ActionEvent.FAILED_TO_DELETE);
                    refresh();
                    Utils.snackBar(activity, activity.getString(R.string.failed_to_delete), 0);
                }
            }
        });
    }

    /**
     * A file still waiting to be uploaded is dropped from the queue; one already on the server is
     * queued for deletion.
     */
    private void deleteOffline(ImageListItem item, String url) {
        filesList.remove(item);
        updateCustomField();
        refresh();
        RealmOperations.updateRealmDatabase(activity, task);
        RealmOperations.deleteImage(activity, url, customField.getLabel(), "delete", task.getJob_id(), url);
    }

    /**
     * Writes the uploaded files' URLs, in list order, into fleet_data as a JSON list; no files
     * leave it empty.
     */
    private void updateCustomField() {
        ArrayList<String> urls = new ArrayList<>();
        for (ImageListItem item : filesList) {
            if (item.getServerUrl() != null) {
                urls.add(item.getServerUrl());
            }
        }
        customField.setFleet_data(urls.isEmpty() ? "" : new Gson().toJson(urls));
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
        llFiles.setVisibility(filesList.isEmpty() ? View.GONE : View.VISIBLE);
        tvRequired.setVisibility(task.isInProgress() && customField.isMandatory() && filesList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * NONE without files, the state of the first file still being processed, otherwise
     * SUCCESSFULLY_UPLOADED.
     */
    @Override
    public Constants.ActionEvent getStatus() {
        if (filesList.isEmpty()) {
            return Constants.ActionEvent.NONE;
        }
        for (ImageListItem item : filesList) {
            if (item.getEvent().isProcessing()) {
                return item.getEvent();
            }
        }
        return Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
    }
}
