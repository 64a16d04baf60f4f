package com.obvalin.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.model.FleetInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;

/**
 * The app's general helpers: text values, form checks, keyboard, snackbars, files and the intents
 * that open other apps.
 */
public class Utils {

    private static final String TAG = "Utils";
    private static final String APP_DIRECTORY = "Obvalin";
    /**
     * Taps closer together than this (ms) count as one; see isClickable.
     */
    private static final long CLICK_INTERVAL = 500;
    private static long lastClickTime = -CLICK_INTERVAL;

    //region values
    /**
     * The text itself, or "" for null.
     */
    public static String assign(String value) {
        return value == null ? "" : value;
    }

    /**
     * The text itself, or the fallback when it is null or empty.
     */
    public static String assign(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * The text itself, or the replacement (never null) when it is null or equal to invalid.
     */
    public static String assign(String value, String invalid, String replacement) {
        return value == null || value.equals(invalid) ? assign(replacement) : value;
    }

    public static int toInt(String value) {
        return toInt(value, 0);
    }

    /**
     * The whole number in the text, or the fallback when there is none.
     */
    public static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * The number in the text, or 0 when there is none.
     */
    public static double toDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * -1, 0 or 1 as the first number is smaller than, equal to or greater than the second.
     */
    public static int compareDouble(double first, double second) {
        return Double.compare(first, second);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNumeric(String value) {
        return value != null && value.trim().matches("[-+]?\\d+(\\.\\d+)?");
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * 6 to 15 digits, with an optional leading + and spaces, dots, dashes or brackets between.
     */
    public static boolean isValidPhoneNumber(String phone) {
        return phone != null && phone.replaceAll("[\\s.()\\-]", "").matches("\\+?\\d{6,15}");
    }

    public static boolean isUrlValid(String url) {
        return url != null && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    /**
     * "samsung electronics" gives "Samsung Electronics".
     */
    public static String capitaliseWords(String text) {
        StringBuilder builder = new StringBuilder();
        boolean startOfWord = true;
        for (char c : assign(text).toCharArray()) {
            builder.append(startOfWord ? Character.toUpperCase(c) : c);
            startOfWord = Character.isWhitespace(c);
        }
        return builder.toString();
    }

    /**
     * Splits at the first separator only: "Ana Maria Lopez" gives "Ana" and "Maria Lopez"; text
     * without the separator gives one part.
     */
    public static String[] splitViaFirstCharacter(String text, char separator) {
        int index = text.indexOf(separator);
        if (index < 0) {
            return new String[]{text};
        }
        return new String[]{text.substring(0, index), text.substring(index + 1)};
    }

    /**
     * Seconds as a "mm:ss" counter, e.g. 75 gives "01:15".
     */
    public static String getTimeAsCounter(long seconds) {
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static DecimalFormat getMoneyDecimalFormat() {
        return new DecimalFormat("#,##0.00");
    }

    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(assign(html), Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(assign(html));
    }

    public static void logRequestBody(Map<String, String> params) {
        Log.e(TAG, Constants.REQUEST_BODY + params);
    }
    //endregion

    //region form fields
    /**
     * The field's text as typed, not trimmed.
     */
    public static String get(TextView textView) {
        return textView.getText().toString();
    }

    public static boolean isEmpty(TextView textView) {
        return isEmpty(get(textView));
    }

    /**
     * True when the field is blank; the field then shows the error and takes the focus.
     */
    public static boolean isEmpty(TextView textView, String error) {
        if (!isEmpty(textView)) {
            return false;
        }
        setErrorOn(textView, error);
        return true;
    }

    /**
     * True when any field is blank; each blank field shows "required" and the first one takes the
     * focus.
     */
    public static boolean areEmpty(TextView... textViews) {
        TextView firstEmpty = null;
        for (TextView textView : textViews) {
            if (isEmpty(textView)) {
                textView.setError(textView.getContext().getString(R.string.required));
                if (firstEmpty == null) {
                    firstEmpty = textView;
                }
            }
        }
        if (firstEmpty != null) {
            firstEmpty.requestFocus();
        }
        return firstEmpty != null;
    }

    public static void setErrorOn(TextView textView, String error) {
        textView.setError(error);
        textView.requestFocus();
    }

    /**
     * Puts the cursor after the last character.
     */
    public static void adjustCursor(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    /**
     * Each field puts its cursor at the end whenever it gains the focus.
     */
    public static void bindFocusChangeListener(EditText... editTexts) {
        for (final EditText editText : editTexts) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        adjustCursor(editText);
                    }
                }
            });
        }
    }
    //endregion

    //region views
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static void setOnClickListener(View.OnClickListener listener, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * False for a tap that comes within CLICK_INTERVAL of the last accepted one, so a double tap
     * acts once.
     */
    public static boolean isClickable() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < CLICK_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * Hides the keyboard from the given views, or from the focused view when none is given.
     */
    public static void hideSoftKeyboard(Activity activity, View... views) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) return;
        if (views.length == 0) {
            View focused = activity.getCurrentFocus();
            views = new View[]{focused != null ? focused : activity.getWindow().getDecorView()};
        }
        for (View view : views) {
            if (view != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shows the keyboard for the given view, or for the focused view when none is given.
     */
    public static void showSoftKeyboard(Activity activity, View... views) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) return;
        if (views.length == 0) {
            manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            return;
        }
        for (View view : views) {
            view.requestFocus();
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void snackBar(Activity activity, String message) {
        snackBar(activity, message, 0);
    }

    /**
     * Shows the message at the bottom of the screen. The type gives the colour: 0 error, 1
     * success, anything else information.
     */
    public static void snackBar(Activity activity, String message, int type) {
        if (activity == null) return;
        snackBar(activity, message, activity.findViewById(android.R.id.content), type);
    }

    public static void snackBar(Activity activity, String message, View view, int type) {
        if (activity == null || activity.isFinishing()) return;
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        Snackbar snackbar = Snackbar.make(view, assign(message), Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        int color = type == 0 ? R.color.snackbar_bg_color_error : type == 1 ? R.color.green : R.color.action_bar_color;
        snackbarView.setBackgroundColor(ContextCompat.getColor(activity, color));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        if (textView != null) {
            textView.setMaxLines(3);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.white));
        }
        snackbar.show();
    }
    //endregion

    //region device and other apps
    /**
     * Battery charge in percent, -1 when unknown.
     */
    public static int getBatteryLevel(Context context) {
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                return level * 100 / scale;
            }
        }
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int capacity = manager != null ? manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
        return capacity >= 0 ? capacity : -1;
    }

    public static void openCallDialer(Activity activity, String phone) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + assign(phone))));
        } catch (ActivityNotFoundException e) {
            snackBar(activity, activity.getString(R.string.no_app_found_to_open_the_link), 2);
        }
    }

    public static void openMessagingApplication(Activity activity, String phone) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + assign(phone))));
        } catch (ActivityNotFoundException e) {
            snackBar(activity, activity.getString(R.string.no_app_found_to_open_the_link), 2);
        }
    }

    /**
     * Opens a mail app on a new mail; throws ActivityNotFoundException when there is none.
     */
    public static void openEmailApp(Activity activity, String subject, String email, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{assign(email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, assign(subject));
        intent.putExtra(Intent.EXTRA_TEXT, assign(body));
        activity.startActivity(intent);
    }

    /**
     * Opens the link in a browser; a link without a scheme is taken as http.
     */
    public static void redirectUserToUrl(Activity activity, String url) {
        String link = assign(url).trim();
        if (!link.contains("://")) {
            link = "http://" + link;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            snackBar(activity, activity.getString(R.string.no_app_found_to_open_the_link), 2);
        }
    }

    public static void redirectToDeveloperSetting(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Starts turn-by-turn directions to the point in the navigation app chosen in the settings:
     * Google Maps in the agent's transport mode, or Waze. Without that app, any map app or the
     * browser gets the route.
     */
    public static void openNavigationApp(Activity activity, LatLng latLng) {
        String point = latLng.latitude + "," + latLng.longitude;
        Intent intent;
        if (Constants.NavigationApps.getNavigationApp(AppManager.getInstance().getNavigationApp(activity)) == Constants.NavigationApps.WAZE) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=" + point + "&navigate=yes"));
        } else {
            FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
            String mode = fleetInfo == null ? Constants.GoogleMapsNavigationModes.DRIVING
                    : Constants.TransportType.getTransportTypeByCode(toInt(fleetInfo.getTransport_type(), 0)).navigationMode;
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + point + "&mode=" + mode));
            intent.setPackage("com.google.android.apps.maps");
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + point)));
            } catch (ActivityNotFoundException e1) {
                snackBar(activity, activity.getString(R.string.no_app_found_to_open_the_link), 2);
            }
        }
    }

    /**
     * Opens the place search; its answer comes back to the activity with the request code.
     */
    public static void searchPlace(Activity activity, int requestCode, int mode) {
        try {
            activity.startActivityForResult(new PlaceAutocomplete.IntentBuilder(mode).build(activity), requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            snackBar(activity, activity.getString(R.string.no_app_found_to_open_the_link), 2);
        }
    }
    //endregion

    //region files
    /**
     * The extension of a path or link in lower case, without the dot, query or fragment; "" when
     * there is none.
     */
    public static String fileExt(String url) {
        String path = assign(url);
        int end = path.length();
        for (char c : new char[]{'?', '#'}) {
            int index = path.indexOf(c);
            if (index >= 0 && index < end) end = index;
        }
        path = path.substring(0, end);
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * The MIME type of the file by its extension, null when unknown.
     */
    public static String getMimeType(String path) {
        String extension = fileExt(path);
        if (extension.isEmpty()) return null;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : URLConnection.guessContentTypeFromName("file." + extension);
    }

    /**
     * A readable file path for the picked content: the path itself for a file link, otherwise a
     * copy in the cache under the content's name. Null when it cannot be read.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        if (name == null) {
            name = assign(uri.getLastPathSegment(), "document");
        }
        File file = new File(context.getCacheDir(), new File(name).getName());
        try {
            copyUriToFile(context, uri, file);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the content behind the link into the file.
     *
     * @throws IOException when the content cannot be read or the file written.
     */
    public static void copyUriToFile(Context context, Uri uri, File file) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static long getFileSizeinKB(File file) {
        return file.length() / 1024;
    }

    /**
     * The app's folder for this type of file on the shared storage, created when missing.
     */
    public static String getDirectory(Constants.FileType fileType) {
        File directory = new File(Environment.getExternalStorageDirectory(), APP_DIRECTORY + File.separator + fileType.directory);
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e(TAG, "getDirectory: could not create " + directory);
        }
        return directory.getAbsolutePath();
    }

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    /**
     * Empties the app's cache folder.
     */
    public static void deleteCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                Log.e(TAG, "deleteCache: could not delete " + file);
            }
        }
    }
    //endregion
}
