/*
 * Lets the user edit one day's availability slots and sends the result to the server through
 * setDayAvailability. The Day arrives as a serializable intent extra, and setData keeps a copy in
 * Prefs under "current_day_slots" that Reset and a failed full-day request reload. A switch marks
 * the whole day available or unavailable. Turning it off shows an overlay and Save/Reset, turning
 * it on for a blocked day immediately sends an all-available request, and Save sends the non-busy
 * slots plus any repeat dates picked in RepeatAvailabilityDialog. Two scroll views mirror each
 * other so the hour column follows the slot grid, and the changed Day goes back to the caller only
 * after a successful request.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.adapter.EditAvailabilityAdapter;
import com.obvalin.adapter.HourViewAdapterForEdit;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.customview.ScrollViewForCalander;
import com.obvalin.customview.ScrollViewForHoursView;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.RepeatAvailabilityDialog;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.availability.Day;
import com.obvalin.model.availability.Slot;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditAvailability extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final int iBack = R.id.llBack;
    private final int iReset = R.id.btnReset;
    private final int iSave = R.id.btnSave;
    private final int iSetRepeat = R.id.rlRepeat;
    /**
     * Shared by every instance through the class; onDestroy clears it only while it still holds
     * this activity's view.
     */
    public static ScrollViewForCalander scrollViewForCalander;
    private LinearLayout llResetSave;
    private TextView tvTitle, tvFullDayAvailability, tvConfirmUnAvailable, tvMarkAvailable, tvRepeat;
    private RelativeLayout rlOverlay, rlRepeat;
    private RecyclerView recyclerView;
    private EditAvailabilityAdapter editAvailabilityAdapter;
    /**
     * Save and the full-day request change this Day's slots in place; Reset and a failed full-day
     * request replace it with the Prefs copy.
     */
    private Day day;
    /**
     * Dates chosen in the repeat dialog, as objects with a "local_date_time" key. It is null until
     * a choice is made, after Reset, and once Save runs with the switch off.
     */
    private JSONArray jsonArrayRepeat;
    private ScrollViewForHoursView hoursScrollView;
    private SwitchCompat switchAvailability;
    private RepeatAvailabilityDialog repeatDialog;
    /**
     * Sent with every request; it stays 0 until the repeat dialog's positive action sets it.
     */
    private int everyWeekStatus;
    private ImageView imgPointingArrow;
    /**
     * Set by any successful request; performBackAction returns a result only when this is true.
     */
    private boolean isAvailabilityChanged;
    /**
     * Read by Save's success path to decide whether an unavailable day is marked blocked.
     */
    private Boolean isBusyOnThatDay = null;
    /**
     * Set when a save copied the day to repeat dates, telling the caller to reload rather than
     * rely on the returned Day.
     */
    private boolean reloadAvailability;

    @Override
    protected void init(int layoutResId) {
        // The argument is ignored; this activity always inflates its own layout.
        super.init(R.layout.activity_edit_availability);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        switchAvailability = (SwitchCompat) findViewById(R.id.switchAvailablity);
        rlOverlay = (RelativeLayout) findViewById(R.id.rlOverlay);
        rlOverlay.setOnClickListener(this);
        tvFullDayAvailability = (TextView) findViewById(R.id.tvFullDayAvailability);
        tvConfirmUnAvailable = (TextView) findViewById(R.id.tvConfirmUnAvailable);
        tvMarkAvailable = (TextView) findViewById(R.id.tvMarkAvailable);
        imgPointingArrow = (ImageView) findViewById(R.id.imgPointingArrow);
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 720*6 = 4320 dp to pixels, rounded to nearest; at density 2.0 that is 8640.5,
        // cast to 8640 px. Both lists get this height, so they are equally tall.
        int heightAll = (int) (720 * 6 * scale + 0.5f);
        recyclerView = (RecyclerView) findViewById(R.id.availability_recycler_view);
        recyclerView.getLayoutParams().height = heightAll;
        // With a fixed full height and nested scrolling off, the list is moved by its enclosing
        // scroll view rather than scrolling itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        final RecyclerView.LayoutManager verticalLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(verticalLayoutManager);
        RecyclerView hour_recycler_view = (RecyclerView) findViewById(R.id.hour_recycler_view);
        hour_recycler_view.getLayoutParams().height = heightAll;
        hour_recycler_view.setHasFixedSize(true);
        hour_recycler_view.setNestedScrollingEnabled(false);
        final RecyclerView.LayoutManager hourLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        hour_recycler_view.setLayoutManager(hourLayoutManager);
        // The hour column has its own adapter and shares the slot grid's height.
        hour_recycler_view.setAdapter(new HourViewAdapterForEdit(this));
        llResetSave = (LinearLayout) findViewById(R.id.llSaveReset);
        rlRepeat = (RelativeLayout) findViewById(R.id.rlRepeat);
        tvRepeat = (TextView) findViewById(R.id.tvRepeat);
        Button btnReset = (Button) findViewById(R.id.btnReset);
        Button btnSave = (Button) findViewById(R.id.btnSave);
        Utils.setOnClickListener(this, btnSave, btnReset, findViewById(R.id.llBack), rlRepeat);
        // setData needs the views found above; setupScrollingSystem then wires the two scroll
        // views.
        setData();
        setupScrollingSystem();
    }

    @Override
    protected void render(Bundle savedInstanceState) {
    }

    private void setData() {
        // The caller passes the Day with its class name as the extra key.
        day = (Day) getIntent().getSerializableExtra(Day.class.getName());
        // Snapshot taken before any edit, so the day can later be restored exactly as it arrived.
        Prefs.with(this).save("current_day_slots", day);
        // Reformats the timestamp from the pattern with literal T and Z into a month abbreviation
        // and day, in the app's locale.
        tvTitle.setText(Utils.assign(DateUtils.getInstance().parseDateAs(day.getDateTime(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "MMM dd", Dependencies.getLocale(this))));
        editAvailabilityAdapter = new EditAvailabilityAdapter(this, day.getSlots());
        recyclerView.setAdapter(editAvailabilityAdapter);
        // A blocked day opens with the switch off and grey, the overlay over the grid, a hint
        // pointing at the switch, and no repeat row.
        if(day.getIsDayBlocked()) {
            tvMarkAvailable.setVisibility(View.VISIBLE);
            imgPointingArrow.setVisibility(View.VISIBLE);
            tvConfirmUnAvailable.setVisibility(View.GONE);
            tvFullDayAvailability.setText(R.string.unavailable);
            rlOverlay.setVisibility(View.VISIBLE);
            switchAvailability.setChecked(false);
            switchAvailability.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.separator),
                    PorterDuff.Mode.SRC_IN);
            rlRepeat.setVisibility(View.GONE);
        }
        // Attached last, so the setChecked(false) above does not run onCheckedChanged during
        // setup.
        switchAvailability.setOnCheckedChangeListener(this);
    }

    public void setupScrollingSystem() {
        scrollViewForCalander = (ScrollViewForCalander) findViewById(R.id.scrollViewForCalander);
        scrollViewForCalander.setOnScrollChangedListener(calendarScrollListener);
        hoursScrollView = (ScrollViewForHoursView) findViewById(R.id.hoursScrollView);
        hoursScrollView.setOnScrollChangedListener(hoursScrollListener);
    }

    private ScrollViewForCalander.OnScrollChangedListener calendarScrollListener = new ScrollViewForCalander.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(ScrollViewForCalander scrollView, int x, int y, int oldx, int oldy) {
            // Moves the hour column to the grid's position. Android's scrollTo reports a change
            // only when the position actually differs, so the two listeners do not bounce back and
            // forth.
            hoursScrollView.scrollTo(x, y);
        }
    };
    private ScrollViewForHoursView.OnScrollChangedListener hoursScrollListener = new ScrollViewForHoursView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY) {
            // The reverse direction: scrolling the hour column moves the grid.
            scrollViewForCalander.scrollTo(x, y);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iBack:
                performBackAction();
                break;
            case iReset:
                // Restores the snapshot stored in setData, in the day that Save sends and in the
                // adapter's list.
                day = Prefs.with(this).getObject("current_day_slots", Day.class);
                editAvailabilityAdapter.reset(day.getSlots());
                setResetSaveVisibility(false);
                // setChecked runs onCheckedChanged, which re-tints the switch, hides the overlay
                // and shows the repeat row. If the restored day is blocked, it also sends the
                // full-day-available request.
                if (!switchAvailability.isChecked()) {
                    switchAvailability.setChecked(true);
                }
                // Drops the chosen repeat dates and the dialog, so the next tap on Repeat builds a
                // new dialog.
                jsonArrayRepeat = null;
                repeatDialog = null;
                tvRepeat.setText(getString(R.string.repeat_this_day_on));
                AppManager.getInstance().logFirebaseEvent("sched_available_reset");
                break;
            case iSave:
                AppManager.getInstance().logFirebaseEvent("sched_available_save");
                performSaveAction();
                break;
            case iSetRepeat:
                // Built once and then reused until Reset sets it back to null.
                if (repeatDialog == null) {
                    repeatDialog = new RepeatAvailabilityDialog.Builder(this)
                            .setCalendar(this.day.getDateTime())
                            .listener(new RepeatAvailabilityDialog.Listener() {
                                @Override
                                public void performPositiveAction(int callbackCode, Bundle bundle) {
                                    everyWeekStatus = bundle.getInt("every_week_status");
                                    // The dialog's date strings become the objects the request
                                    // expects under "copy_to_date_json".
                                    jsonArrayRepeat = getRepeatJsonArray(bundle.getStringArrayList("repeat_json"));
                                    int numberOfRepetitions = jsonArrayRepeat.length();
                                    // Shows the dialog's summary only when at least one date was
                                    // chosen. With none, the array is empty rather than null and
                                    // is still sent on Save.
                                    tvRepeat.setText(numberOfRepetitions > 0 ? bundle.getString("repeat_availability_text") : getString(R.string.repeat_this_day_on));
                                    // Save/Reset appear only for a non-empty choice; an empty
                                    // choice leaves them as they were.
                                    if (numberOfRepetitions > 0) {
                                        setResetSaveVisibility(true);
                                    }
                                }
                            }).build();
                }
                repeatDialog.show();
                AppManager.getInstance().logFirebaseEvent("sched_repeat_on");
                break;
        }
    }

    /**
     * Wraps each date string as an object with a "local_date_time" key, in list order, so two
     * strings give a two-element array. An entry whose put throws is logged and left out.
     */
    private JSONArray getRepeatJsonArray(ArrayList<String> repeatList) {
        JSONArray jsonArrayRepeat = new JSONArray();
        for (String repeat : repeatList) {
            JSONObject jsonObjectRepeat = new JSONObject();
            try {
                jsonObjectRepeat.put("local_date_time", repeat);
                jsonArrayRepeat.put(jsonObjectRepeat);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonArrayRepeat;
    }

    /**
     * A slot still selected in the grid is flipped before sending: selected-available becomes
     * unavailable and selected-unavailable becomes available. The new status is written into the
     * Day's own slots. Busy slots are left out of the request entirely.
     */
    private void performSaveAction() {
        JSONArray jsonArray = new JSONArray();
        // Switch off means the whole day is being made unavailable.
        boolean isUnavailable = !switchAvailability.isChecked();
        for (Slot slot : day.getSlots()) {
            int code = slot.getAvailableStatus();
            if (code != Constants.AvailableStatus.BUSY.status) {
                JSONObject jObject = new JSONObject();
                try {
                    Constants.AvailableStatus availableStatus = Constants.AvailableStatus.getStatusByCode(code);
                    // Statuses other than the two selected ones pass through unchanged.
                    switch (availableStatus) {
                        case AVAILABLE_SELECTED:
                            slot.setAvailableStatus(Constants.AvailableStatus.UNAVAILABLE.status);
                            break;
                        case UNAVAILABLE_SELECTED:
                            slot.setAvailableStatus(Constants.AvailableStatus.AVAILABLE.status);
                            break;
                    }
                    jObject.put("slot_timming", slot.getSlotTimming());
                    // With the switch off, every sent slot carries 1, the same value the success
                    // path then writes into each non-busy slot.
                    jObject.put("available_status", isUnavailable ? 1 : slot.getAvailableStatus());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                jsonArray.put(jObject);
            }
        }
        // An unavailable day is not copied to other dates.
        if (isUnavailable) {
            jsonArrayRepeat = null;
        }

        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("local_date_time", day.getDateTime())
                .add("calendar_information_json", jsonArray)
                .add("copy_to_date_json", jsonArrayRepeat)
                .add("every_week_status", everyWeekStatus).build();
        RestClient.getApiInterface(this).setDayAvailability(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(final CommonResponse commonResponse) {
                // This status makes the Day take its edit and view flags from the response, where
                // 1 means true. The screen closes only when the alert is dismissed.
                if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
                    isAvailabilityChanged = true;
                    try {
                        UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                        day.setAvailableStatusChanged(true);
                        day.setEdit(universalPojo.getFleet_calendar__edit_status() == 1);
                        day.setView(universalPojo.getFleet_calendar__view_status() == 1);
                        new AlertDialog.Builder(EditAvailability.this)
                                .message(commonResponse.getMessage())
                                .listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(int callbackCode, Bundle bundle) {
                                        performBackAction();
                                    }
                                }).build().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other success is applied locally before the screen closes.
                    isAvailabilityChanged = true;
                    // When dates were copied, the caller is told to reload instead of this Day
                    // being patched here.
                    if (jsonArrayRepeat != null && jsonArrayRepeat.length() > 0) {
                        reloadAvailability = true;
                    } else {
                        if (isUnavailable) {
                            // updating slots to unavailable
                            for (Slot slot : day.getSlots()) {
                                // busy slot should be busy
                                if (slot.getAvailableStatus() != Constants.AvailableStatus.getStatus(Constants.AvailableStatus.BUSY)) {
                                    slot.setAvailableStatus(1);
                                }
                            }
                            // The day counts as blocked only when it has no busy slots; with busy
                            // slots it stays unblocked.
                            day.setIsDayBlocked(isBusyOnThatDay ? 0 : 1);
                            AppManager.getInstance().logFirebaseEvent("sched_unavailable");
                        } else {
                            day.setIsDayBlocked(0);
                        }
                    }
                    performBackAction();
                }

            }

            @Override
            public void failure(final APIError error) {
                // Puts the switch back on. If it was off, this runs onCheckedChanged, which hides
                // the overlay.
                switchAvailability.setChecked(true);
            }
        });
    }

    /**
     * Used by the back button, the system back press and both success paths. It sets RESULT_OK
     * with the Day and the reload flag only after a successful request, then leaves through
     * Transition.exit.
     */
    private void performBackAction() {
        if (isAvailabilityChanged) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable(Day.class.getName(), day);
            bundle.putBoolean("reload_availability", reloadAvailability);
            intent.putExtras(bundle);
            this.setResult(RESULT_OK, intent);
        }
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have replaced the static field, so it is cleared only when
        // the view still belongs to this activity.
        if (scrollViewForCalander != null && scrollViewForCalander.getContext() == this) {
            scrollViewForCalander = null;
        }
    }

    public void setResetSaveVisibility(Boolean isVisible) {
        llResetSave.setVisibility(isVisible ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Green track when available, the separator colour when not, matching the tint setData
        // gives a blocked day.
        if (isChecked) {
            switchAvailability.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green),
                    PorterDuff.Mode.SRC_IN);
        } else {
            switchAvailability.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.separator),
                    PorterDuff.Mode.SRC_IN);
        }
        // Worked out once, on the first toggle, and cached; stays false for a day with no slots.
        if (isBusyOnThatDay == null) {
            isBusyOnThatDay = false;
            for (Slot slot : day.getSlots()) {
                if (slot.getAvailableStatus() == Constants.AvailableStatus.getStatus(Constants.AvailableStatus.BUSY)) {
                    isBusyOnThatDay = true;
                    break;
                }
            }
        }
        tvFullDayAvailability.setText(isChecked ? getString(R.string.available) : getString(R.string.unavailable));
        // Turning off a day with busy slots stops here. The dialog then decides between saving at
        // once and turning the switch back on, and the overlay and buttons below stay unchanged.
        if (!isChecked && isBusyOnThatDay) {
            showMessage();
            return;
        }
        // The overlay and Save/Reset show while the switch is off; the repeat row shows only while
        // it is on, matching Save dropping repeat dates for an unavailable day.
        rlOverlay.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        tvConfirmUnAvailable.setVisibility(View.VISIBLE);
        tvMarkAvailable.setVisibility(View.GONE);
        imgPointingArrow.setVisibility(View.GONE);
        setResetSaveVisibility(!isChecked);
        rlRepeat.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // Turning on a blocked day is sent to the server at once, without waiting for Save.
        if (day.getIsDayBlocked() && isChecked) {
            makeAvailableForFullDay();
        }
    }

    private void showMessage() {
        String message = "";
        // English builds the message from parts, including callTaskas's text followed by s_word;
        // other languages use one fixed string.
        if (getAppManager().isEnglishLanguage(this)) {
            message = getString(R.string.unavailable_text) + " " + getString(R.string.but_you_do_have_few_accepted) + " " +
                    getAppManager().callTaskas(this) + getString(R.string.s_word) + " " +
                    getString(R.string.pending_tasks).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this))) + "!";
        } else {
            message = getString(R.string.busy_error_message);
        }
        new OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(R.string.ok_text)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int requestCode, Bundle arguments) {
                        // OK saves with the switch still off, marking the day unavailable while
                        // busy slots keep their status.
                        performSaveAction();
                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle arguments) {
                        // Cancel turns the switch back on, which runs onCheckedChanged again with
                        // true.
                        switchAvailability.setChecked(true);
                    }
                }).build().show();
    }

    /**
     * Sets every slot, busy ones included, to 0 both locally and in the request, and sends the
     * current repeat dates along with it.
     */
    private void makeAvailableForFullDay() {
        JSONArray jsonArray = new JSONArray();
        for (Slot s : this.day.getSlots()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("slot_timming", s.getSlotTimming());
                s.setAvailableStatus(0);
                jsonObject.put("available_status", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        // The grid shows the change before the server answers; the failure path rolls it back from
        // the snapshot.
        editAvailabilityAdapter.reset(this.day.getSlots());
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("local_date_time", this.day.getDateTime())
                .add("calendar_information_json", jsonArray)
                .add("copy_to_date_json", jsonArrayRepeat)
                .add("every_week_status", everyWeekStatus).build();
        RestClient.getApiInterface(this).setDayAvailability(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(final CommonResponse commonResponse) {
                if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
                    isAvailabilityChanged = true;
                    try {
                        UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                        day.setAvailableStatusChanged(true);
                        day.setEdit(universalPojo.getFleet_calendar__edit_status() == 1);
                        day.setView(universalPojo.getFleet_calendar__view_status() == 1);
                        new AlertDialog.Builder(EditAvailability.this)
                                .message(commonResponse.getMessage())
                                .listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(int callbackCode, Bundle bundle) {
                                        performBackAction();
                                    }
                                }).build().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    isAvailabilityChanged = true;
                    day.setIsDayBlocked(0);
                    // Stores the now-available day as the new snapshot, so a later Reset restores
                    // this state rather than the blocked one.
                    Prefs.with(EditAvailability.this).save("current_day_slots", day);
                    editAvailabilityAdapter.updateDay();
                }
            }

            @Override
            public void failure(final APIError error) {
                // Restores the day as it was before this request changed its slots.
                day = Prefs.with(EditAvailability.this).getObject("current_day_slots", Day.class);
                editAvailabilityAdapter.reset(day.getSlots());
                // Unchecking runs onCheckedChanged, which shows the confirm text and Save/Reset.
                // The lines after it put back the blocked-day hint and hide the buttons, so they
                // must come after this call.
                switchAvailability.setChecked(false);
                tvMarkAvailable.setVisibility(View.VISIBLE);
                imgPointingArrow.setVisibility(View.VISIBLE);
                tvConfirmUnAvailable.setVisibility(View.GONE);
                setResetSaveVisibility(false);
            }
        });
    }
}
