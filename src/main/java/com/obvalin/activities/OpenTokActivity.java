/*
 * Runs a single video call screen using the OpenTok SDK, for either a call this device places or
 * one it receives. onCreate reads the call details from the intent, builds the views and requests
 * permissions. An outgoing call then asks the server for a session, connects and rings; an
 * incoming call builds its session from the intent and connects only when the user accepts. Each
 * side publishes its camera and subscribes to the first remote stream, while a background thread
 * counts the call duration as long as isVideoCallStarted stays true. Call state goes to the server
 * through apiHitChangeStatus, and the ending paths mostly converge on clearAndFinish, which stops
 * the timer, service and sound before closing.
 */
package com.obvalin.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.opentok.OpenTokVideoCallData;
import com.obvalin.model.opentok.OpentokData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.services.ForceDisconnectionService;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;
import com.obvalin.utility.opentok.OpenTokPermission;
import com.obvalin.utility.opentok.OpenTokPermissionCallback;

import java.text.DecimalFormat;

/**
 * Registers itself as the session, publisher and permission listener, so the SDK and the
 * permission helper call back into the methods below.
 */
public class OpenTokActivity extends BaseActivity implements View.OnClickListener, Session.SessionListener
        , PublisherKit.PublisherListener, OpenTokPermissionCallback {

    /**
     * The identifiers and display data are read from intent extras in initData.
     */
    private String userId;
    private String jobId;
    private String image;
    private String name;
    /**
     * Set by startSession and used later by onCallAccepted to connect an incoming call.
     */
    private String token;

    /**
     * Null until startSession runs; several paths test it to decide whether to report to the
     * server and disconnect, and onDestroy sets it back to null.
     */
    private Session mSession;
    /**
     * Starts as the intent extra, but an outgoing call overwrites it with the value from the
     * server's session reply.
     */
    private String callLogId;

    /**
     * Holds at most one ringing sound; stopPlayer releases it and resets it to null.
     */
    private MediaPlayer player;

    private ImageView ivCallRejected;
    private ImageView ivCallAccepted;

    private TextView tvCallDuration;

    /**
     * Created in initViews and started by startCallDurationTimer; its loop runs while
     * isVideoCallStarted is true.
     */
    private Thread callDurationThread;

    /**
     * Read from the "is_ongoing" extra and used to choose the outgoing or incoming branch
     * throughout.
     */
    private boolean isOutGoingCall;

    /**
     * Main-thread Handler that holds the no-answer runnable; removeCallbacksAndMessages(null)
     * cancels everything posted to it.
     */
    private Handler callTimer;

    /**
     * Volatile because the duration thread reads it in its loop while the main thread writes it;
     * setting it to false ends that loop.
     */
    private volatile boolean isVideoCallStarted;

    //variables for timer.
    private int hh = 0;
    /**
     * Elapsed hours, minutes and seconds, advanced once per second by performCallDuration.
     */
    private int mm = 0;
    private int ss = 0;

    private FrameLayout mSubscriberViewContainer;
    private FrameLayout mPublisherViewContainer;

    private Subscriber mSubscriber;
    private Publisher mPublisher;

    /**
     * the timer value for which timer should wait for generating force disconnection .
     */
    private static final long MAX_CALLING_TIME = 40000L;

    /**
     * Current mute state of the microphone, toggled by performMicrophoneOperation.
     */
    private boolean isMute;
    private ImageView ivMicrophone;
    private ImageView ivRecord;
    /**
     * Flipped only by a successful start or stop reply; onClick uses it to pick which recording
     * request to send.
     */
    private boolean isRecording;

    /**
     * Returned by the start-recording reply and sent back when stopping.
     */
    private String archiveId, videoId;

    /**
     * Receiving broadcast for call ended or call on going.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "status" extra reads as 0 and matches no case, so the broadcast is
            // ignored.
            switch (intent.getIntExtra("status", 0)) {
                // Status 8 also clears the pending timer before closing; the other two cases close
                // directly.
                case 8:
                    callTimer.removeCallbacksAndMessages(null);
                    clearAndFinish(null);
                    break;
                case 10:
                    clearAndFinish(null);
                    break;
                case 11:
                    clearAndFinish(null);
                    break;
            }
        }
    };

    /**
     * Both branches add the subscriber view, and from Android O onward the publisher view is then
     * detached and added again after it. Requires mSubscriber to be non-null.
     */
    private void configViewWRTVersion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mSubscriberViewContainer.addView(mSubscriber.getView());
        } else {
            mSubscriberViewContainer.addView(mSubscriber.getView());
            if (mPublisher != null) {
                mPublisherViewContainer.removeAllViews();
                mPublisherViewContainer.addView(mPublisher.getView());
            }
        }
    }

    /**
     * All values travel as strings; "" + userId turns a null id into the text "null". An outgoing
     * call passes "10" as opentok_status and an incoming call passes "11". The service is stopped
     * when the call is answered or by clearAndFinish.
     */
    private void startForceDisconnectionService() {
        Intent intent = new Intent(this, ForceDisconnectionService.class);
        intent.putExtra("access_token", Dependencies.getAccessToken(this));
        intent.putExtra("user_id", "" + userId);
        intent.putExtra("call_log_id", "" + callLogId);
        intent.putExtra("job_id", jobId);
        intent.putExtra("opentok_status", (isOutGoingCall ? 10 : 11) + "");
        startService(intent);
    }

    /**
     * Fires when this device's own stream is published. An outgoing call starts its duration timer
     * here, while an incoming call starts it in onStreamReceived.
     */
    @Override
    public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
        setVisibilityFor(R.id.llLoadingFrame, View.GONE);
        setVisibilityFor(R.id.llVideoCallOptionFrame, View.VISIBLE);
        if (isOutGoingCall) {
            isVideoCallStarted = true;
            startCallDurationTimer();
        }
    }

    /**
     * The own stream ending while a session exists is reported as status 5 with emptyBody true, so
     * the reply does nothing and the screen closes here instead.
     */
    @Override
    public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
        if (mSession != null) {
            apiHitChangeStatus(5, true);
            clearAndFinish(getString(R.string.text_disconnected));
        }
    }

    /**
     * Only an incoming call publishes here, after onCallAccepted connected it; the service is
     * stopped because the call was answered. An outgoing call waits for the callee's stream.
     */
    @Override
    public void onConnected(Session session) {
        if (!isOutGoingCall) {
            stopService(new Intent(OpenTokActivity.this, ForceDisconnectionService.class));
            mPublisher = new Publisher.Builder(this).build();
            mPublisher.setPublisherListener(this);
            mPublisherViewContainer.addView(mPublisher.getView());
            mSession.publish(mPublisher);
        }
    }

    @Override
    public void onDisconnected(Session session) {
    }

    /**
     * A remote stream means the other side is on the call. For an outgoing call this is the
     * answer: it cancels the no-answer timer, stops the service and the ringing, switches to the
     * video layout and starts publishing.
     */
    @Override
    public void onStreamReceived(Session session, Stream stream) {
        if (isOutGoingCall) {
            callTimer.removeCallbacksAndMessages(null);
            stopService(new Intent(this, ForceDisconnectionService.class));
            stopPlayer();
            setVisibilityFor(R.id.flOnGoing, View.GONE);
            setVisibilityFor(R.id.flVideoCall, View.VISIBLE);
            mPublisher = new Publisher.Builder(this).build();
            mPublisher.setPublisherListener(this);
            mPublisherViewContainer.addView(mPublisher.getView());
            mSession.publish(mPublisher);
        } else {
            isVideoCallStarted = true;
            startCallDurationTimer();
        }
        // Only the first remote stream is subscribed; any later ones are ignored while mSubscriber
        // is set.
        if (mSubscriber == null) {
            mSubscriber = new Subscriber.Builder(this, stream).build();
            mSession.subscribe(mSubscriber);
            configViewWRTVersion();
        }
    }

    /**
     * The other side leaving closes the screen without a server request.
     */
    @Override
    public void onStreamDropped(Session session, Stream stream) {
        clearAndFinish(getString(R.string.text_disconnected));
    }

    @Override
    public void onError(Session session, OpentokError opentokError) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.flFlipCamera:
                if (mPublisher != null)
                    mPublisher.cycleCamera();
                break;
            case R.id.flMicrophone:
                performMicrophoneOperation();
                break;
            case R.id.ivCallAccept:
                onCallAccepted();
                break;
            case R.id.ivCallDisconnect:
                disconnectSession();
                break;
            case R.id.ivCallReject:
                onCallRejected();
                break;
            // The button stays hidden behind a progress spinner until the recording reply arrives,
            // which blocks repeated taps.
            case R.id.ivRecord:
                setVisibilityFor(R.id.ivRecord, View.GONE);
                setVisibilityFor(R.id.pbVideoRecordingLoader, View.VISIBLE);
                if (!isRecording) {
                    apiHitRecordVideo();
                } else {
                    apiHitStopVideoRecording();
                }
                break;
        }
    }

    /**
     * Used for incoming calls only. It reports status 4 with emptyBody true, so the reply does not
     * close the screen, and connects with the token saved by startSession; onConnected then
     * publishes.
     */
    private void onCallAccepted() {
        stopPlayer();
        setVisibilityFor(R.id.flOnGoing, View.GONE);
        setVisibilityFor(R.id.flVideoCall, View.VISIBLE);
        apiHitChangeStatus(4, true);
        connectSession(token);
    }

    @Override
    public void onPermissionGranted() {

    }

    /**
     * Declining the permissions ends the call the same way as pressing reject.
     */
    @Override
    public void onPermissionDenied(int userAction, String[] permissionsAsked) {
        onCallRejected();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the permission singleton, which then calls onPermissionGranted or
        // onPermissionDenied.
        OpenTokPermission.getInstance().OnRequestPermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Left empty, so Back does not leave the screen; the call ends only through the buttons or
     * call events.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Undoes the audio changes by unmuting the microphone, turning the speaker off and restoring
     * normal mode, then disconnects the session and clears the video containers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        changeMicrophoneStatus(false);
        AudioManager audioManager = ((AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE));
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (mSession != null) {
            mSession.disconnect();
            mSession = null;
        }
        if (mSubscriber != null) {
            mSubscriber = null;
            mSubscriberViewContainer.removeAllViews();
        }
        if (mPublisher != null) {
            mPublisher = null;
            mPublisherViewContainer.removeAllViews();
        }
    }

    //Registering broadcast.
    @Override
    protected void onResume() {
        // Unregistering first keeps repeated onResume calls from registering the receiver twice.
        // It listens for the "opentok" action and is removed only in onDestroy.
        super.onResume();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("opentok"));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run first because initViews and initVideoCall read the extras it loads and
        // the callTimer it creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opentok);

        // keep the screen on and show the call over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        initData();
        initViews();
        initVideoCall();
    }

    /**
     * On failure the stop icon returns and isRecording stays true, so the next tap retries the
     * stop.
     */
    private void apiHitStopVideoRecording() {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("user_id", userId);
        builder.add("video_id", videoId);
        builder.add("archive_id", archiveId);

        RestClient.getApiInterface(this).stopRecording(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                ivRecord.setImageResource(R.drawable.ic_play_video);
                setVisibilityFor(R.id.pbVideoRecordingLoader, View.GONE);
                setVisibilityFor(R.id.ivRecord, View.VISIBLE);
                isRecording = false;
                Utils.snackBar(OpenTokActivity.this, getString(R.string.text_recording_saved));
            }

            @Override
            public void failure(APIError error) {
                ivRecord.setImageResource(R.drawable.ic_stop_video);
                setVisibilityFor(R.id.pbVideoRecordingLoader, View.GONE);
                setVisibilityFor(R.id.ivRecord, View.VISIBLE);
            }
        });

    }

    /**
     * Needs mSession to be non-null for the session id. On failure isRecording stays false, so the
     * next tap retries the start.
     */
    private void apiHitRecordVideo() {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("session_id", mSession.getSessionId());
        builder.add("user_id", userId);

        RestClient.getApiInterface(this).recordVideoCall(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                OpenTokVideoCallData openTokVideoCallData = commonResponse.toResponseModel(OpenTokVideoCallData.class);
                videoId = openTokVideoCallData.getVideoId();
                archiveId = openTokVideoCallData.getArchiveId();
                ivRecord.setImageResource(R.drawable.ic_stop_video);
                setVisibilityFor(R.id.pbVideoRecordingLoader, View.GONE);
                setVisibilityFor(R.id.ivRecord, View.VISIBLE);
                isRecording = true;
                Utils.snackBar(OpenTokActivity.this, getString(R.string.text_recording_started));
            }

            @Override
            public void failure(APIError error) {
                ivRecord.setImageResource(R.drawable.ic_play_video);
                setVisibilityFor(R.id.pbVideoRecordingLoader, View.GONE);
                setVisibilityFor(R.id.ivRecord, View.VISIBLE);
            }
        });
    }

    /**
     * onStreamCreated and onStreamReceived can both call this, and the isAlive check keeps the
     * second call from starting the thread while it already runs.
     */
    private void startCallDurationTimer() {
        if (!callDurationThread.isAlive())
            callDurationThread.start();
    }

    /**
     * Runs on the duration thread once per second. Seconds carry into minutes and minutes into
     * hours; for example, from 00:59:59 ss reaches 60 and becomes 0, mm reaches 60 and becomes 0,
     * and hh becomes 1, giving "01:00:00". The "00" format pads each part to two digits.
     */
    private void performCallDuration() {
        final DecimalFormat formatter = new DecimalFormat("00");
        ss++;
        if (ss == 60) {
            ss = 0;
            mm++;
        }
        if (mm == 60) {
            mm = 0;
            hh++;
        }
        final String timeFormat = "" + formatter.format(hh) + ":" + formatter.format(mm) + ":" + formatter.format(ss);
        // The text view can only be changed on the UI thread, so the string is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvCallDuration.setText(timeFormat);
            }
        });
    }

    /**
     * The callback is set after the request, and the answer arrives later through
     * onRequestPermissionsResult.
     */
    private void requestPermissions() {
        OpenTokPermission.getInstance().requestPermission(this, getString(R.string.error_request_access_video_call));
        OpenTokPermission.getInstance().setPermissionCallback(this);
    }

    /**
     * If no answer arrives within MAX_CALLING_TIME (40000 ms, which is 40 seconds) and a session
     * still exists, the call is rejected. onStreamReceived, onCallRejected and clearAndFinish
     * cancel it.
     */
    private void initCallTimer() {
        callTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mSession != null)
                    onCallRejected();
            }
        }, MAX_CALLING_TIME);
    }

    //call rejected
    private void onCallRejected() {
        // Both buttons are disabled to stop repeated taps. With a session, the status (10 for
        // outgoing, 7 for incoming) is sent with emptyBody false, so the reply closes the screen;
        // without a session the screen finishes at once.
        callTimer.removeCallbacksAndMessages(null);
        stopPlayer();
        ivCallRejected.setEnabled(false);
        ivCallAccepted.setEnabled(false);
        setTextFor(R.id.tvCallStatus, R.string.text_hanging_up);
        if (mSession != null) {
            apiHitChangeStatus(isOutGoingCall ? 10 : 7, false);
            mSession.disconnect();
        } else {
            setTextFor(R.id.tvCallStatus, R.string.text_call_ended);
            finish();
        }
    }

    /**
     * Sends the call state to the server with the session id, so mSession must be non-null before
     * it is called. Once the call has started, the shown duration text (for example "00:02:15")
     * goes along as call_duration. With emptyBody false, a reply, successful or failed, also ends
     * the call screen and closes it.
     */
    private void apiHitChangeStatus(int event, final boolean emptyBody) {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("user_id", userId);
        builder.add("call_log_id", callLogId);
        builder.add("job_id", jobId);
        builder.add("opentok_status", event);
        builder.add("session_id", mSession.getSessionId());
        // clearAndFinish resets this flag, so a report sent after the call ends leaves out
        // call_duration.
        if (isVideoCallStarted) {
            builder.add("call_duration", tvCallDuration.getText().toString());
        }
        RestClient.getApiInterface(this).changeOpenTokStatus(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                if (!emptyBody) {
                    setTextFor(R.id.tvCallStatus, R.string.text_call_ended);
                    setVisibilityFor(R.id.ivCallReject, View.GONE);
                    setVisibilityFor(R.id.ivCallAccept, View.GONE);
                    clearAndFinish(getString(R.string.text_disconnected));
                }
            }

            @Override
            public void failure(APIError error) {
                if (!emptyBody) {
                    setTextFor(R.id.tvCallStatus, R.string.text_call_ended);
                    clearAndFinish(error.getMessage());
                }
            }
        });
    }

    /**
     * The beep plays until onSessionIdGenerated swaps it for the ringing tone.
     */
    private void initSoundForOutGoingCall() {
        setMediaPlayer(false, R.raw.call_beep);
        startPlayer();
    }

    /**
     * The resId argument is ignored on the incoming branch, which always plays the notification
     * sound.
     */
    private void initSoundForIncomingCall() {
        setMediaPlayer(true, 0);
        startPlayer();
    }

    /**
     * Switches audio to communication mode with the speaker on, and loops the sound until
     * stopPlayer is called. Callers that replace a sound call stopPlayer first.
     */
    private void setMediaPlayer(boolean isIncomingCall, int resId) {
        if (isIncomingCall)
            player = MediaPlayer.create(getApplicationContext(), R.raw.notification);
        else
            player = MediaPlayer.create(getApplicationContext(), resId);
        AudioManager audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        player.setVolume(1.0f, 1.0f);
        player.setLooping(true);
    }

    // stop player
    private void stopPlayer() {
        // Safe to call repeatedly, because player is null after the first release.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    // start player
    private void startPlayer() {
        if (player != null)
            player.start();
    }

    /**
     * isMute holds the state before the tap, so a muted microphone is unmuted and given the unmute
     * icon, and then the flag flips.
     */
    private void performMicrophoneOperation() {
        if (isMute) {
            ivMicrophone.setImageResource(R.drawable.ic_unmute);
            changeMicrophoneStatus(false);
        } else {
            ivMicrophone.setImageResource(R.drawable.ic_mute);
            changeMicrophoneStatus(true);
        }
        isMute = !isMute;
    }


    /**
     * Mutes the device microphone through AudioManager rather than through the publisher.
     * onDestroy passes false to unmute it on exit.
     */
    private void changeMicrophoneStatus(boolean isMute) {
        AudioManager audioManager = ((AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE));
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setMicrophoneMute(isMute);
        }
    }

    /**
     * Used only for outgoing calls; the reply goes to onSessionIdGenerated, or its error message
     * goes to onSessionIdGenerationFailed.
     */
    private void apiHitInitiateSession() {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("user_id", "" + userId);
        builder.add("job_id", jobId);

        RestClient.getApiInterface(this).generateOpentokSession(builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                onSessionIdGenerated(commonResponse.toResponseModel(OpentokData.class));
            }

            @Override
            public void failure(APIError error) {
                onSessionIdGenerationFailed(error.getMessage());
            }
        });
    }

    /**
     * Common exit path and safe to call more than once. Clearing isVideoCallStarted lets the
     * duration thread leave its loop after its current sleep. The finish waits 1000 ms so the
     * snackbar stays visible, and on Lollipop and later finishAndRemoveTask also removes the task
     * from recents.
     */
    private void clearAndFinish(final String reason) {
        isVideoCallStarted = false;
        if (callTimer != null) {
            callTimer.removeCallbacksAndMessages(null);
        }

        stopService(new Intent(OpenTokActivity.this, ForceDisconnectionService.class));
        stopPlayer();
        if (reason != null && !reason.isEmpty())
            Utils.snackBar(OpenTokActivity.this, reason);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }

            }
        }, 1000);
    }

    private void onSessionIdGenerationFailed(String message) {
        clearAndFinish(message);
    }

    /**
     * The session must be built before connecting. The ringing tone replaces the beep, and the
     * force-disconnection service and the no-answer timer start after the connect request.
     */
    private void onSessionIdGenerated(OpentokData opentokData) {
        callLogId = "" + opentokData.getCallLogId();
        stopPlayer();
        setMediaPlayer(false, R.raw.call_ringing);
        startPlayer();
        startSession(opentokData);
        connectSession(opentokData.getToken());
        startForceDisconnectionService();
        initCallTimer();
    }

    /**
     * Only builds the session and saves the token; connecting is a separate step.
     */
    private void startSession(OpentokData opentokData) {
        mSession = new Session.Builder(this, opentokData.getApiKey(), opentokData.getSessionId()).build();
        token = opentokData.getToken();
        mSession.setSessionListener(this);
    }

    private void connectSession(String token) {
        mSession.connect(token);
    }

    /**
     * User hang-up: it hides the controls, stops the sound and disconnects, without sending a
     * status here.
     */
    private void disconnectSession() {
        setVisibilityFor(R.id.llVideoCallOptionFrame, View.GONE);
        stopPlayer();
        if (mSession != null)
            mSession.disconnect();
    }

    /**
     * An incoming call builds its session from the "session_id", "token" and "api_key" extras but
     * does not connect until the user accepts.
     */
    private void initVideoCall() {
        requestPermissions();
        if (isOutGoingCall) {
            initSoundForOutGoingCall();
            apiHitInitiateSession();
        } else {
            startForceDisconnectionService();
            initSoundForIncomingCall();
            OpentokData mOpentokData = new OpentokData();
            mOpentokData.setSessionId(getIntent().getStringExtra("session_id"));
            mOpentokData.setToken(getIntent().getStringExtra("token"));
            mOpentokData.setApiKey(getIntent().getStringExtra("api_key"));
            startSession(mOpentokData);
        }
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tvName)).setText(name);

        tvCallDuration = ((TextView) findViewById(R.id.tvCallDuration));

        ImageView ivImage = ((ImageView) findViewById(R.id.ivImage));

        startImageAnimation();
        ivCallRejected = ((ImageView) findViewById(R.id.ivCallReject));
        ivCallRejected.setOnClickListener(this);

        ivCallAccepted = ((ImageView) findViewById(R.id.ivCallAccept));
        ivCallAccepted.setOnClickListener(this);

        ((ImageView) findViewById(R.id.ivCallDisconnect)).setOnClickListener(this);

        ivRecord = ((ImageView) findViewById(R.id.ivRecord));
        ivRecord.setOnClickListener(this);

        ivMicrophone = ((ImageView) findViewById(R.id.ivMicrophone));

        findViewById(R.id.flFlipCamera).setOnClickListener(this);
        findViewById(R.id.flMicrophone).setOnClickListener(this);
        // Only incoming calls show the accept button and the incoming-call text.
        if (!isOutGoingCall) {
            setTextFor(R.id.tvCallStatus, R.string.text_incomming);
            ivCallAccepted.setVisibility(View.VISIBLE);
        }
        mPublisherViewContainer = ((FrameLayout) findViewById(R.id.flPublisher));
        mSubscriberViewContainer = ((FrameLayout) findViewById(R.id.flSubscriber));
        // The thread is created here but not started; the loop ends when the flag clears, and an
        // interrupt during sleep also ends it.
        callDurationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isVideoCallStarted) {
                        performCallDuration();
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void setTextFor(int id, int stringId) {
        ((TextView) findViewById(id)).setText(stringId);
    }

    // start animation on image
    private void startImageAnimation() {
        findViewById(R.id.flFleetImageFrame).startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse_anim));
    }

    private void setVisibilityFor(int id, int visibility) {
        findViewById(id).setVisibility(visibility);
    }

    @Override
    public void onError(PublisherKit publisherKit, OpentokError opentokError) {

    }

    /**
     * callTimer is created here, so it is bound to the main thread that runs onCreate.
     */
    private void initData() {
        callTimer = new Handler();
        name = getIntent().getStringExtra("name");
        jobId = getIntent().getStringExtra("job_id");
        // The "is_ongoing" extra decides the outgoing branch, defaulting to an incoming call when
        // the extra is missing.
        isOutGoingCall = getIntent().getBooleanExtra("is_ongoing", false);
        image = getIntent().getStringExtra("image");
        callLogId = getIntent().getStringExtra("call_log_id");
        userId = getIntent().getStringExtra("user_id");
    }
}
