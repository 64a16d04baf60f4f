package com.obvalin;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a screen shows, read as the agent reads it: texts, snackbars, the dialog showing, the rows of a task list. */
public class Screen {

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types into the field with this id. */
    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The texts of the snackbars showing on a screen. */
    public static List<String> snackbars(Activity screen) {
        return texts(screen.getWindow().getDecorView(), R.id.snackbar_text);
    }

    /** The texts of the views with this id under a view. */
    public static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        collect(view, id, texts);
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        if (view.getId() == id && view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, texts);
        }
    }

    /** The map that the screen's map fragment with this id hands its callers, once it is ready. */
    public static GoogleMap map(FragmentActivity screen, int id) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(id)).getMapAsync(ready -> map[0] = ready);
        Host.waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** The titles of the map's markers. */
    public static List<String> markers(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.markers) titles.add(marker.getTitle());
        return titles;
    }

    /** The dialog showing, or null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The dialog showing, once one shows. */
    public static Dialog dialog() {
        Host.waitFor("a dialog", () -> shownDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the app's dialog showing, or null. */
    public static String dialogMessage() {
        Dialog dialog = shownDialog();
        TextView message = dialog != null ? (TextView) dialog.findViewById(R.id.tvMessage) : null;
        return message == null ? null : message.getText().toString();
    }

    /** The app's message dialog showing with this text, under others or not, or null. */
    public static Dialog dialogSaying(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.tvMessage);
            if (dialog.isShowing() && message != null && message.getText().toString().equals(text)) return dialog;
        }
        return null;
    }

    /** The rows a task list shows, laid out on a phone's screen. */
    public static List<View> rows(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The customers and addresses a task list shows. */
    public static List<String> addresses(RecyclerView list) {
        List<String> addresses = new ArrayList<>();
        for (View row : rows(list)) addresses.add(text(row, R.id.tvAddress));
        return addresses;
    }

    /** The row of a task list whose customer and address contain the text, or null. */
    public static View taskRow(RecyclerView list, String text) {
        for (View row : rows(list)) {
            if (text(row, R.id.tvAddress).contains(text)) return row;
        }
        return null;
    }

    /** The row of Home's task list whose customer and address contain the text, or null. */
    public static View homeRow(Activity home, String text) {
        return taskRow(home.findViewById(R.id.recyclerview), text);
    }
}
