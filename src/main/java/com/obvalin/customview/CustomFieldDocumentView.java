package com.obvalin.customview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.adapter.CustomFieldDocumentAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.model.ImageListItem;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a document custom field of the task: its add button opens the system file picker (result
 * 546, which the activity checks for a supported type).
 */
public class CustomFieldDocumentView extends CustomFieldFilesView {

    public CustomFieldDocumentView(Context context) {
        super(context, R.layout.layout_custom_field_document, "document", R.string.failed_to_upload);
    }

    @Override
    protected void pick() {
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

    @Override
    protected RecyclerView.Adapter createAdapter(ArrayList<ImageListItem> documentsList) {
        return new CustomFieldDocumentAdapter(activity, documentsList, customField);
    }

    private boolean checkPermission() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return AppManager.getInstance().askUserToGrantPermission(activity, permissions, null, 9);
    }

    /**
     * Called with the picked file (result 546). The item shows the file's name and type icon
     * from "path&&name&&mime type" until it is reloaded from its URL.
     */
    public void uploadCustomFieldDocument(String documentPath, String caption) {
        ImageListItem item = new ImageListItem(documentPath);
        item.setCaption(Utils.assign(caption));
        item.setCaptionText(documentPath + "&&" + new File(documentPath).getName() + "&&" + Utils.getMimeType(documentPath));
        upload(item);
    }

    public void deleteDocument(int position) {
        delete(position);
    }
}
