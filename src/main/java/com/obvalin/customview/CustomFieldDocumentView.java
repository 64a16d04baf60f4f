package com.obvalin.customview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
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
import com.obvalin.adapter.CustomFieldDocumentAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a document custom field of the task: its documents in a row, and an add button that opens
 * the system file picker (result 546, which the activity checks for a supported type). Each
 * document is uploaded through update_custom_fields, or kept for the next sync when caching is
 * on; fleet_data holds the documents' URLs as a JSON list.
 */
public class CustomFieldDocumentView implements CustomField.Listener {

    private TaskDetailsActivity activity;
    private View view;
    private Task task;
    private CustomField customField;
    private TextView tvCustomFieldLabel;
    private TextView tvRequired;
    private RelativeLayout rlAddDocument;
    private LinearLayout llDocuments;
    private RecyclerView rvDocuments;
    private CustomFieldDocumentAdapter customFieldDocumentAdapter;
    private ArrayList<ImageListItem> documentsList = new ArrayList<>();

    public CustomFieldDocumentView(Context context) {
        activity = (TaskDetailsActivity) context;
        if (activity == null)
            return;
        task = activity.getCurrentTask();
        view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_custom_field_document, null);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        tvRequired = (TextView) view.findViewById(R.id.tvRequired);
        rlAddDocument = (RelativeLayout) view.findViewById(R.id.rlAddImages);
        llDocuments = (LinearLayout) view.findViewById(R.id.llImages);
        rvDocuments = (RecyclerView) view.findViewById(R.id.rvImages);
        rvDocuments.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        rlAddDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
                if (checkPermission()) {
                    // The field's index tells the activity which view the picked file belongs to.
                    activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    activity.startActivityForResult(intent, 546);
                }
            }
        });
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        tvCustomFieldLabel.setText(Utils.assign(this.customField.getDisplayName(), activity.getString(R.string.custom_field_text)));

        documentsList.clear();
        for (String url : readUrls(Utils.assign(Utils.assign(this.customField.getFleet_data(), this.customField.getData())))) {
            ImageListItem item = new ImageListItem(url);
            item.setServerUrl(url);
            documentsList.add(item);
        }
        customFieldDocumentAdapter = new CustomFieldDocumentAdapter(activity, documentsList, this.customField);
        rvDocuments.setAdapter(customFieldDocumentAdapter);
        refresh();

        boolean editable = task.isEditable() && !this.customField.isReadOnly();
        rlAddDocument.setVisibility(editable ? View.VISIBLE : View.GONE);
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

    private boolean checkPermission() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return AppManager.getInstance().askUserToGrantPermission(activity, permissions, null, 9);
    }

    /**
     * Called with the picked file (result 546). The item shows the file's name and type icon
     * from "path&&name&&mime type" until it is reloaded from its URL.
     */
    public void uploadCustomFieldDocument(final String documentPath, final String caption) {
        final ImageListItem item = new ImageListItem(documentPath);
        item.setCaption(Utils.assign(caption));
        item.setCaptionText(documentPath + "&&" + new File(documentPath).getName() + "&&" + Utils.getMimeType(documentPath));
        documentsList.add(item);

        if (AppManager.getInstance().isCachingRequired(activity)) {
            saveDocumentOffline(item);
            return;
        }

        AppManager.getInstance().logFirebaseEvent("add_custom_field_document");
        // UPLOADING keeps the task from completing and the document from being deleted until the
        // server answers.
        item.setEvent(Constants.ActionEvent.UPLOADING);
        refresh();
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("job_id", task.getJob_id())
                .addFile("custom_image", new File(documentPath))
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
                    saveDocumentOffline(item);
                } else {
                    documentsList.remove(item);
                    refresh();
                    Utils.snackBar(activity, activity.getString(R.string.failed_to_upload), 0);
                }
            }
        });
    }

    /**
     * Keeps the document on the device: fleet_data lists its local path, and a pending upload is
     * queued for the next sync.
     */
    private void saveDocumentOffline(ImageListItem item) {
        item.setServerUrl(item.getImageUrl());
        item.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
        updateCustomField();
        refresh();
        RealmOperations.updateRealmDatabase(activity, task);
        RealmOperations.insertImage(activity, customField.getLabel(), "custom_field_document_added", task.getJob_id(),
                item.getImageUrl(), "", item.getCaption());
    }

    /**
     * Removes the document at the position (the adapter has asked for confirmation). Online the
     * document stays, marked DELETING, until the server confirms.
     */
    public void deleteDocument(int position) {
        if (position < 0 || position >= documentsList.size()) {
            return;
        }
        final ImageListItem item = documentsList.get(position);
        final String url = Utils.assign(item.getServerUrl(), item.getImageUrl());

        if (AppManager.getInstance().isCachingRequired(activity)) {
            deleteDocumentOffline(item, url);
            return;
        }

        AppManager.getInstance().logFirebaseEvent("delete_custom_field_document");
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
                documentsList.remove(item);
                updateCustomField();
                refresh();
                RealmOperations.updateTaskIfExist(activity, task);
            }

            @Override
            public void failure(APIError error) {
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    deleteDocumentOffline(item, url);
                } else {
                    item.setEvent(Constants.ActionEvent.FAILED_TO_DELETE);
                    refresh();
                    Utils.snackBar(activity, activity.getString(R.string.failed_to_delete), 0);
                }
            }
        });
    }

    /**
     * A document still waiting to be uploaded is dropped from the queue; one already on the server
     * is queued for deletion.
     */
    private void deleteDocumentOffline(ImageListItem item, String url) {
        documentsList.remove(item);
        updateCustomField();
        refresh();
        RealmOperations.updateRealmDatabase(activity, task);
        RealmOperations.deleteImage(activity, url, customField.getLabel(), "delete", task.getJob_id(), url);
    }

    /**
     * Writes the uploaded documents' URLs, in list order, into fleet_data as a JSON list; no
     * documents leave it empty.
     */
    private void updateCustomField() {
        ArrayList<String> urls = new ArrayList<>();
        for (ImageListItem item : documentsList) {
            if (item.getServerUrl() != null) {
                urls.add(item.getServerUrl());
            }
        }
        customField.setFleet_data(urls.isEmpty() ? "" : new Gson().toJson(urls));
    }

    private void refresh() {
        customFieldDocumentAdapter.notifyDataSetChanged();
        llDocuments.setVisibility(documentsList.isEmpty() ? View.GONE : View.VISIBLE);
        tvRequired.setVisibility(task.isInProgress() && customField.isMandatory() && documentsList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * NONE without documents, the state of the first document still being processed, otherwise
     * SUCCESSFULLY_UPLOADED.
     */
    @Override
    public Constants.ActionEvent getStatus() {
        if (documentsList.isEmpty()) {
            return Constants.ActionEvent.NONE;
        }
        for (ImageListItem item : documentsList) {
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
