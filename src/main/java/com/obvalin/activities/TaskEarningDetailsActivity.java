/*
 * Shows the completion screen for a finished task: distance and duration, an optional customer
 * rating bar, and links to earning and pricing details. onCreate reads the task, earnings report,
 * fleet info and navigation flags from the intent extras. When no report is passed and fleet
 * earnings are enabled, it fetches the report instead. checkMoneyDetails reveals each detail link
 * once a report with the matching formula fields is present. Continue either uploads a changed
 * rating or broadcasts a refresh, and the Back button, the back key and Continue all end in
 * performBackAction, which returns the task and the parent list to the caller.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class TaskEarningDetailsActivity extends BaseActivity implements View.OnClickListener {


    private final int iBack = R.id.llBack;
    private final int iContinue = R.id.btnContinue;
    private final int iShowEarningDetails = R.id.tvShowEarningDetails;
    private final int iShowPricingDetails = R.id.tvShowPricingDetails;
    private Button btnContinue;
    private TextView tvTotalDistance;
    private TextView tvTotalDuration;
    private TextView tvShowEarningDetails;
    private TextView tvShowPricingDetails;
    private ArrayList<Task> parentTaskList;
    private RatingBar rbUserRating;
    private Task currentTask;
    private FleetInfo fleetInfo;
    private JobEarningsReport jobEarningsReport;
    /**
     * Set true before a rating upload and reset in both callbacks, so a second Continue tap during
     * an upload only shows a snackbar.
     */
    private Boolean isRefreshing = false;
    /**
     * When true, leaving this screen opens HomeActivity instead of returning to the caller.
     */
    private boolean isTaxiTask = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_earnigs_details);
        // This fleet info from AppManager is the default.
        fleetInfo = AppManager.getInstance().getFleetInfo();

        Intent intent = getIntent();
        // Fleet info in the extras overrides the one from AppManager; extras without it keep
        // AppManager's.
        if (intent.getExtras() != null) {
            currentTask = intent.getExtras().getParcelable(Task.class.getName());
            jobEarningsReport = intent.getExtras().getParcelable(JobEarningsReport.class.getName());
            FleetInfo extrasFleetInfo = intent.getExtras().getParcelable(FleetInfo.class.getName());
            if (extrasFleetInfo != null) {
                fleetInfo = extrasFleetInfo;
            }
            isTaxiTask = intent.getExtras().getBoolean("is_taxi_task");
            parentTaskList = intent.getExtras().getParcelableArrayList("parent_tasks_list");

        }

        FloatingActionButton fabTick = (FloatingActionButton) findViewById(R.id.fabTick);
        fabTick.show();
        // A failure to scroll to the bottom is only printed and does not stop the setup.
        try {
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.fullScroll(View.FOCUS_DOWN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        btnContinue = (Button) findViewById(R.id.btnContinue);
        rbUserRating = (RatingBar) findViewById(R.id.rbUserRating);
        tvTotalDistance = (TextView) findViewById(R.id.tvTotalDistance);
        tvTotalDuration = (TextView) findViewById(R.id.tvTotalDuration);
        tvShowEarningDetails = (TextView) findViewById(R.id.tvShowEarningDetails);
        tvShowPricingDetails = (TextView) findViewById(R.id.tvShowPricingDetails);
        TextView tvRateCustomer = (TextView) findViewById(R.id.tvRateCustomer);
        TextView tvTaskId = (TextView) findViewById(R.id.tvTaskId);
        TextView tvTasksCompleted = (TextView) findViewById(R.id.tvTasksCompleted);
        // In English, the app's configured name for a task is joined with "completed". Other
        // languages use a fixed translated string.
        tvTasksCompleted.setText(getAppManager().isEnglishLanguage(this) ? getAppManager().callTaskas(this) + " " + getString(R.string.completed) : getString(R.string.task_completed));
        // With a passed report, the totals show at once. Without one, the report is fetched only
        // if fleet earnings are enabled, and that fetch needs currentTask to be non-null. In the
        // last branch, checkMoneyDetails finds no report and changes nothing.
        if (jobEarningsReport != null) {
            tvTotalDistance.setText(jobEarningsReport.getTotal_distance());
            tvTotalDuration.setText(jobEarningsReport.getTotal_duration());
            checkMoneyDetails();
        } else if (fleetInfo != null && fleetInfo.isEarningsEnable()) {
            fetchJobReport();
        } else {
            checkMoneyDetails();
        }


        Utils.setOnClickListener(this, findViewById(iBack), btnContinue, tvShowEarningDetails, tvShowPricingDetails);

        // Generic text first; when a task is present, it is replaced by a text ending in the
        // task's job id.
        tvTaskId.setText(getAppManager().isEnglishLanguage(this) ? getString(R.string.you_have_completed) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(AppManager.getInstance().getLanguage(this))) : getString(R.string.you_have_completed_task));
        if (currentTask != null) {
            tvTaskId.setText(getAppManager().isEnglishLanguage(this) ? getString(R.string.you_have_completed) + " " + getAppManager().callTaskas(this) + " " + currentTask.getJob_id() : getString(R.string.you_have_completed_task) + " " + currentTask.getJob_id());
        }



        // The rating bar appears only for tasks with rating and comments enabled. The
        // change_rating extra below decides whether it can be changed.
        if (currentTask != null && currentTask.isRatingAndCommentEnable()) {
            rbUserRating.setVisibility(View.VISIBLE);
            rbUserRating.setRating(currentTask.getCustomer_rating());
            tvRateCustomer.setVisibility(View.VISIBLE);
        }

        // Without extras or change_rating the rating bar is display-only and the
        // prompt is hidden.
        if (getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("change_rating")) {
            rbUserRating.setIsIndicator(true);
            tvRateCustomer.setVisibility(View.GONE);
        } else {
            rbUserRating.setIsIndicator(false);
        }
    }

    /**
     * Only ever makes the links visible and never hides them, so calling it again after a fetch is
     * harmless.
     */
    private void checkMoneyDetails() {
        if (jobEarningsReport != null) {

            if (jobEarningsReport.hasFormulaFields()) {
                tvShowEarningDetails.setVisibility(View.VISIBLE);
            }
            if (jobEarningsReport.hasCustomerFormulaFields()) {
                tvShowPricingDetails.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        performBackAction(false);
    }


    /**
     * next_task from the extras is forwarded only when newTaskExists is true. For example, Back
     * gives false, so nextTask becomes null and exit(this, true) runs. Continue with a next_task
     * extra exits with false. A taxi task goes to HomeActivity in every case.
     */
    private void performBackAction(boolean newTaskExists) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent();

        Task nextTask = getIntent().getExtras() != null ? getIntent().getExtras().getParcelable("next_task") : null;
        bundle.putParcelable(Task.class.getName(), currentTask);
        bundle.putParcelableArrayList("parent_tasks_list", parentTaskList);

        if (newTaskExists) {
            bundle.putParcelable("next_task", nextTask);
        } else {
            nextTask = null;
        }
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        if (isTaxiTask) {
            Transition.transit(this, HomeActivity.class, true);
        } else if (nextTask != null) {
            Transition.exit(this, false);
        } else {
            Transition.exit(this, true);
        }
    }

    /**
     * Shows a wait text and locks the bar during the request. On success, the rating is stored on
     * currentTask so the returned task carries it. On failure, the button text is restored and the
     * bar unlocked, so the user can retry.
     */
    public void uploadUserRating() {
        btnContinue.setText(R.string.please_wait_text);
        rbUserRating.setIsIndicator(true);
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("rating", rbUserRating.getRating())
                .add("comment", "")
                .add("job_id", currentTask.getJob_id())
                .build();

        RestClient.getApiInterface(this).uploadUserRating(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(TaskEarningDetailsActivity.this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                Log.e("user rating", "success: ");
                currentTask.setCustomerRating(rbUserRating.getRating());
                performBackAction(true);
                isRefreshing = false;
            }

            @Override
            public void failure(APIError error) {
                isRefreshing = false;
                btnContinue.setText(R.string.continue_text);
                rbUserRating.setIsIndicator(false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case iBack:
                performBackAction(false);
                break;

            case iContinue:
                onContinueBtnClicked();
                break;

            case iShowEarningDetails:
                openEarningDetails();
                break;

            case iShowPricingDetails:
                openPricingDetails();

        }
    }

    /**
     * The rating is uploaded only under the same conditions that made the bar editable in
     * onCreate. Every other case broadcasts refresh_data to local receivers and leaves at once.
     */
    private void onContinueBtnClicked() {
        if (currentTask != null && currentTask.isRatingAndCommentEnable() && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("change_rating")) {
            if (!isRefreshing) {
                isRefreshing = true;
                uploadUserRating();
            } else {
                Utils.snackBar(TaskEarningDetailsActivity.this, getString(R.string.please_wait_while_updating_data_text), btnContinue, 0);
            }
        } else {
            Intent intent = new Intent("refresh_data");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            performBackAction(true);
        }
    }


    /**
     * Needs currentTask to be non-null. The report passed on may still be null if no fetch has
     * succeded.
     */
    private void openPricingDetails() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        bundle.putString("task_id", currentTask.getJob_id());
        bundle.putString("show_details", getString(R.string.pricing_details));
        Transition.transitForResult(this, EarningDetailsActivity.class, 536, bundle);
    }

    /**
     * Same bundle as the pricing screen, but with the earning-details title and its own request
     * code.
     */
    private void openEarningDetails() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        bundle.putString("task_id", currentTask.getJob_id());
        bundle.putString("show_details", getString(R.string.earning_details));
        Transition.transitForResult(this, EarningDetailsActivity.class, 535, bundle);
    }

    /**
     * Needs currentTask to be non-null. On success, the report replaces the field, the totals are
     * filled in and the links are revealed. On failure, the report stays null, so
     * checkMoneyDetails changes nothing.
     */
    private void fetchJobReport() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).fetchJobReport(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport.class);
                tvTotalDistance.setText(jobEarningsReport.getTotal_distance());
                tvTotalDuration.setText(jobEarningsReport.getTotal_duration());
                checkMoneyDetails();
            }

            @Override
            public void failure(APIError error) {
                checkMoneyDetails();
            }
        });
    }
}
