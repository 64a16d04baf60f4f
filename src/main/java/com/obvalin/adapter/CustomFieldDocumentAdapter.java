/*
 * Shows each attachment of one task custom field as a cell in a horizontal list, with a thumbnail
 * or a file-type icon, a file name and an upload spinner. onBindViewHolder takes the name and MIME
 * type from the caption text, split into path&&name&&mime parts, or else looks up the type from
 * the URL's extension. PNG and JPEG items get a Picasso thumbnail, and known document types get a
 * fixed icon. Tapping a cell opens the local file through a content URI on Android N and later, or
 * else sends the URL to a viewer. Deleting goes through checkDeleteStatus, which blocks busy
 * items, asks for confirmation, stores the field's index on the activity and then asks the
 * activity to delete that position.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.net.URL;
import java.util.ArrayList;

public class CustomFieldDocumentAdapter extends RecyclerView.Adapter<CustomFieldDocumentAdapter.ViewHolder> {
    private String TAG = CustomFieldDocumentAdapter.class.getName();
    private TaskDetailsActivity activity;
    private Task task;
    /**
     * The caller's list is kept by reference, not copied, and item counts and clicks always read
     * it as it is at that moment.
     */
    private ArrayList<ImageListItem> mDocumentsList;
    /**
     * This field's index in the task's custom field list is passed to the activity before each
     * delete.
     */
    private final CustomField customField;

    /**
     * The current task is read from the activity once here, so a later change of current task is
     * not seen by this adapter.
     */
    public CustomFieldDocumentAdapter(TaskDetailsActivity activity, @NonNull ArrayList<ImageListItem> DocumentsList, CustomField customField) {
        this.mDocumentsList = DocumentsList;
        this.activity = activity;
        this.task = activity.getCurrentTask();
        this.customField = customField;
        DisplayMetrics lDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(lDisplayMetrics);
    }


    @Override
    public CustomFieldDocumentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_document_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomFieldDocumentAdapter.ViewHolder holder, final int position) {

        final ImageListItem imageItem = mDocumentsList.get(position);
        /** Image URL**/
        String thumbnailImageUrl = imageItem.getImageUrl();
        // The spinner shows only for the UPLOADING event; every other event hides it, even ones
        // that are busy.
        holder.rlProgressBar.setVisibility((imageItem.getEvent() == Constants.ActionEvent.UPLOADING) ? View.VISIBLE : View.GONE);
        // Both start empty so the isEmpty and equals checks below have a value to test when
        // neither the caption nor the URL supplies one.
        String mimeType = "";
        String name = "";
        if (imageItem.getCaptionText() != null && !imageItem.getCaptionText().isEmpty()) {
            String captionText = imageItem.getCaptionText();
            // Caption text is read as path&&name&&mime: part 0 is the local path used on tap, part
            // 1 the display name and part 2 the MIME type. For example
            // "/files/a.pdf&&a.pdf&&application/pdf" gives the name a.pdf and the type
            // application/pdf.
            String[] captionTextArray = captionText.split("&&");
            name = captionTextArray[1];
            mimeType = captionTextArray[2];
        } else if (imageItem.getImageUrl() != null && !imageItem.getImageUrl().isEmpty()) {
            // Without a caption the type is looked up from the extension that Utils.fileExt takes
            // from the URL, and the name stays empty.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.fileExt(imageItem.getImageUrl()));
        }
        // Unknown extensions have no mime type; fall through to the placeholder
        if (mimeType == null) {
            mimeType = "";
        }

        Log.e(TAG, name);
        // The name is set only once the upload has finished; while uploading, the name is left
        // blank.
        holder.tvName.setText("");
        if (holder.rlProgressBar.getVisibility() != View.VISIBLE) {
            if (!name.isEmpty()) {
                holder.tvName.setText(name);
            } else {
                String url = imageItem.getImageUrl();
                if (url != null && !url.isEmpty() && url.contains("/") && url.lastIndexOf("/") > -1) {
                    String fileName = url.substring(url.lastIndexOf("/") + 1);
                    holder.tvName.setText(fileName);
                }
            }
        }
        // Only PNG and JPEG types get a real thumbnail; any other image type, such as GIF, falls
        // through to an icon.
        if (mimeType.equals("image/png") || mimeType.equals("image/pjpeg") || mimeType.equals("image/jpeg")) {
            if (thumbnailImageUrl.startsWith("https://") || thumbnailImageUrl.startsWith("http://")) {
                Picasso.get().load(thumbnailImageUrl).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(holder.imgSnapshot);
            } else {
                Picasso.get().load(new File(thumbnailImageUrl)).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(holder.imgSnapshot);
            }
        } else {
            // Cancelling a pending load and clearing the drawable stops a recycled row from later
            // showing another item's thumbnail over this icon, which is set as the background.
            Picasso.get().cancelRequest(holder.imgSnapshot);
            holder.imgSnapshot.setImageDrawable(null);
            // Each known document type maps to its own icon, and CSV accepts two spellings.
            // Unknown types and the empty type get the placeholder.
            if (mimeType.equals("application/pdf")) {
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pdf);
            } else if (mimeType.equals("text/csv") || mimeType.equals("text/comma-separated-values")) {
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_csv);
            } else if (mimeType.equals("application/msword")) {
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_doc);
            } else if (mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_docx);
            } else if (mimeType.equals("application/vnd.ms-powerpoint")) {
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_ppt);
            } else if (mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_pptx);
            } else if (mimeType.equals("application/vnd.ms-excel")) {
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xls);
            } else if (mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_xlsx);
            } else if (mimeType.equals("text/plain")) {
                holder.imgSnapshot.setBackgroundResource(R.drawable.ic_doc_txt);
            } else {
                holder.imgSnapshot.setBackgroundResource(R.mipmap.image_placeholder);
            }
        }

        /** SetOnClick on Image**/
        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String path = null;
                    if (mDocumentsList.get(position).getCaptionText() != null) {
                        // A non-null caption gives its first &&-part as the path; otherwise the
                        // image URL itself is tried as a path.
                        path = mDocumentsList.get(position).getCaptionText().split("&&")[0];
                    } else {
                        path = mDocumentsList.get(position).getImageUrl();
                    }
                    File file = new File(path);
                    // A file that exists on disk is opened locally; otherwise the item's URL is
                    // handed to a viewer as a web address.
                    if (file.exists()) {
                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                        String ext = Utils.fileExt(path);
                        // The type is looked up again from the path's extension rather than
                        // reusing the one worked out for display.
                        String mimeType = myMime.getMimeTypeFromExtension(ext);
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The authority must match a provider declared for the app.
                                // FileProvider throws for files outside its configured paths, and
                                // the outer catch turns that into the generic toast.
                                Uri photoURI = FileProvider.getUriForFile(activity, "com.driver.dataplus.provider", file);
                                newIntent.setDataAndType(photoURI, mimeType);
                            } else {
                                newIntent.setDataAndType(Uri.fromFile(file), mimeType);
                            }

                            activity.startActivity(newIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, "No application to view this type of file.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Parsing through URL and toURI throws on malformed addresses, which the
                        // outer catch reports.
                        Uri uri = Uri.parse(new URL(mDocumentsList.get(position).getImageUrl()).toURI().toString());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
                        activity.startActivity(intent);
                    }

                } catch (Exception e) {
                    // Any failure ends in the generic toast instead of a crash, including a null
                    // path, which makes new File throw, or a bad URL.
                    e.printStackTrace();
                    Toast.makeText(activity, "Unable to open this file.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The delete control is wired and made visible here only while the task is not completed.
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
        return mDocumentsList.size();
    }

    /**
     * Builds URL and caption lists in step over the whole list, so index i in both refers to the
     * same item, then opens the gallery at the given position.
     */
    private void viewImages(int position) {
        ArrayList<String> imageUrlList = new ArrayList<>();
        ArrayList<String> captionsList = new ArrayList<>();
        for (ImageListItem imageListItem : mDocumentsList) {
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

    /**
     * Any event that is not idle blocks deletion with a snackbar. A message such as "Uploading..."
     * becomes "Please wait: Uploading is in progress..." once its dots are stripped.
     */
    public void checkDeleteStatus(final int position) {
        ImageListItem imageListItem = mDocumentsList.get(position);
        if (!imageListItem.getEvent().isIdle()) {
            String event = imageListItem.getEvent().getMessage(activity);
            event = event.replace("...", "");
            Utils.snackBar(activity, "Please wait: " + event + " is in progress...", activity.getWindow().getDecorView(), 2);
        } else {
            new OptionsDialog.Builder(activity)
                    .message(R.string.delete_this_document_text)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int purpose, Bundle backpack) {
                            // indexOf returns -1 if this field is no longer in the task's custom
                            // field list. The index is stored before the delete call so the
                            // activity has it when it removes the position.
                            activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
                            Log.e(TAG, "Position :: " + position);
                            activity.deleteCustomFieldDocument(position);
                        }

                        // Cancelling takes no action here.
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
        private TextView tvName;

        /**
         * The views are found once per holder, so each bind reuses them instead of searching the
         * layout again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            snapshotView = itemView;
            imgSnapshot = (ImageView) snapshotView.findViewById(R.id.imgSnapshot);
            rlProgressBar = (RelativeLayout) snapshotView.findViewById(R.id.rlProgress);
            llDeleteImage = (LinearLayout) snapshotView.findViewById(R.id.llDeleteImage);
            tvName = (TextView) snapshotView.findViewById(R.id.tvName);

        }
    }

}
