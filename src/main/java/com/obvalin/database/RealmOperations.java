/*
 * Keeps an offline copy of tasks and of the user's edits in a Realm database and uploads those
 * edits to the server in two phases. Local writes flag task rows as pending, queue media and
 * custom-field rows (RealmCustomFields), store table cells (RealmSubTasks) and record status
 * changes (PendingActions). syncPendingTask sends one updateOfflineData request per pending task,
 * carrying its statuses, custom fields, notes, barcodes and table cells. Once the count of
 * answered task requests reaches the task count, sendCustomField sends one request per queued
 * media row, and its last answer calls refreshTasksFragment to dismiss the dialog and notify the
 * calling screen. The static dialog and totalHitCounts are shared across both phases, so progress
 * runs against one combined count taken when syncing starts.
 */
package com.obvalin.database;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.ProfileActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaxiActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.DataSyncingDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.offlinedatabase.PendingActions;
import com.obvalin.model.offlinedatabase.RealmCustomFields;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.model.offlinedatabase.RealmTaskStatuses;
import com.obvalin.model.subtask.RealmSubTasks;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealmOperations {
    /**
     * Reset to false when a sync starts. refreshTasksFragment sets it again, only for HomeActivity
     * and ProfileActivity, to whether any task row is still pending.
     */
    public static boolean syncingFail;
    /**
     * The single shared progress dialog. showSyncDialog creates it, the callbacks of both sync
     * phases move its progress, and dissmisAlertDialog closes it.
     */
    static DataSyncingDialog dataSyncingDialog;
    /**
     * Denominator for sync progress: queued field rows plus pending tasks, counted once by
     * getTotalHitCount before any row is deleted. For example, 2 tasks and 3 field rows give 5, so
     * each answer adds 20%.
     */
    private static int totalHitCounts;

    /**
     * Every method here opens its own instance through this one. Realm.init runs on each call, and
     * deleteRealmIfMigrationNeeded makes a schema mismatch wipe the stored database, including all
     * pending offline data, instead of failing to open.
     */
    public static Realm getRealmInstance(Context context) {
        Realm.init(context);
        RealmConfiguration config = new
                RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        return Realm.getInstance(config);
    }

    /**
     * Updates or inserts a task row. Both paths leave the row pending, because insertTaskInDb also
     * sets the flag, so the next syncPendingTask uploads it.
     */
    public static void updateRealmDatabase(Context context, Task mTask) {
        Realm mRealm = getRealmInstance(context);
        // Task rows are keyed by taskId, which holds the task's job id. findFirst returns null
        // when there is no row yet.
        RealmTask realmTask = mRealm.where(RealmTask.class).equalTo("taskId", mTask.getJob_id()).findFirst();
        Log.i("Task", "==" + mTask.toString());
        if (realmTask != null) {
            mRealm.beginTransaction();
            realmTask.setTask(mTask.toString());
            realmTask.setPending(true);
            mRealm.commitTransaction();
        } else {
            insertTaskInDb(context, mTask);
        }
    }

    /**
     * Replaces only the stored JSON and leaves the pending flag unchanged. When no row matches,
     * nothing is created.
     */
    public static void updateTaskIfExist(Context context, Task mTask) {
        Realm mRealm = getRealmInstance(context);
        RealmTask realmTask = mRealm.where(RealmTask.class).equalTo("taskId", mTask.getJob_id()).findFirst();
        if (realmTask != null) {
            mRealm.beginTransaction();
            realmTask.setTask(mTask.toString());
            mRealm.commitTransaction();
        }
    }

    /**
     * Creates a new pending row holding the task's JSON, its job id and its date string. Any
     * exception is printed and swallowed, so the caller cannot tell whether the row was written.
     */
    public static void insertTaskInDb(Context context, Task mTask) {
        Realm mRealm = getRealmInstance(context);
        try {
            RealmTask realmTask = new RealmTask();
            realmTask.setTask(mTask.toString());
            realmTask.setPending(true);
            realmTask.setTaskId(mTask.getJob_id());
            realmTask.setDate(mTask.getDateAsString());
            mRealm.beginTransaction();
            // copyToRealm stores a managed copy of the unmanaged object built above. It must run
            // inside the open transaction.
            mRealm.copyToRealm(realmTask);
            mRealm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues one media row for sendCustomField. insertId is a fresh random UUID that is later sent
     * as app_id, so the id the server echoes back can be matched to this row and the row deleted.
     * serverInsertId carries the server's id for edits to media that already exist there.
     */
    public static void insertImage(Context context, String label, String type, String jobId, String data, String serverInsertId, String caption) {
        RealmCustomFields sCustomFields = new RealmCustomFields();
        sCustomFields.setJobId(Utils.assign(jobId));
        sCustomFields.setLabel(label);
        sCustomFields.setType(type);
        sCustomFields.setData(data);
        sCustomFields.setInsertId(UUID.randomUUID().toString());
        sCustomFields.setServerInsertId(serverInsertId);
        sCustomFields.setCaption(caption);
        Realm mRealm = getRealmInstance(context);
        mRealm.beginTransaction();
        mRealm.copyToRealm(sCustomFields);
        mRealm.commitTransaction();
    }

    /**
     * Works as a toggle keyed only by the data value, which is the file path for queued uploads.
     * If a queued row has the same data, that row is removed, so nothing about it is ever sent.
     * Otherwise a new row is queued, and the caller's type decides which request sendCustomField
     * makes for it. The lookup ignores job, label and type, so the first matching row from any job
     * is the one removed.
     */
    public static void deleteImage(Context context, String data, String label, String type, String jobId, String serverInsertId) {
        Realm mRealm = getRealmInstance(context);
        RealmCustomFields realmCustomFields = mRealm.where(RealmCustomFields.class).equalTo("data", data).findFirst();
        if (realmCustomFields != null) {
            mRealm.beginTransaction();
            realmCustomFields.deleteFromRealm();
            mRealm.commitTransaction();
        } else {
            insertImage(context, label, type, jobId, data, serverInsertId, "");
        }
    }

    /**
     * Same as insertImage but without a caption. sendCustomField sends rows typed "audio_added" as
     * a custom_audio file.
     */
    public static void insertAudio(Context context, String label, String type, String jobId, String data, String serverInsertId) {
        RealmCustomFields sCustomFields = new RealmCustomFields();
        sCustomFields.setJobId(Utils.assign(jobId));
        sCustomFields.setLabel(label);
        sCustomFields.setType(type);
        sCustomFields.setData(data);
        sCustomFields.setInsertId(UUID.randomUUID().toString());
        sCustomFields.setServerInsertId(serverInsertId);
        Realm mRealm = getRealmInstance(context);
        mRealm.beginTransaction();
        mRealm.copyToRealm(sCustomFields);
        mRealm.commitTransaction();
    }

    /**
     * Same toggle as deleteImage: it cancels a queued row with the same data or queues a new row
     * carrying the caller's type.
     */
    public static void deleteAudio(Context context, String data, String label, String type, String jobId, String serverInsertId) {
        Realm mRealm = getRealmInstance(context);
        RealmCustomFields realmCustomFields = mRealm.where(RealmCustomFields.class).equalTo("data", data).findFirst();
        if (realmCustomFields != null) {
            mRealm.beginTransaction();
            realmCustomFields.deleteFromRealm();
            mRealm.commitTransaction();
        } else {
            insertAudio(context, label, type, jobId, data, serverInsertId);
        }
    }

    public static void updateSignature(Context context, String type, String jobId, String data, String serverInsertId) {
        Realm mRealm = getRealmInstance(context);
        // Only the first stored signature row for this job is removed before the new signature row
        // is added.
        RealmCustomFields realmCustomFields = mRealm.where(RealmCustomFields.class).equalTo("jobId", jobId).beginsWith("type", "signature_image").findFirst();
        // The prefix match in the query above covers both "signature_image_added" and
        // "signature_image_updated" rows, so a newer signature replaces either kind.
        if (realmCustomFields != null) {
            mRealm.beginTransaction();
            realmCustomFields.deleteFromRealm();
            mRealm.commitTransaction();
        }
        // The new signature row is queued with an empty label and caption, whatever the caller's
        // type is.
        insertImage(context, "", type, jobId, data, serverInsertId, "");
    }

    /**
     * A table cell is identified by job, label, row and column. Replacing it by delete and then
     * insert, in two separate transactions, leaves one row per cell with a fresh timestamp.
     */
    public static void updateSubTask(Context context, String label, String jobId, String value, String row, String col) {
        Realm mRealm = getRealmInstance(context);
        RealmSubTasks realmSubTasks = mRealm.where(RealmSubTasks.class)
                .equalTo("jobId", jobId)
                .equalTo("label", label)
                .equalTo("row", row)
                .equalTo("col", col)
                .findFirst();
        if (realmSubTasks != null) {
            mRealm.beginTransaction();
            realmSubTasks.deleteFromRealm();
            mRealm.commitTransaction();
        }
        insertSubTask(context, label, jobId, value, row, col);
    }

    public static void insertSubTask(Context context, String label, String jobId, String value, String row, String col) {
        RealmSubTasks realmSubTaskLogs = new RealmSubTasks();
        realmSubTaskLogs.setJobId(Utils.assign(jobId));
        realmSubTaskLogs.setLabel(label);
        realmSubTaskLogs.setValue(value);
        realmSubTaskLogs.setRow(row);
        realmSubTaskLogs.setCol(col);
        // This local timestamp string travels unchanged as the cell's "timestamp" in getTableData.
        realmSubTaskLogs.setTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));

        Realm mRealm = getRealmInstance(context);
        mRealm.beginTransaction();
        mRealm.copyToRealm(realmSubTaskLogs);
        mRealm.commitTransaction();
    }

    /**
     * Second sync phase. It reads every queued field row across all jobs, sends one request per
     * row according to its type, and counts answers. A row is deleted only after its request
     * succeeds, so rows whose requests fail stay queued for a later sync.
     */
    public static void sendCustomField(final Activity context, final boolean taskCompleted, final String status) {
        final Realm realm = getRealmInstance(context);
        RealmResults<RealmCustomFields> realmResults = realm.where(RealmCustomFields.class).findAll();
        final ArrayList<RealmCustomFields> realmResultsLast = new ArrayList<>();
        // With no queued rows, the bar jumps to 100 and the screen is refreshed right away,
        // without sending any request.
        if (realmResults == null || realmResults.size() <= 0) {
            dataSyncingDialog.setProgress(100);
            refreshTasksFragment(context, taskCompleted, status);
        } else {
        // The counters are single-element arrays so the anonymous callbacks can change them.
        // Requests are only enqueued here, so answers arrive after the loop and in any order.
        final int[] size = {realmResults.size()};
        final int[] hitsCount = {0};
        Log.i("Size", "==" + size[0]);
        // hits already made for pending tasks, used to continue the overall progress
        final int nonImagesHitCount = totalHitCounts - size[0];
        for (RealmCustomFields realmCustomFields : realmResults) {
                String data = realmCustomFields.getData();
                String jobId = realmCustomFields.getJobId();
                String label = realmCustomFields.getLabel();
                String type = realmCustomFields.getType();
                String caption = realmCustomFields.getCaption();
                MultipartParams multipartParams;
                // One callback per row. It captures the shared counters and the realm opened at
                // the top, and deletes the uploaded row later from that realm.
                ResponseResolver<CommonResponse> callback = new ResponseResolver<CommonResponse>(context) {
                    @Override
                    public void success(CommonResponse response) {
                        try {
                            hitsCount[0]++;
                            // Example: with totalHitCounts 5 and 3 rows, nonImagesHitCount is 2.
                            // The first answer gives (2+1)/5 = 60% and the third gives 100%.
                            int hitCountPercentage = (int) (((nonImagesHitCount + hitsCount[0]) / (double) totalHitCounts) * 100);
                            dataSyncingDialog.setProgress(hitCountPercentage);
                            // The last answer refreshes the screen before this response's own row
                            // is deleted below.
                            if (hitsCount[0] >= size[0]) {
                                refreshTasksFragment(context, taskCompleted, status);
                            }
                            // The server's echo of app_id is used first. When it is empty, the
                            // inserted id from the response body is used instead.
                            String appID = response.getAppId();
                            if (appID.isEmpty()) {
                                UniversalPojo universalPojo = response.toResponseModel(UniversalPojo.class);
                                appID = universalPojo.getInsertedID();
                            }
                            if (appID != null && !(appID.isEmpty())) {
                                // An id that arrives with a trailing ".0", such as "123.0", is cut
                                // to "123" so it can equal the stored string id.
                                if (appID.endsWith(".0")) {
                                    appID = appID.substring(0, appID.length() - 2);
                                }
                            }
                            // The transaction opens before the lookup, and finally always commits
                            // it, whether or not the lookup or the delete throws.
                            realm.beginTransaction();
                            // Rows sent with app_id match through insertId, which holds the local
                            // UUID. Rows sent by server id, such as deletions and signature
                            // updates, match only when the returned id equals their
                            // serverInsertId.
                            RealmCustomFields realmEntry = realm.where(RealmCustomFields.class).equalTo("insertId", appID).or().equalTo("serverInsertId", appID).findFirst();
                            realmEntry.deleteFromRealm();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            realm.commitTransaction();
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failure still counts toward progress and completion, so the refresh
                        // happens even when uploads fail. The row stays queued.
                        hitsCount[0]++;
                        int hitCountPercentage = (int) (((nonImagesHitCount + hitsCount[0]) / (double) totalHitCounts) * 100);
                        dataSyncingDialog.setProgress(hitCountPercentage);
                        if (hitsCount[0] >= size[0]) {
                            refreshTasksFragment(context, taskCompleted, status);
                        }
                    }
                };
                    // The row's type selects the endpoint and the fields sent. The access token
                    // and, for most types, the current location from LocationUtils go with each
                    // request.
                    switch (type) {
                        case "image_added":
                        case "signature_image_added":
                            // New task images and signatures go to addTaskDetails. The caption is
                            // sent as extra_fields and the local UUID as app_id.
                            multipartParams = new MultipartParams.Builder()
                                    .add("access_token", Dependencies.getAccessToken(context))
                                    .add("type", type)
                                    .add("job_id", jobId)
                                    .add("extra_fields", caption)
                                    .addFile("image", new File(data))
                                    .add("app_id", realmCustomFields.getInsertId())
                                    .add("lat", LocationUtils.getLATITUDE(context))
                                    .add("lng", LocationUtils.getLONGITUDE(context)).build();
                            RestClient.getApiInterface(context).addTaskDetails(multipartParams.getMap()).enqueue(callback);
                            break;
                        case "audio_added":
                            // Audio goes as a custom_audio file to updateCustomFields. No location
                            // is sent for it.
                            multipartParams = new MultipartParams.Builder()
                                    .add("access_token", Dependencies.getAccessToken(context))
                                    .add("job_id", jobId)
                                    .add("custom_field_label", label)
                                    .addFile("custom_audio", new File(data))
                                    .add("type", type)
                                    .add("app_id", realmCustomFields.getInsertId()).build();
                            RestClient.getApiInterface(context).updateCustomFields(multipartParams.getMap()).enqueue(callback);
                            break;
                        case "image_deleted":
                            // Deletion refers to the media by its server id, and no file is sent.
                            CommonParams params = new CommonParams.Builder()
                                    .add("access_token", Dependencies.getAccessToken(context))
                                    .add("type", "image_deleted")
                                    .add("job_id", jobId)
                                    .add("id", realmCustomFields.getServerInsertId())
                                    .add("lat", LocationUtils.getLATITUDE(context))
                                    .add("lng", LocationUtils.getLONGITUDE(context)).build();
                            RestClient.getApiInterface(context).deleteTaskDetail(params.getMap()).enqueue(callback);
                            break;
                        case "signature_image_updated":
                            // Replaces an existing server signature, identified by its server id,
                            // with the stored file. No app_id is sent, so the response id must
                            // equal serverInsertId for the row to be removed.
                            multipartParams = new MultipartParams.Builder()
                                    .add("access_token", Dependencies.getAccessToken(context))
                                    .add("type", type)
                                    .add("text", "")
                                    .add("job_id", jobId)
                                    .add("id", realmCustomFields.getServerInsertId())
                                    .addFile("image", new File(data))
                                    .add("lat", LocationUtils.getLATITUDE(context))
                                    .add("lng", LocationUtils.getLONGITUDE(context)).build();
                            RestClient.getApiInterface(context).updateTaskDetail(multipartParams.getMap()).enqueue(callback);
                            break;
                        case "custom_field_image_added":
                            // Same request as the default branch, for rows explicitly typed as
                            // custom field images.
                            multipartParams = new MultipartParams.Builder()
                                    .add("access_token", Dependencies.getAccessToken(context))
                                    .add("custom_field_label", label)
                                    .add("job_id", jobId)
                                    .addFile("custom_image", new File(data))
                                    .add("captions", caption)
                                    .add("app_id", realmCustomFields.getInsertId())
                                    .add("lat", LocationUtils.getLATITUDE(context))
                                    .add("lng", LocationUtils.getLONGITUDE(context)).build();
                            RestClient.getApiInterface(context).updateCustomFields(multipartParams.getMap()).enqueue(callback);

                            break;
                        case "delete":
                            // Sends the stored data value itself, not a file, with status "delete"
                            // for the labelled custom field.
                            multipartParams = new MultipartParams.Builder()
                                    .add("access_token", Dependencies.getAccessToken(context))
                                    .add("custom_field_label", label)
                                    .add("data", data)
                                    .add("job_id", jobId)
                                    .add("status", type)
                                    .add("app_id", realmCustomFields.getInsertId())
                                    .add("lat", LocationUtils.getLATITUDE(context))
                                    .add("lng", LocationUtils.getLONGITUDE(context)).build();
                            RestClient.getApiInterface(context).updateCustomFields(multipartParams.getMap()).enqueue(callback);
                            break;
                        //other custom field images
                        default:
                            // Any type not listed above is treated as a custom field image whose
                            // data is a file path.
                            multipartParams = new MultipartParams.Builder()
                                    .add("access_token", Dependencies.getAccessToken(context))
                                    .add("custom_field_label", label)
                                    .add("job_id", jobId)
                                    .addFile("custom_image", new File(data))
                                    .add("captions", caption)
                                    .add("app_id", realmCustomFields.getInsertId())
                                    .add("lat", LocationUtils.getLATITUDE(context))
                                    .add("lng", LocationUtils.getLONGITUDE(context)).build();
                            RestClient.getApiInterface(context).updateCustomFields(multipartParams.getMap()).enqueue(callback);
                    }
        }
    }
    }

    /**
     * Runs on the UI thread and replaces any open dialog with a new one. Its button listener does
     * nothing, and the field is assigned only when the posted Runnable runs.
     */
    private static void showSyncDialog(final String message, final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataSyncingDialog != null) {
                    dataSyncingDialog.dismiss();
                }
                dataSyncingDialog = new DataSyncingDialog.Builder(activity)
                        .message(message)
                        .button(R.string.ok_text)
                        .listener(new DataSyncingDialog.Listener() {
                            @Override
                            public void performPostAlertAction(int purpose, Bundle backpack) {

                            }
                        }).build();
                dataSyncingDialog.show();
            }
        });
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. The dismissal runs 300 ms later on whatever dialog
     * the field holds at that moment.
     */
    private static void dissmisAlertDialog() {
        if (dataSyncingDialog != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dataSyncingDialog.dismiss();
                }
            }, 300);
        }
    }

    /**
     * Entry point for syncing. syncingFail is reset and totalHitCounts is taken before any
     * request, so later deletions do not shift the progress base. When no task is pending, no
     * dialog is shown and the screen is refreshed at once, so queued field rows are not uploaded
     * on that path.
     */
    public static void syncPendingTask(final Activity context, final boolean taskCompleted, final String status) {
        ArrayList<Task> tasks = getPendingTasks(context);
        syncingFail = false;
        final ArrayList<String> jobIDs = new ArrayList<>();
        totalHitCounts = getTotalHitCount(context);
        if (tasks != null && tasks.size() > 0) {
            showSyncDialog(context.getString(R.string.syncing_in_progress_please_wait_for_while), context);
            // Arrays let the callbacks count answers. The second phase starts only when hitCount
            // reaches the number of tasks read here.
            final int[] getSize = {tasks.size()};
            final int[] hitCount = {0};
            for (Task task : tasks) {
                try {
                    JSONObject pendingData = null;
                    // The payload groups five arrays built from Realm rows and from the task's own
                    // JSON. Each builder returns an empty array when it has nothing to send.
                    pendingData = new JSONObject();
                    pendingData.put("statuses", getChangedStatusesArray(context, task.getJob_id()));
                    pendingData.put("custom_field", getUpdatableCustomFields(task));
                    pendingData.put("notes", getNotes(task));
                    pendingData.put("barcode", getBarcodes(task));
                    pendingData.put("tb_custom_field", getTableData(context, task));
                    Log.i("pendingData", "==" + pendingData);

                    CommonParams commonParams = new CommonParams.Builder()
                            .add("access_token", Dependencies.getAccessToken(context))
                            .add("fleet_id", Dependencies.getFleetId(context))
                            .add("job_id", task.getJob_id())
                            .add("data", pendingData)
                            .build();
                    RestClient.getApiInterface(context).updateOfflineData(commonParams.getMap())
                            .enqueue(new ResponseResolver<CommonResponse>(context) {
                                @Override
                                public void success(CommonResponse commonResponse) {
                                    try {
                                        UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                                        // The job id comes from the server's response, not from
                                        // the loop variable. deleteTaskFromRealm removes the task
                                        // and its cells, status changes and status rows.
                                        deleteTaskFromRealm(context, universalPojo.getJob_id() + "");
                                        jobIDs.add(universalPojo.getJob_id());
                                        hitCount[0]++;
                                        // Example: with totalHitCounts 5, the first task answer
                                        // gives 1/5 = 20%.
                                        int hitCountPercentage = (int) ((hitCount[0] / (double) totalHitCounts) * 100);
                                        dataSyncingDialog.setProgress(hitCountPercentage);
                                        // Success and failure both count, so the last answer of
                                        // either kind starts the media phase.
                                        if (hitCount[0] >= getSize[0]) {
                                            sendCustomField(context, taskCompleted, status);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void failure(APIError error) {
                                    // On failure the task row stays pending, with all its queued
                                    // data, for a later sync.
                                    hitCount[0]++;
                                    int hitCountPercentage = (int) ((hitCount[0] / (double) totalHitCounts) * 100);
                                    dataSyncingDialog.setProgress(hitCountPercentage);
                                    if (hitCount[0] >= getSize[0]) {
                                        sendCustomField(context, taskCompleted, status);
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            refreshTasksFragment(context, taskCompleted, status);
        }
    }

    /**
     * Rebuilds Task objects from every pending row's stored JSON. The strings are collected into a
     * JSONArray, and Gson parses its text as a list. It returns null both when nothing is pending
     * and when any row fails to parse.
     */
    private static ArrayList<Task> getPendingTasks(Activity context) {
        RealmResults<RealmTask> realmTasks = null;
        try {
            Realm realm = getRealmInstance(context);
            realmTasks = realm.where(RealmTask.class).equalTo("isPending", true).findAll();
            if (realmTasks != null && realmTasks.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (RealmTask tasks : realmTasks) {
                    JSONObject jsonObject1 = new JSONObject(tasks.getTask());
                    jsonArray.put(jsonObject1);
                    Log.i("realm task", "==" + tasks.getTask());
                }
                jsonObject.put("data", jsonArray);

                Gson gson = new Gson();
                return gson.fromJson(jsonObject.getJSONArray("data").toString(), new TypeToken<ArrayList<Task>>() {
                }.getType());
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns every queued status change for the job into an object with its status, position,
     * timestamp and reason. It returns an empty array when there are none. The
     * updatableCustomFields value stored with each change is not included.
     */
    public static JSONArray getChangedStatusesArray(Context context, String jobId) {
        JSONArray changedStatuses = new JSONArray();
        Realm realm = getRealmInstance(context);
        RealmResults<PendingActions> realmResults = realm.where(PendingActions.class).equalTo("jobId", jobId).findAll();
        if (realmResults != null && realmResults.size() > 0) {
            for (PendingActions pendingActions : realmResults) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("job_status", pendingActions.getIntendedStatus());
                    jsonObject.put("latitude", pendingActions.getLatitude());
                    jsonObject.put("longitude", pendingActions.getLongitude());
                    jsonObject.put("timestamp", pendingActions.getTimeStamp());
                    jsonObject.put("reason", pendingActions.getReason());
                    changedStatuses.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return changedStatuses;
    }

    /**
     * Selects visible fields that are flagged for sync, or, for a completed task, those that need
     * an update. The chosen value is written back into fleet_data on the in-memory Task only.
     * Nothing is saved to Realm here.
     */
    public static JSONArray getUpdatableCustomFields(Task task) {
        JSONArray updatableCustomFields = new JSONArray();
        try {
            if (task.hasCustomFields()) {
                for (CustomField customField : task.getFields().getCustom_field()) {
                    Log.i("need Sync", "" + customField.isNeedsSync());
                    if (customField.isShow() && (customField.isNeedsSync() || (task.isCompleted() && customField.needsUpdate()))) {
                        String label = customField.getLabel();
                        String data = Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("custom_field_label", label);
                        jsonObject.put("data", data);
                        jsonObject.put("timestamp", customField.getUpdatedTimestamp());
                        customField.setFleet_data(data);
                        updatableCustomFields.put(jsonObject);
                    }
                }
                Log.i("customFieldArray", "" + updatableCustomFields);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updatableCustomFields;
    }

    /**
     * Dispatches the end of a sync by screen type. Home and Profile recompute syncingFail and
     * either log out, only when nothing is left pending, or send the local "refresh_data"
     * broadcast. Taxi and task-details screens receive the result and the pending flag. Any other
     * activity only gets the dialog closed. status must not be null for Home and Profile.
     */
    public static void refreshTasksFragment(final Activity context, boolean taskCompleted, String status) {
        dissmisAlertDialog();
        if (context instanceof HomeActivity || context instanceof ProfileActivity) {
            syncingFail = isPending(context);
            if (status.equalsIgnoreCase("logout")) {
                if (!syncingFail) {
                    performLogoutAction(context);
                }
            } else {
                Intent refreshTasks = new Intent("refresh_data");
                LocalBroadcastManager.getInstance(context).sendBroadcast(refreshTasks);
            }
        } else if (context instanceof TaxiActivity) {
            ((TaxiActivity) context).performChangeTaskStatus(taskCompleted, status, isPending(context));
        } else if (context instanceof TaskDetailsActivity) {
            ((TaskDetailsActivity) context).performChangeTaskStatus(taskCompleted, status, isPending(context));
        }
    }

    /**
     * Only a successful logout call invalidates the session. On failure the user stays logged in
     * and nothing is shown.
     */
    private static void performLogoutAction(final Activity context) {
        CommonParams params =
                new CommonParams.Builder().add("access_token", Dependencies.getAccessToken(context)).build();
        RestClient.getApiInterface(context).fleetLogout(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(context, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        AppManager.getInstance().invalidateSession(context, false);
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    /**
     * True when any task row in the database, for any job, is still pending.
     */
    public static boolean isPending(Context context) {
        Realm mRealm = getRealmInstance(context);
        RealmTask realmTask = mRealm.where(RealmTask.class).equalTo("isPending", true).findFirst();
        Log.i("Pending", "==" + realmTask);
        return realmTask != null;
    }

    /**
     * Clears everything stored for one job in a single transaction. Field rows are not touched,
     * because they are uploaded and removed separately. If no task row matches, the call on null
     * throws, the catch skips the remaining deletions, and finally still commits.
     */
    public static void deleteTaskFromRealm(Context context, String jobId) {
        Realm mRealm = getRealmInstance(context);
        try {
            mRealm.beginTransaction();
            RealmTask realmTask = mRealm.where(RealmTask.class).equalTo("taskId", jobId).findFirst();
            realmTask.deleteFromRealm();
            RealmResults<RealmSubTasks> realmSubTasks = mRealm.where(RealmSubTasks.class).equalTo("jobId", jobId).findAll();
            realmSubTasks.deleteAllFromRealm();
            RealmResults<PendingActions> pendingActions = mRealm.where(PendingActions.class).equalTo("jobId", jobId).findAll();
            pendingActions.deleteAllFromRealm();
            // Status rows are keyed by "taskId", while cells and pending actions use "jobId".
            RealmResults<RealmTaskStatuses> tasksStatuses = mRealm.where(RealmTaskStatuses.class).equalTo("taskId", jobId).findAll();
            tasksStatuses.deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mRealm.commitTransaction();
        }
    }

    /**
     * Collects text history entries created offline, marked by "offline" in their id. Added notes
     * send a null id so the server creates them. Updated or deleted ones send the id with
     * "offline" removed, so "offline42" becomes "42". Creation times are converted with
     * convertToLocal.
     */
    public static JSONArray getNotes(Task task) {
        JSONArray notes = new JSONArray();
        try {
            if (task.hasNotes()) {
                ArrayList<TaskHistory> taskHistories = task.getTask_history();
                for (int position = 0; position < taskHistories.size(); position++) {
                    TaskHistory taskHistory = taskHistories.get(position);
                    if ((taskHistory.getType().equals("text_added") || taskHistory.getType().equals("text_updated") || taskHistory.getType().equals("text_deleted")) && taskHistory.getId().contains("offline")) {
                        String id = (taskHistory.getType().equals("text_added")) ? null : taskHistory.getId().replaceAll("offline", "");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("latitude", taskHistory.getLatitude());
                        jsonObject.put("longitude", taskHistory.getLongitude());
                        jsonObject.put("timestamp", DateUtils.getInstance().convertToLocal(taskHistory.getCreation_datetime()));
                        jsonObject.put("data", taskHistory.getDescription());
                        jsonObject.put("type", taskHistory.getType());
                        jsonObject.put("id", id);
                        notes.put(jsonObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notes;
    }


    /**
     * Same selection as getNotes, applied to barcode entries. It is also gated by hasNotes, so
     * barcodes are read only when that check passes.
     */
    public static JSONArray getBarcodes(Task task) {
        JSONArray barcodes = new JSONArray();
        try {
            if (task.hasNotes()) {
                ArrayList<TaskHistory> taskHistories = task.getTask_history();
                for (int position = 0; position < taskHistories.size(); position++) {
                    TaskHistory taskHistory = taskHistories.get(position);
                    if ((taskHistory.getType().equals("barcode_added") || taskHistory.getType().equals("barcode_updated") || taskHistory.getType().equals("barcode_deleted")) && taskHistory.getId().contains("offline")) {
                        String id = (taskHistory.getType().equals("barcode_added")) ? null : taskHistory.getId().replaceAll("offline", "");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("latitude", taskHistory.getLatitude());
                        jsonObject.put("longitude", taskHistory.getLongitude());
                        jsonObject.put("timestamp", DateUtils.getInstance().convertToLocal(taskHistory.getCreation_datetime()));
                        jsonObject.put("data", taskHistory.getDescription());
                        jsonObject.put("type", taskHistory.getType());
                        jsonObject.put("id", id);
                        barcodes.put(jsonObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return barcodes;
    }


    /**
     * For each visible field whose data type is "Table", sends every stored cell of this job and
     * label. A cell with an empty column is a whole-row entry and gets flag 1. For example, row
     * "2" with col "" is sent with flag 1.
     */
    public static JSONArray getTableData(Context context, Task task) {
        JSONArray updatableTableFields = new JSONArray();
        Realm realm;
        RealmResults<RealmSubTasks> realmTasks;
        try {
            if (task.hasCustomFields()) {
                for (CustomField customField : task.getFields().getCustom_field()) {
                    if (customField.isShow() && customField.getData_type().equalsIgnoreCase("Table")) {
                        realm = RealmOperations.getRealmInstance(context);
                        realmTasks = realm.where(RealmSubTasks.class).equalTo("jobId", task.getJob_id()).equalTo("label", customField.getLabel()).findAll();
                        if (realmTasks != null) {
                            for (RealmSubTasks realmSubTasks : realmTasks) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("row", realmSubTasks.getRow());
                                jsonObject.put("col", realmSubTasks.getCol());
                                jsonObject.put("custom_field_label", realmSubTasks.getLabel());
                                jsonObject.put("data", realmSubTasks.getValue());
                                jsonObject.put("timestamp", realmSubTasks.getTimestamp());
                                if (realmSubTasks.getCol().equalsIgnoreCase("")) {
                                    jsonObject.put("flag", 1);
                                }
                                updatableTableFields.put(jsonObject);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updatableTableFields;
    }

    /**
     * Position comes from the static LocationUtils values at call time. The timestamp is a local
     * "yyyy-MM-dd HH:mm:ss" string that getChangedStatusesArray sends unchanged.
     */
    public static void insertPendingAction(Context context, String taskId, String data, int status, String reason) {
        PendingActions pendingActions = new PendingActions();
        pendingActions.setJobId(Utils.assign(taskId));
        pendingActions.setIntendedStatus(status);
        pendingActions.setReason(reason);
        pendingActions.setUpdatableCustomFields(data);
        pendingActions.setTimeStamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss") + "");
        pendingActions.setLatitude(Double.toString(LocationUtils.LATITUDE));
        pendingActions.setLongitude(Double.toString(LocationUtils.LONGITUDE));
        Realm realm = getRealmInstance(context);
        realm.beginTransaction();
        realm.copyToRealm(pendingActions);
        realm.commitTransaction();
    }

    public static void saveTaskInDb(Context context, ArrayList<Task> taskList, String date) {
        if (!AppManager.getInstance().isCachingEnable(context)) return;
        // Only the part of getTodaysDate() before the first space is compared, so only a list for
        // today's date is cached.
        if (!date.equalsIgnoreCase(DateUtils.getInstance().getTodaysDate().split(" ")[0])) return;
        Realm mRealm = getRealmInstance(context);
        try {
            mRealm.beginTransaction();
            // Every stored non-pending task is cleared before the new list is written; pending ones
            // are kept. Rows written below are never marked pending.
            mRealm.where(RealmTask.class).equalTo("isPending", false).findAll().deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mRealm.commitTransaction();
        }
        // A null list still clears the cache, so only pending tasks remain in the task table.
        if (taskList == null) return;
        RealmTask realmTask;
        for (Task task : taskList) {
            // A task that is already stored, which after the clear above means a pending one, is
            // skipped. Its local version is not overwritten, and each new row is written in its
            // own transaction.
            if (mRealm.where(RealmTask.class).equalTo("taskId", task.getJob_id()).findFirst() != null) continue;
            realmTask = new RealmTask();
            realmTask.setTask(task.toString());
            realmTask.setTaskId(task.getJob_id());
            realmTask.setDate(date);
            mRealm.beginTransaction();
            mRealm.copyToRealm(realmTask);
            mRealm.commitTransaction();
        }
    }

    /**
     * Removes stored tasks, table cells, pending actions and status rows in one transaction.
     * Queued media rows in RealmCustomFields are left in place.
     */
    public static void clearOfflineData(Context context) {
        Realm mRealm = getRealmInstance(context);
        try {
            mRealm.beginTransaction();
            mRealm.where(RealmTask.class).findAll().deleteAllFromRealm();
            mRealm.where(RealmSubTasks.class).findAll().deleteAllFromRealm();
            mRealm.where(PendingActions.class).findAll().deleteAllFromRealm();
            mRealm.where(RealmTaskStatuses.class).findAll().deleteAllFromRealm();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mRealm.commitTransaction();
        }
    }

    /**
     * Counts queued field rows plus pending tasks. For example, 3 rows and 2 tasks give 5.
     * getPendingTasks is called twice, so the stored task JSON is parsed twice. A null result
     * counts as 0.
     */
    public static int getTotalHitCount(Activity context) {
        Realm mRealm;
        mRealm = getRealmInstance(context);
        RealmResults<RealmCustomFields> realmResults = mRealm.where(RealmCustomFields.class).findAll();
        return (realmResults != null ? realmResults.size() : 0) + (getPendingTasks(context) != null ? getPendingTasks(context).size() : 0);
    }
}
