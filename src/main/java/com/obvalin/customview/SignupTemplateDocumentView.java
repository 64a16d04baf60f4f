/*
 * Builds the document-upload row of a custom field in the signup form and keeps the field's
 * fleet_data as a JSON array of the files' server urls. render rebuilds the file list from
 * fleet_data, or from data when fleet_data is empty, and shows it through an adapter. Tapping the
 * add area checks storage permission and opens a file picker. uploadCustomFieldImage takes a local
 * path, shows the file as uploading, posts it with retries, and on success stores its server url.
 * deleteImage and updateCustomField keep fleet_data matching the list, and getStatus reports
 * whether an upload is still in progress.
 */
package com.obvalin.customview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.adapter.SignupTemplateDocumentAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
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

public class SignupTemplateDocumentView implements CustomField.Listener {

    private final String TAG = SignupTemplateDocumentView.class.getSimpleName();


    /**
     * Public request-code constants; the code here itself passes 9 to the permission check and 546
     * to the picker.
     */
    public static final int PERM_CAMERA = 201;
    public static final int PERM_READ_FILE = 202;
    public static final int PERM_OPEN_GALLERY = 203;
    public static final int PERM_SAVE_BITMAP = 204;
    private VerificationActivity activity;

    private View view;
    private TextView tvCustomFieldLabel;
    private RelativeLayout rlAddImages;
    private LinearLayout llImages;
    public ImageUtils imageUtils;
    private RecyclerView rvAddedImages;
    private ArrayList<ImageListItem> imagesList;
    private CustomField customField;
    private SignupTemplateDocumentAdapter signupTemplateDocumentAdapter;
    /**
     * Counts retries for the current file. It is reset to 0 only when the picker is opened and
     * goes up by one on each retried failure.
     */
    private int retryUploadDoc;

    public SignupTemplateDocumentView(Context mContext) {
        this.activity = (VerificationActivity) mContext;
        // A null context casts to null, and the constructor stops with no views, so render must
        // not be called then.
        if (activity == null)
            return;
        LayoutInflater mInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view = mInflater.inflate(R.layout.layout_signup_template_document, null);
        this.tvCustomFieldLabel = (TextView) view
                .findViewById(R.id.tvCustomFieldLabel);
        this.rlAddImages = (RelativeLayout) view
                .findViewById(R.id.rlAddImages);
        this.llImages = (LinearLayout) view
                .findViewById(R.id.llImages);
        this.rvAddedImages = (RecyclerView) view
                .findViewById(R.id.rvImages);

        // A horizontal list, so the added files' thumbnails sit in one row.
        rvAddedImages.setLayoutManager(new LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL, false));

        imagesList = new ArrayList<>();

        this.imageUtils = new ImageUtils(activity);

        Utils.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideSoftKeyboard(activity, tvCustomFieldLabel);
                // The picker opens only when the permission check returns true.
                if (checkPermission()) {
                    retryUploadDoc = 0;
                    // Records this field's index in the activity's signup template list before
                    // handing control to the picker.
                    activity.setCustomFieldPosition(activity.getSignupTemplate().indexOf(customField));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Accepts any MIME type, one file at a time, with result request code 546.
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    activity.startActivityForResult(intent, 546);
                }
            }
        }, rlAddImages);
    }

    private boolean checkPermission() {
        String[] requiredPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return AppManager.getInstance().askUserToGrantPermission(activity, requiredPermissions, null, 9);
    }

    /**
     * Called to render particular option type to fill design for input option type
     * particular
     */

    public View render(CustomField customField) {

        this.customField = customField;
        this.customField.setListener(this);
        String label = Utils.assign(this.customField.getDisplayName(), activity.getString(R.string.custom_field_text));

        // fleet_data wins when it is non-empty; otherwise data is used. For example, fleet_data ""
        // with data ["a","b"] gives two items.
        String fleetData = Utils.assign(this.customField.getFleet_data() == null ||
                this.customField.getFleet_data().isEmpty() ? this.customField.getData() : this.customField.getFleet_data());


        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(label);
        if (this.customField.isMandatory()) {
            int start = ssb.length();
            String star = "*";
            ssb.append(star);
            int end = ssb.length();
            ssb.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvCustomFieldLabel.setText(ssb);
        ArrayList<String> urls = null;
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>() {
            }.getType();

            // A JSON array gives one url per element. Gson returns null for an empty string, which
            // leaves the list empty below.
            urls = gson.fromJson(fleetData, type);

        } catch (Exception e) {
            // Not a JSON list: treat the whole value as a single url
            urls = new ArrayList<>();
            urls.add(fleetData);

        }
        Log.e(TAG, "fleet_data: " + fleetData);
        imagesList = new ArrayList<>();


        if (urls != null) {
            for (String url : urls) {
                // Rebuilt items already have server urls, so they start as LOADING rather than
                // UPLOADING.
                ImageListItem imageListItem = new ImageListItem(url);
                imageListItem.setServerUrl(url);
                imageListItem.setEvent(Constants.ActionEvent.LOADING);
                imagesList.add(imageListItem);

            }
        }
        // With no items, the image strip keeps its inflated visibility and no adapter is made;
        // uploadCustomFieldImage creates one when the first file is added.
        if (imagesList.size() > 0) {
            llImages.setVisibility(View.VISIBLE);
            signupTemplateDocumentAdapter = new SignupTemplateDocumentAdapter(activity, imagesList, this.customField);
            rvAddedImages.setAdapter(signupTemplateDocumentAdapter);
        }
        checkForImageUpload();

        // Read-only fields hide the add area; this runs after checkForImageUpload, so it overrides
        // that visibility choice.
        if (customField.isReadOnly())
            rlAddImages.setVisibility(View.GONE);

        return view;
    }

    public void uploadCustomFieldImage(final String image) {
        // The item starts as UPLOADING with only its local path; its server url is set on success.
        final ImageListItem imageListItem = new ImageListItem(image);
        imageListItem.setEvent(Constants.ActionEvent.UPLOADING);
        imagesList.add(imageListItem);

        llImages.setVisibility(View.VISIBLE);
        String imagePath = imageListItem.getImageUrl();
        File file = new File(imagePath);


        // Refreshes the existing adapter, or creates one for the first file.
        if (signupTemplateDocumentAdapter != null) {
            signupTemplateDocumentAdapter.notifyDataSetChanged();
            checkForImageUpload();
        } else {
            signupTemplateDocumentAdapter = new SignupTemplateDocumentAdapter(activity, imagesList, customField);
            rvAddedImages.setAdapter(signupTemplateDocumentAdapter);
        }

        // Writes fleet_data at once, so it already has an entry for the new item while the upload
        // runs.
        updateCustomField();
        // The file is sent as the multipart part ref_doc, together with the access token.
        MultipartParams.Builder params = new MultipartParams.Builder()
                .addFile("ref_doc", file)
                .add("access_token", Dependencies.getAccessToken(activity));
        MultipartParams p = params.build();
        RestClient.getApiInterface(activity).getDocumentUrl(p.getMap()).enqueue(new ResponseResolver<CommonResponse>(
                activity, false, false) {
            @Override
            public void success(CommonResponse response) {
                // The response's ref_doc becomes the item's server url, and updateCustomField then
                // writes it into fleet_data.
                UniversalPojo pojo = response.toResponseModel(UniversalPojo.class);
                imageListItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                signupTemplateDocumentAdapter.notifyDataSetChanged();
                checkForImageUpload();
                customField.setNeedsUpdate(false);
                imageListItem.setServerUrl(pojo.getRef_doc());
                updateCustomField();
            }

            @Override
            public void failure(APIError error) {
                // Failures retry until the counter passes 3: with the counter at 0, 1, 2 or 3 the
                // file is retried, so the fifth failed attempt drops the item and shows the error.
                // Each retry removes the failed item, and the new call appends a fresh one at the
                // end of the list.
                if (retryUploadDoc > 3) {
                    imagesList.remove(imageListItem);
                    signupTemplateDocumentAdapter.notifyDataSetChanged();
                    if (imagesList.size() > 0) {
                        llImages.setVisibility(View.VISIBLE);
                    } else {
                        llImages.setVisibility(View.GONE);
                    }
                    checkForImageUpload();
                    updateCustomField();
                    Utils.snackBar(activity, error.getMessage());
                } else {
                    retryUploadDoc++;
                    imagesList.remove(imageListItem);
                    uploadCustomFieldImage(image);
                }
            }
        });
    }

    private void checkForImageUpload() {

        // At 6 or more items the add area is hidden; at 5 it still shows, so one more file can be
        // picked.
        rlAddImages.setVisibility(imagesList.size() >= 6 ? View.GONE : View.VISIBLE);

    }


    /**
     * Returns status of image upload
     *
     * @return : the event of an image still processing, NONE or SUCCESSFULLY_UPLOADED
     */
    @Override
    public Constants.ActionEvent getStatus() {
        // NONE means there are no files. Otherwise the first item whose event isProcessing is
        // returned, and if no item is processing, the result is SUCCESSFULLY_UPLOADED.
        Constants.ActionEvent actionEvent = null;
        if (imagesList == null)
            return Constants.ActionEvent.NONE;
        else if (imagesList.isEmpty())
            return Constants.ActionEvent.NONE;
        for (ImageListItem items : imagesList) {
            actionEvent = items.getEvent();
            if (actionEvent.isProcessing()) {
                break;
            }
        }
        if (actionEvent != null && actionEvent.isProcessing())
            return actionEvent;
        else
            return Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
    }

    /**
     * Set the custom field to use in methods in this class
     */
    @Override
    public void reflect(CustomField customField) {

        this.customField = customField;
    }

    public void deleteImage(int position) {
        // position must be a valid index into the list the adapter shows.
        imagesList.remove(position);
        signupTemplateDocumentAdapter.notifyDataSetChanged();
        checkForImageUpload();
        // An empty list sets fleet_data to an empty string rather than "[]", so a later render
        // falls back to the field's original data.
        if (imagesList.size() <= 0) {
            llImages.setVisibility(View.GONE);
            customField.setFleet_data("");
        } else {
            updateCustomField();
        }
    }

    public void updateCustomField() {
        // Serialises each item's server url, in list order, into a JSON string array stored in
        // fleet_data; for example, two urls give ["u1","u2"].
        ArrayList<String> list = new ArrayList<>();
        for (ImageListItem item : imagesList) {
            list.add(item.getServerUrl());
        }

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<String>>() {
        }.getType();
        String jsonTemplate = gson.toJson(list, listType);
        customField.setFleet_data(jsonTemplate);
    }

    @Override
    public Object getView() {
        return this;
    }
}
