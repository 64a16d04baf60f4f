/*
 * Shows a fleet's task history in a tabbed pager and feeds each page by posting UpdateHistoryData
 * events on the activity's Otto bus. On view creation it requests per-day task counts for the
 * previous month and then the current month. Both responses are merged into historyDatas and
 * sorted newest first. After the second response it fetches details for the first two days through
 * FetchSingleDeliveryData, and those results come back to sucess/failure. The page-change listener
 * reposts the cached data for the selected tab, so pages created or shown later still receive
 * their content.
 */
package com.obvalin.fragment;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Bus;
import com.obvalin.R;
import com.obvalin.activities.FleetHistoryActivity;
import com.obvalin.appdata.Dependencies;
import com.obvalin.databinding.FragmentPageDetailsBinding;
import com.obvalin.model.DateTasks;
import com.obvalin.model.FleetHistoryData;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.UpdateHistoryData;
import com.obvalin.plugin.SlidingTabLayout;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseFragment;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.FetchSingleDeliveryData;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FleetHistoryPagerFragment extends BaseFragment implements SlidingTabLayout.MyTabClickListener, FetchSingleDeliveryData.SingleDayCallBack {

    private final static String TAG = FleetHistoryPagerFragment.class.getSimpleName();
    private int year, month;
    private DateUtils dateUtils;
    private Bus mBus;
    /**
     * Counts successful month responses: 0 means the next response first clears the list, 1 means
     * the next response finishes the merge, and above 1 blocks further requests; a failed request
     * resets it to 0.
     */
    private int monthCount = 0;
    /**
     * Combined day entries of both months, kept newest first after the merge; it is created with
     * the fragment and never reassigned, so it is never null.
     */
    private ArrayList<FleetHistoryData> historyDatas = new ArrayList<>();
    private FragmentPageDetailsBinding fragmentBinding;
    private PagerAdapter mPagerdapter;
    private FetchSingleDeliveryData singleDeliveryData;
    /**
     * Cached results of the last detail fetch for list positions 0 and 1, so onPageSelected can
     * repost them when those tabs are reselected.
     */
    private String todays, yesterdays;
    private FullDayTaskData fullDayTaskDataToday, fullDayTaskDataYesterday;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        fragmentBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_page_details, container, false);
        final View rootView = fragmentBinding.getRoot();
        // Must run after the binding is inflated because it wires the pager and tabs held by
        // fragmentBinding.
        initView();
        fragmentBinding.rlCloseMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getActivity().onBackPressed();
            }
        });
        return rootView;

    }

    @Override
    protected int getContentView() {
        return 0;
    }

    @Override
    protected void init(final View view) {

    }

    @Override
    protected void render(Bundle arg) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // mBus is assigned in initView from onCreateView; the null check covers a start without a
        // created view.
        if (mBus != null)
            mBus.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBus != null)
            mBus.unregister(this);
    }

    private void initView() {
        mBus = ((FleetHistoryActivity) getActivity()).getBus();
        singleDeliveryData = new FetchSingleDeliveryData(getActivity(), this);
        // Each call sends one request immediately, so two requests are in flight; their responses
        // may arrive in either order, which the later sort makes harmless.
        renderPreviousMonth();
        renderCurrentMonth();

        mPagerdapter = new PagerAdapter(getChildFragmentManager(), Arrays.asList(getResources().getStringArray(R.array.history_titles)));
        fragmentBinding.viewPager.setAdapter(mPagerdapter);
        // Keeps up to three pages on each side alive, so pages are not destroyed while switching
        // between tabs.
        fragmentBinding.viewPager.setOffscreenPageLimit(3);
        fragmentBinding.slidingTabs.setDistributeEvenly(true);
        fragmentBinding.slidingTabs.setViewPager(fragmentBinding.viewPager);
        fragmentBinding.slidingTabs.setOnMyTabClickListener(this);
        fragmentBinding.slidingTabs.setSelectedIndicatorColors(ContextCompat.getColor(getActivity(), R.color.accent));

        fragmentBinding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Tab 2 always gets the full list because historyDatas is never null; tabs 1 and 0
                // get their cached day only once a detail fetch has succeeded.
                if (position == 2 && historyDatas != null) {
                    mBus.post(new UpdateHistoryData(true, true, 2, historyDatas));
                } else if (position == 1 && yesterdays != null) {
                    mBus.post(new UpdateHistoryData(true, true, 1, yesterdays, fullDayTaskDataYesterday));
                } else if (position == 0 && todays != null) {
                    mBus.post(new UpdateHistoryData(true, true, 0, todays, fullDayTaskDataToday));
                } else {
                    // No cached data yet for this tab: posts with the second flag false so the
                    // page can show an empty state.
                    mBus.post(new UpdateHistoryData(true, false, position, todays, fullDayTaskDataToday));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    public void renderPreviousMonth() {
        dateUtils = DateUtils.getInstance();
        final int month = dateUtils.getPreviousMonth();
        final int year = dateUtils.getCurrentYear();
        if (this.month == month && this.year == year)
            return;
        this.month = month;
        // DateUtils months are 0-based, so a previous month of 11 means December of last year; for
        // example, when the current month is January, the year is decremented.
        this.year = this.month == 11 ? year - 1 : year;
        fetchTasksCountFor();
    }

    public void renderCurrentMonth() {
        dateUtils = DateUtils.getInstance();
        final int month = dateUtils.getCurrentMonth();
        final int year = dateUtils.getCurrentYear();
        this.month = month;
        this.year = year;
        fetchTasksCountFor();
    }

    /**
     * The result is used as the keep-going test in the month loop; a parse or other exception is
     * treated as true, so an unparsable date does not stop the loop.
     */
    private boolean isValidDate(final String date) {
        try {
            return dateUtils.isDateAfterCurrentDate("yyyy-MM-dd", date);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private String getTime(final String date) {
        // Reformats a "yyyy-MM-dd" date into a display string such as day number, full month name,
        // year and weekday in parentheses.
        return dateUtils.parseDateAs(Utils.assign(date), "yyyy-MM-dd", "dd MMMM yyyy (EEE)");
    }

    private void fetchTasksCountFor() {
        // Once both months have been merged, no further requests are sent until a failure resets
        // the counter.
        if (monthCount > 1)
            return;
        // The fields are copied into locals because renderCurrentMonth overwrites them right after
        // renderPreviousMonth queues its request.
        final int month = this.month;
        final int year = this.year;
        CommonParams commonParams =
                new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(getActivity()))
                        .add("month", (month + 1))
                        .add("year", year)
                        .add("version", "v2")
                        .build();
        RestClient.getApiInterface(getActivity()).viewTasksForMonth(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(getActivity(), false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                final DateTasks[] datedTasks = commonResponse.toResponseModel(DateTasks[].class);

                if (monthCount == 0) {
                    // Only the first response of a round clears old data, so the second response
                    // appends to the first one's entries.
                    historyDatas.clear();
                }

                if (monthCount < 2) {
                    for (DateTasks task : datedTasks) {
                        // Stops at the first date the check rejects, dropping that entry and every
                        // later entry of the same response.
                        if (!isValidDate(task.getDate()))
                            break;
                        FleetHistoryData data = new FleetHistoryData(task.getDate(), getTime(task.getDate()), task.getTotal_tasks());
                        historyDatas.add(data);
                    }
                }
                if (monthCount == 1) {

                    try {
                        // Orders by parsed date ascending; a parse failure throws out of the
                        // comparator and is caught below, leaving the list in whatever order the
                        // sort reached.
                        Collections.sort(historyDatas, new Comparator<FleetHistoryData>() {
                            DateFormat f = new SimpleDateFormat("yyyy-MM-dd");

                            @Override
                            public int compare(final FleetHistoryData lhs, final FleetHistoryData rhs) {
                                try {
                                    return f.parse(lhs.getDate()).compareTo(f.parse(rhs.getDate()));
                                } catch (final ParseException e) {
                                    e.printStackTrace();
                                    throw new IllegalArgumentException(e);
                                }
                            }
                        });
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    // Reversal makes index 0 the newest day and index 1 the one before it, which
                    // the detail fetches below rely on.
                    Collections.reverse(historyDatas);

                    // A missing entry counts as a day without tasks. getTotalTasks must be a numeric string or
                    // parseInt throws. Day details are fetched only when the day has tasks;
                    // otherwise an empty result is posted straight away.
                    if (historyDatas.size() > 0 && Integer.parseInt(historyDatas.get(0).getTotalTasks()) > 0) {
                        singleDeliveryData.onClickItem(0, historyDatas.get(0).getDate(), false);
                    } else {
                        mBus.post(new UpdateHistoryData(true, false, 0, "", null));

                    }
                    if (historyDatas.size() > 1 && Integer.parseInt(historyDatas.get(1).getTotalTasks()) > 0) {
                        singleDeliveryData.onClickItem(1, historyDatas.get(1).getDate(), false);
                    } else {
                        mBus.post(new UpdateHistoryData(true, false, 1, "", null));
                    }

                    // Sends the complete merged list to tab 2 at the end of every merge.
                    mBus.post(new UpdateHistoryData(true, true, 2, historyDatas));
                }
                // Increments on both responses, so after the second one the counter reaches 2 and
                // the guard in fetchTasksCountFor takes effect.
                monthCount += 1;
            }

            @Override
            public void failure(APIError error) {
                // Resetting lets the next render call start a fresh round, which clears the list
                // again on its first success.
                monthCount = 0;
                Log.e(TAG, "viewTasksForMonth -> error: " + error.getMessage());
            }
        });
    }

    @Override
    public void onTabClicked(int position) {

    }

    @Override
    public void sucess(final int position, final String s, final FullDayTaskData fullDayTaskData) {
        // Posts the day detail for its tab first, then caches it so reselecting tab 0 or 1 can
        // repost it.
        mBus.post(new UpdateHistoryData(true, true, position, s, fullDayTaskData));
        if (position == 0) {
            todays = s;
            fullDayTaskDataToday = fullDayTaskData;
        } else if (position == 1) {
            yesterdays = s;
            fullDayTaskDataYesterday = fullDayTaskData;
        }
    }

    @Override
    public void failure(final int position, String message) {
        // Sends an empty JSON array string with the second flag false so the page leaves its
        // loading state; a snackbar is shown only for a non-empty message.
        mBus.post(new UpdateHistoryData(true, false, position, "[]", null));
        if (!TextUtils.isEmpty(message)) {
            Utils.snackBar(getActivity(), message, getActivity().getWindow().getDecorView().findViewById(android.R.id.content), 0);
        }
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {

        private final List<String> mTabs;

        public PagerAdapter(final FragmentManager fm, final List<String> tabs) {
            super(fm);
            this.mTabs = tabs;
        }


        @Override
        public Fragment getItem(final int position) {
            // Creates a new page each time and passes its tab index as "category_position" so the
            // page knows which UpdateHistoryData events to use.
            FleetHistoryFragment fragment = new FleetHistoryFragment();
            final Bundle bundle = new Bundle();
            bundle.putInt("category_position", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as changed, so notifyDataSetChanged rebuilds all pages instead of
            // keeping existing ones.
            return POSITION_NONE;
        }
    }

}
