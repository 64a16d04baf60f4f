/*
 * Builds one custom-field row on the task details screen that lets the user record an audio clip,
 * play it back with a seek bar, delete it, and send it to the server or to the local Realm cache.
 * The constructor inflates the layout, binds the views, resets the player and wires the listeners.
 * render(CustomField) then binds the row to a field and picks the recorder or player panel from
 * its fleet data. Recording runs from the RecordView callbacks through AudioRecorder into
 * saveRecorder and uploadCustomFieldAudio, which update the field's fleet data and the
 * AddAudioItem event that getStatus reports. The file path and the recorder key both come from
 * getUniqueId, which reads mInstance, so render must run before any listener fires.
 */
package com.obvalin.customview;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.listener.OnAudioListener;
import com.obvalin.listener.OnRecordListener;
import com.obvalin.model.AddAudioItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.plugin.AudioPlayer;
import com.obvalin.plugin.AudioRecorder;
import com.obvalin.plugin.RecordButton;
import com.obvalin.plugin.RecordView;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * <p>Custom field view for recording, playing and uploading an audio clip.</p>
 */
public class CustomFieldAudioView implements CustomField.Listener {

    /**
     * Upper bound checked in isFileSizeValid against the value from Utils.getFileSizeinKB; a
     * recording at or above it is not uploaded, and the size snackbar is shown instead.
     */
    private static final int AUDIO_SIZE = 4500;
    private final String TAG = CustomFieldAudioView.class.getName();
    private final TaskDetailsActivity mActivity;
    private Task mCurrentTask;
    private View view;
    private TextView tvCustomFieldLabel;

    private CustomField mInstance;

    private Snackbar mSnackbar;
    private RecordButton mRecordButton;
    private RecordView mRecordView;
    private RelativeLayout rlAudioPlayer, rlAudioRecorder, rlAudioUploading, llAudio;
    private LinearLayout llParentLayout;
    private ImageView ivDeleteAudio;
    private ImageButton ibStartPlayer;
    private SeekBar sbAudioProgress;
    private TextView tvAudioTimer, tvRequired;
    /**
     * Number of automatic retries made for the current upload; it is set back to 0 on success, on
     * the cached path and when the upload gives up.
     */
    private int checkCustomField = 0;
    /**
     * Holds the stored audio reference and its upload event; render replaces it on every call, and
     * getStatus reads its event.
     */
    private AddAudioItem addAudioItem;
    private boolean isPermissionCheck;
    /**
     * Polling pair created in setAudioProgess; stopAudioPlayer removes the runnable so the seek
     * bar and timer stop updating.
     */
    private Handler handler;
    private Runnable mRunnable;
    private AudioPlayer mAudioPlayer;
    /**
     * Offset passed to startPlayAudio, in the units of AudioPlayer.getCurrentPosition, which
     * getHumanTimeText formats as milliseconds; a pause keeps it so play resumes there, and a
     * reset stop sets it to 0.
     */
    private int playerCurrentPosition = 0;
    private AudioRecorder mAudioRecorder;

    /**
     * The order matters: init binds the views that setDefault and setListener touch, and
     * setDefault calls stopAudioPlayer(true), which creates the AudioPlayer and clears the timer
     * and seek bar. mInstance stays null until render.
     */
    public CustomFieldAudioView(TaskDetailsActivity activity) {
        this.mActivity = activity;
        mCurrentTask = activity.getCurrentTask();
        view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_audio, null);
        init();
        setDefault();
        setListener();
    }

    private void setListener() {
        mRecordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                Log.e("RecordView", "onStart");
                // Each callback first tells the activity which custom field is active, as the
                // index of mInstance in the task's custom field list (-1 if it is not in the
                // list).
                mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mInstance));
                startRecording();
                // Any other player in the activity is stopped once recording has begun.
                mActivity.stopPlayer();
            }

            @Override
            public void onCancel() {
                Log.e("RecordView", "onCancel");
                mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mInstance));
                // On cancel the recorder panel is shown again and the recorder is stopped under
                // the same id, with no upload.
                showRecorder();
                stopRecording();
            }

            @Override
            public void onFinish(long recordTime) {
                mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mInstance));
                // The duration is only formatted for the log; for example, 65000 ms gives "01:05".
                String time = getHumanTimeText(recordTime);
                Log.e("RecordView", "onFinish");
                Log.e("RecordTime", time);
                // The player panel is shown before saveRecorder, so it stays visible even when
                // saveRecorder returns early with nothing uploaded.
                showPlayer();
                saveRecorder();
            }

            @Override
            public void onLessThanSecond() {
                mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mInstance));
                Log.e("RecordView", "onLessThanSecond");
                // A clip shorter than a second only sends the row back to the recorder panel;
                // nothing is saved or uploaded.
                showRecorder();
            }
        });

        ivDeleteAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mInstance));
                // Deletion runs only after confirmation: the positive action shows the recorder
                // and calls deleteAudio, and the negative action does nothing.
                OptionsDialog
                        .Builder optionsDialog = new OptionsDialog.Builder(mActivity);
                optionsDialog
                        .message(R.string.delete_this_audio_text)
                        .listener(
                                new OptionsDialog.Listener() {
                                    @Override
                                    public void performPositiveAction(int dialogId,
                                                                      Bundle optionalBundle) {
                                        showRecorder();
                                        deleteAudio();
                                    }

                                    @Override
                                    public void performNegativeAction(int dialogId,
                                                                      Bundle optionalBundle) {
                                    }
                                }
                        )
                        .build()
                        .show();
            }
        });

        ibStartPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mInstance));
                // The tag holds the drawable id last set by stopAudioPlayer or
                // onMediaPlayerStarted, so it tells play from pause. setDefault sets it before any
                // click can arrive, so the int cast never meets a null tag.
                if (((int) ibStartPlayer.getTag() == R.drawable.ic_pause)) {
                    // Passing false keeps the current position so the next play resumes from it.
                    stopAudioPlayer(false);
                } else {
                    mActivity.stopPlayer();
                    startAudioPlayer();
                }
            }
        });
    }

    /**
     * Stops the recorder under the same id used to start it. With network or cache allowed, it
     * then rewinds the player and uploads the file at getAudioFilePath.
     */
    private void saveRecorder() {
        if (!checkPermission()) {
            return;
        }

        getAudioRecorder().stopRecording(getUniqueId());
        // With no network and no cache, the recording is stopped but nothing is uploaded.
        if (!AppManager.getInstance().isNetworkOrCacheEnable(mActivity)) {
            return;
        }
        // The rewind keeps an earlier clip's playback offset from carrying over to the new
        // recording.
        stopAudioPlayer(true);
        uploadCustomFieldAudio(getAudioFilePath());
    }

    /**
     * Each recorder step first asks for the permissions and does nothing if AppManager reports
     * them as not granted.
     */
    private void startRecording() {
        if (!checkPermission()) {
            return;
        }
        getAudioRecorder().startRecording(getUniqueId());
    }

    private void stopRecording() {
        if (!checkPermission()) {
            return;
        }
        getAudioRecorder().stopRecording(getUniqueId());
    }

    private void startAudioPlayer() {

        if (!checkPermission()) {
            return;
        }

        Log.e(TAG, "Start Player");

        // Playback starts at playerCurrentPosition using the stored fleet data and the local path.
        // Natural completion stops with a reset, so the next play starts from 0.
        getAudioPlayer().startPlayAudio(playerCurrentPosition, this.mInstance.getFleet_data(), getAudioFilePath(), new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAudioPlayer(true);
            }
        }, new OnAudioListener() {
            @Override
            public void onStartListener() {
                // AudioPlayer callbacks are posted to the UI thread because they touch views;
                // while the player prepares, the spinner replaces the play button.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rlAudioUploading.setVisibility(View.VISIBLE);
                        ibStartPlayer.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onMediaPlayerStarted() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once playback starts, the icon and tag switch to pause, the spinner
                        // hides and the progress polling begins.
                        ibStartPlayer.setImageResource(R.drawable.ic_pause);
                        ibStartPlayer.setTag(R.drawable.ic_pause);
                        ibStartPlayer.setVisibility(View.VISIBLE);
                        rlAudioUploading.setVisibility(View.GONE);
                        setAudioProgess();
                    }
                });
            }

            @Override
            public void onStatusListener(boolean status) {
                // A false status stops with a reset, putting the button back to play and the timer
                // to its initial text.
                if (!status) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopAudioPlayer(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Always puts the UI back to the play state and cancels polling before stopping the player.
     * isReset true rewinds to zero. False saves the player's position for resume.
     */
    public void stopAudioPlayer(boolean isReset) {
        Log.e(TAG, "Stop Player");
        rlAudioUploading.setVisibility(View.GONE);
        ibStartPlayer.setVisibility(View.VISIBLE);
        ibStartPlayer.setImageResource(R.drawable.ic_play);
        ibStartPlayer.setTag(R.drawable.ic_play);

        if (handler != null) {
            handler.removeCallbacks(mRunnable);
        }
        getAudioPlayer().stopPlay();

        if (isReset) {
            sbAudioProgress.setProgress(0);
            playerCurrentPosition = 0;
            tvAudioTimer.setText(R.string.initial_timer_state);
        } else {
            // Read after stopPlay. The saved value becomes the next start offset, and the timer
            // shows it; for example, 83000 shows "01:23".
            playerCurrentPosition = getAudioPlayer().getCurrentPosition();
            tvAudioTimer.setText(getHumanTimeText(playerCurrentPosition));
        }
    }

    /**
     * Binds the row to a field and registers it as the field's listener. It then shows the label
     * and required marker, decodes the fleet data, picks a panel and applies the edit rules. Every
     * call returns the same inflated view.
     */
    public View render(CustomField instance) {
        this.mInstance = instance;
        this.mInstance.setListener(this);
        this.mInstance = instance;
        this.mInstance.setListener(this);

        // The field's display name is the label text, with the generic custom-field string given
        // to Utils.assign as the alternative.
        String displayName = Utils.assign(instance.getDisplayName(), mActivity.getString(R.string.custom_field_text));
        String fleetData = Utils.assign(instance.getFleet_data());

        // The required marker shows only for a mandatory field with no stored audio on an
        // in-progress task.
        boolean isVisible = mCurrentTask.isInProgress() && instance.isMandatory() && fleetData.isEmpty();
        tvRequired.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        tvCustomFieldLabel.setText(displayName);

        ArrayList<String> audioList;

        // Fleet data is read as a JSON array of strings. If parsing throws, the raw string itself
        // becomes a one-element list.
        try {
            Gson gson = new Gson();
            audioList = gson.fromJson(fleetData, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            audioList = new ArrayList<>();
            audioList.add(fleetData);
        }
        addAudioItem = new AddAudioItem();

        // Gson yields null for empty input, so empty fleet data lands here. Otherwise only the
        // first element is kept, and the field's fleet data is rewritten to that single string.
        if (audioList == null || audioList.isEmpty()) {
            instance.setFleet_data("");
            showRecorder();
        } else {
            addAudioItem.setaudio(audioList.get(0));
            addAudioItem.setEvent(Constants.ActionEvent.NONE);
            instance.setFleet_data(addAudioItem.getaudio());
            showPlayer();
        }

        // Editable tasks show the audio area. Read-only tasks that have a clip keep the player but
        // hide the delete icon, and INVISIBLE keeps its space. Read-only tasks without a clip hide
        // the whole area. The visibility read here reflects showPlayer or showRecorder only if
        // runOnUiThread ran them at once, that is, when render is on the UI thread.
        if (mCurrentTask.isEditable()) {
            llAudio.setVisibility(View.VISIBLE);
        } else if (rlAudioPlayer.getVisibility() == View.VISIBLE) {
            ivDeleteAudio.setVisibility(View.INVISIBLE);
        } else {
            llAudio.setVisibility(View.GONE);
        }

        // The 16dp bottom padding takes the place of the hidden audio area.
        if (llAudio.getVisibility() == View.GONE) {
            llParentLayout.setPadding(0, 0, 0, Utils.dpToPx(mActivity, 16f));
        }

        return view;
    }

    @Override
    public Constants.ActionEvent getStatus() {
        // Reports the upload event of the current item, or NONE before the first render.
        if (addAudioItem != null) {
            return addAudioItem.getEvent();
        }
        return Constants.ActionEvent.NONE;
    }

    /**
     * This is {@link com.obvalin.model.CustomField.Listener} method.
     *
     * @param instance the custom field this view reflects
     */
    @Override
    public void reflect(CustomField instance) {
        // Only rebinds the field; nothing on screen is redrawn.
        this.mInstance = instance;
    }

    @Override
    public Object getView() {
        // Returns this component, not the inflated Android view, which render returns.
        return this;
    }

    /**
     * Panel switches go through runOnUiThread because callers include recorder and dialog
     * callbacks; showPlayer and showRecorder always set the two panels to opposite states.
     */
    private void showPlayer() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rlAudioPlayer.setVisibility(View.VISIBLE);
                rlAudioRecorder.setVisibility(View.GONE);
            }
        });
    }

    private void showRecorder() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rlAudioPlayer.setVisibility(View.GONE);
                rlAudioRecorder.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each cast must match the view type declared for that id in the layout, or inflation succeeds
     * but init throws.
     */
    private void init() {
        mRecordView = (RecordView) view.findViewById(R.id.record_view);
        rlAudioPlayer = (RelativeLayout) view.findViewById(R.id.rlAudioPlayer);
        rlAudioRecorder = (RelativeLayout) view.findViewById(R.id.rlAudioRecorder);
        mRecordButton = (RecordButton) view.findViewById(R.id.recordBtn);
        ivDeleteAudio = (ImageView) view.findViewById(R.id.ivDeleteAudio);
        ibStartPlayer = (ImageButton) view.findViewById(R.id.ibStartPlayer);
        sbAudioProgress = (SeekBar) view.findViewById(R.id.sbAudioProgress);
        tvAudioTimer = (TextView) view.findViewById(R.id.tvAudioTimer);
        tvRequired = (TextView) view.findViewById(R.id.tvRequired);
        rlAudioUploading = (RelativeLayout) view.findViewById(R.id.rlAudioUpload);
        tvCustomFieldLabel = (TextView) view.findViewById(R.id.tvCustomFieldLabel);

        llAudio = (RelativeLayout) view.findViewById(R.id.llAudio);
        llParentLayout = (LinearLayout) view.findViewById(R.id.llParentLayout);

        mRecordButton.setRecordView(mRecordView);
    }

    /**
     * Starting state: timer and seek bar at zero, play icon and tag set, spinner hidden.
     */
    private void setDefault() {
        stopAudioPlayer(true);
        Utils.setVisibility(View.GONE, rlAudioUploading);
        Utils.setVisibility(View.VISIBLE, ibStartPlayer);
    }

    /**
     * Before deleting the audio we have to check that this action is allowed or not when internet is gone
     */
    private void deleteAudio() {
        // Without network or cache it returns before anything changes, although the confirm action
        // has already switched to the recorder panel.
        if (!AppManager.getInstance().isNetworkOrCacheEnable(mActivity)) {
            return;
        }

        AppManager.getInstance().logFirebaseEvent("delete_custom_field_audio");
        // The old value is kept before clearing it. It is sent as the item to delete, and it is
        // restored if the request fails without caching.
        String customField = mInstance.getFleet_data();

        // Cleared before the required check below, so the marker reflects the deletion.
        updateCustomField("");
        stopAudioPlayer(true);

        boolean isVisible = mCurrentTask.isInProgress() && mInstance.isMandatory() && mInstance.getFleet_data().isEmpty();
        tvRequired.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        // The local file at the shared path is removed before the server or cache is updated.
        File file = new File(getAudioFilePath());

        Utils.deleteFile(file);

        // When caching is required, the deletion is recorded through RealmOperations and no
        // request is sent.
        if (AppManager.getInstance().isCachingRequired(mActivity)) {
            RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
            com.obvalin.utility.Log.e(TAG, "Delete" + customField + " " + mInstance.getLabel() + " " + mCurrentTask.getJob_id());
            RealmOperations.deleteAudio(mActivity, customField, Utils.assign(mInstance.getLabel()), "delete", Utils.assign(mCurrentTask.getJob_id()), customField);
            RealmOperations.updateTaskIfExist(mActivity, mCurrentTask);
        } else {
            MultipartParams multipartParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(mActivity))
                    .add("custom_field_label", mInstance.getLabel())
                    .add("job_id", mCurrentTask.getJob_id())
                    .add("status", "delete")
                    .add("data", customField)
                    .build();

            RestClient.getApiInterface(mActivity).updateCustomFields(multipartParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(mActivity, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    RealmOperations.updateTaskIfExist(mActivity, mCurrentTask);
                }

                @Override
                public void failure(APIError error) {
                    // If the status code calls for caching, the delete is queued as in the offline
                    // path. Otherwise the old value comes back, the required marker hides and the
                    // player panel returns.
                    if (AppManager.getInstance().isCachingRequired(mActivity, error.getStatusCode())) {
                        updateCustomField("");
                        RealmOperations.updateTaskIfExist(mActivity, mCurrentTask);
                        RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
                        Log.e(TAG, "Delete" + customField + " " + mInstance.getLabel() + " " + mCurrentTask.getJob_id());
                        RealmOperations.deleteAudio(mActivity, customField, Utils.assign(mInstance.getLabel()), "delete", Utils.assign(mCurrentTask.getJob_id()), customField);
                    } else {
                        updateCustomField(customField);
                        tvRequired.setVisibility(View.GONE);
                        showPlayer();
                    }
                }
            });
        }
    }

    private void updateCustomField(String value) {
        mInstance.setFleet_data(value);
    }

    /**
     * Shows whole minutes, then the seconds left over, each padded to two digits: 125000 ms gives
     * 2 minutes and 125 − 120 = 5 seconds, so "02:05". Minutes are not capped, so 3725000 ms gives
     * "62:05".
     */
    private String getHumanTimeText(long milliseconds) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    /**
     * Checks the size, locks delete and marks the item UPLOADING, then takes the cached path or
     * the network path. Each way that ends the attempt shows the play button again and re-enables
     * delete.
     */
    public void uploadCustomFieldAudio(final String customAudioPath) {
        File customAudioFile = new File(customAudioPath);
        Log.e(TAG, "File Size :: " + Utils.getFileSizeinKB(customAudioFile));
        // An oversized file returns here before any state changes, so the field keeps its previous
        // value.
        if (!isFileSizeValid(customAudioFile)) {
            startSnackbar();
            return;
        }

        ivDeleteAudio.setEnabled(false);

        AppManager.getInstance().logFirebaseEvent("add_custom_field_audio");

        rlAudioUploading.setVisibility(View.VISIBLE);
        ibStartPlayer.setVisibility(View.GONE);
        tvRequired.setVisibility(View.GONE);

        // getStatus reports UPLOADING for as long as the request is in flight.
        addAudioItem.setEvent(Constants.ActionEvent.UPLOADING);

        // Cached path: the local path becomes the field value and the item is marked uploaded at
        // once, with the insert queued in Realm.
        if (AppManager.getInstance().isCachingRequired(mActivity)) {
            mInstance.setNeedsUpdate(false);
            addAudioItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
            RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
            Log.e(TAG, "Insert" + customAudioPath + " " + mInstance.getLabel() + " " + mCurrentTask.getJob_id());
            RealmOperations.insertAudio(mActivity, mInstance.getLabel(), "audio_added", mCurrentTask.getJob_id(), customAudioPath, customAudioPath);
            checkCustomField = 0;
            updateCustomField(customAudioPath);
            rlAudioUploading.setVisibility(View.GONE);
            ibStartPlayer.setVisibility(View.VISIBLE);
            ivDeleteAudio.setEnabled(true);
        } else {
            MultipartParams multipartParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(mActivity))
                    .add("custom_field_label", mInstance.getLabel())
                    .add("job_id", mCurrentTask.getJob_id())
                    .addFile("custom_audio", customAudioFile)
                    .build();
            RestClient.getApiInterface(mActivity).updateCustomFields(multipartParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(mActivity, false, false) {
                @Override
                public void success(CommonResponse commonResponse) {
                    checkCustomField = 0;
                    // The server's returned data replaces both the field value and the item's
                    // audio reference.
                    updateCustomField(commonResponse.getData());
                    AppManager.getInstance().logFirebaseEvent("audio_successfully_uploaded");
                    rlAudioUploading.setVisibility(View.GONE);
                    ibStartPlayer.setVisibility(View.VISIBLE);
                    addAudioItem.setaudio(commonResponse.getData());
                    addAudioItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                    ivDeleteAudio.setEnabled(true);
                }

                @Override
                public void failure(APIError error) {
                    // For a status code that calls for caching, the failed upload is queued
                    // exactly like the cached path, and the local path becomes the field value.
                    if (AppManager.getInstance().isCachingRequired(mActivity, error.getStatusCode())) {
                        RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
                        Log.e(TAG, "Insert" + customAudioPath + " " + mInstance.getLabel() + " " + mCurrentTask.getJob_id());
                        RealmOperations.insertAudio(mActivity, mInstance.getLabel(), "audio_added", mCurrentTask.getJob_id(), customAudioPath, customAudioPath);
                        rlAudioUploading.setVisibility(View.GONE);
                        updateCustomField(customAudioPath);
                        ibStartPlayer.setVisibility(View.VISIBLE);
                        addAudioItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                        ivDeleteAudio.setEnabled(true);
                    } else {
                        // Retries happen only for these two status codes. The counter allows
                        // retries while it is 0 to 4, so a persistent failure makes 5 retries, 6
                        // requests in all. Each retry re-runs the size check and sets UPLOADING
                        // again.
                        boolean isSystemError = (error.getStatusCode() == 900 || error.getStatusCode() == Codes.StatusCode.REQUEST_ERROR.getStatusCode());
                        if (checkCustomField < 5 && isSystemError) {
                            AppManager.getInstance().logFirebaseEvent("audio_upload_failed");
                            checkCustomField++;
                            uploadCustomFieldAudio(customAudioPath);
                        } else {
                            // Giving up resets the counter, restores the controls and shows the
                            // failure message. The required marker is then judged against the
                            // field value, which the failed upload left unchanged.
                            checkCustomField = 0;
                            rlAudioUploading.setVisibility(View.GONE);
                            ibStartPlayer.setVisibility(View.VISIBLE);
                            ivDeleteAudio.setEnabled(true);
                            Utils.snackBar(mActivity, mActivity.getString(R.string.failed_to_upload), Snackbar.LENGTH_LONG);
                            boolean isVisible = mCurrentTask.isInProgress() && mInstance.isMandatory() && mInstance.getFleet_data().isEmpty();
                            tvRequired.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * The method used to start the snackbar.
     */
    private void startSnackbar() {
        // setDuration(2000) replaces the LENGTH_SHORT length. The text is centred on up to three
        // lines, in white on the error background.
        mSnackbar = Snackbar.make(view, mActivity.getString(R.string.file_size_is_too_large), Snackbar.LENGTH_SHORT).setDuration(2000);
        View sbView = mSnackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // setTextAlignment exists only from API 17 (JELLY_BEAN_MR1), so older devices rely on the
        // gravity set above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        textView.setTextAppearance(mActivity, R.style.CustomTextAppearance_Light);
        textView.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
        sbView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbar_bg_color_error));
        mSnackbar.show();
    }

    private void stopSnackbar() {
        // Dismisses only a snackbar that has been created; before the first one it does nothing.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    private String getAudioFilePath() {
        // Built from the audio directory plus getUniqueId and ".mp3"; for example, label "note"
        // and job id 42 give "note_42.mp3". The same id goes to the recorder, so playback, upload
        // and delete all address one name per field per task.
        return Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + getUniqueId() + ".mp3";
    }

    public AudioRecorder getAudioRecorder() {
        // Created lazily and then reused, so start and stop calls reach the same recorder.
        if (mAudioRecorder == null) {
            mAudioRecorder = new AudioRecorder(mActivity);
        }
        return mAudioRecorder;
    }

    private boolean isFileSizeValid(File file) {
        return Utils.getFileSizeinKB(file) < AUDIO_SIZE;
    }

    private boolean checkPermission() {
        // Storage read/write and microphone are requested together; the boolean that AppManager
        // returns decides whether the caller goes on.
        String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        return AppManager.getInstance()
                .askUserToGrantPermission(mActivity,
                        permission,
                        null,
                        7);
    }

    private String getUniqueId() {
        // Needs mInstance, so it throws if called before render.
        return mInstance.getLabel() + "_" + mCurrentTask.getJob_id();
    }

    public AudioPlayer getAudioPlayer() {
        if (mAudioPlayer == null) {
            mAudioPlayer = new AudioPlayer(mActivity);
            // reset runs once, when the player is first created.
            mAudioPlayer.reset();
        }
        return mAudioPlayer;
    }

    private void setAudioProgess() {
        Log.e(TAG, "Duration :: " + getAudioPlayer().getDuration());
        // The seek bar maximum is the duration, so progress values map one to one onto player
        // positions.
        sbAudioProgress.setMax(getAudioPlayer().getDuration());

        // Any earlier polling runnable is removed first, so two loops never update the bar
        // together.
        if (handler != null && mRunnable != null)
            handler.removeCallbacks(mRunnable);

        // Handler() binds to the calling thread's looper; here that is the UI thread, since
        // onMediaPlayerStarted calls this from runOnUiThread.
        handler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                sbAudioProgress.setProgress(getAudioPlayer().getCurrentPosition());
                tvAudioTimer.setText(getHumanTimeText(getAudioPlayer().getCurrentPosition()));
                // The runnable reposts itself with no delay until stopAudioPlayer removes it.
                handler.postDelayed(mRunnable, 0);
            }
        };
        handler.postDelayed(mRunnable, 0);

        sbAudioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The polling's own setProgress calls also arrive here with fromUser false, so
                // only user drags seek the player.
                if (fromUser) {
                    getAudioPlayer().setCurrentPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
