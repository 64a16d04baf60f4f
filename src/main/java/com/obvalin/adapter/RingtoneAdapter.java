/*
 * The constructor builds two parallel lists, names and uri strings at matching indexes, from one
 * fixed default row plus a RingtoneManager cursor over the notification tones. Each bind compares
 * the row's uri with the tone stored in AppManager to choose the marker icon. A tap writes both
 * uri and name there and then calls the host's RingtoneSelected callback, which the host activity
 * must implement for the cast to work.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;

import java.util.ArrayList;

/**
 * Lists the app's default tone followed by the device's notification tones. Tapping one saves its
 * uri and name as the notification tone and passes the name to the hosting screen.
 */
public class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.ViewHolder> {
    private final Activity activity;
    /**
     * Index i of toneNames and toneUris describes the same tone; the two are only ever appended in
     * pairs.
     */
    private final ArrayList<String> toneNames = new ArrayList<>();
    private final ArrayList<String> toneUris = new ArrayList<>();

    public RingtoneAdapter(Activity activity) {
        this.activity = activity;
        // The first row is the app's own tone, stored as no uri so the bundled sound is used.
        toneNames.add(activity.getString(R.string.default_text));
        toneUris.add(null);
        // Any failure while reading the device tones is only logged, which leaves the list with
        // just the default row.
        try {
            RingtoneManager ringtoneManager = new RingtoneManager(activity);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = ringtoneManager.getCursor();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    toneNames.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                    // getRingtoneUri takes the cursor's current position, so it must run before
                    // the next moveToNext advances the cursor.
                    toneUris.add(ringtoneManager.getRingtoneUri(cursor.getPosition()).toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ringtone_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final String name = toneNames.get(position);
        final String uri = toneUris.get(position);
        viewHolder.tvRingtone.setText(name);
        // The stored tone is read on each bind, so a rebound row reflects the current choice.
        String selectedUri = AppManager.getInstance().getNotificationTone(activity);
        // A null stored tone selects the default row, whose uri is null; otherwise the uri strings
        // must be equal, so a stored tone equal to row 3's uri marks only row 3.
        boolean isSelected = selectedUri == null ? uri == null : selectedUri.equals(uri);
        viewHolder.imgSelected.setImageResource(isSelected ? R.drawable.ic_right_traingle_blue : R.drawable.ic_right_triangle_black);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default row's null uri is stored as it is, so later reads select the default
                // row again.
                AppManager.getInstance().setNotificationTone(activity, uri);
                AppManager.getInstance().setNotificationToneName(activity, name);
                ((RingtoneSelected) activity).closeNotificationSoundChooser(name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return toneNames.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvRingtone;
        private final ImageView imgSelected;

        public ViewHolder(View itemView) {
            super(itemView);
            tvRingtone = (TextView) itemView.findViewById(R.id.tvRingtone);
            imgSelected = (ImageView) itemView.findViewById(R.id.imgRingtoneSelected);
        }
    }

    public interface RingtoneSelected {
        void closeNotificationSoundChooser(String tone);
    }
}
