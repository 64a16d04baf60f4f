/*
 * Binds each ImageListItem's path or URL to a cell. The cell's icon comes from the MIME type of
 * the file extension, and its spinner shows while the item's event is UPLOADING. Tapping the icon
 * opens the document with an ACTION_VIEW intent. Tapping delete checks that the item is idle, asks
 * for confirmation through OptionsDialog, and then has VerificationActivity delete the document,
 * after first telling it which field of its signup template the document belongs to.
 */
package com.obvalin.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the documents of one signup template field as a horizontal row: a type icon, the file
 * name, an upload spinner and a delete button. A tap opens the document.
 */
public class SignupTemplateDocumentAdapter extends RecyclerView.Adapter<SignupTemplateDocumentAdapter.ViewHolder> {

    private final VerificationActivity activity;
    private final ArrayList<ImageListItem> documentsList;
    /**
     * May be null; the delete button is then always shown.
     */
    private final CustomField customField;

    public SignupTemplateDocumentAdapter(VerificationActivity activity, @NonNull ArrayList<ImageListItem> documentsList, CustomField customField) {
        this.activity = activity;
        this.documentsList = documentsList;
        this.customField = customField;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_document_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ImageListItem item = documentsList.get(position);
        final String url = Utils.assign(item.getImageUrl());
        holder.rlProgressBar.setVisibility(item.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);
        // The name is everything after the last slash, so "docs/report.pdf" shows "report.pdf";
        // with no slash, lastIndexOf gives -1 and the whole string is shown.
        holder.tvName.setText(url.substring(url.lastIndexOf("/") + 1));
        // The drawable is cleared so a recycled cell keeps no earlier picture on top of the icon
        // set as its background.
        holder.imgSnapshot.setImageDrawable(null);
        // An extension with no known MIME type gives null, which getIcon turns into the
        // placeholder.
        holder.imgSnapshot.setBackgroundResource(getIcon(MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.fileExt(url))));
        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDocument(url);
            }
        });
        holder.llDeleteImage.setVisibility(customField != null && customField.isReadOnly() ? View.GONE : View.VISIBLE);
        holder.llDeleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A cell that is being removed or is not yet laid out has no adapter position, so
                // the tap is ignored.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The position is read at tap time so it matches the list after earlier deletions.
                checkDeleteStatus(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return documentsList.size();
    }

    /**
     * Both CSV MIME types share one icon; null, or any type not listed, images included, gets the
     * placeholder.
     */
    private int getIcon(String mimeType) {
        if (mimeType == null) {
            return R.mipmap.image_placeholder;
        }
        switch (mimeType) {
            case "application/pdf":
                return R.drawable.ic_doc_pdf;
            case "text/csv":
            case "text/comma-separated-values":
                return R.drawable.ic_doc_csv;
            case "application/msword":
                return R.drawable.ic_doc_doc;
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                return R.drawable.ic_doc_docx;
            case "application/vnd.ms-powerpoint":
                return R.drawable.ic_doc_ppt;
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                return R.drawable.ic_doc_pptx;
            case "application/vnd.ms-excel":
                return R.drawable.ic_doc_xls;
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                return R.drawable.ic_doc_xlsx;
            case "text/plain":
                return R.drawable.ic_doc_txt;
            default:
                return R.mipmap.image_placeholder;
        }
    }

    /**
     * A file still on the device is opened through the FileProvider; anything else is taken as a
     * server URL and handed to a viewer.
     */
    private void openDocument(String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // Existence on disk decides the branch: a local file gets a content or file uri with
            // an explicit MIME type, while any other string is parsed as a uri with no type.
            if (file.exists()) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.fileExt(path));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(FileProvider.getUriForFile(activity, "com.driver.dataplus.provider", file), mimeType);
                } else {
                    intent.setDataAndType(Uri.fromFile(file), mimeType);
                }
            } else {
                intent.setData(Uri.parse(path));
            }
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.snackBar(activity, activity.getString(R.string.no_app_found_to_open_the_link), 0);
        }
    }

    /**
     * A document still uploading cannot be deleted; otherwise the user confirms first.
     */
    private void checkDeleteStatus(final int position) {
        ImageListItem item = documentsList.get(position);
        // Any non-idle event blocks the delete; the event's message has any "..." removed before
        // it is wrapped in the wait notice.
        if (!item.getEvent().isIdle()) {
            String event = item.getEvent().getMessage(activity).replace("...", "");
            Utils.snackBar(activity, "Please wait: " + event + " is in progress...", 2);
            return;
        }
        new OptionsDialog.Builder(activity)
                .message(R.string.delete_this_document_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        // The field's index in the signup template is set on the activity before
                        // the delete. The document position used is the one captured when the
                        // dialog opened.
                        activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField));
                        activity.deleteCustomFieldDocument(position);
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                    }
                })
                .build()
                .show();
    }

    /**
     * Holds the cell's icon, delete button, upload spinner and file name, looked up once per
     * created view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgSnapshot;
        private final LinearLayout llDeleteImage;
        private final RelativeLayout rlProgressBar;
        private final TextView tvName;

        public ViewHolder(View itemView) {
            super(itemView);
            imgSnapshot = (ImageView) itemView.findViewById(R.id.imgSnapshot);
            llDeleteImage = (LinearLayout) itemView.findViewById(R.id.llDeleteImage);
            rlProgressBar = (RelativeLayout) itemView.findViewById(R.id.rlProgress);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
        }
    }
}
