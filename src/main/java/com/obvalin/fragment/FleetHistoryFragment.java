/*
 * Shows task history in one RecyclerView, either as a list of dates or as one day's tasks in time
 * order. A fragment created with category_position 3 builds the single-day view at once from JSON
 * in its arguments. Other positions show a shimmer placeholder until an UpdateHistoryData event
 * with their position arrives on the host activity's Otto bus. Tapping a date fetches that day's
 * tasks, flattens them with setTaskLinkStatus and passes both lists back to
 * FleetHistoryActivity.loadFragment as JSON. Tapping a task opens TaskDetailsActivity, after a
 * background fetch when the task has a web URL.
 */
package com.obvalin.fragment;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.obvalin.R;
import com.obvalin.activities.FleetHistoryActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.adapter.FleetHistoryAdapter;
import com.obvalin.adapter.HistoryAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.databinding.FragmentFleetHistoryBinding;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.Task;
import com.obvalin.model.UpdateHistoryData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseFragment;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FleetHistoryFragment extends BaseFragment implements FleetHistoryAdapter.OnDateClickListener, HistoryAsListAdapter.OnItemClickListener {
    private static final String TAG = "FleetHistoryFragment";
    /**
     * Holds the decoded day's data. It is filled from the fullData argument in the single-day view
     * and replaced on each successful date fetch.
     */
    public FullDayTaskData fullDayTaskData;
    private Bus mBus;
    /**
     * Stays -1 unless category_position is given. The value 3 selects the single-day view, and
     * updateData acts only on events whose position equals this field.
     */
    private int position = -1;
    private FleetHistoryAdapter historyAdapter;
    private HistoryAsListAdapter tasksAdapter;
    private FragmentFleetHistoryBinding fragmentBinding;
    /**
     * Tasks in display order. JSON decoding in initSingleDayView and updateData, and
     * setTaskLinkStatus, each assign a new list here rather than changing the old one.
     */
    private ArrayList<Task> timeSortedTasksList = new ArrayList<>();
    private Gson gson;
    /**
     * Gson needs this TypeToken to keep the List<Task> element type, which erasure would otherwise
     * lose, when it encodes or decodes the list.
     */
    private Type listType = new TypeToken<List<Task>>() {
    }.getType();
    /**
     * The default "[]" decodes to an empty list when no data argument is supplied.
     */
    private String timeSortedTasks = "[]";
    private String fullHistoryData;
    private Bundle extras;
    /**
     * Kept from onClick so MyTask can start the details screen with the same transition once its
     * fetch ends.
     */
    private ActivityOptionsCompat options;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each argument is optional and a missing key keeps the field default, so fullHistoryData
        // stays null when fullData is absent.
        if (getArguments() != null) {
            if (getArguments().containsKey("category_position"))
                position = getArguments().getInt("category_position");
            if (getArguments().containsKey("data"))
                timeSortedTasks = getArguments().getString("data", "[]");
            if (getArguments().containsKey("fullData"))
                fullHistoryData = getArguments().getString("fullData");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fragmentBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_fleet_history, container, false);
        View rootView = fragmentBinding.getRoot();
        gson = new Gson();
        // The placeholder loops with no pause until initSingleDayView or a matching updateData
        // event stops and hides it.
        fragmentBinding.shimmerViewContainer.setAutoStart(true);
        fragmentBinding.shimmerViewContainer.setDuration(1000);
        fragmentBinding.shimmerViewContainer.setRepeatCount(ValueAnimator.INFINITE);
        fragmentBinding.shimmerViewContainer.setRepeatDelay(0);
        fragmentBinding.shimmerViewContainer.setRepeatMode(ValueAnimator.RESTART);
        fragmentBinding.shimmerViewContainer.setBaseAlpha(.1F);
        fragmentBinding.shimmerViewContainer.startShimmerAnimation();

        // Must run after gson is created above, because initSingleDayView decodes the argument
        // JSON with it.
        if (position == 3) {
            initSingleDayView();
        }

        // The bus comes from the host, so any other host activity throws a ClassCastException
        // here. It is set in this method so that onStart can register with it.
        mBus = ((FleetHistoryActivity) getActivity()).getBus();

        fragmentBinding.rlCloseMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    protected void init(View view) {

    }

    @Override
    protected void render(Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so events reach this fragment only while it is
        // started.
        if (mBus != null) {
            mBus.register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mBus != null) {
            mBus.unregister(this);
        }
    }

    @Override
    protected int getContentView() {
        // The layout comes from the data-binding inflate in onCreateView, and this returns 0.
        return 0;
    }

    private void initSingleDayView() {
        fragmentBinding.rlTitleBar.setVisibility(View.VISIBLE);
        fragmentBinding.shimmerViewContainer.stopShimmerAnimation();
        fragmentBinding.shimmerViewContainer.setVisibility(View.GONE);
        // Reads the JSON strings from onCreate. The default "[]" gives an empty task list.
        timeSortedTasksList = gson.fromJson(timeSortedTasks, listType);
        fullDayTaskData = gson.fromJson(fullHistoryData, FullDayTaskData.class);
        tasksAdapter = new HistoryAsListAdapter(getActivity(), timeSortedTasksList, FleetHistoryFragment.this, fullDayTaskData);
        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getActivity());
        historyLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        fragmentBinding.rvFleetHistory.setLayoutManager(historyLayoutManager);
        fragmentBinding.rvFleetHistory.setAdapter(tasksAdapter);

        // Pull-to-refresh is switched off in every view that this fragment builds.
        fragmentBinding.swipeRefreshLayout.setEnabled(false);

        String text = "";
        // In English the empty-state message joins three parts: the no_text string, the term from
        // callTaskas, then found_text. Other languages use the single no_data_found string.
        if (AppManager.getInstance().isEnglishLanguage(getActivity()))
            text = getActivity().getString(R.string.no_text) + " " +
                    AppManager.getInstance().callTaskas(getActivity()) + " " + getActivity().getString(R.string.found_text);
        else
            text = getString(R.string.no_data_found);
        fragmentBinding.noOrderText.setText(text);

        // Plays a one-second bounce-in on the list once it is filled.
        YoYo.with(Techniques.BounceInUp).duration(1000).playOn(fragmentBinding.rvFleetHistory);
    }

    @Override
    public void onClickItem(String date) {

        // A null date falls back to today, and only the text before the first space of
        // getTodaysDate is sent.
        if (date == null) {
            String today = DateUtils.getInstance().getTodaysDate().split(" ")[0];
            date = today;
        }
        // Asks for that date with show_history set to 1 and version v2, authorised by the stored
        // access token.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(getActivity()))
                .add("date", date)
                .add("show_history", 1)
                .add("version", "v2")
                .build();

        RestClient.getApiInterface(getActivity()).viewTaskForDate(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(getActivity(), true, true) {

                    @Override
                    public void success(CommonResponse commonResponse) {
                        try {
                            // setTaskLinkStatus reads both task groups from this field, so it must
                            // be assigned first. That call rebuilds timeSortedTasksList, which is
                            // then encoded.
                            fullDayTaskData = commonResponse.toResponseModel(FullDayTaskData.class);
                            setTaskLinkStatus();

                            Gson gson = new Gson();
                            // Both results go to the activity as JSON strings, encoded with the
                            // same listType used for decoding.
                            String timeSortedList = gson.toJson(timeSortedTasksList, listType);
                            String fullData = gson.toJson(fullDayTaskData, FullDayTaskData.class);
                            ((FleetHistoryActivity) getActivity()).loadFragment(timeSortedList, fullData);

                        } catch (Exception e) {
                            // Any exception in conversion or loading is logged and shown as a
                            // snackbar over the content view.
                            e.printStackTrace();
                            Utils.snackBar(getActivity(), "Failed to parse response",
                                    getActivity().getWindow().getDecorView().findViewById(android.R.id.content), 0);
                        }
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    // Flattens routed and unrouted task groups, marking each task's place within its linked group
    private void setTaskLinkStatus() {
        // Routed groups come first, then groups from getData, each in its own order. A group of
        // three gets FIRST_TASK, nothing and LAST_TASK, and a group of one gets ONLY_TASK. Middle
        // tasks keep whatever linked-line status they arrived with.
        timeSortedTasksList = new ArrayList<>();
        for (List<Task> taskList : fullDayTaskData.getRouted_tasks()) {
            for (int i = 0; i < taskList.size(); i++) {
                Task task = taskList.get(i);
                if (taskList.size() == 1) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                } else {
                    if (i == 0) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                    } else if (i == taskList.size() - 1) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                    }
                }
                timeSortedTasksList.add(task);
            }
        }

        // Applies the same marking to the getData groups and appends them after all routed tasks.
        for (List<Task> taskList : fullDayTaskData.getData()) {
            for (int i = 0; i < taskList.size(); i++) {
                Task task = taskList.get(i);
                if (taskList.size() == 1) {
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                } else {
                    if (i == 0) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                    } else if (i == taskList.size() - 1) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                    }
                }
                timeSortedTasksList.add(task);
            }
        }
    }

    @Override
    public void onClick(String webURL, ActivityOptionsCompat options) {
        // With no URL the details screen opens straight away. Otherwise the options are saved and
        // MyTask fetches the URL before opening it.
        if (TextUtils.isEmpty(webURL)) {
            Intent intent = new Intent(getActivity(), TaskDetailsActivity.class);
            // Starts the details screen with request code 507, the same code MyTask uses.
            startActivityForResult(intent, 507, options.toBundle());
        } else {
            this.options = options;
            new MyTask().execute(webURL);
        }
    }

    /**
     * Shows a progress dialog, reads the URL off the main thread, then dismisses the dialog and
     * opens the details screen. The fetched text is only logged, and the screen opens even when
     * the fetch failed and "" came back.
     */
    class MyTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String webURL = params[0];
            try {
                return getJSONObjectFromURL(webURL);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException or JSONException. The empty result still leads to
            // onPostExecute.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "Result = " + result);
            ProgressDialog.dismiss();
            Intent intent = new Intent(getActivity(), TaskDetailsActivity.class);
            // Uses the options saved in onClick, because this callback has no other access to
            // them.
            startActivityForResult(intent, 507, options.toBundle());
        }

        @Override
        protected void onPreExecute() {
            ProgressDialog.show(getActivity());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

    }


    @Subscribe
    public void updateData(UpdateHistoryData data) {
        // All three branches need a matching position. The first shows the date list when
        // historyDatas is present and hasData is true.
        if (data.position == position && data.historyDatas != null && data.hasData) {
            fragmentBinding.shimmerViewContainer.stopShimmerAnimation();
            fragmentBinding.shimmerViewContainer.setVisibility(View.GONE);
            historyAdapter = new FleetHistoryAdapter(getActivity(), data.historyDatas, FleetHistoryFragment.this);

            LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getActivity());
            historyLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            fragmentBinding.rvFleetHistory.setLayoutManager(historyLayoutManager);
            fragmentBinding.rvFleetHistory.setAdapter(historyAdapter);

            fragmentBinding.swipeRefreshLayout.setEnabled(false);

            fragmentBinding.dataLayout.setVisibility(View.VISIBLE);
        } else if (data.position == position && !TextUtils.isEmpty(data.data) && data.hasData == true) {
            fragmentBinding.shimmerViewContainer.stopShimmerAnimation();
            fragmentBinding.shimmerViewContainer.setVisibility(View.GONE);
            timeSortedTasksList = new Gson().fromJson(data.data, listType);
            tasksAdapter = new HistoryAsListAdapter(getActivity(), timeSortedTasksList, FleetHistoryFragment.this, data.fullDayTaskData);
            LinearLayoutManager historyLayoutManager = new LinearLayoutManager(getActivity());
            historyLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            fragmentBinding.rvFleetHistory.setLayoutManager(historyLayoutManager);
            fragmentBinding.rvFleetHistory.setAdapter(tasksAdapter);

            fragmentBinding.swipeRefreshLayout.setEnabled(false);

            fragmentBinding.noOrderLayout.setVisibility(View.GONE);
            fragmentBinding.dataLayout.setVisibility(View.VISIBLE);
        } else if (data.position == position) {
            fragmentBinding.shimmerViewContainer.stopShimmerAnimation();
            fragmentBinding.shimmerViewContainer.setVisibility(View.GONE);
            if (data.hasData && data.historyDatas != null) {
                fragmentBinding.noOrderLayout.setVisibility(View.GONE);
                fragmentBinding.dataLayout.setVisibility(View.VISIBLE);
            } else {
                // Any event reaching this point has hasData false or historyDatas null, so the
                // no-order layout is shown.
                fragmentBinding.noOrderLayout.setVisibility(View.VISIBLE);
                fragmentBinding.dataLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends a GET with a 15-second connect timeout and a 10-second read timeout, and returns the
     * body as text.
     */
    public String getJSONObjectFromURL(String urlString) throws IOException, JSONException {
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setDoOutput(true);
        urlConnection.connect();

        // The body is read through url.openStream(), a stream separate from urlConnection.
        BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));

        String line = "";
        StringBuilder sb = new StringBuilder();
        try {
            while ((line = br.readLine()) != null) {
                // Adds a newline after every line, so a two-line body "a","b" comes back as
                // "a\nb\n".
                sb.append(line + "\n");
            }
        } finally {
            // Runs even when reading throws, so the reader is closed and the connection released
            // on both paths.
            br.close();
            urlConnection.disconnect();
        }

        String jsonString = sb.toString();
        // Prints the full body to standard output as well as returning it.
        System.out.println("JSON: " + jsonString);
        return jsonString;
    }
}
