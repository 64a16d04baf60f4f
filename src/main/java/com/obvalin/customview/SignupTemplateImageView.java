/*
 * Renders a custom signup field that holds up to six images in a horizontal strip, and keeps the
 * field's fleet data as a JSON array of server image URLs. render parses the stored data into list
 * items, and the add row starts a pick through ImageUtils. Once a permission is granted and an
 * image is compressed, uploadCustomFieldImage adds the item and posts the file to the server. The
 * initial list, upload results and deletions all go through imagesList, which drives the adapter,
 * the add row's visibility, getStatus and the serialized fleet data.
 */
package com.obvalin.customview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.adapter.SignupTemplateImageAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Constants.ActionEvent;
import com.obvalin.model.CustomField;
import com.obvalin.model.ImageListItem;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class SignupTemplateImageView implements CustomField.Listener {

    private final String TAG = SignupTemplateImageView.class.getSimpleName();
    private TextView tvCustomFieldLabel;
    private RelativeLayout rlAddImages;
    private LinearLayout llImages;
    private RecyclerView rvAddedImages;
    private VerificationActivity activity;
    private View view;
    private CustomField customField;
    private SignupTemplateImageAdapter customFieldImageAdapter;
    private ArrayList<ImageListItem> imagesList;

    public ImageUtils imageUtils;

    /**
     * Permission request codes that onRequestPermissionsResult dispatches on.
     */
    public final static int PERM_CAMERA = 201;
    public final static int PERM_READ_FILE = 202;
    public final static int PERM_OPEN_GALLERY = 203;
    public final static int PERM_SAVE_BITMAP = 204;

    public SignupTemplateImageView(Context context) {
        this.activity = (VerificationActivity) context;
        // A null context returns before inflating, which leaves the views, the list and imageUtils
        // unset.
        if (this.activity == null)
            return;
        view = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_signup_template_image, null);

        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);
        rlAddImages = (RelativeLayout) view.findViewById(R.id.rlAddImages);

        llImages = (LinearLayout) view.findViewById(R.id.llImages);
        rvAddedImages = (RecyclerView) view.findViewById(R.id.rvImages);
        rvAddedImages.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        imagesList = new ArrayList<>();
        imageUtils = new ImageUtils(activity);

        Utils.setOnClickListener((new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records this field's index in the activity's signup template before the pick
                // starts. 512 and 513 are the camera and gallery request codes, the same ones set
                // in onRequestPermissionsResult.
                activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField));
                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
                imageUtils.pickImage(512, 513, customField.getAttribute());
            }
        }), rlAddImages);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);

        String displayName = Utils.assign(this.customField.getDisplayName(), activity.getString(R.string.custom_field_text));
        String fleetData = Utils.assign(this.customField.getFleet_data());

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(displayName);
        if (this.customField.isMandatory()) {
            int index = builder.length();
            builder.append("*");
            builder.setSpan(new ForegroundColorSpan(Color.RED), index, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvCustomFieldLabel.setText(builder);

        // fleet_data is either a JSON array of URLs or a single plain value
        ArrayList<String> cfImageList;
        Gson gson = new Gson();
        // A JSON array such as ["a.jpg","b.jpg"] yields two items. A value that Gson rejects
        // becomes a one-item list holding the raw string.
        try {
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            cfImageList = gson.fromJson(fleetData, listType);
        } catch (Exception e) {
            cfImageList = new ArrayList<>();
            cfImageList.add(fleetData);
        }

        Log.e(TAG, "fleet_data: " + fleetData);
        imagesList = new ArrayList<>();
        // Gson returns null for empty input, hence the null check. Each stored URL becomes an item
        // in the LOADING state, with that URL as its server URL.
        if (cfImageList != null) {
            for (String url : cfImageList) {
                ImageListItem item = new ImageListItem(url);
                item.setServerUrl(url);
                item.setEvent(Constants.ActionEvent.LOADING);
                imagesList.add(item);
            }
        }
        // The adapter is created here only when there are images to show; otherwise
        // uploadCustomFieldImage creates it for the first upload.
        if (imagesList.size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            customFieldImageAdapter = new SignupTemplateImageAdapter(activity, imagesList, customField);
            rvAddedImages.setAdapter(customFieldImageAdapter);
        }
        checkForImageUpload();
        // This runs after checkForImageUpload, so a read-only field keeps the add row hidden even
        // when it has fewer than six images.
        if (customField.isReadOnly()) {
            rlAddImages.setVisibility(View.GONE);
        }
        return view;
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked. If it is denied, a snackbar is shown whatever
        // the request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERM_CAMERA:
                    imageUtils.setCameraRequestCode(512);
                    imageUtils.startCamera();
                    break;
                // Both the read-file and save-bitmap grants resume with compressing and uploading
                // the pending image.
                case PERM_READ_FILE:
                    compressAndSaveImageBitmap();
                    break;
                case PERM_OPEN_GALLERY:
                    imageUtils.setGalleryRequestCode(513);
                    imageUtils.openGallery();
                    break;
                case PERM_SAVE_BITMAP:
                    compressAndSaveImageBitmap();
                    break;
            }
        } else {
            Utils.snackBar(activity, activity.getString(R.string.permission_was_not_granted_text), rlAddImages, 0);
        }
    }

    private void uploadCustomFieldImage(String imagePath) {
        // The item joins the list as UPLOADING before the request is sent, so getStatus reports
        // UPLOADING until a response arrives.
        final ImageListItem customFieldImage = new ImageListItem(imagePath);
        customFieldImage.setEvent(Constants.ActionEvent.UPLOADING);
        imagesList.add(customFieldImage);
        llImages.setVisibility(View.VISIBLE);
        // If render had no images to show, there is no adapter yet, so the first upload builds it
        // here.
        if (customFieldImageAdapter != null) {
            customFieldImageAdapter.notifyDataSetChanged();
            checkForImageUpload();
        } else {
            customFieldImageAdapter = new SignupTemplateImageAdapter(activity, imagesList, customField);
            rvAddedImages.setAdapter(customFieldImageAdapter);
        }
        // Fleet data is rewritten now, while the new item still has no server URL.
        updateCustomField();
        String imageUrl = customFieldImage.getImageUrl();
        MultipartParams params = new MultipartParams.Builder().addFile("ref_image", new File(imageUrl)).build();
        RestClient.getApiInterface(activity).
                getImageUrl(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                // On success, the item is marked uploaded and given the returned server URL, and
                // then the fleet data is rebuilt to include that URL.
                customFieldImage.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                customFieldImageAdapter.notifyDataSetChanged();
                checkForImageUpload();
                customField.setNeedsUpdate(false);
                customFieldImage.setServerUrl(pojo.getImageUrl());
                updateCustomField();
            }

            @Override
            public void failure(APIError error) {
                // A failed upload removes the item entirely, and the fleet data is rebuilt without
                // it.
                imagesList.remove(customFieldImage);
                customFieldImageAdapter.notifyDataSetChanged();
                checkForImageUpload();
                updateCustomField();
            }
        });
    }

    private void checkForImageUpload() {
        // Six images is the cap. With 5 images the add row stays visible, adding the sixth hides
        // it, and deleting one shows it again.
        rlAddImages.setVisibility(imagesList.size() >= 6 ? View.GONE : View.VISIBLE);
    }


    public void compressAndSaveImageBitmap() {
        String filePath = imageUtils.compressImage();
        Log.e(TAG, "Image Path: " + filePath);

        // A null path means the image could not be read, so the user sees a snackbar and nothing
        // is uploaded.
        if (filePath == null) {
            Utils.snackBar(activity, activity.getString(R.string.could_not_read_from_source_text), rlAddImages, 0);
            return;
        }
        uploadCustomFieldImage(filePath);
    }

    @Override
    public ActionEvent getStatus() {
        // A missing or empty list means there is nothing in progress.
        if (imagesList == null) return ActionEvent.NONE;
        if (imagesList.isEmpty()) return ActionEvent.NONE;
        ActionEvent event = null;
        // The loop stops at the first item whose event is processing and returns that event; for
        // example, [SUCCESSFULLY_UPLOADED, UPLOADING] gives UPLOADING. If no item is processing,
        // the result is SUCCESSFULLY_UPLOADED.
        for (ImageListItem imageListItem : imagesList) {
            event = imageListItem.getEvent();
            if (event.isProcessing()) break;
        }
        if (event != null && event.isProcessing()) return event;
        return ActionEvent.SUCCESSFULLY_UPLOADED;
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    public void deleteImage(int position) {
        imagesList.remove(position);
        customFieldImageAdapter.notifyDataSetChanged();
        checkForImageUpload();
        // Removing the last image hides the strip and sets the fleet data to an empty string
        // rather than an empty JSON array.
        if (imagesList.size() <= 0) {
            llImages.setVisibility(View.GONE);
            customField.setFleet_data("");
        } else {
            updateCustomField();
        }
    }

    public void updateCustomField() {
        // Serializes each item's server URL, in list order, into a JSON array, which is the format
        // render parses back.
        ArrayList<String> values = new ArrayList<>();
        for (ImageListItem item : imagesList) {
            values.add(item.getServerUrl());
        }
        String imageUrl = new Gson().toJson(values, new TypeToken<ArrayList<String>>() {
        }.getType());
        customField.setFleet_data(imageUrl);
    }

    @Override
    public Object getView() {
        return this;
    }
}
