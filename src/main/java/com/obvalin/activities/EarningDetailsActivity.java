/*
 * Shows the earning or pricing breakdown of one job as a list of formula fields. onCreate picks
 * one of two modes from the calling activity: when started for a result by EarningsActivity it
 * fills a summary header from a WeekTask and fetches the job report from the server; otherwise it
 * uses a JobEarningsReport already in the extras and hides the bottom bar. In both modes a shimmer
 * plays until the list or an empty-state message replaces it. Back and the back button finish with
 * a custom exit animation.
 */
package com.obvalin.activities;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.obvalin.R;
import com.obvalin.adapter.JobEarningReportAdapter;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.earnings.WeekTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

import retrofit2.Call;

public class EarningDetailsActivity extends BaseActivity implements View.OnClickListener {

    private final int iBack = R.id.llBack;
    private JobEarningReportAdapter jobEarningReportAdapter;
    private RecyclerView recyclerView;
    private ShimmerFrameLayout shimmerFrameLayout;
    /**
     * Job id as text; sent as job_id in the fetch and shown in the header.
     */
    private String taskId;
    private TextView tvNoTaskDetails;
    private WeekTask weekTask;
    private String showDetails;
    private TextView tvDetails;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_earning_details);

        TextView tvTaskId = findViewById(R.id.tvTaskId);
        tvDetails = findViewById(R.id.tvDetails);
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container);
        shimmerFrameLayout.setAutoStart(false);
        tvNoTaskDetails = findViewById(R.id.tvNoTaskDetails);
        tvNoTaskDetails.setVisibility(View.GONE);
        shimmerFrameLayout.setDuration(1000);
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE);
        shimmerFrameLayout.setRepeatDelay(0);
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART);
        shimmerFrameLayout.setBaseAlpha((float) 0.1);
        // Started at once because both modes hide it only after the list or the empty message is
        // ready.
        shimmerFrameLayout.startShimmerAnimation();
        recyclerView = findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Auto-measure lets the RecyclerView size itself to its rows inside the layout.
        linearLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // getCallingActivity is non-null only when this screen was started for a result, so a
        // plain start takes the else branch even from EarningsActivity.
        if (getCallingActivity() != null && getCallingActivity().getClassName() != null && getCallingActivity().getClassName() .
                equalsIgnoreCase(EarningsActivity.class.getName())) {
            weekTask = getIntent().getExtras().getParcelable(WeekTask.class.getName());
            TextView tvTimeAndType = findViewById(R.id.tvTimeAndType);
            TextView tvShowTaskId = findViewById(R.id.tvShowTaskId);
            TextView tvtaskDistanceTime = findViewById(R.id.tvtaskDistanceTime);
            TextView tvMoneyEarned = findViewById(R.id.tvMoneyEarned);
            tvTimeAndType.setText(weekTask.getTime() + " - " + weekTask.getJob_type());
            tvTimeAndType.append("  ");
            // The status description is appended as a span in the status's own color, two spaces
            // after the time and job type, so only that part is tinted.
            tvTimeAndType.append(getColoredString(getString(weekTask.getTaskStatusDescription()), ContextCompat.getColor(this, weekTask
                    .getTaskStatus().colorResourceId)));
            tvMoneyEarned.setText(weekTask.getTotal());
            tvtaskDistanceTime.setText(weekTask.getDistance() + " " + weekTask.getDuration());
            // Concatenating with an empty string turns the job id into text, e.g. 42 becomes "42",
            // for the request and the labels.
            taskId = weekTask.getJob_id() + "";
            tvShowTaskId.setText(getString(R.string.id) + taskId);
            tvTaskId.setText(taskId + "");
            tvDetails.setText(getString(R.string.earning_details));
            fetchJobReport();
        } else {
            findViewById(R.id.llBottom).setVisibility(View.GONE);
            JobEarningsReport jobEarningsReport = getIntent().getExtras().getParcelable(JobEarningsReport.class.getName());
            taskId = getIntent().getExtras().getString("task_id");
            showDetails = getIntent().getExtras().getString("show_details");
            // The show_details extra must equal the pricing_details string to show customer
            // formula fields; any other value shows the earning formula fields. Each branch shows
            // its no-details message instead of a list when its fields are absent.
            if (showDetails.equals(getString(R.string.pricing_details))) {
                if (jobEarningsReport.hasCustomerFormulaFields()) {
                    jobEarningReportAdapter = new JobEarningReportAdapter(this, jobEarningsReport.getCustomer_formula_fields());
                    recyclerView.setAdapter(jobEarningReportAdapter);
                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.GONE);
                    tvDetails.setText(getString(R.string.pricing_details));
                } else {
                    tvNoTaskDetails.setText(R.string.no_pricing_details_found);
                    tvDetails.setText(getString(R.string.pricing_details));
                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.VISIBLE);
                }
            } else {
                if (jobEarningsReport.hasFormulaFields()) {
                    jobEarningReportAdapter = new JobEarningReportAdapter(this, jobEarningsReport.getFormula_fields());
                    recyclerView.setAdapter(jobEarningReportAdapter);
                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.GONE);
                    tvDetails.setText(getString(R.string.earning_details));
                } else {
                    tvNoTaskDetails.setText(R.string.no_earning_details_found);
                    shimmerFrameLayout.setVisibility(View.GONE);
                    tvNoTaskDetails.setVisibility(View.VISIBLE);
                    tvDetails.setText(getString(R.string.earning_details));
                }
            }
        }
        // Runs after both branches, so in the extras mode the header shows the task_id extra.
        tvTaskId.setText(taskId);
        Utils.setOnClickListener(this, findViewById(iBack));
    }

    /**
     * Posts the access token and job id; the adapter is built from the response's formula fields
     * even when they are empty, and in that case the empty message is shown as well.
     */
    private void fetchJobReport() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", taskId)
                .build();
        Call<CommonResponse> commonResponseCall = RestClient.getApiInterface(this).fetchJobReport(commonParams.getMap());
        commonResponseCall.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                JobEarningsReport jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport.class);
                jobEarningReportAdapter = new JobEarningReportAdapter(EarningDetailsActivity.this, jobEarningsReport.getFormula_fields());
                recyclerView.setAdapter(jobEarningReportAdapter);
                shimmerFrameLayout.setVisibility(View.GONE);
                tvNoTaskDetails.setVisibility(jobEarningsReport.hasFormulaFields() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void failure(APIError error) {
                // On failure the list is hidden too, leaving only the no-details message.
                shimmerFrameLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                tvNoTaskDetails.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void performBackAction() {
        // Finishes after any shared-element transition, then swaps in the left_in and right_out
        // animations for the exit.
        supportFinishAfterTransition();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == iBack) {
            performBackAction();
        }
    }

    /**
     * Wraps the whole string in one color span; EXCLUSIVE_EXCLUSIVE keeps text inserted at either
     * edge uncolored, so later appends stay plain.
     */
    public Spannable getColoredString(String sequence, @ColorInt int color) {
        Spannable newSequence = new SpannableString(sequence);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        newSequence.setSpan(foregroundColorSpan, 0, newSequence.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return newSequence;
    }
}
