package com.obvalin.customview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.adapter.CustomFieldImageAdapter;
import com.obvalin.model.Caption;
import com.obvalin.model.ImageListItem;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Shows an image custom field of the task: its add button picks an image from the camera (result
 * 512) or the gallery (513), optionally captioned (541).
 */
public class CustomFieldImageView extends CustomFieldFilesView {

    private final String TAG = CustomFieldImageView.class.getSimpleName();

    public ImageUtils imageUtils;

    public CustomFieldImageView(Context context) {
        super(context, R.layout.layout_custom_field_image, "image", R.string.failed_to_upload_image);
        if (activity == null)
            return;
        imageUtils = new ImageUtils(activity);
    }

    @Override
    protected void pick() {
        // The field's index tells the activity which view the picked image belongs to.
        activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
        imageUtils.pickImage(512, 513, customField.getAttribute());
    }

    @Override
    protected RecyclerView.Adapter createAdapter(ArrayList<ImageListItem> imagesList) {
        return new CustomFieldImageAdapter(activity, imagesList, customField);
    }

    @Override
    protected String getCaptionOf(String url) {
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

    public void uploadCustomFieldImage(String imagePath, String caption) {
        ImageListItem item = new ImageListItem(imagePath);
        item.setCaption(Utils.assign(caption));
        upload(item);
    }

    public void deleteImage(int position) {
        delete(position);
    }
}
