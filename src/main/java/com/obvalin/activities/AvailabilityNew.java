/*
 * Shows an availability grid with NO_OF_DAYS day columns by 24 hour rows, plus a date header row
 * and an hour column that four scroll listeners keep aligned with the grid. The data comes from
 * saved state or intent extras, or else from a week-availability API call. An AsyncTask then runs
 * createAvailabityArraylist to turn each day's slots into per-hour cells of four quarter-hour
 * slots, and posts the dates and cells to their adapters on the UI thread. A result for request
 * code 528 either fetches the week again or merges the edited day into availabilityData and
 * rebuilds the grid. Leaving returns RESULT_OK with an is_view_scheduled flag.
 */
package com.obvalin.activities;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ScrollView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.obvalin.R;
import com.obvalin.adapter.AvailabilityAdapter;
import com.obvalin.adapter.DateViewAdapter;
import com.obvalin.adapter.HourViewAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.customview.HorizontalScrollViewForCalander;
import com.obvalin.customview.HorizontalScrollViewForDateView;
import com.obvalin.customview.ScrollViewForCalander;
import com.obvalin.customview.ScrollViewForHoursView;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.availability.AvailabilityCustomData;
import com.obvalin.model.availability.AvailabilityData;
import com.obvalin.model.availability.DateData;
import com.obvalin.model.availability.Day;
import com.obvalin.model.availability.Slot;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AvailabilityNew extends BaseActivity implements View.OnClickListener{
    /**
     * Used as the number of grid columns and dates. It is set from fleetInfo in onCreate, before
     * init builds any view that depends on it.
     */
    public int NO_OF_DAYS ;
    private ShimmerFrameLayout shimmerFrameLayout;
    FleetInfo fleetInfo;
    /**
     * These are static fields, and onDestroy clears them only while they still point at this
     * activity's own views.
     */
    public static ScrollViewForCalander scrollViewForCalander;
    public static HorizontalScrollViewForCalander horizontalScrollViewForCalander;
    private HorizontalScrollViewForDateView datesScrollView;
    private ScrollViewForHoursView hoursScrollView;
    private RecyclerView dateRecyclerView;
    private AvailabilityAdapter availabilityAdapter;
    private final int iBack = R.id.llBack;
    private AvailabilityData availabilityData;
    /**
     * Starts empty, so the grid shows nothing until the background build posts a full replacement
     * list.
     */
    private ArrayList<AvailabilityCustomData> avaibilityArraylist = new ArrayList<AvailabilityCustomData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved state, the launching intent's extras are read the same way, so a caller
        // can pass FleetInfo and preloaded AvailabilityData under their class names.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState != null) {
            fleetInfo = savedInstanceState.getParcelable(FleetInfo.class.getName());
            availabilityData = (AvailabilityData) savedInstanceState.getSerializable(AvailabilityData.class.getName());
        } else {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        NO_OF_DAYS = fleetInfo.getAvailability_days_limit();
        init();
    }

    protected void init() {
        super.init(R.layout.activity_availability_new);
        // The shimmer runs with infinite restarts from the moment the views are set up until the
        // built cells are posted.
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(.1f);
        shimmerFrameLayout.startShimmerAnimation();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.availability_recycler_view);
        // The grid is 24 × 60 = 1440 dp tall, or 60 dp per hour row. hoursRecyclerView gets the
        // same height so its rows line up with the grid.
        recyclerView.getLayoutParams().height =Utils.dpToPx(this,24f*60);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // With NO_OF_DAYS spans the cells fill row by row, so cell index = hour × NO_OF_DAYS +
        // day. For example, with 7 days cell 9 is hour 1, day 2 (both counted from 0).
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), NO_OF_DAYS));
        availabilityAdapter =  new AvailabilityAdapter(this,avaibilityArraylist);
        recyclerView.setAdapter(availabilityAdapter);
        dateRecyclerView = findViewById(R.id.date_recycler_view);
        // Each date takes 60 dp of width, so 7 days give a header 420 dp wide.
        dateRecyclerView.getLayoutParams().width =Utils.dpToPx(this,60*NO_OF_DAYS);
        dateRecyclerView.setHasFixedSize(true);
        dateRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        dateRecyclerView.setLayoutManager(horizontalLayoutManager);
        RecyclerView hoursRecyclerView = (RecyclerView) findViewById(R.id.hour_recycler_view);
        hoursRecyclerView.getLayoutParams().height =Utils.dpToPx(this,24f*60);
        hoursRecyclerView.setHasFixedSize(true);
        hoursRecyclerView.setNestedScrollingEnabled(false);
        hoursRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        hoursRecyclerView.setAdapter(new HourViewAdapter(this));
        Utils.setOnClickListener(this, findViewById(iBack));
        // The scroll views are linked before any data arrives, so the header and hour column
        // follow the grid from the start.
        setupScrollingSystem();
        // The network is called only when neither saved state nor the intent supplied
        // AvailabilityData; otherwise the grid is rebuilt from the data already held.
        if (availabilityData == null) {
            getWeekAvailability();
        } else {
            new CreateAvailabilityArrayList().execute();
        }
    }
    private void getWeekAvailability() {
        // Sends the access token and today's date from DateUtils along with the blank_array_check
        // flag.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("local_date_time", DateUtils.getInstance().getTodaysDate())
                .add("blank_array_check", 1)
                .build();
        RestClient.getApiInterface(this).getWeekAvailability(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                // With this status the grid is never built. The server message is shown, and
                // dismissing it leaves with is_view_scheduled false. Any exception thrown while
                // showing the dialog is printed and swallowed.
                if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED) {
                    try {
                        new AlertDialog.Builder(AvailabilityNew.this)
                                .message(commonResponse.getMessage())
                                .listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(int purpose, Bundle backpack) {
                                        performBackAction(false);
                                    }
                                }).build().show();
                    } catch (Exception e) {e.printStackTrace();}
                } else {
                    // Parses the response into availabilityData before the background build reads
                    // it.
                    availabilityData = commonResponse.toResponseModel(AvailabilityData.class);
                    new CreateAvailabilityArrayList().execute();
                }
            }
            @Override
            public void failure(APIError error) {
                // A failure offers a retry, which repeats the same request. Cancel leaves with
                // is_view_scheduled true.
                showRetryDialog(error.getMessage());
            }
        });
    }
    private void showRetryDialog(String messageResid) {
        new OptionsDialog.Builder(this).message(messageResid)
                .positiveButton(R.string.retry_text)
                .negativeButton(R.string.cancel_text).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int purpose, Bundle backpack) {
                getWeekAvailability();
            }
            @Override
            public void performNegativeAction(int purpose, Bundle backpack) {
                performBackAction(true);
            }
        }).build().show();
    }

    /**
     * Runs on the AsyncTask's background thread. The dates and cells are built into local lists
     * and only handed to views inside runOnUiThread.
     */
    private void createAvailabityArraylist(AvailabilityData availabilityData){
        final ArrayList<DateData> arrayListDates = new ArrayList<>();
        // Built apart from the list the grid shows, which is swapped in on the UI thread.
        final ArrayList<AvailabilityCustomData> cells = new ArrayList<>();
        try {
            List<Day> days = availabilityData.getDays();
            int dayCount = days.size();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // One date per column, starting today and advancing the calendar one day per pass. The
            // date is formatted as a two-digit day, a newline and a short weekday name.
            for (int i = 0; i < NO_OF_DAYS; i++) {

                boolean boolDayBlocked = false;
                // If the server sent no days, every date is shown as not blocked. Otherwise days
                // must have at least NO_OF_DAYS entries, or get throws and the catch below runs.
                if (dayCount > 0) {
                    boolDayBlocked = days.get(i).getIsDayBlocked();
                }
                String date = (String) DateFormat.format("dd\nEEE", calendar.getTime());
                arrayListDates.add(new DateData(date, boolDayBlocked));
                calendar.add(Calendar.DATE, 1);
            }

            if (dayCount > 0) {
                // One cell per hour and day, each holding four quarter-hour slots
                for(int i = 0; i<24;i++) {
                    for (int j = 0; j < NO_OF_DAYS; j++) {
                        Day day = days.get(j);
                        List<Slot> slotsList = day.getSlots();
                        ArrayList<AvailabilityCustomData> availabilityCustomDataArrayList = new ArrayList<>();
                        // Hour i reads slots 4i to 4i+3; for example, hour 2 reads slots 8 to 11.
                        // Each day therefore needs at least 96 slots.
                        for (int k = i * 4; k < (i * 4) + 4; k++) {
                            availabilityCustomDataArrayList.add(new AvailabilityCustomData(slotsList.get(k).getAvailableStatus()));
                        }
                        cells.add(new AvailabilityCustomData(availabilityCustomDataArrayList));
                    }
                }
            }else{
                // With no days, the grid gets the same number of cells in the same order,
                // NO_OF_DAYS × 24, with every slot status set to 0.
                for(int i = 0; i<NO_OF_DAYS*24;i++) {
                    ArrayList<AvailabilityCustomData> availabilityCustomDataArrayList = new ArrayList<>();
                    for (int j = 0; j < 4; j++) {
                        availabilityCustomDataArrayList.add(new AvailabilityCustomData(0));
                    }
                    cells.add(new AvailabilityCustomData(availabilityCustomDataArrayList));
                }
            }
        } catch (Exception e) {
            // The snackbar is raised from the background thread, and the error is then printed.
            Utils.snackBar(this, getString(R.string.some_error_occurred), 0);
            e.printStackTrace();
        }finally {
            // This runs after an exception as well, so the shimmer is hidden and any dates and
            // cells built before the failure are still shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shimmerFrameLayout.setVisibility(View.GONE);
                    DateViewAdapter daysListAdapter = new DateViewAdapter(AvailabilityNew.this,  arrayListDates);
                    dateRecyclerView.setAdapter(daysListAdapter);
                    // The field is replaced on the UI thread, so the adapter never sees a list
                    // that is still being filled.
                    avaibilityArraylist = cells;
                    availabilityAdapter.updateList(avaibilityArraylist);
                }
            });
        }

    }


    /**
     * Each execute rebuilds both lists from whatever availabilityData holds at that moment.
     */
    private class CreateAvailabilityArrayList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            createAvailabityArraylist(availabilityData);
            return null;
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id ==iBack) {
            performBackAction(true);
        }
    }
    /**
     * Callers pass false when the server reports a status change or when an edited day returns
     * with isView false. The back key, the back button and a cancelled retry pass true.
     */
    private void performBackAction(boolean isViewScheduled) {
        Intent data = new Intent();
        Bundle b = new Bundle();
        b.putBoolean("is_view_scheduled",isViewScheduled);
        data.putExtras(b);
        setResult(RESULT_OK, data);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction(true);
    }

    public AvailabilityData getAvailabilityData() {
        return availabilityData;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("requestCode", "==" + requestCode);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 528:
                    // The reload flag discards local edits and fetches the whole week again.
                    if (data.getBooleanExtra("reload_availability", false)) {
                        getWeekAvailability();
                    } else {
                        // Otherwise the returned day is matched to a held day by its date string,
                        // ignoring case, and only the first match is handled.
                        Day changedDay = (Day) data.getSerializableExtra(Day.class.getName());
                        List<Day> days = availabilityData.getDays();
                        for (Day day : days) {
                            if (day.getDateTime().equalsIgnoreCase(changedDay.getDateTime())) {
                                // When the available status changed, the day's slots are not
                                // copied: a day that is not in view ends the screen with false,
                                // and one in view only updates the edit status to 1 or 0.
                                if (changedDay.isAvailableStatusChanged()) {
                                    if (!changedDay.isView()) {
                                        performBackAction(false);
                                        return;
                                    } else {
                                        availabilityData.setEditStatus(changedDay.isEdit() ? 1 : 0);
                                    }
                                    break;
                                } else {
                                    // With no status change, the edited slots and the blocked flag
                                    // are copied into the matching day before the rebuild below.
                                    day.setSlots(changedDay.getSlots());
                                    day.setIsDayBlocked(changedDay.getIsDayBlocked() ? 1 : 0);
                                    break;
                                }
                            }
                        }
                        // The grid is rebuilt even when no held day matched the returned date.
                        new CreateAvailabilityArrayList().execute();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same class-name keys that onCreate reads back.
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        outState.putSerializable(AvailabilityData.class.getName(), availabilityData);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Comparing references leaves the static fields alone if another instance has already
        // replaced them with its own views.
        if (scrollViewForCalander == findViewById(R.id.scrollViewForCalander)) {
            scrollViewForCalander = null;
        }
        if (horizontalScrollViewForCalander == findViewById(R.id.horizontalScrollViewForCalander)) {
            horizontalScrollViewForCalander = null;
        }
        super.onDestroy();
    }

    /**
     * Links the views in pairs. The grid's vertical scroll drives the hour column and back, and
     * the grid's horizontal scroll drives the date row and back, so dragging any of them keeps its
     * partner aligned.
     */
    public void setupScrollingSystem() {
        scrollViewForCalander = findViewById(R.id.scrollViewForCalander);
        scrollViewForCalander.setOnScrollChangedListener(ScrollViewForCalander_mOnScrollChangedListener);
        horizontalScrollViewForCalander = findViewById(R.id.horizontalScrollViewForCalander);
        horizontalScrollViewForCalander.setOnScrollChangedListener(HorizontalScrollViewForCalander_mOnScrollChangedListener);
        datesScrollView = findViewById(R.id.datesScrollView);
        datesScrollView.setOnScrollChangedListener(HorizontalScrollViewForDateView_mOnScrollChangedListener);
        hoursScrollView = findViewById(R.id.hoursScrollView);
        hoursScrollView.setOnScrollChangedListener(ScrollViewForHoursView_mOnScrollChangedListener);
    }
    private ScrollViewForCalander.OnScrollChangedListener ScrollViewForCalander_mOnScrollChangedListener = new ScrollViewForCalander.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(ScrollViewForCalander who, int l, int t, int oldl, int oldt) {
            // Both offsets are copied to the hour column so it follows the grid's vertical
            // position.
            hoursScrollView.scrollTo(l, t);
        }
    };
    private ScrollViewForHoursView.OnScrollChangedListener ScrollViewForHoursView_mOnScrollChangedListener = new ScrollViewForHoursView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
            scrollViewForCalander.scrollTo(l,t);
        }
    };
    private HorizontalScrollViewForCalander.OnScrollChangedListener HorizontalScrollViewForCalander_mOnScrollChangedListener = new HorizontalScrollViewForCalander.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(HorizontalScrollViewForCalander who, int l, int t, int oldl, int oldt) {
            // Both offsets are copied to the date row so the dates stay above their grid columns.
            datesScrollView.scrollTo(l, t);
        }
    };
    private HorizontalScrollViewForDateView.OnScrollChangedListener HorizontalScrollViewForDateView_mOnScrollChangedListener = new HorizontalScrollViewForDateView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(HorizontalScrollViewForDateView who, int l, int t, int oldl, int oldt) {
            // Scrolling the date row moves the grid horizontally to the same position.
            horizontalScrollViewForCalander.scrollTo(l,t);
        }
    };
}
