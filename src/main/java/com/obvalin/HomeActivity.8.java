package com.obvalin;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.NotificationOperations;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.DateItem;
import com.obvalin.model.Filters;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Template;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        View.OnClickListener, TaskNotificationDialog.Listener {

    private final String TAG = HomeActivity.class.getName();

    public AppManager appManager;

    private FleetInfo fleetInfo;
    private String currentDate;
    private Filters filters;
    private ArrayList<Template> templateList;

    private EditText etSearch;

    private LinearLayout llTemplateBar, llIndicators, llTemplateParent;

    private RelativeLayout rlClearSorting, rlClearStatus, rlClearTemplate, rlBottomTutorial,
            rlTask, rlTutorialParent;

    private TextView tvDateTutorials, tvTutorialMenu, tvTutorialCalender, tvTutorialSwipe, tvTutorialFilter,
            tvTutorialTaskDetail, tvTutorialsNext, tvTutorialNewTask;

    private TextView tvAcceptedCount, tvAllClear, tvArrivedCount, tvAssignedCount, tvCancelledCount,
            tvDeclinedCount, tvFailedCount, tvStartedCount, tvSuccessfulCount, tvNoTaskMessage,
            tvNotificationsCount, tvSortingDistance, tvSortingTime;

    private TextView tvFilterAccepted, tvFilterArrived, tvFilterAssigned, tvFilterCancelled, tvFilterDeclined,
            tvFilterFailed, tvFilterStarted, tvFilterSuccessful;

    private ImageView imgTutorialCalenderArrow, imgTutorialTaskArrow, imgTutorialSlideArrow, imgTutorialFilter,
            imgTutorialFilterArrow, imgTutorialNewTaskArrow, imgTutorialMenu, imgTutorialMenuArrow;

    private ImageView imgFilterIcon, imgSortingTime, imgSunFace, imgTickAccepted, imgTickArrived, imgTickAssign,
            imgTickCancelled, imgTickDeclined, imgTickDistance, imgTickFailed, imgTickStarted, imgTickSuccessful;

    private Button btnTutorialNewOrder, btnApplyFilter;

    private LinearLayout llTutorialSlide;

    private int tutorialSwitch = 0;

    /**
     * Compares the year, month and day of the item with currentDate read at midnight.
     * Calendar.MONTH is zero-based, so dateItem.getMonth() must use the same base (January is 0).
     */
    public boolean isDateSelected(DateItem dateItem) {
        Date date1 = DateUtils.getInstance().getDate(currentDate + " " + "00:00:00");
        Calendar date2 = Calendar.getInstance();
        date2.setTime(date1);
        return (dateItem.getDay() == date2.get(Calendar.DATE) && dateItem.getMonth() == date2.get(Calendar.MONTH)
                && dateItem.getYear() == date2.get(Calendar.YEAR));

    }

    /**
     * Asks the server for the template names of this fleet's layout type and fills the template
     * bar. Nothing is requested when no FleetInfo is held.
     */
    public void getTemplates() {
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
        if (fleetInfo != null) {
            int template = fleetInfo.getLayoutType();
            // layout types 3 and 4 request the default template layout
            if (template == 3
                    || template == 4) {
                template = 0;
            }
            Log.i(TAG, "getFleet_id(): " + fleetInfo.getFleet_id());
            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("fleet_id", fleetInfo.getFleet_id())
                    .add("layout_type", template)
                    .build();

            // The resolver is built with two false flags, and failure only hides the template bar
            // so the screen stays usable without templates.
            RestClient.getApiInterface(this).getTemplates(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
                @Override
                public void success(CommonResponse commonResponse) {
                    // A null names array from the response makes the loop in updateTemplates throw
                    // outside its try.
                    String[] templates = (String[]) commonResponse.toResponseModel(String[].class);
                    updateTemplates(templates);
                }

                @Override
                public void failure(APIError error) {
                    try {
                        llTemplateBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Merges the template names from the server with the selection state kept in filters, then
     * redraws the template bar.
     */
    private void updateTemplates(String[] templates) {
        JSONArray templateArray = new JSONArray();
        if (filters != null) {
            templateList = filters.getTemplateList();
        }

        // One try wraps the whole loop, so a failure while building an object stops the loop and
        // Gson parses only the entries added before it.
        try {
            for (String template : templates) {
                JSONObject object = new JSONObject();
                object.put("templateName", template);
                if (templateList != null) {
                    for (int j = 0; j < templateList.size(); j++) {
                        // Matching is case-insensitive and stops at the first hit, so a server
                        // name with no saved entry keeps no isSelected key and its Template takes
                        // Gson's default for that field.
                        if (templateList.get(j).getTemplateName().equalsIgnoreCase(template)) {
                            object.put("isSelected", templateList.get(j).getIsSelected());
                            break;
                        }
                    }
                }
                templateArray.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("templateArray", "=-=" + templateArray);
        // The list is rebuilt from the server names, so saved templates the server no longer
        // returns are dropped, and the saved selection carries over by name. Example: server
        // returns ["A","B"] with saved A selected; the result is A selected and B as Gson's
        // default.
        templateList = (ArrayList<Template>) new Gson().fromJson("" + templateArray,
                new TypeToken<ArrayList<Template>>() {
                }.getType());
        setUI();
    }

    /**
     * Marks the filter rows from the saved statuses. Each status string goes through Utils.toInt
     * before lookup. With a non-empty list, rows are only set on, never reset off, so rows already
     * on stay on.
     */
    private void setStatusUI() {
        if (filters != null) {
            etSearch.setText(filters.getKeyword());
            etSearch.setSelection(etSearch.getText().length());
            if (filters.getTaskStatusList() != null && !filters.getTaskStatusList().isEmpty()) {
                for (String taskStatus : filters.getTaskStatusList()) {
                    // Set on every pass; once is enough, it just needs a non-empty list.
                    rlClearStatus.setVisibility(View.VISIBLE);
                    switch (Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(taskStatus))) {
                        case ASSIGNED:
                            setFilterUI(true, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                            break;
                        case STARTED:
                            setFilterUI(true, imgTickStarted, tvFilterStarted, tvStartedCount);
                            break;
                        case SUCCESSFUL:
                            setFilterUI(true, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                            break;
                        case FAILED:
                            setFilterUI(true, imgTickFailed, tvFilterFailed, tvFailedCount);
                            break;
                        case ARRIVED:
                            setFilterUI(true, imgTickArrived, tvFilterArrived, tvArrivedCount);
                            break;
                        case ACCEPTED:
                            setFilterUI(true, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                            break;
                        case DECLINED:
                            setFilterUI(true, imgTickDeclined, tvFilterDeclined, tvDeclinedCount);
                            break;
                        case CANCELED:
                            setFilterUI(true, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                            break;
                    }
                }
            } else {
                setFilterUI(false, imgTickAssign, tvFilterAssigned, tvAssignedCount);
                setFilterUI(false, imgTickStarted, tvFilterStarted, tvStartedCount);
                setFilterUI(false, imgTickSuccessful, tvFilterSuccessful, tvSuccessfulCount);
                setFilterUI(false, imgTickFailed, tvFilterFailed, tvFailedCount);
                setFilterUI(false, imgTickArrived, tvFilterArrived, tvArrivedCount);
                setFilterUI(false, imgTickAccepted, tvFilterAccepted, tvAcceptedCount);
                setFilterUI(false, imgTickDeclined, tvFilterDeclined, tvDeclinedCount);
                setFilterUI(false, imgTickCancelled, tvFilterCancelled, tvCancelledCount);
                rlClearStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the distance and time sort ticks to match the saved sort code. The clear control shows
     * only when a non-default sort is active.
     */
    private void setSortingUI() {
        if (filters != null) {
            switch (Constants.TaskSortingFilter.getTaskFilterByCode(filters.getTaskSorting())) {
                case DEFAULT:
                    setFilterUI(false, imgTickDistance, tvSortingDistance, null);
                    setFilterUI(false, imgSortingTime, tvSortingTime, null);
                    rlClearSorting.setVisibility(View.GONE);
                    break;
                case DISTANCE:
                    setFilterUI(true, imgTickDistance, tvSortingDistance, null);
                    setFilterUI(false, imgSortingTime, tvSortingTime, null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;
                case TIME:
                    setFilterUI(false, imgTickDistance, tvSortingDistance, null);
                    setFilterUI(true, imgSortingTime, tvSortingTime, null);
                    rlClearSorting.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Rebuilds the template rows from templateList. On null or empty it hides the bar and writes
     * that same value back to filters, so a stale saved list does not survive.
     */
    public void setUI() {
        llTemplateParent.removeAllViews();
        if (templateList == null || templateList.isEmpty()) {
            llTemplateBar.setVisibility(View.GONE);
            if (filters != null) {
                filters.setTemplateList(templateList);
            }
            return;
        }
        // Each row is tagged with its template name, and the click handler finds the Template by
        // that tag, so names are expected to be unique ignoring case.
        for (final Template template : templateList) {
            View parentView = getLayoutInflater().inflate(R.layout.template_item, null);
            TextView templateName = parentView.findViewById(R.id.tvTemplate);
            templateName.setText(template.getTemplateName());
            ((ImageView) parentView.findViewById(R.id.imgTick)).setVisibility(template.getIsSelected() == 0 ? View.INVISIBLE : View.VISIBLE);
            parentView.setTag(template.getTemplateName());

            templateName.setTextAppearance(this, template.getIsSelected() == 0 ? R.style.CustomTextAppearance_Light : R.style.CustomTextAppearance_SemiBold);
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (Template item : templateList) {
                        if (item.getTemplateName().equalsIgnoreCase(view.getTag().toString())) {
                            ImageView tickImage = (ImageView) view.findViewById(R.id.imgTick);
                            // The new state comes from the tick's current visibility rather than
                            // the model, flipping it: visible gives 0, hidden gives 1.
                            item.setIsSelected(tickImage.getVisibility() == View.VISIBLE ? 0 : 1);
                            tickImage.setVisibility(item.getIsSelected() == 0 ? View.INVISIBLE : View.VISIBLE);
                            ((TextView) view.findViewById(R.id.tvTemplate)).setTextAppearance(HomeActivity.this, item.getIsSelected() == 0 ? R.style.CustomTextAppearance_Light : R.style.CustomTextAppearance_SemiBold);
                            checkForClearTemplateVisibility();
                            // Only reveals the apply button; filters is not changed until the
                            // selection is applied.
                            btnApplyFilter.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            });
            llTemplateParent.addView(parentView);
            // Runs once per added row; the result after the last row is what remains.
            checkForClearTemplateVisibility();
        }

    }

    /**
     * Shows the clear-template control when at least one template has isSelected == 1.
     * templateList must be non-null here.
     */
    private void checkForClearTemplateVisibility() {
        rlClearTemplate.setVisibility(View.GONE);
        for (Template item : templateList) {
            if (item.getIsSelected() == 1) {
                rlClearTemplate.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Picks the icon variant by map style, where style 0 uses the black icons, and changes the
     * empty-state text depending on whether filters are applied.
     */
    private void toggleFilter(boolean applied) {
        if (appManager.getMapStyleApp(this) == 0) {
            imgFilterIcon.setImageResource(applied ? R.drawable.filter_applied_black : R.drawable.ic_combined_shape_black);
        } else {
            imgFilterIcon.setImageResource(applied ? R.drawable.filter_applied_white : R.drawable.ic_combined_shape);
        }
        imgSunFace.setBackgroundResource(applied ? R.drawable.ic_sad_face : R.drawable.ic_sun);
        tvAllClear.setText(getString(applied ? R.string.no_result_found : R.string.all_clear));
        String noTaskString;
        if (applied) {
            // Only English builds the sentence from pieces using the custom task word plus a
            // plural suffix; other languages use a single fixed string since word order may
            // differ.
            if (appManager.isEnglishLanguage(this)) {
                noTaskString = getString(R.string.looks_like_there_are_no) + " "
                        + getAppManager().callTaskas(this).toLowerCase() + getString(R.string.s_word).toLowerCase() + " "
                        + getString(R.string.for_the_filters_applied);
            } else {
                noTaskString = getString(R.string.no_task_after_filter);
            }
        } else {
            if (appManager.isEnglishLanguage(this)) {
                noTaskString = getString(R.string.looks_like_you_have_no) + " "
                        + getAppManager().callTaskas(this).toLowerCase() + getString(R.string.s_word).toLowerCase() + " "
                        + getString(R.string.for_this_day);
            } else {
                noTaskString = getString(R.string.no_task_message);
            }
        }
        tvNoTaskMessage.setText(noTaskString);
    }

    /**
     * Counts stored notifications and shows the count on the badge, hiding it at zero. Posted to
     * the UI thread so it can be called from any thread; database errors leave the badge
     * unchanged.
     */
    public void manageNotificationBadge() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationOperations notificationOperations = new NotificationOperations(HomeActivity.this);
                    int pendingNotification = notificationOperations.getAllNotifications().size();
                    if (pendingNotification > 0) {
                        // Formatted with the default locale so digits match the user's locale.
                        tvNotificationsCount.setText(String.format(Locale.getDefault(),"%d", pendingNotification));
                        tvNotificationsCount.setVisibility(View.VISIBLE);
                    } else {
                        tvNotificationsCount.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the date and fleet so they can be restored after the activity is recreated.
        outState.putString("current_date", currentDate);
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }

    /**
     * Moves the tutorial forward one step. tutorialSwitch runs 0 to 5 and is passed to the
     * animation for the step it leaves. Step 4 lifts the bottom bar by 60dp so the new-task button
     * shows, and turns Next into Done.
     */
    public void swipeRightTutorials() {
        if (tutorialSwitch == 0) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialMenuArrow, imgTutorialMenu,
                    tvTutorialMenu, imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, tutorialSwitch);
        } else if (tutorialSwitch == 1) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialCalenderArrow, tvDateTutorials,
                    tvTutorialCalender, rlTask, imgTutorialTaskArrow, tvTutorialTaskDetail, tutorialSwitch);

        } else if (tutorialSwitch == 2) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialTaskArrow, rlTask,
                    tvTutorialTaskDetail, imgTutorialSlideArrow, llTutorialSlide, tvTutorialSwipe, tutorialSwitch);

        } else if (tutorialSwitch == 3) {
            stopTutorialTouchListener();
            slideInLeftAnim(imgTutorialSlideArrow, llTutorialSlide,
                    tvTutorialSwipe, imgTutorialFilterArrow, imgTutorialFilter, tvTutorialFilter, tutorialSwitch);

        } else if (tutorialSwitch == 4) {
            // Step 4 does not call stopTutorialTouchListener, unlike the other forward steps.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomTutorial.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, Utils.dpToPx(this, 60));
            rlBottomTutorial.setLayoutParams(layoutParams);
            slideInLeftAnim(imgTutorialFilterArrow, imgTutorialFilter,
                    tvTutorialFilter, imgTutorialNewTaskArrow, btnTutorialNewOrder, tvTutorialNewTask, tutorialSwitch);
            tvTutorialsNext.setText(R.string.done_text);
        }

    }

    /**
     * Moves the tutorial back one step. Leaving step 5 clears the 60dp bottom margin that step 4
     * added and restores the Next label.
     */
    public void swipeLeftTutorials() {
        if (tutorialSwitch == 5) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomTutorial.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            tvTutorialsNext.setText(R.string.next_text);
            slideInRightAnim(imgTutorialNewTaskArrow, btnTutorialNewOrder,
                    tvTutorialNewTask, imgTutorialFilterArrow, imgTutorialFilter, tvTutorialFilter, tutorialSwitch);
            rlBottomTutorial.setLayoutParams(layoutParams);

        } else if (tutorialSwitch == 4) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialFilterArrow, imgTutorialFilter,
                    tvTutorialFilter, imgTutorialSlideArrow, llTutorialSlide, tvTutorialSwipe, tutorialSwitch);

        } else if (tutorialSwitch == 3) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialSlideArrow, llTutorialSlide,
                    tvTutorialSwipe, rlTask, imgTutorialTaskArrow, tvTutorialTaskDetail, tutorialSwitch);
        } else if (tutorialSwitch == 2) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialTaskArrow, rlTask,
                    tvTutorialTaskDetail, imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender, tutorialSwitch);
        } else if (tutorialSwitch == 1) {
            stopTutorialTouchListener();
            slideInRightAnim(imgTutorialCalenderArrow, tvDateTutorials,
                    tvTutorialCalender, imgTutorialMenuArrow, imgTutorialMenu, tvTutorialMenu, tutorialSwitch);
        }
    }

    /**
     * Hides every tutorial view and starts at step 1, shown by the reverse animation from the menu
     * hint to the calendar hint.
     */
    private void startTutorial() {
        setTutorialTask();
        fadeOutAnim(imgTutorialFilterArrow, 0);
        fadeOutAnim(imgTutorialNewTaskArrow, 1);
        Utils.setVisibility(View.GONE, imgTutorialSlideArrow, imgTutorialCalenderArrow, imgTutorialTaskArrow, imgTutorialFilter,
                rlTask, llTutorialSlide, tvDateTutorials, tvTutorialFilter, tvTutorialCalender,
                tvTutorialSwipe, tvTutorialTaskDetail, imgTutorialMenuArrow, imgTutorialMenu, tvTutorialMenu,
                btnTutorialNewOrder, tvTutorialNewTask, imgTutorialNewTaskArrow, imgTutorialFilterArrow);
        // Must be set before the animation, which takes the current step as its argument.
        tutorialSwitch = 1;
        setTutorialImageAnimation();

        stopTutorialTouchListener();
           slideInRightAnim(imgTutorialCalenderArrow, tvDateTutorials, tvTutorialCalender,
                imgTutorialMenuArrow, imgTutorialMenu, tvTutorialMenu, tutorialSwitch);


    }

    /**
     * Stops the tutorial: clears animations and margin, resets the indicator to step 0, fades out
     * the menu hints and hides the tutorial views along with their parent.
     */
    private void skipTutorial() {
        clearTutorialImageAnimation();
        // The margin is changed on the params object but not passed back through setLayoutParams
        // here.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomTutorial.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        fadeOutAnim(imgTutorialFilterArrow, 0);
        fadeOutAnim(imgTutorialNewTaskArrow, 0);
        manageTutorialUi(0);
        fadeOutAnim(imgTutorialMenu, 0);
        fadeOutAnim(imgTutorialMenuArrow, 0);
        fadeOutAnim(tvTutorialMenu, 0);
        tvTutorialsNext.setText(R.string.next_text);
        Utils.setVisibility(View.GONE, imgTutorialSlideArrow, imgTutorialCalenderArrow, imgTutorialTaskArrow,
                btnTutorialNewOrder, tvTutorialNewTask, imgTutorialFilterArrow, imgTutorialNewTaskArrow, imgTutorialFilter,
                rlTask, llTutorialSlide, tvDateTutorials, tvTutorialFilter, tvTutorialSwipe, tvTutorialCalender, tvTutorialTaskDetail,
                rlTutorialParent);
    }

    /**
     * Sets the current step and fills only its indicator. pos must be below the indicator child
     * count or getChildAt returns null.
     */
    private void manageTutorialUi(int pos) {
        int childImagesCount = llIndicators.getChildCount();
        tutorialSwitch = pos;
        for (int i = 0; i < childImagesCount; i++) {
            llIndicators.getChildAt(i).setBackgroundResource(R.drawable.switcher);
        }
        llIndicators.getChildAt(pos).setBackgroundResource(R.drawable.switcher_filled);
    }
}
