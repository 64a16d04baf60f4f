/*
 * Gets an image into one fixed file (`picked_image.jpg`) in the app's pictures directory. The
 * camera writes there directly through a content URI, while a gallery pick must be copied there
 * with `copyFileFromUri` once the activity gets the result. `compressImage` then reads that file,
 * downsamples and scales it to at most 1280 px on its longest side, turns it upright from its EXIF
 * orientation and writes a new JPEG. The request codes are stored in fields, so the values in
 * place when the camera or gallery starts are the ones the activity's result carries.
 */
package com.obvalin.utility;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture with the camera or picks one from the gallery into the app's picked-image file,
 * then compresses it for upload. The camera and gallery answers come back to the activity with
 * cameraRequestCode and galleryRequestCode; a missing camera permission is asked with request
 * code 2.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";
    /**
     * Must match a file provider declared for the app whose paths cover `getDirectory`; otherwise
     * `getUriForFile` throws `IllegalArgumentException`.
     */
    private static final String AUTHORITY = "com.driver.dataplus.provider";
    /**
     * The request code `AppManager` uses to ask for the camera permission, so the permission
     * result comes back with 2.
     */
    private static final int PERMISSION_CAMERA = 2;
    /**
     * Longest side of a compressed image, in pixels.
     */
    private static final int MAX_SIZE = 1280;
    /**
     * pickImage attribute that allows the camera only.
     */
    private static final int CAMERA_ONLY = 1;

    /**
     * Defaults are 301 and 302; the setters and the three-argument `pickImage` replace them.
     */
    public int cameraRequestCode = 301;
    private int galleryRequestCode = 302;
    private final Activity activity;

    public ImageUtils(Activity activity) {
        this.activity = activity;
    }

    public void setCameraRequestCode(int cameraRequestCode) {
        this.cameraRequestCode = cameraRequestCode;
    }

    public void setGalleryRequestCode(int galleryRequestCode) {
        this.galleryRequestCode = galleryRequestCode;
    }

    /**
     * Lets the agent choose the camera or the gallery.
     */
    public void pickImage() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_images)
                .setItems(new String[]{activity.getString(R.string.camera_text), activity.getString(R.string.gallery_text)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 0 is the camera entry, in the order the items are listed;
                                // any other choice opens the gallery.
                                if (which == 0) {
                                    startCamera();
                                } else {
                                    openGallery();
                                }
                            }
                        })
                .show();
    }

    /**
     * As pickImage, with these request codes; attribute 1 allows the camera only.
     */
    public void pickImage(int cameraRequestCode, int galleryRequestCode, int attribute) {
        this.cameraRequestCode = cameraRequestCode;
        this.galleryRequestCode = galleryRequestCode;
        // The codes are stored first, so the dialog path also uses them; any attribute other than
        // 1 shows the dialog.
        if (attribute == CAMERA_ONLY) {
            startCamera();
        } else {
            pickImage();
        }
    }

    /**
     * Opens the camera writing into the picked-image file.
     */
    public void startCamera() {
        // When the permission is not yet granted, the camera is not opened on this call and has to
        // be started again after the permission result.
        if (!AppManager.getInstance().askUserToGrantPermission(activity, new String[]{Manifest.permission.CAMERA},
                activity.getString(R.string.permission_was_not_granted_text), PERMISSION_CAMERA)) {
            return;
        }
        File file = getPickedFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image through this content URI into the same fixed file,
        // replacing the last pick.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, AUTHORITY, file));
        // Lets the camera app write to and read from the URI, which points into app storage.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, cameraRequestCode);
    }

    public void openGallery() {
        // The `Uri` in this pick's result is what `copyFileFromUri` expects.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, galleryRequestCode);
    }

    /**
     * Copies the picked gallery content into the picked-image file.
     */
    public void copyFileFromUri(Uri uri) throws IOException {
        // Needed before `compressImage` for gallery picks only, since the camera already writes
        // into this file.
        Utils.copyUriToFile(activity, uri, getPickedFile());
    }

    /**
     * Scales the picked image down to MAX_SIZE, turns it upright and saves it as a new JPEG.
     *
     * @return the new file's path, or null when the picked image cannot be read.
     */
    public String compressImage() {
        File source = getPickedFile();
        // Nothing has been written yet, or the file is empty.
        if (!source.exists() || source.length() == 0) {
            return null;
        }
        // A time-based name, so each call makes a new file and the picked file is left as it is.
        File target = new File(getDirectory(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the size into `outWidth` and `outHeight`, without pixels, to choose the
            // sample size.
            options.inJustDecodeBounds = true;
            decode(source, options);
            int sampleSize = 1;
            // Doubles the sample size while halving once more still leaves at least `MAX_SIZE`.
            // For 4000 px: 4000/2 = 2000 gives 2, then 4000/4 = 1000 stops, so about 2000 px are
            // decoded.
            while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIZE) {
                sampleSize *= 2;
            }
            // New options so the second decode returns pixels instead of bounds only.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = decode(source, options);
            if (bitmap == null) {
                return null;
            }
            // Never enlarges: the decoded 2000 px gives 0.64, which is 1280, while an 800 px image
            // keeps 1.
            float scale = Math.min(1f, (float) MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // `BitmapFactory` ignores EXIF orientation, so the rotation read from the source file
            // is added after the scale.
            matrix.postRotate(getRotation(source));
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            OutputStream out = new FileOutputStream(target);
            try {
                result.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                // Closed in `finally`, so the stream is released even when writing fails.
                out.close();
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "compressImage: " + e.getMessage());
            return null;
        }
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static int getRotation(File file) {
        try {
            int orientation;
            // On API 24 and later EXIF is read from a stream; older versions use the file path
            // constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                InputStream in = new FileInputStream(file);
                try {
                    orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } finally {
                    in.close();
                }
            } else {
                orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            // Only the three pure rotations are handled; mirrored orientations give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable EXIF block means no rotation rather than a failed compression.
            return 0;
        }
    }

    private File getDirectory() {
        // External storage can be unavailable, giving null, so internal app storage is used
        // instead.
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) {
            directory = activity.getFilesDir();
        }
        // A failed `mkdirs` is only logged; the directory is still returned, and later file use
        // will fail.
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e(TAG, "getDirectory: could not create " + directory);
        }
        return directory;
    }

    /**
     * The file the camera writes and the gallery pick is copied into.
     */
    private File getPickedFile() {
        // A fixed name, so every pick overwrites the previous one.
        return new File(getDirectory(), "picked_image.jpg");
    }
}
