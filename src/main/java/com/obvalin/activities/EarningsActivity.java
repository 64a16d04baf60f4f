/*
 * Shows one week of earnings as a seven-bar chart above a paged list of tasks. onCreate loads the
 * week that starts on today's Monday. getWeekData then fills the shared task list and, for
 * seven-day requests, the bar labels, the axis range and the week header. The arrow buttons reset
 * the shared state (offset, range, barValueList, weekTaskList, bar tags) and load the neighbouring
 * week. Tapping a bar switches the list to that single day; tapping it again restores the whole
 * week. The loading flag is raised before a request and cleared when the response arrives, and
 * while it is set, scroll paging and bar taps do nothing.
 */
package com.obvalin.activities;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.obvalin.R;
import com.obvalin.adapter.EarningAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.earnings.Earnings;
import com.obvalin.model.earnings.WeekReport;
import com.obvalin.model.earnings.WeekTask;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EarningsActivity extends BaseActivity implements View.OnClickListener {

    private final int iBack = R.id.llBack;
    /**
     * The seven date labels in bar order, so index i matches week_report entry i and the bar
     * container tagged i; the today-highlight loop reads their text back.
     */
    private ArrayList<TextView> barDateList;
    /**
     * Daily totals of the shown week, appended in response order and read by index 0 to 6 in
     * setValue; cleared before each full-week reload.
     */
    private ArrayList<Double> barValueList;
    private CoordinatorLayout layoutEarnings;
    private AppBarLayout appBarLayout;

    private View vBar0;
    private View vBar1;
    private View vBar2;
    private View vBar3;
    private View vBar4;
    private View vBar5;
    private View vBar6;

    private LinearLayout llBar0;
    private LinearLayout llBar1;
    private LinearLayout llBar2;
    private LinearLayout llBar3;
    private LinearLayout llBar4;
    private LinearLayout llBar5;
    private LinearLayout llBar6;

    private TextView tvCurrentMonth;

    private TextView tvBarDate0;
    private TextView tvBarDate1;
    private TextView tvBarDate2;
    private TextView tvBarDate3;
    private TextView tvBarDate4;
    private TextView tvBarDate5;
    private TextView tvBarDate6;

    private TextView tvBarValue0;
    private TextView tvBarValue1;
    private TextView tvBarValue2;
    private TextView tvBarValue3;
    private TextView tvBarValue4;
    private TextView tvBarValue5;
    private TextView tvBarValue6;

    private TextView tvBarRange1;
    private TextView tvBarRange2;
    private TextView tvBarRange3;
    private TextView tvBarRange4;

    private ImageView tvPreWeek;
    private TextView tvCurrentWeek;
    private ImageView tvNextWeek;

    private TextView tvTotalEarnings;
    private ProgressBar progressBar;
    private FrameLayout frameNoTask;

    List<WeekReport> weekReportList;
    /**
     * The same list instance is handed to EarningAdapter, so it is only changed in place
     * (clear/add) and followed by notifyDataSetChanged; assigning a new list would disconnect the
     * adapter.
     */
    ArrayList<WeekTask> weekTaskList = new ArrayList<>();

    private ShimmerFrameLayout shimmerFrameLayout;
    private ShimmerFrameLayout shimmerFrameLayoutRecycle;

    RecyclerView recyclerView;

    private EarningAdapter earningAdapter;

    int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * Raised before a request and lowered in success or failure; scroll paging and updateList do
     * nothing while it is true.
     */
    private boolean loading = false;
    /**
     * Paging cursor sent as "offset": reset to 0 for a new week or day and replaced by the
     * server's value after each response; the scroll listener stops requesting pages once it is
     * -1.
     */
    private int offset = 0;

    /**
     * Start date of the last seven-day response; empty until one arrives, so callers fall back to
     * the Monday of today's date.
     */
    private String currentMondayDate = "";
    /**
     * Set by getSelectedDate; the scroll listener pages with it while numberOfDays is 1.
     */
    private String currentSelectedDate = "";
    /**
     * One quarter of the chart's axis maximum, computed in success and used by setRange and
     * getHeight.
     */
    double range;
    /**
     * 7 while the whole week is listed, 1 while a single tapped day is listed.
     */
    private int numberOfDays = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings);
        LinearLayout llBack = findViewById(R.id.llBack);
        initId();
        initBarUi();
        setViewTags();

        // RecyclerView Setting
        recyclerView = findViewById(R.id.recyclerview);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter reads weekTaskList directly, so later appends show after
        // notifyDataSetChanged.
        earningAdapter = new EarningAdapter(EarningsActivity.this, weekTaskList);
        recyclerView.setAdapter(earningAdapter);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.v("...", "Last Item Wow !");
                // Only downward scrolls can trigger the next page.
                if (dy > 0) {
                    visibleItemCount = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                    pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                    if (!loading) {
                        // True once the last item is visible, e.g. 10 items with first visible
                        // position 6 and 4 visible rows gives 6 + 4 >= 10; an offset of -1 means
                        // no further pages.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && offset != -1) {
                            // End of list reached: load the next page
                            loading = true;
                            progressBar.setVisibility(View.VISIBLE);
                            // Pages use layoutType 0, so the bar heights are not animated again.
                            if (numberOfDays == 1 && !currentSelectedDate.isEmpty()) {
                                getWeekData(currentSelectedDate, numberOfDays, 0);
                            } else {
                                getWeekData(currentMondayDate, numberOfDays, 0);
                            }
                        }
                    }
                }
            }
        });

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                Log.e("onOffsetChanged: ", Math.abs(verticalOffset) + "");
                // The bar is fully collapsed when the absolute offset equals the total scroll
                // range; with no tasks it is expanded again so the chart stays visible.
                if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0) {
                    if (weekTaskList != null && weekTaskList.isEmpty()) {
                        appBarLayout.setExpanded(true);
                    }
                }
            }
        });

        frameNoTask = findViewById(R.id.frameNoTask);
        TextView tvNoTaskMessage = findViewById(R.id.tvNoTaskMessage);
        tvNoTaskMessage.setText(getString(R.string.no_earnings_message));
        // The shimmer stays visible and the content stays hidden until the first response.
        shimmerFrameLayout.setVisibility(View.VISIBLE);
        layoutEarnings.setVisibility(View.GONE);

        // Bars start from zero height so the first animation grows them from the bottom.
        clearHeight();
        numberOfDays = 7;
        getWeekData(DateUtils.getInstance().
                getMondayDate(DateUtils.getInstance().getTodaysDate()), numberOfDays, 1);
        // One click handler serves the back button, both week arrows and all seven bar containers.
        Utils.setOnClickListener(this, llBack, tvPreWeek, tvNextWeek,
                llBar0, llBar1, llBar2, llBar3, llBar4, llBar5, llBar6);
    }


    /**
     * To initialise UI
     */
    private void initId() {
        shimmerFrameLayoutRecycle = findViewById(R.id.shimmer_view_container_recycler);
        barDateList = new ArrayList<>();
        barValueList = new ArrayList<>();

        layoutEarnings = findViewById(R.id.coordinator_layout_earnings);
        vBar0 = findViewById(R.id.vBar0);
        vBar1 = findViewById(R.id.vBar1);
        vBar2 = findViewById(R.id.vBar2);
        vBar3 = findViewById(R.id.vBar3);
        vBar4 = findViewById(R.id.vBar4);
        vBar5 = findViewById(R.id.vBar5);
        vBar6 = findViewById(R.id.vBar6);
        appBarLayout = findViewById(R.id.app_bar);
        llBar0 = findViewById(R.id.llBar0);
        llBar1 = findViewById(R.id.llBar1);
        llBar2 = findViewById(R.id.llBar2);
        llBar3 = findViewById(R.id.llBar3);
        llBar4 = findViewById(R.id.llBar4);
        llBar5 = findViewById(R.id.llBar5);
        llBar6 = findViewById(R.id.llBar6);
        tvCurrentMonth = findViewById(R.id.tvCurrentMonth);
        tvBarDate0 = findViewById(R.id.tvBarDate0);
        tvBarDate1 = findViewById(R.id.tvBarDate1);
        tvBarDate2 = findViewById(R.id.tvBarDate2);
        tvBarDate3 = findViewById(R.id.tvBarDate3);
        tvBarDate4 = findViewById(R.id.tvBarDate4);
        tvBarDate5 = findViewById(R.id.tvBarDate5);
        tvBarDate6 = findViewById(R.id.tvBarDate6);

        // The order must match the week_report order and the llBar tags 0 to 6.
        barDateList.add(tvBarDate0);
        barDateList.add(tvBarDate1);
        barDateList.add(tvBarDate2);
        barDateList.add(tvBarDate3);
        barDateList.add(tvBarDate4);
        barDateList.add(tvBarDate5);
        barDateList.add(tvBarDate6);

        tvBarValue0 = findViewById(R.id.tvBarValue0);
        tvBarValue1 = findViewById(R.id.tvBarValue1);
        tvBarValue2 = findViewById(R.id.tvBarValue2);
        tvBarValue3 = findViewById(R.id.tvBarValue3);
        tvBarValue4 = findViewById(R.id.tvBarValue4);
        tvBarValue5 = findViewById(R.id.tvBarValue5);
        tvBarValue6 = findViewById(R.id.tvBarValue6);

        tvBarRange1 = findViewById(R.id.tvBarRange1);
        tvBarRange2 = findViewById(R.id.tvBarRange2);
        tvBarRange3 = findViewById(R.id.tvBarRange3);
        tvBarRange4 = findViewById(R.id.tvBarRange4);

        tvPreWeek = findViewById(R.id.tvPreWeek);
        tvCurrentWeek = findViewById(R.id.tvCurrentWeek);
        tvNextWeek = findViewById(R.id.tvNextWeek);

        tvTotalEarnings = findViewById(R.id.tvTotalEarnings);
        progressBar = findViewById(R.id.progressBar);
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
    }

    /**
     * Resets all bars to the default bar color and dims every date label, which removes any
     * single-day highlight, then restarts both shimmers; it runs on each full-week reload.
     */
    private void initBarUi() {
        int bar_graph_selected_color = ContextCompat.getColor(EarningsActivity.this, R.color.status_bar_color);
        int black_50 = ContextCompat.getColor(EarningsActivity.this, R.color.black_50);
        vBar0.setBackgroundColor(bar_graph_selected_color);
        vBar1.setBackgroundColor(bar_graph_selected_color);
        vBar2.setBackgroundColor(bar_graph_selected_color);
        vBar3.setBackgroundColor(bar_graph_selected_color);
        vBar4.setBackgroundColor(bar_graph_selected_color);
        vBar5.setBackgroundColor(bar_graph_selected_color);
        vBar6.setBackgroundColor(bar_graph_selected_color);

        tvBarDate0.setTextColor(black_50);
        tvBarDate1.setTextColor(black_50);
        tvBarDate2.setTextColor(black_50);
        tvBarDate3.setTextColor(black_50);
        tvBarDate4.setTextColor(black_50);
        tvBarDate5.setTextColor(black_50);
        tvBarDate6.setTextColor(black_50);


        // The shimmer sweeps for 1 second and repeats without pause until the view is hidden.
        shimmerFrameLayout.setAutoStart(false);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha(0.1f);
        shimmerFrameLayout.startShimmerAnimation();

        shimmerFrameLayoutRecycle.setAutoStart(false);
        shimmerFrameLayoutRecycle.setDuration(1000);
        shimmerFrameLayoutRecycle.setRepeatCount(ValueAnimator.INFINITE);
        shimmerFrameLayoutRecycle.setRepeatDelay(0);
        shimmerFrameLayoutRecycle.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayoutRecycle.setBaseAlpha(0.1f);
        shimmerFrameLayoutRecycle.startShimmerAnimation();
    }

    /**
     * vBar tags are selection flags (0 not selected, 1 selected) read by updateList, and llBar
     * tags are day offsets from Monday read by onSelectBar, so calling this clears every selection
     * flag.
     */
    public void setViewTags() {
        vBar0.setTag(0);
        vBar1.setTag(0);
        vBar2.setTag(0);
        vBar3.setTag(0);
        vBar3.setTag(0);
        vBar4.setTag(0);
        vBar5.setTag(0);
        vBar6.setTag(0);
        vBar2.setTag(0);
        llBar0.setTag(0);
        llBar1.setTag(1);
        llBar2.setTag(2);
        llBar3.setTag(3);
        llBar4.setTag(4);
        llBar5.setTag(5);
        llBar6.setTag(6);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBack:
                performBackAction();
                break;

            case R.id.tvPreWeek:
                // loading is raised first so scroll paging and bar taps are ignored until this
                // week's response arrives.
                loading = true;
                offset = 0;
                setViewTags();
                barValueList.clear();
                range = 0;
                clearHeight();
                numberOfDays = 7;
                initBarUi();
                appBarLayout.setExpanded(true);
                weekTaskList.clear();
                layoutEarnings.setVisibility(View.GONE);
                frameNoTask.setVisibility(View.GONE);
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                if (!currentMondayDate.isEmpty()) {
                    // Loads the week starting at the date getPreSevenDate returns for the shown
                    // Monday, with layoutType 1 so the bars animate.
                    getWeekData(DateUtils.getInstance().getPreSevenDate(currentMondayDate), numberOfDays, 1);
                } else {
                    // No week has loaded yet, so the step is taken from the Monday of today's
                    // date.
                    getWeekData(DateUtils.getInstance().
                            getPreSevenDate(DateUtils.getInstance().
                                    getMondayDate(DateUtils.getInstance().getTodaysDate())), numberOfDays, 1);
                }
                break;

            case R.id.tvNextWeek:
                offset = 0;
                setViewTags();
                numberOfDays = 7;
                // Same reset as the previous-week case before loading the week after the shown
                // one.
                loading = true;
                barValueList.clear();
                range = 0;
                appBarLayout.setExpanded(true);
                initBarUi();
                clearHeight();
                weekTaskList.clear();
                frameNoTask.setVisibility(View.GONE);
                layoutEarnings.setVisibility(View.GONE);
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                if (!currentMondayDate.isEmpty()) {
                    getWeekData(DateUtils.getInstance().getPostSevenDate(currentMondayDate), numberOfDays, 1);
                } else {
                    getWeekData(DateUtils.getInstance().
                            getPostSevenDate(DateUtils.getInstance().
                                    getMondayDate(DateUtils.getInstance().getTodaysDate())), numberOfDays, 1);
                }
                break;

            // Each bar container passes its bar view, because the selection flag is stored on the
            // bar view, not on the container.
            case R.id.llBar0:
                updateList(vBar0);
                break;

            case R.id.llBar1:
                updateList(vBar1);
                break;

            case R.id.llBar2:
                updateList(vBar2);
                break;

            case R.id.llBar3:
                updateList(vBar3);
                break;

            case R.id.llBar4:
                updateList(vBar4);
                break;

            case R.id.llBar5:
                updateList(vBar5);
                break;

            case R.id.llBar6:
                updateList(vBar6);
                break;
        }
    }


    /**
     * Requests tasks from firstDayDate for num_of_days days at the current offset; layoutType 1
     * animates the bars after success, 0 leaves their heights unchanged.
     */
    private void getWeekData(final String firstDayDate, final int num_of_days, final int layoutType) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("start_date", firstDayDate)
                .add("offset", offset)
                .add("num_of_days", num_of_days)
                .build();

        RestClient.getApiInterface(this).getWeeklyJobReport(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                shimmerFrameLayout.setVisibility(View.GONE);
                Earnings weeklyReportResponse = commonResponse.toResponseModel(Earnings.class);
                // offset still holds the value the request was sent with, so the week total is
                // written only for the first page.
                if (offset == 0) {
                    tvTotalEarnings.setText(weeklyReportResponse.getWeek_total());
                }
                offset = weeklyReportResponse.getOffset();

                // week_tasks comes as groups; a one-task group is marked ONLY_TASK, otherwise its
                // first task FIRST_TASK and its last LAST_TASK, and middle tasks keep whatever
                // status they had (a group of 3 gives FIRST, unchanged, LAST).
                for (List<WeekTask> weekTaskListInner : weeklyReportResponse.getWeek_tasks()) {
                    for (int i = 0; i < weekTaskListInner.size(); i++) {
                        WeekTask currentTask = weekTaskListInner.get(i);

                        if (weekTaskListInner.size() == 1) {
                            currentTask.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                        } else {
                            if (i == 0) {
                                currentTask.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                            } else if (i == weekTaskListInner.size() - 1) {
                                currentTask.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                            }
                        }
                        weekTaskList.add(weekTaskListInner.get(i));
                    }
                }

                // Only seven-day responses refresh the chart and headers; single-day responses
                // just append tasks.
                if (num_of_days == 7) {
                    // When firstDayDate and the date from getPostSevenDate fall in different
                    // months, both month names are shown, separated by "/" and a line break.
                    if (!DateUtils.getInstance().getMonthByDate(firstDayDate).equals
                            (DateUtils.getInstance().getMonthByDate(DateUtils.getInstance().getPostSevenDate(firstDayDate)))) {
                        tvCurrentMonth.setText(DateUtils.getInstance().getMonthByDate(firstDayDate) + "/\n"
                                + DateUtils.getInstance().getMonthByDate(DateUtils.getInstance().getPostSevenDate(firstDayDate)));
                    } else {
                        tvCurrentMonth.setText(DateUtils.getInstance().getMonthByDate(firstDayDate));
                    }
                    weekReportList = weeklyReportResponse.getWeek_report();
                    for (int i = 0; i < weekReportList.size(); i++) {
                        // Each label reads day, line break, date, and the bold span covers only
                        // the first character; this loop expects exactly seven report entries, one
                        // per label, as entry 6 is read below.
                        SpannableStringBuilder str = new SpannableStringBuilder(weekReportList.get(i).getDay() + "" + "\n" + weekReportList.get(i).getDate());
                        str.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        barDateList.get(i).setText(str);
                        barValueList.add(weekReportList.get(i).getTotal());
                        // range tracks the largest daily total here, before it is turned into a
                        // step.
                        if (range < barValueList.get(i)) {
                            range = barValueList.get(i);
                        }
                    }

                    // The maximum is rounded and raised to the next multiple of 100, then divided
                    // into four steps: 237.4 becomes 237, then 300, so range is 75; a maximum of 0
                    // stays 0.
                    range = Math.round(range);
                    while (range % 100 != 0) {
                        range = range + 1;
                    }

                    range = range / 4;
                    setRange(range);
                    // The header shows the first and seventh report dates, with the month and year
                    // taken from the date getPostSevenDate returns.
                    tvCurrentWeek.setText(weekReportList.get(0).getDate() + "-"
                            + weekReportList.get(6).getDate() + " " + DateUtils.getInstance().getMonthByDate(DateUtils.getInstance().getPostSevenDate(firstDayDate))
                            + " " + DateUtils.getInstance().getYearByDate(DateUtils.getInstance().getPostSevenDate(firstDayDate)));


                    // The empty message and the content replace each other based on whether any
                    // task has arrived.
                    if (weekTaskList.isEmpty()) {
                        frameNoTask.setVisibility(View.VISIBLE);
                        layoutEarnings.setVisibility(View.GONE);
                    } else {
                        frameNoTask.setVisibility(View.GONE);
                        layoutEarnings.setVisibility(View.VISIBLE);
                    }

                    // Today's label is drawn in full black only when firstDayDate is the Monday of
                    // today's date; otherwise the checks fail at index 0 and the loop breaks
                    // without recoloring.
                    int iCurrentDay = DateUtils.getInstance().getCurrentDay();
                    for (int i = 0; i < barDateList.size(); i++) {
                        String dateFromBar = barDateList.get(i).getText().toString();
                        // Dropping two characters removes the one-character day and the line
                        // break, leaving the date number to compare with the current day.
                        dateFromBar = dateFromBar.substring(2);
                        if (DateUtils.getInstance().getYearByDate(firstDayDate).equals(DateUtils.getInstance().getYearByDate(DateUtils.getInstance().getTodaysDate())) ||
                                DateUtils.getInstance().getYearByDate(DateUtils.getInstance().getPostSevenDate(firstDayDate)).equals(DateUtils.getInstance().getYearByDate(DateUtils.getInstance().getTodaysDate()))) {
                            if (firstDayDate.equals(DateUtils.getInstance().getMondayDate(DateUtils.getInstance().getTodaysDate()))) {
                                if (dateFromBar.equals(String.valueOf(iCurrentDay))) {
                                    barDateList.get(i).setTextColor(ContextCompat.getColor(EarningsActivity.this, R.color.black));
                                } else {
                                    barDateList.get(i).setTextColor(ContextCompat.getColor(EarningsActivity.this, R.color.black_50));
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // Only seven-day responses update the stored Monday, so single-day paging
                    // keeps the week's start date.
                    currentMondayDate = firstDayDate;

                }

                if (layoutType == 1) {
                    setValue(barValueList);
                }
                loading = false;
                progressBar.setVisibility(View.GONE);
                // Dropping cached row views before the refresh makes every row bind afresh,
                // including its linking status.
                recyclerView.getRecycledViewPool().clear();
                earningAdapter.notifyDataSetChanged();
                shimmerFrameLayoutRecycle.setVisibility(View.GONE);
                // Lifts the touch block set by bar taps.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            @Override
            public void failure(APIError error) {
                // The empty state and the lifted touch block apply only when nothing has loaded;
                // earlier pages stay on screen.
                loading = false;
                progressBar.setVisibility(View.GONE);
                shimmerFrameLayout.setVisibility(View.GONE);
                if (weekTaskList.isEmpty()) {
                    frameNoTask.setVisibility(View.VISIBLE);
                    layoutEarnings.setVisibility(View.GONE);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    shimmerFrameLayoutRecycle.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Resets each bar's height in its layout params so the next animation starts from zero.
     */
    private void clearHeight() {
        vBar0.getLayoutParams().height = 0;
        vBar1.getLayoutParams().height = 0;
        vBar2.getLayoutParams().height = 0;
        vBar3.getLayoutParams().height = 0;
        vBar4.getLayoutParams().height = 0;
        vBar5.getLayoutParams().height = 0;
        vBar6.getLayoutParams().height = 0;
    }

    /**
     * Toggles a bar: the first tap lists only that day, a second tap on the same bar reloads the
     * whole week; taps are ignored while a request runs.
     */
    private void updateList(View selectedView) {
        if (!loading) {
            loading = true;

            if ((int) selectedView.getTag() == 0) {
                setBarUI(selectedView);
                // Clearing all flags must come before flagging this bar, or the new flag would be
                // erased.
                setViewTags();
                selectedView.setTag(1);
            } else {
                offset = 0;
                loading = true;
                barValueList.clear();
                range = 0;
                clearHeight();
                // Touches are blocked until the week response arrives; success lifts the block.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                selectedView.setTag(0);
                numberOfDays = 7;
                initBarUi();
                weekTaskList.clear();
                if (!currentMondayDate.isEmpty()) {
                    getWeekData(currentMondayDate, numberOfDays, 1);
                } else {
                    getWeekData(DateUtils.getInstance().
                            getMondayDate(DateUtils.getInstance().getTodaysDate()), numberOfDays, 1);
                }
            }
        }
    }

    /**
     * Greys out every bar and dims every date label, then highlights the tapped one.
     */
    private void setBarUI(View selectedView) {
        loading = true;
        int bar_graph_unselected_color = ContextCompat.getColor(EarningsActivity.this, R.color.bar_graph_unselected_color);
        int black_50 = ContextCompat.getColor(EarningsActivity.this, R.color.black_50);
        vBar0.setBackgroundColor(bar_graph_unselected_color);
        vBar1.setBackgroundColor(bar_graph_unselected_color);
        vBar2.setBackgroundColor(bar_graph_unselected_color);
        vBar3.setBackgroundColor(bar_graph_unselected_color);
        vBar4.setBackgroundColor(bar_graph_unselected_color);
        vBar5.setBackgroundColor(bar_graph_unselected_color);
        vBar6.setBackgroundColor(bar_graph_unselected_color);

        tvBarDate0.setTextColor(black_50);
        tvBarDate1.setTextColor(black_50);
        tvBarDate2.setTextColor(black_50);
        tvBarDate3.setTextColor(black_50);
        tvBarDate4.setTextColor(black_50);
        tvBarDate5.setTextColor(black_50);
        tvBarDate6.setTextColor(black_50);

        onSelectBar(selectedView);

    }

    /**
     * Highlights the tapped bar and its date label, then loads only that day with layoutType 0;
     * the label is taken as child 2 of the bar's parent, so it depends on the layout's child
     * order.
     */
    private void onSelectBar(View selectedView) {
        int bar_graph_selected_color = ContextCompat.getColor(EarningsActivity.this, R.color.action_bar_color);
        selectedView.setBackgroundColor(bar_graph_selected_color);
        LinearLayout llParentView = (LinearLayout) selectedView.getParent();
        TextView tvDate = (TextView) llParentView.getChildAt(2);
        tvDate.setTextColor(bar_graph_selected_color);
        offset = 0;
        shimmerFrameLayoutRecycle.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        weekTaskList.clear();
        if (!currentMondayDate.isEmpty()) {
            numberOfDays = 1;
            // The container's tag (0 to 6) is the number of days added to the shown Monday.
            String selectedDate = getSelectedDate(currentMondayDate, (int) llParentView.getTag());
            getWeekData(selectedDate, numberOfDays, 0);
        } else {
            // With no week loaded yet there is no day to pick, so the current week is requested
            // instead.
            numberOfDays = 7;
            getWeekData(DateUtils.getInstance().
                    getMondayDate(DateUtils.getInstance().getTodaysDate()), numberOfDays, 0);
        }
    }


    private void performBackAction() {
        // Always reports RESULT_OK to the caller, whether the user leaves by the back button or
        // the system back key.
        setResult(RESULT_OK);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * Animates all seven bars with layoutType 1; the list must hold at least seven totals.
     */
    private void setValue(ArrayList<Double> barValueList) {

        animate(barValueList.get(0), vBar0, tvBarValue0);
        animate(barValueList.get(1), vBar1, tvBarValue1);
        animate(barValueList.get(2), vBar2, tvBarValue2);
        animate(barValueList.get(3), vBar3, tvBarValue3);
        animate(barValueList.get(4), vBar4, tvBarValue4);
        animate(barValueList.get(5), vBar5, tvBarValue5);
        animate(barValueList.get(6), vBar6, tvBarValue6);
    }

    /**
     * A zero amount hides its value label; the bar grows from 0 to its computed height, capped at
     * 147dp, over 500 ms after a 200 ms delay.
     */
    private void animate(Double amount, final View barView, TextView textView) {
        if (amount == 0) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(String.valueOf(amount));
        }

        int finalHeight = getHeight(amount);
        if (finalHeight > Utils.dpToPx(EarningsActivity.this, 147)) {
            finalHeight = Utils.dpToPx(EarningsActivity.this, 147);
        }
        ValueAnimator va = ValueAnimator.ofInt(0, finalHeight);


        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int mHeight = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = barView.getLayoutParams();
                layoutParams.height = mHeight;
                barView.setLayoutParams(layoutParams);

            }
        });
        va.setStartDelay(200);
        va.setDuration(500);
        va.start();
    }

    /**
     * Axis labels are one to four steps of the range, truncated to whole numbers, with a minimum
     * step of 5: 75 gives 75, 150, 225, 300 and 0 gives 5, 10, 15, 20; the range field is not
     * changed.
     */
    private void setRange(double range) {
        int roundRange;
        if (range < 5) {
            range = 5;
        }
        roundRange = (int) range;
        tvBarRange1.setText(String.valueOf(roundRange));
        tvBarRange2.setText(String.valueOf(roundRange * 2));
        tvBarRange3.setText(String.valueOf(roundRange * 3));
        tvBarRange4.setText(String.valueOf(roundRange * 4));
    }

    /**
     * Turns an amount into pixels as its share of the axis maximum (range times 4) applied to
     * 147dp: 150 with range 75 gives 50%, so 73.5dp; amounts of zero or below give 0.
     */
    private int getHeight(double height) {
        if (height > 0) {
            height = (height * 100) / (range * 4);
            height = (height * 147) / 100;
            height = Utils.dpToPx(EarningsActivity.this, (float) (height));
            return (int) height;
        } else {
            return 0;
        }
    }

    /**
     * Parses the Monday with the pattern "yyyy-MM-dd hh:mm aa" in English, adds daysToExtend
     * calendar days and formats it back the same way; if parsing fails it returns today's date
     * from DateUtils, and either result is stored for single-day paging.
     */
    public String getSelectedDate(String currentMondayDate, int daysToExtend) {
        String date = DateUtils.getInstance().getTodaysDate();
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH);
            Date dateCurrent = new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH).parse(currentMondayDate);
            Calendar c = Calendar.getInstance();
            c.setTime(dateCurrent);
            c.add(Calendar.DATE, daysToExtend);
            date = fmt.format(c.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        currentSelectedDate = date;
        return date;
    }
}
