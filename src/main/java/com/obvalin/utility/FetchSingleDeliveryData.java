/*
 * Loads one day's tasks from the server and returns them to a callback as a JSON string together
 * with the parsed model. onClickItem sends the date, defaulting to today, with history and version
 * v2. On success, setTaskLinkStatus flattens the routed task groups first and then the data groups
 * into one list, marking each task's place in its group, and Gson serializes that list. The
 * caller's position is passed back unchanged so it can match the result to its item.
 */
package com.obvalin.utility;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.FullDayTaskData;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FetchSingleDeliveryData {

    private static final String TAG = FetchSingleDeliveryData.class.getSimpleName();
    private Activity activity;
    private SingleDayCallBack callBack;
    private ArrayList<Task> timeSortedTasksList = new ArrayList<>();
    public FullDayTaskData fullDayTaskData;
    /**
     * The TypeToken keeps the generic type List<Task>, so Gson serializes each element as a Task.
     */
    private Type listType = new TypeToken<List<Task>>() {
    }.getType();

    public FetchSingleDeliveryData(Activity activity, SingleDayCallBack callBack) {
        this.activity = activity;
        this.callBack = callBack;
    }

    public void onClickItem(final int position, String currentDate, final boolean showDialog) {
        // Keeps only the part of today's date before the first space.
        String date = currentDate == null ? DateUtils.getInstance().getTodaysDate().split(" ")[0] : currentDate;
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("date", date)
                .add("show_history", 1)
                .add("version", "v2")
                .build();

        RestClient.getApiInterface(activity).viewTaskForDate(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, showDialog, true) {
            @Override
            public void success(CommonResponse response) {
                // The callback's sucess call sits inside the try, so an exception it throws also
                // ends in failure with the parse message.
                try {
                    fullDayTaskData = response.toResponseModel(FullDayTaskData.class);
                    setTaskLinkStatus();
                    String json = new Gson().toJson(timeSortedTasksList, listType);
                    callBack.sucess(position, json, fullDayTaskData);
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.failure(position, "Failed to parse response");
                }
            }

            @Override
            public void failure(APIError error) {
                // API and network failures report an empty error string.
                callBack.failure(position, "");
            }
        });
    }

    private void setTaskLinkStatus() {
        // A new list is made on each call, so repeated loads never accumulate tasks.
        timeSortedTasksList = new ArrayList<>();
        for (List<Task> taskArrayList : fullDayTaskData.getRouted_tasks()) {
            int taskSize = taskArrayList.size();
            for (int i = 0; i < taskSize; i++) {
                Task task = taskArrayList.get(i);
                // A group of 3 gets FIRST, untouched, LAST; a group of 1 gets ONLY. Middle tasks
                // keep whatever status they already had.
                if (taskSize == 1)
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                else if (i == 0)
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                else if (i == taskSize - 1)
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                // Routed groups are added before the data groups, so they lead the serialized
                // list.
                timeSortedTasksList.add(task);
            }
        }

        // The same marking is applied to the ungrouped data, whose tasks follow the routed ones.
        for (List<Task> taskArrayList : fullDayTaskData.getData()) {
            int taskSize = taskArrayList.size();
            for (int i = 0; i < taskSize; i++) {
                Task task = taskArrayList.get(i);
                if (taskSize == 1)
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                else if (i == 0)
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                else if (i == taskSize - 1)
                    task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                timeSortedTasksList.add(task);
            }
        }
    }

    /**
     * Both methods carry the position given to onClickItem.
     */
    public interface SingleDayCallBack {
        void sucess(int position, String taskList, FullDayTaskData fullDayTaskData);

        void failure(int position, String error);

    }

}
