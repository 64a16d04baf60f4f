/*
 * Shows one delivery task on a map under a draggable bottom sheet, and lets the driver attach
 * notes, images, barcodes, a signature and custom field values before moving the task to its next
 * status. render() rebuilds the whole sheet from currentTask, and every method that replaces
 * currentTask (related task, next task, pickup, server reload, child screen result) calls it
 * again. A status change runs resolveAction, checkTaskForCompletion, an optional confirmation,
 * performChangeTaskStatusAction, sendLocationAndChangeTaskStatus, performChangeTaskStatus (OTP
 * gate), changeTaskStatus, updateTask and finally checkNextOption; offline cases store pending
 * actions in the Realm database instead of calling the server. currentTask, parentTasksList,
 * queuedTasks and the reload flags are shared across these methods and are handed back to the
 * caller in performBackAction. Child screens report back through onActivityResult, routed by
 * numeric request codes.
 */
package com.obvalin.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fugu.FuguConfig;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.adapter.AddedImagesAdapter;
import com.obvalin.adapter.RefrenceImagesAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.customview.AddBarcodeView;
import com.obvalin.customview.AddNotesView;
import com.obvalin.customview.CustomFieldAudioView;
import com.obvalin.customview.CustomFieldCalendarView;
import com.obvalin.customview.CustomFieldCheckBox;
import com.obvalin.customview.CustomFieldCheckList;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldDropDownView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldTextView;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.ConfirmationDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.OtpDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.metering.utils.HttpRequester;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.AddBarcodeItem;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.AddNoteItem;
import com.obvalin.model.AppNotification;
import com.obvalin.model.AppOptionalField;
import com.obvalin.model.CustomField;
import com.obvalin.model.Extras;
import com.obvalin.model.Fields;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.model.TaskBundle;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.opentok.OpenTokPermission;

import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for map readiness, view clicks, signature pad events, task
 * notifications, slider drags and audio completion, so all of those callbacks arrive as methods of
 * this class.
 */
public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {

    /**
     * Bundle key for customFieldImageViewPosition; onCreate restores it with -1 when the key is
     * missing.
     */
    private static final String CUSTOM_FIELD_IMAGE_VIEW_POSITION = "custom_field_image_view_position";
    /**
     * Bundle key for barcodeRequestCode, restored the same way as the position above.
     */
    private static final String BARCODE_REQUEST_CODE = "barcode_request_code";
    /**
     * View IDs held as final fields so onClick can switch on them; onClick also uses some R.id
     * values directly as case labels.
     */
    private final int iAddNotes = R.id.rlAddNote, iAddImages = R.id.rlAddImages, iAddBarcode = R.id.rlBarCode,
            iAddSignature = R.id.rlAddSignature, iResetSignature = R.id.tvReset, iCancelSignature = R.id.tvCancel,
            iBackToSignature = R.id.tvBack, iSendSignature = R.id.rlUploadSignature, iViewInvoice = R.id.rlViewInvoice,
            iViewEarnings = R.id.rlViewEarnings, iBack = R.id.llBack, iNegativeAction = R.id.btnNegativeAction,
            iPositiveAction = R.id.rlPositiveAction, iAddress = R.id.rlAddress, iSlide = R.id.rlSlide,
            iRelatedTasks = R.id.llRelatedTasks;
    private final String TAG = getClass().getSimpleName();
    /**
     * PNG file of the signature. saveUserSignature writes it, showSignature points it at an
     * existing local signature file, and the upload, update and offline-save paths all read its
     * absolute path, so it must be set before any of them run.
     */
    private File acknowledgementImage;

    /**
     * The task on screen. It is replaced by related, next, pickup or reloaded tasks, and each
     * replacement is followed by render() so the views match the new task.
     */
    private Task currentTask;
    private AppManager appManager;
    private ImageUtils imageUtils;
    private AddedImagesAdapter addImagesAdapter;
    private FrameLayout frameBottomSheet;
    /**
     * Kept so showAlert can dismiss the dialog it showed before, leaving only one of its alerts
     * open at a time.
     */
    AlertDialog alertdialog = null;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * True once the sheet has settled expanded and false once it has settled collapsed;
     * setUIonStateChange uses it to hide the minimized address bar only when a drag starts from
     * the collapsed state.
     */
    private boolean isExpanded;
    /**
     * Tasks seen or changed during this screen's life: Gson copies of earlier current tasks, plus
     * parent tasks whose status was set on accept or decline. getTaskById searches here before it
     * tries the database or the server, and the list survives recreation through the saved state.
     */
    private ArrayList<Task> queuedTasks = new ArrayList<>();
    private GoogleMap googleMap;
    private TextView tvName, tvTaskId, tvDescription, tvNotesRequired, tvImagesRequired, tvBarCodesRequired,
            tvPositiveAction, tvLoadingText, tvPositiveSlider, tvNegativeSlider, tvChangingStatus, tvBackSignature,
            tvSignatureRequired, tvCancelSignature, tvRelatedTasks, tvTaskTimeAndType, tvTaskStatus, tvTaskAddress,
            tvAddressMinimized, tvTimeAndTypeMinimized, tvTaskStatusMinimized;
    private ImageView imgArrowRelatedTask, imgGoBack, imgSignature;
    private ProgressBar progressBar;
    private Button btnNegativeAction;
    private RelativeLayout rlPositiveAction, rlMoreOptions, rlAddNotes, rlCall,
            rlMessage, rlVideoCall, rlAddImages,
            rlBarCode, rlAddSignature, rlSignatureImage, rlUploadSignature, rlAddressMinimized, rlSaveReset,
            rlShimmerSlider;
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    private View vOverlay, layoutMap, layoutEarning, layoutSlider;
    private LinearLayout llViewRelatedTask, llCustomFields, llNotes, llImages, llBarcode, llSlider;
    private RecyclerView rvAddedImages;
    /**
     * Image rows built by setImages from history entries of type "image_added"; sendImageToServer
     * appends to it and remembers indexes into it, and isImageUploading scans it for rows still
     * uploading.
     */
    private ArrayList<AddImageItem> addImageItems;
    private SignaturePad spSignaturePad;
    private View vSignatureView;
    /**
     * Id of the latest signature entry. Null means no signature has been seen, so a mandatory
     * signature fails checkTaskForCompletion; an empty string means it was saved offline by
     * insertImage, which still counts as present; any other value makes the next save an update
     * instead of an add.
     */
    private String signatureInsertedId;
    /**
     * Bitmap of the existing signature, decoded in showSignature, so openSignaturePad can show it
     * on the pad for review or reset.
     */
    private Bitmap signatureBitmap;
    /**
     * reloadRelatedTask forces renderRelatedTask to refetch instead of switching locally; noZoom
     * makes camera moves jump once the first animated fit has finished; isSetTaskLocation makes
     * setTaskLocation run only on the first collapse.
     */
    private boolean reloadRelatedTask, noZoom, isSetTaskLocation;

    /**
     * Index into the task's custom field list of the field view that started a picker, scanner or
     * document action. The getCustomField*View helpers and onCompletion all read this one index,
     * so it must be set before the child screen opens; it is saved because the activity may be
     * recreated while that screen is open.
     */
    private int customFieldImageViewPosition;
    /**
     * Which kind of barcode a scan or manual entry is for: 523 sends a scan result to the
     * note-style barcode list, 525 sends it to a custom text field. Other values make scan results
     * do nothing.
     */
    private int barcodeRequestCode;
    /**
     * Child index in llBarcode of the row that started a scan, recorded by setBarcodeView;
     * addBarcode(String) replaces the row at this index.
     */
    private int appOtionalFieldBarCodePosition;
    private SeekBar slider;
    /**
     * Earnings data returned when the task becomes SUCCESSFUL; it decides whether the earnings
     * section shows in render and whether checkNextOption opens the earnings screen.
     */
    private JobEarningsReport jobEarningsReport;
    /**
     * The related tasks this screen was opened with. updateCurrentTask keeps the entry for the
     * current job in step with currentTask, updateTask picks the next unfinished task from it, and
     * performBackAction returns it to the caller.
     */
    private ArrayList<Task> parentTasksList = new ArrayList<>();
    private FleetInfo fleetInfo;
    /**
     * Flags returned to the caller in performBackAction as "reload_tasks_list", "update_all_data"
     * and "is_task_status_changed".
     */
    private boolean reloadTasksList, taskDeleted, isTaskStatusChanged;
    private View vTopColor;
    /**
     * Set once the negative-action preview has been shown, so later render() timers skip showing
     * it again during this screen's life.
     */
    private boolean previewSeen;
    private View layoutActionButtons;
    /**
     * Kept so checkOtp can hide the dialog on success or clear its input on failure.
     */
    private OtpDialog otpDialog;

    /**
     * Binds views, restores the task either from the task bundle or from saved state, sets up the
     * bottom sheet and starts loading the map; render() runs last because it needs every view
     * field bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_details);
        Log.e("Activity Name", TaskDetailsActivity.class.getName());
        appManager = getAppManager();
        fleetInfo = getFleetInfo();
        // A fresh start reads the task and its related list from the shared task bundle; any
        // failure leaves nothing to show, so the screen closes at once.
        if (savedInstanceState == null) {
            try {
                if (currentTask == null) {
                    currentTask = getTaskBundle().getCurrentTask();
                }
                parentTasksList = getTaskBundle().getParentTaskList();
            } catch (Exception e) {
                Log.i("currentTask", "==" + currentTask);
                e.printStackTrace();
                finish();
                return;
            }
        } else {
            // A recreated activity reads back exactly the keys onSaveInstanceState wrote,
            // including both task lists, the fleet info and the two integers.
            currentTask = savedInstanceState.getParcelable(Task.class.getName());
            ArrayList<Task> list = savedInstanceState.getParcelableArrayList("parent_tasks_list");
            parentTasksList.clear();
            parentTasksList.addAll(list);
            ArrayList<Task> queuedTaskList = savedInstanceState.getParcelableArrayList("queued_tasks");
            queuedTasks.clear();
            queuedTasks.addAll(queuedTaskList);
            fleetInfo = savedInstanceState.getParcelable(FleetInfo.class.getName());
            // -1 is the fallback when the position was not saved.
            customFieldImageViewPosition = savedInstanceState.getInt(CUSTOM_FIELD_IMAGE_VIEW_POSITION, -1);
            barcodeRequestCode = savedInstanceState.getInt(BARCODE_REQUEST_CODE, -1);
        }
        layoutEarning = findViewById(R.id.layoutEarning);
        isExpanded = true;
        vTopColor = findViewById(R.id.vTopColor);
        imgGoBack = findViewById(R.id.imgGoBack);
        frameBottomSheet = findViewById(R.id.frameBottomSheet);
        ImageView imgSlide = findViewById(R.id.imgSlide);
        View bottomSheet = findViewById(R.id.content_task_details);
        // The behavior is attached to the FrameLayout that wraps the content, so the whole details
        // panel is what slides.
        mBottomSheetBehavior =
                BottomSheetBehavior.from((FrameLayout) bottomSheet.getParent());
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        // The sheet fills the screen except a 92 dp strip at the top, which keeps the header with
        // the back button and task id visible above it.
        frameBottomSheet.getLayoutParams().height = displayHeight - Utils.dpToPx(this, 92);
        frameBottomSheet.requestLayout();

        LinearLayout llBack = findViewById(iBack);
        tvTaskId = findViewById(R.id.tvTaskId);
        rlShimmerSlider = findViewById(R.id.rlShimmerSlider);

        fabNavigation = findViewById(R.id.fabNavigation);
        // Both floating buttons stay hidden until the sheet settles collapsed; setUIonStateChange
        // shows them then.
        fabNavigation.hide();
        fabCurrentLocation = findViewById(R.id.fabCurrentLocation);
        fabCurrentLocation.hide();

        //Related Task HOLDER
        llViewRelatedTask = findViewById(iRelatedTasks);
        tvRelatedTasks = findViewById(R.id.tvRelatedTasks);
        imgArrowRelatedTask = findViewById(R.id.imgArrowRelatedTask);

        tvTaskTimeAndType = findViewById(R.id.tvTimeAndType);
        tvTaskStatus = findViewById(R.id.tvTaskStatus);
        tvTaskAddress = findViewById(R.id.tvAddress);
        rlCall = findViewById(R.id.rlCall);
        tvName = findViewById(R.id.tvName);
        tvDescription = findViewById(R.id.tvDescription);

        rlMessage = findViewById(R.id.rlMessage);
        rlVideoCall = findViewById(R.id.rlVideoCall);

        tvNotesRequired = findViewById(R.id.tvNotesRequired);
        llNotes = findViewById(R.id.llNotes);
        rlAddNotes = findViewById(R.id.rlAddNote);

        tvImagesRequired = findViewById(R.id.tvImagesRequired);
        llImages = findViewById(R.id.llImages);
        rvAddedImages = findViewById(R.id.rvImages);
        rvAddedImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rlAddImages = findViewById(R.id.rlAddImages);

        tvBarCodesRequired = findViewById(R.id.tvBarCodesRequired);
        llBarcode = findViewById(R.id.llBarcode);
        rlBarCode = findViewById(R.id.rlBarCode);

        layoutMap = findViewById(R.id.layoutMap);

        vSignatureView = findViewById(R.id.layout_signature_pad);
        spSignaturePad = findViewById(R.id.spSignaturePad);
        spSignaturePad.setOnSignedListener(this);
        tvSignatureRequired = findViewById(R.id.tvSignatureRequired);
        rlSignatureImage = findViewById(R.id.rlSignatureImage);
        imgSignature = findViewById(R.id.imgSignature);
        rlAddSignature = findViewById(R.id.rlAddSignature);
        rlSaveReset = findViewById(R.id.rlSaveReset);
        rlUploadSignature = findViewById(R.id.rlUploadSignature);
        TextView tvResetSignature = findViewById(R.id.tvReset);
        tvCancelSignature = findViewById(R.id.tvCancel);
        tvBackSignature = findViewById(R.id.tvBack);

        // 170 dp matches the collapsed peek that setUIonStateChange uses when the task has a next
        // status, so the action controls stay visible when collapsed.
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 170));
        // The callback forwards state changes to setUIonStateChange and turns the arrow with the
        // slide: an offset from 0 collapsed to 1 expanded gives a rotation from 0 to -180 degrees.
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View view, int state) {
                    setUIonStateChange(state);
                }

                @Override
                public void onSlide(@NonNull View view, float v) {
                    imgSlide.setRotationX(-v * 180);
                }
            });
        }
        // The sheet opens expanded, and the arrow is set to 180 by hand because no slide callback
        // fires for this first state.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        imgSlide.setRotationX(180);

        llCustomFields = findViewById(R.id.llCustomFields);
        layoutActionButtons = findViewById(R.id.layoutActionButtons);
        rlPositiveAction = findViewById(R.id.rlPositiveAction);
        tvPositiveAction = findViewById(R.id.tvPositiveAction);
        rlMoreOptions = findViewById(R.id.rlMoreOptions);
        vOverlay = findViewById(R.id.vOverlay);
        btnNegativeAction = findViewById(R.id.btnNegativeAction);
        tvLoadingText = findViewById(R.id.tvLoadingText);
        progressBar = findViewById(R.id.progressBar);
        layoutSlider = findViewById(R.id.layoutSlider);
        tvPositiveSlider = findViewById(R.id.tvPositiveSlider);
        tvNegativeSlider = findViewById(R.id.tvNegativeSlider);
        slider = findViewById(R.id.slider);
        slider.setOnSeekBarChangeListener(this);
        tvChangingStatus = findViewById(R.id.tvChangingStatus);
        llSlider = findViewById(R.id.llSlider);

        rlAddressMinimized = findViewById(R.id.rlAddressMinimized);
        tvAddressMinimized = findViewById(R.id.tvAddressMinimized);
        tvTimeAndTypeMinimized = findViewById(R.id.tvTimeAndTypeMinimized);
        tvTaskStatusMinimized = findViewById(R.id.tvTaskStatusMinimized);

        // Every tappable view, including the minimized address bar and both floating buttons,
        // reports to onClick, which picks the action by view id.
        Utils.setOnClickListener(this, llBack, rlAddNotes, rlAddImages, rlBarCode, rlAddSignature, tvResetSignature,
                tvBackSignature, tvCancelSignature, rlUploadSignature, rlSignatureImage,
                findViewById(iViewInvoice), findViewById(iViewEarnings), rlMoreOptions, rlPositiveAction, btnNegativeAction, vOverlay,
                findViewById(iAddress), findViewById(iSlide), llViewRelatedTask, fabNavigation, fabCurrentLocation,
                rlCall, rlMessage, rlVideoCall);
        // The minimized address bar is only for the collapsed sheet, so it starts hidden.
        rlAddressMinimized.setVisibility(View.GONE);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        // The map loads asynchronously; onMapReady stores it and applies the style, and until then
        // updateMap does nothing because googleMap is null.
        mapFragment.getMapAsync(this);
        render();
    }

    private TaskBundle getTaskBundle() {
        return Dependencies.getTaskBundle(this);
    }

    /**
     * Repaints the whole details panel from currentTask. It resets every section it touches, so it
     * may be called again whenever currentTask changes or a request fails.
     */
    private void render() {

        try {
            // The history list tells this screen when it changes so the image strip refreshes; any
            // failure while attaching the listener is logged and rendering carries on.
            currentTask.getTask_history().setListener(new ResponsiveList.Listener() {
                @Override
                public void onUpdate(boolean active) {
                    setImages();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        String name = Utils.assign(currentTask.getCustomerName());
        String address = Utils.assign(currentTask.getJobAddress());
        // Missing descriptions become "-", which the check further down uses to hide the
        // description block.
        String description = Utils.assign(currentTask.getJob_description(), "", "-");
        Constants.TaskType taskType = currentTask.getTaskType();
        String taskTimeAndType = "";
        // Pickup and delivery tasks show the lowercased time followed by " - " and the task type
        // label; other types show only the time.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            taskTimeAndType = currentTask.getTimeOfTask(this).toLowerCase() + " - " + currentTask.getTaskTypeText(this);
        } else {
            taskTimeAndType = currentTask.getTimeOfTask(this).toLowerCase();
        }
        tvTaskTimeAndType.setText(taskTimeAndType);
        tvTimeAndTypeMinimized.setText(taskTimeAndType);

        // The earnings link appears only for completed tasks that have something to show: formula
        // fields in the earnings report, rating and comment, or a driver or customer total.
        if (currentTask.isCompleted() && (
                (jobEarningsReport != null && jobEarningsReport.hasFormulaFields())
                        || (jobEarningsReport != null && jobEarningsReport.hasCustomerFormulaFields())
                        || currentTask.isRatingAndCommentEnable()
                        || currentTask.getDriverJobTotal() != null
                        || currentTask.getCustomerJobTotal() != null)) {
            layoutEarning.setVisibility(View.VISIBLE);
        } else {
            layoutEarning.setVisibility(View.GONE);
        }
        String title;
        // For related job type 3 with English as the app language, the title is built from the
        // configured task word plus a plural suffix; otherwise a string resource chosen by the
        // task is used.
        if (currentTask.getRelated_job_type() == 3 && getAppManager().isEnglishLanguage(this)) {
            title = getString(R.string.see_related) + " " + getAppManager().callTaskas(this).toLowerCase(new Locale(appManager.getLanguage(this))) + getString(R.string.s_word);
        } else {
            title = getString(currentTask.getRelatedTaskText());
        }
        tvRelatedTasks.setText(title);
        // Single tasks have no related link, and the arrow appears only above two related tasks,
        // which is also when renderRelatedTask opens the list screen instead of switching
        // directly.
        llViewRelatedTask.setVisibility(currentTask.getRelated_job_type() == Constants.RelatedTaskType.SINGLE.value ? View.GONE : View.VISIBLE);
        imgArrowRelatedTask.setVisibility(currentTask.getRelated_job_count() > 2 ? View.VISIBLE : View.GONE);
        // Line breaks are removed so the address fits on one line in both the full and the
        // minimized bar.
        tvTaskAddress.setText(address.replaceAll("\\n", ""));
        tvAddressMinimized.setText(address.replaceAll("\\n", ""));
        tvTaskId.setText(currentTask.getJob_id());
        tvTaskStatus.setText(currentTask.getTaskStatusDescription());
        tvTaskStatus.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));
        tvTaskStatusMinimized.setText(currentTask.getTaskStatusDescription());
        tvTaskStatusMinimized.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));
        tvName.setText(name);
        // An empty recipient name is replaced by a fixed "no recipient" text.
        if (name.isEmpty()) {
            tvName.setText(R.string.no_recipient_text);
        }
        boolean hasReferenceImages = currentTask.hasReferenceImages();
        // The description block is kept when there is real text or reference images; reference
        // images get their own horizontal list.
        if (hasReferenceImages || !description.equalsIgnoreCase("-")) {
            tvDescription.setText(description);
            if (hasReferenceImages) {
                RecyclerView rvRefrenceImages = findViewById(R.id.rvRefrenceImages);
                rvRefrenceImages.setVisibility(View.VISIBLE);
                rvRefrenceImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                rvRefrenceImages.setAdapter(new RefrenceImagesAdapter(TaskDetailsActivity.this,
                        currentTask.getFields().getRef_images()));
            }
        } else {
            findViewById(R.id.rlDescription).setVisibility(View.GONE);
        }

        // Notes, barcodes and images are rebuilt before setAppOptionalFields because it decides
        // which sections to show from the number of rows they produce.
        setContactDetailsVisibility();
        setNotesAndBarCodes();
        setImages();
        showCustomFields();
        setAppOptionalFields();
        showSignature();
        updateMap();
        manageActionButtonsVisibility();
        setImages();
        // Loading widgets and the negative-action overlay are cleared so a re-render after a
        // status change or a failed request starts from idle controls.
        Utils.setVisibility(View.GONE, progressBar, btnNegativeAction, vOverlay, tvLoadingText);
        tvPositiveAction.setText(currentTask.getNextPositiveStatusText());
        btnNegativeAction.setText(currentTask.getNextNegativeStatusText());
        tvPositiveSlider.setText(currentTask.getNextPositiveStatusText());
        tvNegativeSlider.setText(currentTask.getNextNegativeStatusText());
        // The more-options button, slider thumb, padding and start position are set by whether a
        // negative action is offered for the current status.
        manageNegativeButtonsVisibility(rlMoreOptions);

        // One second after rendering, the negative-action preview opens unless it was already
        // shown; the ticks do nothing.
        new CountDownTimer(1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!previewSeen) {
                    showNegativeButton();
                }
            }
        }.start();
        setImages();
        // Completed tasks lose the navigation button and the tap-to-navigate on the address.
        findViewById(R.id.rlNavigation).setVisibility(currentTask.isCompleted() ? View.GONE : View.VISIBLE);
        findViewById(iAddress).setEnabled(!currentTask.isCompleted());
    }

    /**
     * Chooses between the plain positive button, the slider, or neither. A next positive status
     * value of -1 hides both, so no further step is offered.
     */
    private void manageActionButtonsVisibility() {
        if (currentTask.getNextPositiveStatus().value == -1) {
            Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider);
        } else if (currentTask.hasSliders()) {
            layoutSlider.setVisibility(View.VISIBLE);
            layoutActionButtons.setVisibility(View.GONE);
            rlPositiveAction.setVisibility(View.GONE);
            resetSliders();
        } else {
            rlPositiveAction.setVisibility(View.VISIBLE);
            layoutSlider.setVisibility(View.GONE);
            layoutActionButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the notes, barcode, image and signature sections while the task is in progress, and
     * for completed tasks only when the section has content. For example a completed task with
     * notes enabled but no note rows gets no notes section.
     */
    private void setAppOptionalFields() {
        boolean showNotes = currentTask.hasNotes() && (currentTask.isInProgress() || (currentTask.isCompleted() && llNotes.getChildCount() > 0));
        boolean showBarcode = currentTask.hasBarcode() && (currentTask.isInProgress() || (currentTask.isCompleted() && llBarcode.getChildCount() > 0));
        boolean showImages = currentTask.hasImages() && (currentTask.isInProgress() || (currentTask.isCompleted() && addImageItems.size() > 0));
        // Because && binds tighter than ||, this reads like the lines above: in progress, or
        // completed with a signature id.
        boolean showSignature = currentTask.hasSignature() && (currentTask.isInProgress() || (currentTask.isCompleted()) && signatureInsertedId != null);
        boolean showInvoice = currentTask.isSuccessful() && currentTask.hasInvoice(this);

        if (showInvoice) {
            findViewById(R.id.layoutInvoice).setVisibility(View.VISIBLE);
        }
        if (showNotes) {
            // The "required" tag appears only while in progress, with no rows yet, and when the
            // optional field is mandatory.
            tvNotesRequired.setVisibility(currentTask.isInProgress() && llNotes.getChildCount() == 0 &&
                    currentTask.getAppOptionalField("notes").isMandatory() ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutNotes).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
        }

        if (showBarcode) {
            tvBarCodesRequired.setVisibility(currentTask.isInProgress() && llBarcode.getChildCount() == 0 &&
                    currentTask.getAppOptionalField("barcode").isMandatory() ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
        }
        if (showImages) {
            tvImagesRequired.setVisibility(currentTask.isInProgress() && addImageItems.isEmpty() &&
                    currentTask.getAppOptionalField("images").isMandatory() ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutImages).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutImages).setVisibility(View.GONE);
        }
        if (showSignature) {
            tvSignatureRequired.setVisibility(currentTask.isInProgress() && signatureInsertedId == null &&
                    currentTask.getAppOptionalField("signature").isMandatory() ? View.VISIBLE : View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }

        // Completed tasks never show required tags, whatever the checks above decided.
        if (currentTask.isCompleted()) {
            tvNotesRequired.setVisibility(View.GONE);
            tvBarCodesRequired.setVisibility(View.GONE);
            tvImagesRequired.setVisibility(View.GONE);
            tvSignatureRequired.setVisibility(View.GONE);
        }

        // The add buttons follow isEditable, and the signature image is enabled only when the task
        // is not editable.
        boolean isEditable = currentTask.isEditable();
        rlAddImages.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlAddNotes.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlAddSignature.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlBarCode.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        imgSignature.setEnabled(!isEditable);
        // Before the task is editable, tasks that are accepted, assigned or acknowledged, or
        // started with ARRIVED as the next step, hide all four sections regardless of the checks
        // above.
        if (!isEditable && (currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED
                || (currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED
                || currentTask.getTaskStatus() == Constants.TaskStatus.ACKNOWLEDGED))) {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
            findViewById(R.id.layoutImages).setVisibility(View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }
        if (!isEditable && currentTask.getTaskStatus() == Constants.TaskStatus.STARTED
                && currentTask.getNextPositiveStatus() == Constants.TaskStatus.ARRIVED) {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
            findViewById(R.id.layoutImages).setVisibility(View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }
    }

    /**
     * Decides which contact buttons show. Only accepted, started and arrived tasks are active;
     * every button is hidden otherwise.
     */
    private void setContactDetailsVisibility() {
        boolean isActiveTask = currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED ||
                currentTask.getTaskStatus() == Constants.TaskStatus.STARTED ||
                currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED;

        // A call is possible with a phone number, or through masking when there is none
        boolean showCall = isActiveTask && (!Utils.isEmpty(currentTask.getPhoneNumber()) || currentTask.hasMasking());

        rlCall.setVisibility(showCall ? View.VISIBLE : View.GONE);
        // Messaging shows either for in-app chat, when the fleet has chat enabled and the task's
        // creator type is 4, or for plain messaging when there is no masking and a call is
        // possible.
        rlMessage.setVisibility((isActiveTask && ((getFleetInfo() != null && getFleetInfo().isFuguChatEnable() && currentTask.getCreated_by() == 4)
                || !currentTask.hasMasking() && showCall)) ?
                View.VISIBLE : View.GONE);

        // Both buttons are enabled or disabled together by showCall, so the chat button is
        // disabled whenever a call is not possible.
        rlCall.setEnabled(showCall);
        rlMessage.setEnabled(showCall);

        // Video calls need an active task, fleet info with video calls enabled and creator type 4.
        rlVideoCall.setVisibility((!isActiveTask || getFleetInfo() == null || !getFleetInfo().isVideoCallEnabled() || currentTask.getCreated_by() != 4) ?
                View.GONE : View.VISIBLE);
    }

    /**
     * Briefly opens the negative-action overlay as a hint, at most ten times across app runs,
     * counted in the "cancel_count" preference. For example a stored count of 9 shows it and saves
     * 10, after which it never shows again.
     */
    private void showNegativeButton() {
        if (rlMoreOptions.getVisibility() != View.VISIBLE) {
            return;
        }

        if (Prefs.with(TaskDetailsActivity.this).getInt("cancel_count", 0) < 10) {
            manageNegativeActionUI();
            previewSeen = true;
            int currentCount = Prefs.with(TaskDetailsActivity.this).getInt("cancel_count", 0);
            Prefs.with(TaskDetailsActivity.this).save("cancel_count", currentCount + 1);
            Log.e("CurrentCount", "" + currentCount);
            // After 1.5 seconds the overlay closes again, unless the user already closed it, which
            // would leave vOverlay hidden.
            new CountDownTimer(1500, 100) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (vOverlay.getVisibility() == View.VISIBLE)
                        manageNegativeActionUI();
                }
            }.start();
        }
    }

    /**
     * Sets the negative control and the slider start. When a negative action exists, the slider
     * starts in the middle at 50 with a two-way thumb, so sliding left triggers the negative
     * action; when none exists, it starts at 5 with a positive-only thumb and text centred.
     */
    private void manageNegativeButtonsVisibility(View rlAction) {
        // Assigned tasks offer the negative action only when isDecline is true.
        if (currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED) {
            rlAction.setVisibility(currentTask.isDecline() ? View.VISIBLE : View.GONE);
            slider.setProgress(currentTask.isDecline() ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, currentTask.isDecline() ? R.mipmap.start_ride : R.drawable.ic_only_positive_thumb));
            tvPositiveSlider.setPadding(0, 0, currentTask.isDecline() ? Utils.dpToPx(this, 40) : 0, 0);
            tvPositiveSlider.setGravity(currentTask.isDecline() ? Gravity.END | Gravity.CENTER_VERTICAL :
                    Gravity.CENTER);
            rlShimmerSlider.setPadding(0, 0, 0, 0);
        } else {
            // Editable tasks hide the negative control when isFailedOption is true; the 33 dp left
            // padding moves the shimmer past the positive-only thumb.
            if (currentTask.isEditable()) {
                rlAction.setVisibility(currentTask.isFailedOption() ? View.GONE : View.VISIBLE);
                slider.setProgress(currentTask.isFailedOption() ? 5 : 50);
                slider.setThumb(ContextCompat.getDrawable(this, currentTask.isFailedOption() ?
                        R.drawable.ic_only_positive_thumb : R.mipmap.start_ride));
                tvPositiveSlider.setPadding(0, 0, currentTask.isFailedOption() ? 0 :
                        Utils.dpToPx(this, 40), 0);
                tvPositiveSlider.setGravity(currentTask.isFailedOption() ? Gravity.CENTER :
                        Gravity.END | Gravity.CENTER_VERTICAL);
                rlShimmerSlider.setPadding(Utils.dpToPx(this, currentTask.isFailedOption() ? 33 : 0), 0, 0, 0);
            } else if (currentTask.isCompleted()) {
                rlAction.setVisibility(View.GONE);
            } else {
                // Other statuses follow isCancelOption in the same way editable tasks follow
                // isFailedOption.
                rlShimmerSlider.setPadding(Utils.dpToPx(TaskDetailsActivity.this, currentTask.isCancelOption() ? 33 : 0), 0, 0, 0);
                rlAction.setVisibility(currentTask.isCancelOption() ? View.GONE : View.VISIBLE);
                slider.setProgress(currentTask.isCancelOption() ? 5 : 50);
                slider.setThumb(ContextCompat.getDrawable(this, currentTask.isCancelOption() ?
                        R.drawable.ic_only_positive_thumb : R.mipmap.start_ride));
                tvPositiveSlider.setPadding(0, 0, currentTask.isCancelOption() ? 0 :
                        Utils.dpToPx(this, 40), 0);
                tvPositiveSlider.setGravity(currentTask.isCancelOption() ? Gravity.CENTER :
                        Gravity.END | Gravity.CENTER_VERTICAL);
            }
        }
    }

    /**
     * Rebuilds the custom field views. Each field's data type picks the view class, and fields the
     * task marks as hidden are skipped.
     */
    private void showCustomFields() {
        llCustomFields.removeAllViews();
        if (!currentTask.hasCustomFields()) {
            return;
        }
        for (CustomField customField : currentTask.getFields().getCustom_field()) {
            Log.e(TAG, customField.toString());
            // Fields labelled Service_Cost or Task_Details get app side "2" before isShow is
            // checked, which can change whether they are shown.
            if (customField.getLabel().equalsIgnoreCase("Service_Cost")) {
                customField.setAppSide("2");
            }
            if (customField.getLabel().equalsIgnoreCase("Task_Details")) {
                customField.setAppSide("2");
            }

            if (customField.isShow()) {
                View view = null;
                switch (customField.getData_type()) {
                    case "Date":
                    case "Date-Today":
                    case "Date-Future":
                    case "Date-Past":
                    case "Date-Time":
                    case "Datetime-Future":
                    case "Datetime-Past":
                        view = new CustomFieldCalendarView(TaskDetailsActivity.this).render(customField);
                        break;
                    case "Dropdown":
                        view = new CustomFieldDropDownView(TaskDetailsActivity.this).render(customField);
                        break;
                    case "Image":
                        view = new CustomFieldImageView(TaskDetailsActivity.this).render(customField);
                        break;
                    case "Checkbox":
                        view = new CustomFieldCheckBox(TaskDetailsActivity.this).render(customField);
                        break;
                    case "Checklist":
                    case "Table":
                        view = new CustomFieldCheckList(TaskDetailsActivity.this).render(customField);
                        break;
                    case "Telephone":
                    case "Text":
                    case "Number":
                    case "Email":
                    case "URL":
                    case "Barcode":
                        // A text-type Service_Cost field also gets required "2" before its view is
                        // built.
                        if (customField.getLabel().equals("Service_Cost")) {
                            customField.setRequired("2");
                        }
                        view = new CustomFieldTextView(TaskDetailsActivity.this).render(customField);
                        break;
                    case "Audio":
                        view = new CustomFieldAudioView(TaskDetailsActivity.this).render(customField);
                        break;
                    case "Document":
                        view = new CustomFieldDocumentView(TaskDetailsActivity.this).render(customField);
                        break;
                    // Unknown data types add no view and have their required value set to "0".
                    default:
                        customField.setRequired("0");
                }
                if (view != null) {
                    llCustomFields.addView(view);
                }
            }
        }
    }

    /**
     * Reacts to the sheet's state. While it moves, the floating buttons hide; expanded closes the
     * signature pad; collapsed shows the map tools and sets the peek height by whether action
     * controls exist.
     */
    private void setUIonStateChange(int newState) {
        switch (newState) {
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_SETTLING:
                fabNavigation.hide();
                fabCurrentLocation.hide();
                // Hides the minimized address only when the drag started from the collapsed state.
                if (!isExpanded) {
                    rlAddressMinimized.setVisibility(View.GONE);
                }
                break;
            case BottomSheetBehavior.STATE_EXPANDED: {
                // Expanding while the signature pad is open closes the pad and brings the map
                // back, and the action controls are shown again because openSignaturePad hid them.
                if (vSignatureView.getVisibility() == View.VISIBLE) {
                    vSignatureView.setVisibility(View.GONE);
                    layoutMap.setVisibility(View.VISIBLE);
                }
                manageActionButtonsVisibility();
                fabNavigation.hide();
                fabCurrentLocation.hide();
                rlAddressMinimized.setVisibility(View.GONE);
                isExpanded = true;
            }
            break;
            case BottomSheetBehavior.STATE_COLLAPSED: {
                // The route, marker and camera fit are built the first time the sheet collapses,
                // when the map becomes visible, and never again.
                if (!isSetTaskLocation) {
                    isSetTaskLocation = true;
                    setTaskLocation();
                }
                Utils.hideSoftKeyboard(this);
                // With the signature pad open, the peek drops to 30 dp so the pad gets almost the
                // whole screen, and the map buttons stay hidden.
                if (vSignatureView.getVisibility() == View.VISIBLE) {
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
                    fabNavigation.hide();
                    fabCurrentLocation.hide();
                } else {
                    rlAddressMinimized.setVisibility(View.VISIBLE);
                    int status = currentTask.getNextPositiveStatus().value;

                    //<------ FAB Nav Layout Params ------>
                    CoordinatorLayout.LayoutParams linearParams =
                            (CoordinatorLayout.LayoutParams) fabNavigation.getLayoutParams();
                    // A next status value of -1 means no action controls, so every offset shrinks
                    // by 70 dp: the navigation button sits 72 dp up instead of 142, the location
                    // button 110 instead of 180 and the peek is 100 instead of 170.
                    linearParams.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, status == -1 ? 72 : 142));
                    fabNavigation.setLayoutParams(linearParams);

                    //<------ FAB Current Layout Params ------>
                    CoordinatorLayout.LayoutParams linearParamsCurrent =
                            (CoordinatorLayout.LayoutParams) fabCurrentLocation.getLayoutParams();
                    linearParamsCurrent.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, status == -1 ? 110 : 180));
                    fabCurrentLocation.setLayoutParams(linearParamsCurrent);

                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, status == -1 ? 100 : 170));
                    // The navigation button appears only for unfinished tasks; the
                    // current-location button always appears.
                    if (!currentTask.isCompleted()) {
                        fabNavigation.show();
                    }
                    fabCurrentLocation.show();
                }
                isExpanded = false;
            }
            break;
        }
    }

    /**
     * Rebuilds the image rows from history, keeping only "image_added" entries, then refreshes the
     * strip. The list object is reused so the adapter keeps pointing at it.
     */
    public void setImages() {
        if (currentTask == null) {
            return;
        }
        ArrayList<TaskHistory> history = currentTask.getTask_history();
        if (addImageItems == null) {
            addImageItems = new ArrayList<>();
        }
        addImageItems.clear();
        for (int i = 0; i < history.size(); i++) {
            switch (history.get(i).getType()) {
                case "image_added":
                    addImageItems.add(new AddImageItem(history.get(i)));
                    break;
            }
        }
        showImages();
    }

    /**
     * Recreates the note and barcode rows from history, one row per added or updated entry, in
     * history order.
     */
    public void setNotesAndBarCodes() {
        ArrayList<TaskHistory> history = currentTask.getTask_history();
        llBarcode.removeAllViews();
        llNotes.removeAllViews();
        for (int i = 0; i < history.size(); i++) {
            switch (history.get(i).getType()) {
                case "text_added":
                case "text_updated":
                    addNote(new AddNoteItem(history.get(i)));
                    break;

                case "barcode_added":
                case "barcode_updated":
                    addBarcode(new AddBarcodeItem(history.get(i)), false);
                    break;
            }
        }
    }

    /**
     * Walks history from the newest entry back and stops at the first signature entry, so the
     * latest signature is the one shown and its id becomes signatureInsertedId; with no such entry
     * the id is left as it was.
     */
    public void showSignature() {
        ArrayList<TaskHistory> history = currentTask.getTask_history();
        for (int i = history.size() - 1; i >= 0; i--) {
            TaskHistory taskHistory = history.get(i);
            if (taskHistory.getType().equals("signature_image_added") || taskHistory.getType().equals("signature_image_updated")) {
                signatureInsertedId = taskHistory.getId();
                String signatureImage = taskHistory.getDescription();
                showSignature(signatureImage);
                break;
            }
        }
    }

    /**
     * Shows the image strip only when the status allows uploads: arrived, successful, failed, or
     * started when there is no arrive step.
     */
    private void showImages() {
        if (!currentTask.hasImages()) {
            return;
        }

        if (addImageItems.size() > 0) {
            Constants.TaskStatus status = currentTask.getTaskStatus();
            boolean isAllowedToUploadImage =
                    status == Constants.TaskStatus.ARRIVED || status == Constants.TaskStatus.SUCCESSFUL ||
                            status == Constants.TaskStatus.FAILED ||
                            (status == Constants.TaskStatus.STARTED && !currentTask.hasArriveOption());
            Utils.setVisibility(isAllowedToUploadImage ? View.VISIBLE : View.GONE, llImages);
            // The adapter is created once and later only notified, since it holds the same
            // addImageItems list.
            if (addImagesAdapter == null) {
                rvAddedImages.setAdapter(addImagesAdapter = new AddedImagesAdapter(this, addImageItems));
            } else {
                addImagesAdapter.notifyDataSetChanged();
            }
        } else {
            llImages.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the map and applies style and location settings now that it exists; earlier updateMap
     * calls had nothing to act on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        updateMap();
    }

    /**
     * Applies the saved map style: style 1 uses the dark map with white header art and text,
     * anything else uses the default map with black header art.
     */
    private void updateMap() {
        if (googleMap != null) {
            if (appManager.getMapStyleApp(this) == 1) {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black));
                vTopColor.setBackgroundResource(R.drawable.white_gradient);
                imgGoBack.setImageResource(R.drawable.ic_go_back_white);
                tvTaskId.setTextColor(ContextCompat.getColor(this, R.color.white));
                imgArrowRelatedTask.setImageResource(R.drawable.ic_small_right_arrow_white);
                tvRelatedTasks.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                googleMap.setMapStyle(null);
                vTopColor.setBackgroundResource(R.drawable.black_gradient);
                imgGoBack.setImageResource(R.drawable.ic_go_back_black);
                tvRelatedTasks.setTextColor(ContextCompat.getColor(this, R.color.black));
                imgArrowRelatedTask.setImageResource(R.drawable.ic_small_right_arrow_black);
                tvTaskId.setTextColor(ContextCompat.getColor(this, R.color.black));
            }
            googleMap.getUiSettings().setCompassEnabled(false);
            // The my-location dot and traffic layer are turned on only with fine or coarse
            // location permission; the built-in location button stays off because the activity has
            // its own.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.setTrafficEnabled(getAppManager().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));
            }
        }
    }

    /**
     * Starts a background route request from the last known location to the task and adds the task
     * marker; when the route arrives GetRouteTask fits the camera. A task without coordinates just
     * centres the camera on the driver.
     */
    private void setTaskLocation() {
        LatLng currentLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        try {
            if (currentTask.getLatLng() != null) {
                LatLng taskLocation = currentTask.getLatLng();
                new GetRouteTask(currentLatLng, taskLocation).execute();

                MarkerOptions options = new MarkerOptions()
                        .position(currentTask.getLatLng())
                        .title(currentTask.getJob_id())
                        .snippet(currentTask.getJobAddress())
                        .icon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
                googleMap.addMarker(options);
                // The my-location layer is turned on only when checkLocationPermissions returns
                // true; a SecurityException from it is logged.
                if (checkLocationPermissions()) {
                    try {
                        googleMap.setMyLocationEnabled(true);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                moveToCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requests both location permissions through AppManager with an explanation text and request
     * code 1.
     */
    private boolean checkLocationPermissions() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        return getAppManager().askUserToGrantPermission(this, permissions,
                getString(R.string.please_grant_permission_location_text), 1);
    }

    /**
     * Moves the camera. With useCurrentBounds the view fits both the driver and the task;
     * otherwise it centres on the task.
     */
    private void moveMapCameraPosition(boolean useCurrentBounds) {
        if (googleMap != null) {
            CameraUpdate cu;
            if (useCurrentBounds) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                LatLng curLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
                builder.include(curLatLng);
                builder.include(currentTask.getLatLng());
                LatLngBounds bounds = builder.build();
                try {
                    // The bounds fit uses 100 dp padding. The first fit animates and then scrolls
                    // up 40 dp, and sets noZoom so later fits jump instead of animating.
                    cu = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 100));
                    if (noZoom) {
                        googleMap.moveCamera(cu);
                    } else {
                        googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {

                                //<---- Camera Up Scroll by 40dp ---->
                                CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(0f, Utils.dpToPx(TaskDetailsActivity.this, 40.0f));
                                googleMap.animateCamera(cameraUpdate);
                                noZoom = true;
                            }

                            @Override
                            public void onCancel() {
                                Log.v(TAG, "onCancel Pressed");
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Retry with a smaller padding
                    cu = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 50));
                    if (noZoom) {
                        googleMap.moveCamera(cu);
                    } else {
                        try {
                            googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    //<---- Camera Up Scroll by 40dp ---->
                                    CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(0f, Utils.dpToPx(TaskDetailsActivity.this, 40.0f));
                                    googleMap.animateCamera(cameraUpdate);
                                }

                                @Override
                                public void onCancel() {
                                    Log.v(TAG, "onCancel Pressed");
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            } else {
                // Centres on the task with a tilted camera, then scrolls by half the sheet's
                // height plus 20 dp so the marker sits above the sheet. For example an 1800 px
                // sheet with 20 dp equal to 40 px scrolls 940 px.
                LatLng latLng = currentTask.getLatLng();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(Utils.dpToPx(this, 13))
                        .tilt(41.25f)
                        .build();

                if (noZoom) {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(0f, frameBottomSheet.getHeight() / 2 + Utils.dpToPx(this, 20));
                    googleMap.animateCamera(cameraUpdate);
                } else {
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(0f, frameBottomSheet.getHeight() / 2 + Utils.dpToPx(TaskDetailsActivity.this, 20));
                            googleMap.animateCamera(cameraUpdate);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            }
        }
    }

    /**
     * The system back key uses the animated exit; performBackAction closes an open signature pad
     * first instead of leaving.
     */
    @Override
    public void onBackPressed() {
        performBackAction(true);
    }

    /**
     * Dispatches taps by view id to the matching action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iAddNotes:
                // Adds an empty note row at the top; addNote refuses when the first row is still
                // empty or editable.
                Utils.showSoftKeyboard(this);
                addNote(new AddNoteItem(""));
                break;

            case iAddImages:
                selectImage();
                break;

            case iAddBarcode:
                // Adds an empty barcode row and opens the keyboard on it, subject to the same
                // check in addBarcode.
                addBarcode(new AddBarcodeItem(""), true);
                break;

            case iAddSignature:
            case R.id.rlSignatureImage:
                openSignaturePad();
                break;

            case R.id.tvReset:
                // Resetting re-enables the pad, which openSignaturePad disabled while showing an
                // existing signature.
                clearSignaturePad();
                spSignaturePad.setEnabled(true);
                break;

            case iSendSignature:
                verifyAndSendUserSignature();
                break;

            case iBackToSignature:
            case iCancelSignature:
                hideSignatureView();
                break;

            case R.id.rlSlide:
                // Toggles the sheet: any state other than expanded expands it, expanded collapses
                // it.
                mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED
                        ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                break;

            case iViewEarnings:
                openEarningsActivity(false, null);
                break;

            case iViewInvoice:
                showInvoice(true, null);
                break;

            case iBack:
                // When this screen was opened for a result from TaskEarningDetailsActivity it
                // finishes without the shared transition.
                if (getCallingActivity() != null && getCallingActivity()
                        .getClassName()
                        .equalsIgnoreCase(TaskEarningDetailsActivity.class.getName())) {
                    performBackAction(false);
                } else {
                    performBackAction(true);
                }
                break;

            case iPositiveAction:
                resolveAction(true);
                break;

            case iAddress:
            case R.id.fabNavigation:
                // Navigation needs task coordinates; without them a snackbar reports that no
                // location was found.
                if (currentTask != null && currentTask.getLatLng() != null) {
                    Utils.openNavigationApp(this, currentTask.getLatLng());
                } else {
                    Utils.snackBar(this, getString(R.string.no_location_found), 0);
                }
                break;

            case iNegativeAction:
                resolveAction(false);
                break;

            case R.id.rlMoreOptions:
            case R.id.vOverlay:
                manageNegativeActionUI();
                break;

            case iRelatedTasks:
                // The sheet collapses while the related task loads; renderRelatedTask expands it
                // again after 300 ms.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                renderRelatedTask();
                break;

            case R.id.fabCurrentLocation:
                moveToCurrentPosition();
                break;

            case R.id.rlCall:
                // A masked call goes through the server, which calls both parties; otherwise the
                // dialer opens with the task's phone number.
                if (currentTask.hasMasking()) {
                    getAppManager().logFirebaseEvent("task_detail_masking_call");
                    callMe();
                } else if (!currentTask.getPhoneNumber().isEmpty()) {
                    Utils.openCallDialer(this, currentTask.getPhoneNumber());
                    getAppManager().logFirebaseEvent("task_detail_view_call");
                }
                break;

            case R.id.rlMessage:
                // In-app chat uses the same condition as in setContactDetailsVisibility; the
                // conversation is keyed by job id, a "driver" id from the fleet and a "cust" id
                // from the order, with two tags.
                if (getFleetInfo() != null && getFleetInfo().isFuguChatEnable() && currentTask.getCreated_by() == 4) {
                    ArrayList<String> tags = new ArrayList<>();
                    tags.add("Customer Support");
                    tags.add("Obvalin");
                    FuguConfig.getInstance().showPeerChat(currentTask.getJob_id(), "driver" + Utils.toInt(getFleetInfo().getFleet_id()),
                            "cust" + currentTask.getOrder_id(),
                            currentTask.getJob_id(),
                            tags);
                } else {
                    Utils.openMessagingApplication(this, currentTask.getPhoneNumber());
                    getAppManager().logFirebaseEvent("task_defFtail_view_message");
                }
                break;

            case R.id.rlVideoCall:
                // Video calls need a connection; permissions are checked before the call screen
                // opens.
                if (NetworkUtils.isDeviceOnline(this)) {
                    requestPermissions();
                } else {
                    new AlertDialog.Builder(this).message(getString(R.string.error_no_internet_for_video_call)).build().show();
                }
                break;
        }
    }

    /**
     * Opens the earnings detail screen with request code 535; onActivityResult takes the returned
     * task list and next task from it.
     */
    private void openEarningsActivity(boolean showRatingDialog, Task nextTask) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Task.class.getName(), currentTask);
        bundle.putString("show_details", "earning");
        bundle.putBoolean("change_rating", showRatingDialog);
        bundle.putParcelable(FleetInfo.class.getName(), getFleetInfo());
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        bundle.putParcelable("next_task", nextTask);
        bundle.putParcelableArrayList("parent_tasks_list", parentTasksList);
        Transition.transitForResult(this, TaskEarningDetailsActivity.class, 535, bundle);
    }

    /**
     * Moves to a related task. The current task is first copied into queuedTasks through a Gson
     * round trip, so later changes to currentTask do not alter the stored copy.
     */
    private void renderRelatedTask() {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(currentTask);
            Task taskModel = gson.fromJson(json, Task.class);
            queuedTasks.add(taskModel);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With more than two related tasks, the list entry for this job is replaced with
        // currentTask and the related list screen opens with code 531; its result replaces
        // currentTask.
        if (currentTask.getRelated_job_count() > 2) {
            for (Task task : parentTasksList) {
                if (task.getJob_id().equalsIgnoreCase(currentTask.getJob_id())) {
                    parentTasksList.set(parentTasksList.indexOf(task), currentTask);
                    break;
                }
            }
            Bundle extras = new Bundle();
            extras.putParcelable(Task.class.getName(), currentTask);
            extras.putBoolean("reload_related_task", reloadRelatedTask);
            extras.putParcelableArrayList("parent_tasks_list", parentTasksList);
            Transition.transitForResult(this, RelatedTaskActivity.class, 531, extras);
        } else {
            // With exactly two tasks and nothing marked stale, the other task in the pair becomes
            // current without a request; otherwise getRelatedTask fetches the partner from the
            // server.
            if (!reloadRelatedTask && parentTasksList.size() == 2) {
                for (Task task : parentTasksList) {
                    if (!task.getJob_id().equalsIgnoreCase(currentTask.getJob_id())) {
                        currentTask = task;
                        render();
                        break;
                    }
                }
            } else {
                getRelatedTask();
            }
        }
        // The sheet re-expands after 300 ms, after the collapse started by the tap.
        new CountDownTimer(300, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }.start();
    }

    /**
     * Returns "additional_delivery_details" when the task has a custom field with that label whose
     * data is not "-1", and an empty string otherwise, including when there are no custom fields.
     */
    private String getCurrentTaskCustomField() {
        String additionalDeliveryDetailLabel = "";
        ArrayList<CustomField> customFieldList = getCurrentTask().getFields().getCustom_field();
        if (customFieldList != null && customFieldList.size() > 0) {
            for (CustomField customField : customFieldList) {
                if (customField.getLabel().equals("additional_delivery_details")) {
                    if (customField.getData().equals("-1")) {
                        additionalDeliveryDetailLabel = "";
                    } else {
                        additionalDeliveryDetailLabel = customField.getLabel();
                    }
                    break;
                }
            }
        }
        return additionalDeliveryDetailLabel;
    }

    /**
     * Method to call to customers through the masking service
     */
    private void callMe() {
        // Shows the masked-call notice and asks the server to start the call; the response is not
        // used.
        showAlert(getString(R.string.mask_call_message));
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).makeMaskCall(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Shows a single-button message, closing any earlier one first.
     */
    private void showAlert(String message) {
        if (alertdialog != null) {
            alertdialog.dismiss();
        }
        alertdialog = new AlertDialog.Builder(this)
                .message(message)
                .button(R.string.ok_text)
                .listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int purpose, Bundle bundle) {

                    }
                })
                .build();
        alertdialog.show();
    }

    /**
     * Opens or closes the negative action by flipping the button and the overlay together, based
     * on whether the overlay is currently shown.
     */
    private void manageNegativeActionUI() {
        boolean isShowingNegativeButton = vOverlay.getVisibility() == View.VISIBLE;
        btnNegativeAction.setVisibility(isShowingNegativeButton ? View.GONE : View.VISIBLE);
        vOverlay.setVisibility(isShowingNegativeButton ? View.GONE : View.VISIBLE);
    }

    /**
     * Closes the signature pad, shows the map again and restores the expanded sheet with its 170
     * dp peek.
     */
    private void hideSignatureView() {
        layoutMap.setVisibility(View.VISIBLE);
        vSignatureView.setVisibility(View.GONE);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 170));
    }

    /**
     * Opens the signature pad. The peek drops to 30 dp and the sheet collapses so the pad has
     * room, and the positive controls hide.
     */
    private void openSignaturePad() {
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        Log.i("signatureBitmap", "==" + signatureBitmap);
        // An existing signature is shown read-only. Unfinished tasks get the reset option so it
        // can be redrawn; completed tasks only get the back option.
        if (signatureBitmap != null) {
            spSignaturePad.setSignatureBitmap(signatureBitmap);
            spSignaturePad.setEnabled(false);
            if (!currentTask.isCompleted()) {
                rlSaveReset.setVisibility(View.VISIBLE);
                tvBackSignature.setVisibility(View.GONE);
                rlUploadSignature.setVisibility(View.GONE);
            } else {
                rlSaveReset.setVisibility(View.GONE);
                tvBackSignature.setVisibility(View.VISIBLE);
                rlUploadSignature.setVisibility(View.GONE);
            }
        }

        rlPositiveAction.setVisibility(View.GONE);
        layoutSlider.setVisibility(View.GONE);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        vSignatureView.setVisibility(View.VISIBLE);
        layoutMap.setVisibility(View.GONE);
    }

    /**
     * Adds a note row. A new row is refused when the first note input is empty or still enabled,
     * which the view uses for an unsaved note, so only one unsaved note exists at a time.
     */
    private void addNote(AddNoteItem addNoteItem) {
        View view = new AddNotesView(this).render(addNoteItem);
        if (llNotes.getChildCount() > 0) {
            EditText etCustomFieldValue = llNotes.findViewById(R.id.etCustomFieldValue);
            if (etCustomFieldValue.getText().toString().isEmpty() || etCustomFieldValue.isEnabled()) {
                Utils.snackBar(TaskDetailsActivity.this, getString(R.string.please_enter_note_value), getWindow().getDecorView().findViewById(android.R.id.content), 2);
                Utils.hideSoftKeyboard(this);
                return;
            }
        }
        // Empty notes come from the add button and go first; notes from history are appended so
        // they keep history order.
        if (addNoteItem.getNote().isEmpty()) {
            llNotes.addView(view, 0);
        } else {
            llNotes.addView(view);
        }
    }

    /**
     * Adds a barcode row with the same rule as addNote, checking the first row's input; the
     * keyboard opens only for rows the user adds.
     */
    private void addBarcode(AddBarcodeItem addBarcodeItem, boolean showKeyboard) {
        View view = new AddBarcodeView(this).render(addBarcodeItem);
        if (llBarcode.getChildCount() > 0) {
            EditText etCustomFieldValue = llBarcode.getChildAt(0).findViewById(R.id.etCustomFieldValue);
            if (etCustomFieldValue.getText().toString().isEmpty() || etCustomFieldValue.isEnabled()) {
                Utils.snackBar(TaskDetailsActivity.this, getString(R.string.please_enter_barcode_value), getWindow().getDecorView().findViewById(android.R.id.content), 2);
                Utils.hideSoftKeyboard(this);
                return;
            }
        }
        if (addBarcodeItem.getNote().isEmpty()) {
            llBarcode.addView(view, 0);
        } else {
            llBarcode.addView(view);
        }

        if (showKeyboard) {
            Utils.showSoftKeyboard(this, view);
        }
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    /**
     * Replaces the task and repaints everything for it.
     */
    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
        render();
    }

    public void removeNotes(View view) {
        llNotes.removeView(view);
    }

    /**
     * Opens the image picker, with request code 514 for camera and 515 for gallery results handled
     * in onActivityResult.
     */
    public void selectImage() {
        if (imageUtils == null) {
            imageUtils = new ImageUtils(this);
        }
        imageUtils.pickImage(514, 515, 0);
    }

    /**
     * Handles permission answers. Code 72 belongs to the video call permission helper; the others
     * carry on the image action that was waiting: 2 camera, 4 gallery, 3 and 5 compress the chosen
     * image.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode);
        if (requestCode == 72) {
            OpenTokPermission.getInstance().OnRequestPermissionResult(this, requestCode, permissions, grantResults);
            return;
        }
        if (imageUtils == null) {
            imageUtils = new ImageUtils(TaskDetailsActivity.this);
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (imageUtils == null) {
                imageUtils = new ImageUtils(TaskDetailsActivity.this);
                imageUtils.setCameraRequestCode(512);
                imageUtils.setGalleryRequestCode(513);
            }
            switch (requestCode) {
                case 2:
                    imageUtils.startCamera();
                    break;

                case 4:
                    imageUtils.openGallery();
                    break;

                case 3:
                case 5:
                    compressAndSaveImageBitmap();
                    break;
            }
        } else {
            // Any denial, or an empty result, shows a snackbar and the waiting action is dropped.
            Utils.snackBar(TaskDetailsActivity.this, getString(R.string.permission_was_not_granted_text), getWindow().getDecorView().findViewById(android.R.id.content), 2);
        }
    }

    /**
     * Compresses the last picked image; with captions enabled the caption screen opens with code
     * 538, otherwise the image is uploaded with an empty caption.
     */
    public void compressAndSaveImageBitmap() {
        try {
            if (imageUtils == null) {
                imageUtils = new ImageUtils(this);
            }
            String filePath = imageUtils.compressImage();
            if (filePath == null) {
                Utils.snackBar(TaskDetailsActivity.this, getString(R.string.could_not_read_from_source_text), getWindow().getDecorView().findViewById(android.R.id.content), 0);
                return;
            }
            if (currentTask.hasImagesCaption()) {
                openAddCaptionsActivity(filePath, 538);
            } else {
                sendImageToServer(filePath, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(TaskDetailsActivity.this, getString(R.string.could_not_read_from_source_text), getWindow().getDecorView().findViewById(android.R.id.content), 2);
        }
    }

    /**
     * Opens the caption editor; the caption is required when the "images_caption" optional field
     * is mandatory.
     */
    public void openAddCaptionsActivity(String imageOrAudioPath, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putString("image", imageOrAudioPath);
        bundle.putBoolean("required", currentTask.getAppOptionalField("images_caption").isMandatory());
        Intent intent = new Intent(this, EditImageActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Adds an image row and a matching history entry straight away, then either saves offline or
     * uploads. The positions and the entry are captured now so the callbacks find the same row
     * and history entry later: only image entries leave the history, each with its row, so an
     * earlier one removed meanwhile moves both back by one.
     */
    public void sendImageToServer(String imagePath, String imageCaption) {
        addImageItems.add(new AddImageItem());
        final int position = addImageItems.size() - 1;
        addImageItems.get(position).setImage(imagePath);
        addImageItems.get(position).setCaptions(imageCaption);
        currentTask.getTask_history().add(addImageItems.get(position).toTaskHistory());
        final int historyPosition = currentTask.getTask_history().size() - 1;
        final TaskHistory imageHistory = currentTask.getTask_history().get(historyPosition);
        if (getAppManager().isCachingRequired(this)) {
            insertCfAndUpdateDb(position, historyPosition, imagePath, imageCaption);
        } else {
            // Marking the row UPLOADING makes isImageUploading block completing the task until the
            // upload ends.
            addImageItems.get(position).setEvent(Constants.ActionEvent.UPLOADING);
            MultipartParams multipartParams = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("type", "image_added")
                    .add("job_id", currentTask.getJob_id())
                    .add("extra_fields", imageCaption)
                    .addFile("image", new File(imagePath))
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();
            RestClient.getApiInterface(this).addTaskDetails(multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                    int historyRow = currentTask.getTask_history().indexOf(imageHistory);
                    int row = position - (historyPosition - historyRow);
                    // The server id replaces the row's id and the history entry is rebuilt so a
                    // later render keeps the uploaded image; related tasks are marked stale.
                    addImageItems.get(row).setId(pojo.getInsertedID());
                    addImageItems.get(row).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                    currentTask.getTask_history().set(historyRow, addImageItems.get(row).toTaskHistory());
                    addImagesAdapter.notifyDataSetChanged();
                    itemAdded("image_added");
                    reloadRelatedTask = true;
                    RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                }

                @Override
                public void failure(APIError error) {
                    try {
                        int historyRow = currentTask.getTask_history().indexOf(imageHistory);
                        int row = position - (historyPosition - historyRow);
                        // When the error status means caching should be used, the row is shown as
                        // uploaded and saved for later sync; otherwise the row and its history
                        // entry are removed and the required tag is rechecked.
                        if (getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())) {
                            addImageItems.get(row).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                            addImagesAdapter.notifyDataSetChanged();
                            insertCfAndUpdateDb(row, historyRow, imagePath, imageCaption);
                        } else {
                            Utils.snackBar(TaskDetailsActivity.this, getString(R.string.failed_to_upload_image), getWindow().getDecorView().findViewById(android.R.id.content), 2);
                            addImageItems.remove(row);
                            addImagesAdapter.notifyDataSetChanged();
                            itemAdded("image_deleted");
                            currentTask.getTask_history().remove(historyRow);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Saves an image for later upload. The row gets a millisecond timestamp as its id, the updated
     * history is written to the local task, and an image insert with an empty id is queued.
     */
    private void insertCfAndUpdateDb(int position, int historyPosition, String path, String imageCaption) {
        addImageItems.get(position).setId("" + System.currentTimeMillis());
        currentTask.getTask_history().set(historyPosition, addImageItems.get(position).toTaskHistory());
        RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, currentTask);
        RealmOperations.insertImage(TaskDetailsActivity.this, "", "image_added", currentTask.getJob_id(), path, "", imageCaption);
    }

    /**
     * Routes results from child screens by request code. Everything except code 527 is handled
     * only when the result is OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult");
        if (resultCode == Activity.RESULT_OK) {
            // Codes 517 and 521 return an edited custom field; the entry with the same label is
            // replaced, and the old entry's listener is moved across so the shown view reflects
            // the new value.
            if (requestCode == 517) {
                CustomField receivedField = data.getParcelableExtra(CustomField.class.getName());
                Log.e(TAG, "CustomField Received: " + receivedField.toString());
                ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
                for (int i = 0; i < customFields.size(); i++) {
                    CustomField customField = customFields.get(i);
                    if (customField.getLabel().equals(receivedField.getLabel())) {
                        try {
                            receivedField.setListener(customField.getListener());
                            receivedField.getListener().reflect(receivedField);
                            customFields.set(i, receivedField);
                            Log.e(TAG, "CustomField Changed");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            } else if (requestCode == 521) {
                CustomField receivedField = data.getParcelableExtra(CustomField.class.getName());
                Log.e(TAG, "CustomField Received: " + receivedField.toString());
                ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
                for (int i = 0; i < customFields.size(); i++) {
                    CustomField customField = customFields.get(i);
                    if (customField.getLabel().equals(receivedField.getLabel())) {
                        receivedField.setListener(customField.getListener());
                        receivedField.getListener().reflect(receivedField);
                        customFields.set(i, receivedField);
                        Log.e(TAG, "CustomField Changed");
                        break;
                    }
                }
            } else if (requestCode == 531) {
                // The related list screen returns the task to show.
                currentTask = data.getParcelableExtra(Task.class.getName());
                render();
            } else if (requestCode == 514) {
                compressAndSaveImageBitmap();
                getAppManager().logFirebaseEvent("task_detail_add_image_camera");
            } else if (requestCode == 515) {
                try {
                    if (imageUtils == null) {
                        imageUtils = new ImageUtils(TaskDetailsActivity.this);
                    }
                    // Gallery picks are first copied from the content URI into the file
                    // compressAndSaveImageBitmap reads.
                    imageUtils.copyFileFromUri(data.getData());
                    compressAndSaveImageBitmap();
                    getAppManager().logFirebaseEvent("task_detail_add_image_gallery");
                } catch (IOException e) {
                    e.printStackTrace();
                    Utils.snackBar(TaskDetailsActivity.this, getString(R.string.problem_in_fetching_image), 0);
                }
            } else if (requestCode == 538) {
                sendImageToServer(data.getStringExtra("image"), data.getStringExtra("captions"));
            } else if (requestCode == 512) {
                // Codes 512 and 513 are camera and gallery results for a custom image field, found
                // through customFieldImageViewPosition.
                CustomFieldImageView customFieldImageView = getCustomFieldImageView();
                if (customFieldImageView != null) {
                    customFieldImageView.compressAndSaveImageBitmap();
                }
            } else if (requestCode == 513) {
                CustomFieldImageView customFieldImageView = getCustomFieldImageView();
                if (customFieldImageView != null) {
                    try {
                        customFieldImageView.imageUtils.copyFileFromUri(data.getData());
                        customFieldImageView.compressAndSaveImageBitmap();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.snackBar(TaskDetailsActivity.this, getString(R.string.could_not_read_from_source_text) + " , " + getString(R.string.please_try_again_later), 0);
                    }
                }
            } else if (requestCode == 541) {
                // Code 541 returns a captioned image for the custom image field at the stored
                // position.
                getCustomFieldImageView().uploadCustomFieldImage(data.getStringExtra("image"), data.getStringExtra("captions"));
            } else if (requestCode == 546) {
                // Code 546 returns a document. Only PDF, CSV, Word, PowerPoint, Excel and plain
                // text MIME types are uploaded; anything else, or a path without a MIME type, gets
                // an alert.
                String documentPath = Utils.getFilePath(this, data.getData());
                if (documentPath != null && !documentPath.isEmpty() && Utils.getMimeType(documentPath) != null) {
                    if (Utils.getMimeType(documentPath).equals("application/pdf") || Utils.getMimeType(documentPath).equals("text/csv") ||
                            Utils.getMimeType(documentPath).equals("text/comma-separated-values") ||
                            Utils.getMimeType(documentPath).equals("application/msword") ||
                            Utils.getMimeType(documentPath).equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                            Utils.getMimeType(documentPath).equals("application/vnd.ms-powerpoint") ||
                            Utils.getMimeType(documentPath).equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
                            Utils.getMimeType(documentPath).equals("application/vnd.ms-excel") ||
                            Utils.getMimeType(documentPath).equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                            Utils.getMimeType(documentPath).equals("text/plain")) {
                        getCustomFieldDocumentView().uploadCustomFieldDocument(documentPath, data.getStringExtra("captions"));
                    } else {
                        new AlertDialog.Builder(this).message(getString(R.string.unsupported_documented_added)).button(R.string.ok_text)
                                .listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(int purpose, Bundle bundle) {

                                    }
                                }).build().show();
                    }

                } else {
                    new AlertDialog.Builder(this).message(getString(R.string.unsupported_documented_added)).button(R.string.ok_text)
                            .listener(new AlertDialog.Listener() {
                                @Override
                                public void performPostAlertAction(int purpose, Bundle bundle) {

                                }
                            }).build().show();

                }

            } else if (requestCode == 533) {
                // Codes 533 (invoice) and 535 (earnings) continue the completion flow: open the
                // next task if one came back, leave if the fleet works in active-task mode, or
                // repaint this task.
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    Task nextTask = bundle.getParcelable("next_task");
                    if (nextTask != null) {
                        openNextJob(nextTask);
                    } else if (getFleetInfo() != null && getFleetInfo().isActiveTask()) {
                        performBackAction(false);
                    } else {
                        render();
                    }
                }
            } else if (requestCode == 535) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    parentTasksList = bundle.getParcelableArrayList("parent_tasks_list");
                    Task nextTask = bundle.getParcelable("next_task");
                    if (nextTask != null) {
                        openNextJob(nextTask);
                    } else if (getFleetInfo() != null && getFleetInfo().isActiveTask()) {
                        performBackAction(false);
                    } else {
                        render();
                    }
                }
            } else {
                // Barcode scanner result
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanningResult != null) {
                    if (scanningResult.getContents() != null) {
                        switch (barcodeRequestCode) {
                            case 523:
                                addBarcode(scanningResult.getContents());
                                break;
                            case 525:
                                CustomFieldTextView customFieldTextView = getCustomFieldBarcode();
                                if (customFieldTextView != null) {
                                    customFieldTextView.addBarcode(scanningResult.getContents());
                                }
                                break;
                        }
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if (requestCode == 527) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Settings.canDrawOverlays(TaskDetailsActivity.this);
            }
        }
    }

    /**
     * Replaces the barcode row that started the scan with a row holding the scanned value at the
     * same index, then hands the value to the new view's addNote.
     */
    private void addBarcode(String barcode) {
        llBarcode.removeViewAt(appOtionalFieldBarCodePosition);
        AddBarcodeView addBarcodeView = new AddBarcodeView(this);
        AddBarcodeItem item = new AddBarcodeItem(barcode);
        View view = addBarcodeView.render(item);
        llBarcode.addView(view, appOtionalFieldBarCodePosition);
        addBarcodeView.addNote(item);
    }

    public void removeBarcode(View view) {
        llBarcode.removeView(view);
    }

    /**
     * Starts a scan with rotation allowed; the result comes back through onActivityResult.
     */
    public void openScanner() {
        getAppManager().logFirebaseEvent("barcode_add_scan");
        IntentIntegrator intentIntegrator = new IntentIntegrator(TaskDetailsActivity.this);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.initiateScan();
    }

    /**
     * Set by a barcode view before scanning, to choose where the result goes.
     */
    public void setBarcodeRequestCode(int requestCode) {
        barcodeRequestCode = requestCode;
    }


    /**
     * Records which barcode row started a scan so the result replaces that row.
     */
    public void setBarcodeView(View view) {
        appOtionalFieldBarCodePosition = llBarcode.indexOfChild(view);
    }

    @Override
    public void onSigned() {

    }

    @Override
    public void onClear() {

    }

    /**
     * Once drawing starts, save, reset and upload show and back hides.
     */
    @Override
    public void onStartSigning() {
        tvBackSignature.setVisibility(View.GONE);
        rlSaveReset.setVisibility(View.VISIBLE);
        rlUploadSignature.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the pad and goes back to showing the back option; any error, even an Error, becomes a
     * snackbar.
     */
    private void clearSignaturePad() {
        try {
            getAppManager().logFirebaseEvent("signature_reset");
            spSignaturePad.clear();
            rlSaveReset.setVisibility(View.GONE);
            tvBackSignature.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            t.printStackTrace();
            Utils.snackBar(TaskDetailsActivity.this, getString(R.string.an_error_occured_while_clearing_signature), rlSaveReset, 2);
        }
    }

    /**
     * Writes the pad to the PNG file, then updates the signature when a non-empty id exists, or
     * adds a new one otherwise, so an offline-saved signature with an empty id is added again.
     */
    private void verifyAndSendUserSignature() {
        getAppManager().logFirebaseEvent("signature_done");
        try {
            saveUserSignature();
        } catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
            Utils.snackBar(TaskDetailsActivity.this, getString(R.string.unable_to_capture_signature), 0);
            return;
        }
        if (signatureInsertedId != null && !signatureInsertedId.equalsIgnoreCase("")) {
            updateUserSignature();
        } else {
            sendUserSignature();
        }
    }

    /**
     * Replaces the existing signature. With caching required, a new history entry and a pending
     * update are stored locally; otherwise the image shows a placeholder, the pad closes and
     * tapping is disabled until the upload answers.
     */
    private void updateUserSignature() {
        if (getAppManager().isCachingRequired(this)) {
            updateSignature(signatureInsertedId + "");
            RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, currentTask);
            RealmOperations.updateSignature(TaskDetailsActivity.this, "signature_image_updated",
                    currentTask.getJob_id(), acknowledgementImage.getAbsolutePath(), signatureInsertedId);
        } else {
            imgSignature.setBackground(ContextCompat.getDrawable(TaskDetailsActivity.this, R.mipmap.image_placeholder));
            hideSignatureView();
            rlSignatureImage.setClickable(false);
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("type", "signature_image_updated")
                    .add("text", "")
                    .add("job_id", currentTask.getJob_id())
                    .add("id", signatureInsertedId)
                    .addFile("image", acknowledgementImage)
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();
            RestClient.getApiInterface(this).updateTaskDetail(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                    // The server returns the new id, which becomes the current signature id and
                    // the id of the new history entry.
                    signatureInsertedId = pojo.getInsertedID();
                    updateSignature(signatureInsertedId);
                    itemAdded("signature_image_updated");
                    RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                }

                @Override
                public void failure(APIError error) {
                    // A caching-type error stores the update locally; in every failure the image
                    // is re-enabled and the placeholder removed.
                    if (getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())) {
                        updateSignature(signatureInsertedId + "");
                        RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, currentTask);
                        RealmOperations.updateSignature(TaskDetailsActivity.this, "signature_image_updated",
                                currentTask.getJob_id(), acknowledgementImage.getAbsolutePath(), signatureInsertedId);
                    }
                    rlSignatureImage.setClickable(true);
                    imgSignature.setBackground(null);
                }
            });
        }
    }

    /**
     * Adds the first signature, offline through insertImage when caching is required, otherwise as
     * an upload with the same placeholder handling as updateUserSignature.
     */
    private void sendUserSignature() {
        if (getAppManager().isCachingRequired(this)) {
            insertImage();
        } else {
            imgSignature.setBackground(ContextCompat.getDrawable(TaskDetailsActivity.this, R.mipmap.image_placeholder));
            rlSignatureImage.setClickable(false);
            hideSignatureView();
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("type", "signature_image_added")
                    .add("job_id", currentTask.getJob_id())
                    .add("text", "")
                    .addFile("image", acknowledgementImage)
                    .add("app_id", null)
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();
            RestClient.getApiInterface(this).addTaskDetails(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    UniversalPojo pojo = commonResponse.toResponseModel(UniversalPojo.class);
                    signatureInsertedId = pojo.getInsertedID();
                    Log.e("Signature Inserted Id", "" + signatureInsertedId);
                    addSignature(signatureInsertedId);
                    itemAdded("signature_image_added");
                    RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                    reloadRelatedTask = true;
                }

                @Override
                public void failure(APIError error) {
                    // A caching-type error saves the signature offline; either way the image
                    // becomes tappable again.
                    if (getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())) {
                        insertImage();
                    }
                    rlSignatureImage.setClickable(true);
                    imgSignature.setBackground(null);
                }
            });
        }
    }

    /**
     * An empty id marks a signature saved on the device; checkTaskForCompletion counts it because
     * the id is no longer null. The local task and a pending signature action are stored for later
     * sync.
     */
    private void insertImage() {
        signatureInsertedId = "";
        addSignature(signatureInsertedId + "");
        RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, currentTask);
        RealmOperations.updateSignature(TaskDetailsActivity.this, "signature_image_added",
                currentTask.getJob_id(), acknowledgementImage.getAbsolutePath(), "");
    }

    /**
     * Adds a signature history entry whose description is the local file path, so showSignature()
     * on a later render finds it, then closes the pad and shows the image.
     */
    private void addSignature(String id) {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setType("signature_image_added");
        taskHistory.setDescription(acknowledgementImage.getAbsolutePath());
        currentTask.getTask_history().add(taskHistory);
        hideSignatureView();
        showSignature(acknowledgementImage.getAbsolutePath());
    }

    /**
     * Same as addSignature but with type "signature_image_updated"; the backward scan in
     * showSignature() picks this newest entry.
     */
    private void updateSignature(String id) {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setType("signature_image_updated");
        taskHistory.setDescription(acknowledgementImage.getAbsolutePath());
        currentTask.getTask_history().add(taskHistory);
        hideSignatureView();
        showSignature(acknowledgementImage.getAbsolutePath());
    }

    /**
     * Method which stores signature into storage as a png file.
     *
     * @throws OutOfMemoryError OutOfMemoryError
     * @throws IOException      IOException
     */

    private void saveUserSignature() throws OutOfMemoryError, IOException {
        // Writes the pad to one file per task in the app's files directory, replacing that task's
        // previous file each time. PNG is lossless, so the quality argument 0 has no effect.
        acknowledgementImage = new File(getFilesDir(), "task_signature_" + currentTask.getJob_id() + ".png");

        Bitmap signatureBitmap = getBlackSignatureBitmap();
        if (signatureBitmap == null) {
            Utils.snackBar(TaskDetailsActivity.this, getString(R.string.unable_to_capture_signature), 0);
            return;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        signatureBitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);

        FileOutputStream fos = new FileOutputStream(acknowledgementImage);
        fos.write(outputStream.toByteArray());
        fos.flush();
        fos.close();
    }

    /**
     * Paints the pad's transparent strokes over a background filled with color_signature_bg, so
     * the saved PNG has an opaque background.
     */
    private Bitmap getBlackSignatureBitmap() {
        Bitmap transparentBitmap = spSignaturePad.getTransparentSignatureBitmap();
        Bitmap blackBitmap = Bitmap.createBitmap(transparentBitmap.getWidth(),
                transparentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blackBitmap);
        canvas.drawColor(ContextCompat.getColor(this, R.color.color_signature_bg));
        canvas.drawBitmap(transparentBitmap, 0, 0, null);
        return blackBitmap;
    }

    /**
     * Shows a signature image from a URL or a local path and keeps a bitmap of it for the pad. A
     * null image leaves the section unchanged.
     */
    private void showSignature(String image) {

        Log.e(TAG, "loadImage: " + image);

        if (image == null) {
            return;
        }

        // The add button hides and the image stays untappable until the load succeeds, when
        // tapping is allowed only for editable tasks.
        rlAddSignature.setVisibility(View.GONE);
        rlSignatureImage.setClickable(false);
        rlSignatureImage.setVisibility(View.VISIBLE);
        if (image.startsWith("http://") || image.startsWith("https://")) {

            Picasso.get().load(image).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.mipmap.image_placeholder)
                    .into(imgSignature, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            rlSignatureImage.setClickable(currentTask.isEditable());
                            Log.e(TAG, "Image Load Success");
                            imgSignature.setBackground(null);

                            // After a remote image loads, it is downloaded again on a background
                            // thread and decoded into signatureBitmap; failures, including running
                            // out of memory, are only logged.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        URL url = new URL(image);
                                        InputStream inputStream = url.openConnection().getInputStream();
                                        try {
                                            signatureBitmap = BitmapFactory.decodeStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    } catch (OutOfMemoryError error) {
                                        error.printStackTrace();
                                    }
                                }
                            }).start();
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "Image Load Error");
                        }
                    });
        } else {
            Log.e("Local Image", image);
            // A local path must exist on disk. acknowledgementImage is pointed at it, so a later
            // update reuses this file path, and the file is decoded in ARGB_8888 for the pad.
            File file = new File(image);
            if (file.exists()) {
                Picasso.get().load(acknowledgementImage = file).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.mipmap.image_placeholder).into(imgSignature,
                        new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                imgSignature.setBackground(null);
                                rlSignatureImage.setClickable(currentTask.isEditable());
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    signatureBitmap = BitmapFactory.decodeFile(image, options);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.fillInStackTrace();
                }
            }
        }
    }

    /**
     * Saves what onCreate reads back on recreation: the task, both task lists, the two codes and
     * the fleet info.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putParcelable(Task.class.getName(), currentTask);
        bundle.putParcelableArrayList("queued_tasks", queuedTasks);
        bundle.putParcelableArrayList("parent_tasks_list", parentTasksList);
        bundle.putInt(CUSTOM_FIELD_IMAGE_VIEW_POSITION, customFieldImageViewPosition);
        bundle.putInt(BARCODE_REQUEST_CODE, barcodeRequestCode);
        bundle.putParcelable(FleetInfo.class.getName(), getFleetInfo());
        super.onSaveInstanceState(bundle);
    }

    /**
     * Set by a custom field view before it starts a picker or scanner, so the result reaches that
     * view.
     */
    public void setCustomFieldPosition(int position) {
        customFieldImageViewPosition = position;
    }

    /**
     * Asks whether to scan or type a barcode; a scan goes through onActivityResult, and manual
     * entry only does something for the custom field case, code 525.
     */
    public void scanBarcodePopup(String message) {
        getAppManager().logFirebaseEvent("barcode_add");
        new OptionsDialog.Builder(TaskDetailsActivity.this).message(message).positiveButton(R.string.scan).negativeButton(R.string.manually)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle bundle) {
                        getAppManager().logFirebaseEvent("barcode_add_scan");
                        IntentIntegrator intentIntegrator = new IntentIntegrator(TaskDetailsActivity.this);
                        intentIntegrator.setOrientationLocked(false);
                        intentIntegrator.initiateScan();
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle bundle) {
                        getAppManager().logFirebaseEvent("barcode_add_manual");
                        if (barcodeRequestCode == 525) {
                            Utils.showSoftKeyboard(TaskDetailsActivity.this);
                            CustomFieldTextView customFieldTextView = getCustomFieldBarcode();
                            if (customFieldTextView != null) {
                                customFieldTextView.addBarcodeManually();
                            }
                        }
                    }
                }).build().show();
    }

    /**
     * Forwards an image delete to the custom image field at the stored position, if that field is
     * an image field.
     */
    public void deleteCustomFieldImage(int position) {
        CustomFieldImageView customFieldImageView = getCustomFieldImageView();
        if (customFieldImageView != null) {
            customFieldImageView.deleteImage(position);
        }
    }

    /**
     * Same forwarding for documents.
     */
    public void deleteCustomFieldDocument(int position) {
        CustomFieldDocumentView customFieldDocumentView = getCustomFieldDocumentView();
        if (customFieldDocumentView != null) {
            customFieldDocumentView.deleteDocument(position);
        }
    }

    /**
     * Entry point for both status buttons and the slider. Audio stops first; only the positive
     * direction must pass the completion check, and a shown "confirm" optional field adds a
     * confirmation dialog.
     */
    private void resolveAction(boolean positiveAction) {
        stopPlayer();
        logFirebaseEvent(positiveAction);
        if ((positiveAction ? checkTaskForCompletion() : true)) {
            AppOptionalField appOptionalField = currentTask.getAppOptionalField("confirm");
            if (appOptionalField != null && appOptionalField.isShow()) {
                askUserToChangeTaskStatus(positiveAction);
            } else {
                performChangeTaskStatusAction(positiveAction);
            }
        }
    }

    /**
     * Sends an analytics event with the target status text and whether sliders are in use.
     */
    private void logFirebaseEvent(boolean positiveAction) {
        int description = positiveAction ? currentTask.getNextPositiveStatus().passiveResourceId : currentTask.getNextNegativeStatus().passiveResourceId;
        Bundle bundle = new Bundle();
        bundle.putString("status", getString(description));
        bundle.putBoolean("is_slider_enable", currentTask.hasSliders());
        getAppManager().logFirebaseEvent("task_detail_view_task_status", bundle);
    }

    /**
     * Checks that everything mandatory is present before a task can become SUCCESSFUL; any other
     * target status passes at once. Notes, barcodes and images are counted from history, with
     * added and updated entries each counting once.
     */
    private boolean checkTaskForCompletion() {
        if (!(currentTask.getNextPositiveStatus().value == Constants.TaskStatus.SUCCESSFUL.value)) {
            return true;
        }

        boolean isSignatureInserted = signatureInsertedId != null;
        ArrayList<TaskHistory> taskHistory = currentTask.getTask_history();
        int notesCount = 0, barcodeCount = 0, imagesCount = 0;
        for (int i = 0; i < taskHistory.size(); i++) {
            switch (taskHistory.get(i).getType()) {
                case "text_added":
                case "text_updated":
                    notesCount++;
                    break;

                case "barcode_added":
                case "barcode_updated":
                    barcodeCount++;
                    break;

                case "image_added":
                    imagesCount++;
                    break;
            }
        }
        // A running image, audio or document upload stops the check with a message and puts the
        // slider back; nothing else is checked until the upload ends.
        if (isImageUploading()) {
            Utils.snackBar(this, getString(R.string.please_wait_while_uploading_images_text), 2);
            resetSliders();
            return false;
        } else if (isAudioUploading()) {
            Utils.snackBar(this, getString(R.string.please_wait_while_uploading_audio_text), 2);
            resetSliders();
            return false;
        } else if (isDocumentUploading()) {
            Utils.snackBar(this, getString(R.string.please_wait_while_uploading_document_text), 2);
            resetSliders();
            return false;
        }
        // Each optional field passes when the task lacks it, when it is not mandatory, or when at
        // least one entry exists; for example mandatory notes with no note entries fail, while an
        // optional signature passes without one.
        boolean notesVerified = currentTask.hasAppOptionalField("notes") ?
                (notesCount > 0 || !currentTask.getAppOptionalField("notes").isMandatory()) : true;
        boolean barcodeVerified = currentTask.hasAppOptionalField("barcode") ?
                (barcodeCount > 0 || !currentTask.getAppOptionalField("barcode").isMandatory()) : true;
        boolean imagesVerified = currentTask.hasAppOptionalField("images") ?
                (imagesCount > 0 || !currentTask.getAppOptionalField("images").isMandatory()) : true;
        boolean signatureVerified = currentTask.hasAppOptionalField("signature") ?
                (isSignatureInserted || !currentTask.getAppOptionalField("signature").isMandatory()) : true;

        ArrayList<String> customFields = null;
        boolean customFieldsVerified = true;

        if (currentTask.hasCustomFields()) {
            customFields = new ArrayList<>();
            for (CustomField c : currentTask.getFields().getCustom_field()) {
                // Incomplete custom fields are listed by display name, with " (message...)" added
                // while an action such as an upload is in progress.
                if (c.isInComplete()) {
                    String status = "";
                    Constants.ActionEvent eventType = c.getStatus();
                    if (!(eventType == null || eventType == Constants.ActionEvent.NONE ||
                            eventType == Constants.ActionEvent.SUCCESSFUL)) {
                        status = " (" + eventType.getMessage(this) + "...)";
                    }
                    customFields.add(Utils.assign(c.getDisplayName(), getString(R.string.custom_field_text)) + status);
                    customFieldsVerified = false;
                }
                if (c.needsUpdate()) {
                    // Changed Email, URL and Telephone values are validated using the same value
                    // choice as getUpdatableCustomFields; empty values skip validation, and
                    // invalid ones are listed with the error.
                    String data = Utils.assign(c.getUpdatedValue(), "", Utils.assign(c.getFleet_data(), c.getData()));
                    try {
                        String errorMessage = null;
                        switch (c.getData_type()) {
                            case "Email":
                                if (!data.isEmpty()) {
                                    if (!Utils.isEmailValid(data)) {
                                        errorMessage = getString(R.string.invalid_email);
                                    }
                                }
                                break;

                            case "URL":
                                if (!data.isEmpty()) {
                                    if (!Utils.isUrlValid(data)) {
                                        errorMessage = getString(R.string.invalid_url);
                                    }
                                }
                                break;

                            case "Telephone":
                                if (!data.isEmpty()) {
                                    if (!Utils.isValidPhoneNumber(data)) {
                                        errorMessage = getString(R.string.invalid_phone_number);
                                    }
                                }
                                break;
                        }

                        if (errorMessage != null) {
                            customFieldsVerified = false;
                            customFields.add(Utils.assign(c.getDisplayName(), getString(R.string.custom_field_text)) + "(" + errorMessage + ")");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        boolean verified = notesVerified && barcodeVerified && imagesVerified && signatureVerified && customFieldsVerified;
        // Failing items are listed in a dialog with bullets; closing it puts the slider back, and
        // the sheet expands so the sections are reachable.
        if (!verified) {
            TaskMandatoryFieldsDialog.Builder builder = new TaskMandatoryFieldsDialog.Builder(this);
            builder.message(getString(R.string.fields_mandatory_text));
            if (!notesVerified) {
                builder.add(getString(R.string.add_notes), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            if (!barcodeVerified) {
                builder.add(getString(R.string.add_barcode), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            if (!imagesVerified) {
                builder.add(getString(R.string.add_images), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            if (!signatureVerified) {
                builder.add(getString(R.string.add_signature), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            if (!customFieldsVerified) {
                builder.add(getString(R.string.custom_fields_text), customFields.toArray(new String[customFields.size()]),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
            }
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            builder.itemBullet('*').subItemBullet('-').listener(new TaskMandatoryFieldsDialog.Listener() {
                @Override
                public void performPostAlertAction(Bundle data) {
                    resetSliders();
                }
            }).build().show();
        }
        return verified;
    }

    /**
     * True as soon as one image row is still uploading; an empty list gives false.
     */
    public boolean isImageUploading() {
        boolean isUploading = false;
        for (AddImageItem addImageItem : addImageItems) {
            isUploading = addImageItem.getEvent() == Constants.ActionEvent.UPLOADING;
            if (isUploading) {
                break;
            }
        }
        return isUploading;
    }

    /**
     * True only when the custom field at the stored position is an audio field that is uploading;
     * isDocumentUploading below works the same for documents.
     */
    public boolean isAudioUploading() {
        return getCustomFieldAudioView() != null &&
                getCustomFieldAudioView().getStatus() == Constants.ActionEvent.UPLOADING;
    }

    public boolean isDocumentUploading() {
        return getCustomFieldDocumentView() != null &&
                getCustomFieldDocumentView().getStatus() == Constants.ActionEvent.UPLOADING;
    }

    /**
     * Confirms the status change; declining puts the slider back.
     */
    public void askUserToChangeTaskStatus(final boolean positiveAction) {
        new ConfirmationDialog.Builder(TaskDetailsActivity.this).listener(new ConfirmationDialog.Listener() {
            @Override
            public void performPositiveAction(int purpose, Bundle bundle) {
                performChangeTaskStatusAction(positiveAction);
            }

            @Override
            public void performNegativeAction(int purpose, Bundle bundle) {
                resetSliders();
            }
        }).build().show();
    }

    /**
     * A negative action that would end in CANCELED or FAILED needs a reason first; every other
     * change goes straight on with no reason.
     */
    public void performChangeTaskStatusAction(final boolean positiveAction) {
        if ((positiveAction ? false : checkTaskForFailure())) {
            addReasonDialog();
        } else {
            sendLocationAndChangeTaskStatus(positiveAction, null);
        }
    }

    /**
     * Asks for a failure reason. The dialog cannot be dismissed by touching outside or pressing
     * back, so the user must submit or discard.
     */
    public void addReasonDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(TaskDetailsActivity.this);
        builder.setTitle(getString(R.string.add_a_reason_text));
        View viewInflated = LayoutInflater.from(TaskDetailsActivity.this).inflate(R.layout.text_inpu_password,
                (ViewGroup) getWindow().getDecorView().getRootView(), false);
        // Set up the input
        final EditText input = viewInflated.findViewById(R.id.input);

        input.setHint(getString(R.string.add_a_reason_text));
        builder.setView(viewInflated);
        Utils.showSoftKeyboard(this);
        // Set up the buttons
        builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.discard_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.hideSoftKeyboard(TaskDetailsActivity.this, input);
                Bundle bundle = new Bundle();
                bundle.putString("status", getString(currentTask.getNextNegativeStatus().passiveResourceId));
                getAppManager().logFirebaseEvent("task_failed_reason_cancelled", bundle);
                dialog.cancel();
                resetSliders();
            }
        });

        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The positive button's listener is replaced after show(), which stops the dialog from
        // closing on its own, so an empty reason only shows an error and keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reason = input.getText().toString().trim();
                if (reason.isEmpty()) {
                    input.setError(getString(R.string.please_add_text_to_proceed_text));
                } else {
                    Utils.hideSoftKeyboard(TaskDetailsActivity.this, input);
                    Bundle bundle = new Bundle();
                    bundle.putString("status", getString(currentTask.getNextNegativeStatus().passiveResourceId));
                    getAppManager().logFirebaseEvent("task_failed_reason_submitted", bundle);
                    sendLocationAndChangeTaskStatus(false, reason);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Sends the latest location path first when the last upload is more than 5 seconds old. For
     * example an upload 7000 ms ago goes through retrievePaths with a loading state, while one
     * 3000 ms ago changes the status directly.
     */
    public void sendLocationAndChangeTaskStatus(final boolean positiveAction, String reason) {
        long timer = PathUploadReceiver.getLastLocationUpdated(TaskDetailsActivity.this);
        long currentTimer = System.currentTimeMillis();
        isTaskStatusChanged = true;
        if ((currentTimer - timer) > 5000) {
            showLoading(true);
            Prefs.with(this).save("hit_in_progress", false);
            PathUploadReceiver.retrievePaths(TaskDetailsActivity.this, positiveAction, reason);
        } else {
            performChangeTaskStatus(positiveAction, reason, false);
        }
    }


    /**
     * Swaps the action controls for a progress indicator, or restores them through
     * manageActionButtonsVisibility.
     */
    public void showLoading(boolean show) {
        if (show) {
            rlPositiveAction.setVisibility(View.GONE);
            btnNegativeAction.setVisibility(View.GONE);
            tvLoadingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            manageActionButtonsVisibility();
            tvLoadingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * True when the next negative status is CANCELED or FAILED, the two that need a reason.
     */
    private boolean checkTaskForFailure() {
        int status = currentTask.getNextNegativeStatus().value;
        return (status == Constants.TaskStatus.CANCELED.value || status == Constants.TaskStatus.FAILED.value);
    }


    /**
     * Uses the fleet info from the intent or saved state, and falls back to AppManager only when
     * none was set.
     */
    private FleetInfo getFleetInfo() {
        if (fleetInfo == null) {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        return fleetInfo;
    }

    /**
     * Moving to STARTED needs a verified customer OTP when the fleet enables it; the dialog is
     * posted with runOnUiThread, and without a connection only a snackbar is shown.
     */
    public void performChangeTaskStatus(final boolean positiveAction, final String reason, final boolean tokenFailure) {
        final int status = positiveAction ? currentTask.getNextPositiveStatus().value : currentTask.getNextNegativeStatus().value;
        if (status == Constants.TaskStatus.STARTED.value &&
                getFleetInfo() != null &&
                getFleetInfo().isCustomerOtpEnabled() &&
                currentTask.isOtpNotVerified()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtils.isDeviceOnline(TaskDetailsActivity.this)) {
                        Utils.snackBar(TaskDetailsActivity.this, getString(R.string.not_connected_to_internet_text));
                        return;
                    }
                    otpDialog = new OtpDialog.Builder(TaskDetailsActivity.this).
                            listener(new OtpDialog.Listener() {
                                @Override
                                public void performPositiveAction(int purpose, Bundle bundle) {
                                    String otp = bundle.getString("message");
                                    checkOtp(otp, positiveAction, reason, tokenFailure);
                                }

                                @Override
                                public void performNegativeAction(int purpose, Bundle bundle) {
                                    showLoading(false);
                                    resetSliders();
                                }
                            }).build();
                    otpDialog.show();
                }
            });
        } else {
            changeTaskStatus(positiveAction, reason, tokenFailure);
        }
    }

    /**
     * Verifies the OTP with the server. Success marks the task verified and carries on with the
     * same arguments; failure clears the input so the user can try again.
     */
    private void checkOtp(String otp, final boolean positiveAction, final String reason, final boolean tokenFailure) {
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(TaskDetailsActivity.this))
                .add("job_id", currentTask.getJob_id())
                .add("otp", otp)
                .build();
        RestClient.getApiInterface(TaskDetailsActivity.this).verifyTaskOtp(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(TaskDetailsActivity.this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                currentTask.setOtpVerified(0);
                if (otpDialog != null) {
                    otpDialog.hide();
                }
                changeTaskStatus(positiveAction, reason, tokenFailure);
            }

            @Override
            public void failure(APIError error) {
                if (otpDialog != null) {
                    otpDialog.clearOtp();
                }
            }
        });
    }

    /**
     * Sends the status change. tokenFailure skips the request and offers a retry of the whole
     * location-and-status flow instead.
     */
    public void changeTaskStatus(final boolean positiveAction, final String reason, final boolean tokenFailure) {
        if (!tokenFailure) {
            // A target status of -1 puts the controls back to idle and hides them, since there is
            // no further step, and sends nothing.
            final int intendedStatus = (positiveAction ? currentTask.getNextPositiveStatus().value : currentTask.getNextNegativeStatus().value);
            if (intendedStatus == -1) {
                showLoading(false);
                resetSliders();
                Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider);
            }
            if (intendedStatus == -1) {
                showLoading(false);
                resetSliders();
                Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider);
                return;
            }
            // When the change is handled offline or through pending sync, nothing is sent; for
            // on-demand fleets, accepting with no task in progress immediately starts this task as
            // well.
            if (isCachingRequired(intendedStatus, positiveAction, reason, currentTask)) {
                if (getFleetInfo() != null && getFleetInfo().isOnDemand()) {
                    TaskBundle bundle = getTaskBundle();
                    if (bundle != null) {
                        if (!bundle.isAnyTaskInProgress() && intendedStatus == Constants.TaskStatus.ACCEPTED.value) {
                            performChangeTaskStatus(true, "", false);
                        }
                    }
                }
                return;
            }
            // Custom field values are sent only for SUCCESSFUL, as getUpdatableCustomFields
            // returns null otherwise.
            CommonParams params = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(TaskDetailsActivity.this))
                    .add("job_status", intendedStatus)
                    .add("job_id", currentTask.getJob_id())
                    .add("reason", reason)
                    .add("custom_fields", getUpdatableCustomFields(intendedStatus))
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("version", "v2")
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();
            RestClient.getApiInterface(TaskDetailsActivity.this).changeJobStatus(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(TaskDetailsActivity.this) {
                @Override
                public void success(CommonResponse commonResponse) {

                    // When a pickup must be done first, the server returns its job id and the user
                    // can switch to that task; cancelling puts the controls back.
                    if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.PICK_UP_INCOMPLETE) {
                        final String jobId = commonResponse.toResponseModel(UniversalPojo.class).getJob_id();
                        if (jobId == null)
                            return;

                        String message = getString(R.string.pickup_not_completed) + " " + getString(R.string.first_text);
                        new OptionsDialog.Builder(TaskDetailsActivity.this)
                                .message(message)
                                .positiveButton(R.string.go_to_pickup_text)
                                .negativeButton(R.string.cancel_text)
                                .listener(new OptionsDialog.Listener() {
                                    @Override
                                    public void performPositiveAction(int purpose, Bundle bundle) {
                                        getTaskById(jobId);
                                    }

                                    @Override
                                    public void performNegativeAction(int purpose, Bundle bundle) {
                                        showLoading(false);
                                        resetSliders();
                                    }
                                }).build().show();
                    } else if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                        Utils.snackBar(TaskDetailsActivity.this, commonResponse.getMessage(), 0);
                        taskDeleted = true;
                        resetSliders();
                    } else {
                        if (intendedStatus == Constants.TaskStatus.SUCCESSFUL.value) {
                            jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport.class);
                        }
                        // Accepting or declining applies the same status to every related task and
                        // queues them, so getTaskById can later switch to them without a request.
                        if (intendedStatus == Constants.TaskStatus.ACCEPTED.value || intendedStatus == Constants.TaskStatus.DECLINED.value) {
                            for (Task task : parentTasksList) {
                                task.setJob_status(intendedStatus + "");
                                queuedTasks.add(task);
                            }
                        }
                        if (parentTasksList.size() == 2) {
                            reloadRelatedTask = true;
                        }
                        RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                        currentTask.setJob_status(intendedStatus + "");
                        // On-demand fleets start a non-taxi task right after accepting it when
                        // nothing else is in progress; updateTask then runs only after that second
                        // change.
                        if (getFleetInfo() != null && getFleetInfo().isOnDemand() && !currentTask.isTaxiTask()) {
                            TaskBundle bundle = getTaskBundle();
                            if (bundle != null) {
                                if (!bundle.isAnyTaskInProgress() && intendedStatus == Constants.TaskStatus.ACCEPTED.value) {
                                    performChangeTaskStatus(true, "", false);
                                    return;
                                }
                            }
                        }
                        updateTask(intendedStatus, positiveAction);
                    }
                }

                @Override
                public void failure(APIError error) {
                    Activity activity = TaskDetailsActivity.this;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure repaints from the unchanged task; a network error with
                            // caching enabled still applies the change locally through updateTask.
                            render();
                        }
                    });

                    switch (Codes.StatusCode.get(error.getStatusCode())) {
                        case NETWORK_ERROR:
                            if (getAppManager().isCachingEnable(TaskDetailsActivity.this)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTask(intendedStatus, positiveAction);
                                    }
                                });

                            } else {
                                Utils.snackBar(activity, error.getMessage(), 0);
                            }
                            break;

                        default:
                            Utils.snackBar(activity, error.getMessage(), 0);
                            break;
                    }
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    render();
                }
            });
            // The retry button reruns the location upload and the status change; an analytics
            // event records the failure.
            new AlertDialog.Builder(this).message(getString(R.string.remote_server_failed_error)).button(R.string.retry_text)
                    .listener(new AlertDialog.Listener() {
                        @Override
                        public void performPostAlertAction(int purpose, Bundle bundle) {
                            sendLocationAndChangeTaskStatus(positiveAction, reason);
                        }
                    }).build().show();
            Bundle logParams = new Bundle();
            logParams.putString("api", "update_fleet_location");
            getAppManager().logFirebaseEvent("api_failure", logParams);
        }
    }

    /**
     * With caching required, stores the task locally and queues its status change with the custom
     * fields for that status.
     */
    private void updateAssignTask(Task task, int intendedStatus) {
        if (getAppManager().isCachingRequired(this)) {
            RealmOperations.updateRealmDatabase(this, task);
            RealmOperations.insertPendingAction(
                    this,
                    task.getJob_id(), "" + getUpdatableCustomFields(intendedStatus), intendedStatus, "");
        }
    }

    /**
     * Returns true when the change is handled without a direct request, only while caching is
     * enabled. Offline, the change is applied locally and queued; online with queued actions,
     * those are synced first, carrying this action along.
     */
    private boolean isCachingRequired(int intendedStatus, boolean positiveAction, String reason, Task nextTask) {
        if (getAppManager().isCachingEnable(this)) {
            if (!NetworkUtils.isDeviceOnline(TaskDetailsActivity.this)) {
                // Offline, accepting or starting a delivery whose stored pickup is not done stops
                // here and offers to open the pickup.
                if (currentTask.hasPickup() && (intendedStatus == Constants.TaskStatus.ACCEPTED.value
                        || intendedStatus == Constants.TaskStatus.STARTED.value)) {

                    Task pickupTask = getPickupTask(currentTask.getPickupJobId());
                    if (pickupTask != null && !pickupTask.isCompleted()) {
                        render();
                        askUserToGoToPickup(pickupTask);
                        return true;
                    }
                }
                // Accepting a pickup offline also accepts its stored delivery task and queues that
                // change.
                if (currentTask.hasDelivery()) {
                    if (intendedStatus == Constants.TaskStatus.ACCEPTED.value) {
                        Task deliveryTask = getDeliveryTask(nextTask.getDelivery_job_id());
                        if (deliveryTask != null) {
                            deliveryTask.setJob_status(intendedStatus + "");
                            RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, deliveryTask);
                            RealmOperations.insertPendingAction(this, deliveryTask.getJob_id(),
                                    "" + getUpdatableCustomFields(intendedStatus), intendedStatus, reason);
                        }
                    }
                }
                updateTask(intendedStatus, positiveAction);
                RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, nextTask);
                RealmOperations.insertPendingAction(
                        this,
                        nextTask.getJob_id(), "" + getUpdatableCustomFields(intendedStatus), intendedStatus, reason);
                return true;
            } else if (RealmOperations.isPending(this)) {
                RealmOperations.syncPendingTask(TaskDetailsActivity.this, positiveAction, reason);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the custom field updates sent with a SUCCESSFUL change, for example a field "Amount"
     * changed to "25" gives [{"custom_field_label":"Amount","data":"25"}]. Other statuses, and no
     * changed fields, give null. The sent value is also written back to fleet_data.
     */
    private JSONArray getUpdatableCustomFields(int status) {
        Log.e(TAG, "getUpdatableCustomFields");
        if (status != Constants.TaskStatus.SUCCESSFUL.value) {
            return null;
        }
        JSONArray customFields = new JSONArray();
        if (currentTask.hasCustomFields()) {

            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                if (customField.needsUpdate()) {
                    try {
                        String label = customField.getLabel();
                        String data = Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject customObject = new JSONObject();
                        customObject.put("custom_field_label", label);
                        customObject.put("data", data);
                        customField.setFleet_data(data);
                        customFields.put(customObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        Log.e(TAG, "getUpdatableCustomFields: Pending Custom Fields: " + customFields);
        return customFields.length() == 0 ? null : customFields;
    }

    /**
     * Opens a task by job id, looking in queuedTasks first, then the local database when caching
     * is required, and finally the server.
     */
    private void getTaskById(String jobId) {
        Log.e(TAG, "getTaskById: " + jobId);
        Task task = null;
        for (Task t : queuedTasks) {
            if (Utils.assign(t.getJob_id()).equals(Utils.assign(jobId))) {
                task = t;
                break;
            }
        }

        Gson gson = new Gson();
        // Switching swaps places: a copy of the current task goes into the queue and the found
        // task leaves it.
        if (task != null) {
            String json = gson.toJson(currentTask);
            Task taskModel = gson.fromJson(json, Task.class);
            queuedTasks.add(taskModel);
            currentTask = task;
            queuedTasks.remove(task);
            render();
        } else if (getAppManager().isCachingRequired(this)) {
            RealmResults<RealmTask> realmResults = RealmOperations.getRealmInstance(this).where(RealmTask.class).equalTo("taskId", jobId).findAll();
            if (realmResults == null || realmResults.size() == 0) {
                Utils.snackBar(TaskDetailsActivity.this, getString(R.string.not_connected_to_internet_text), 0);
            } else {
                try {

                    JSONObject jsonObject = new JSONObject(realmResults.get(0).getTask());
                    Log.i("realm task", "==" + realmResults.get(0).getTask());
                    currentTask = new Gson().fromJson(jsonObject.toString(),
                            new TypeToken<Task>() {
                            }.getType());
                    render();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            CommonParams params = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(TaskDetailsActivity.this))
                    .add("job_id", jobId)
                    .build();
            RestClient.getApiInterface(TaskDetailsActivity.this).viewTaskViaId(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(TaskDetailsActivity.this, true, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    Task tasks[] = commonResponse.toResponseModel(Task[].class);
                    if (tasks != null && tasks.length > 0) {
                        try {
                            String json = gson.toJson(currentTask);
                            Task taskModel = gson.fromJson(json, Task.class);
                            queuedTasks.add(taskModel);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        currentTask = tasks[0];
                    }
                    render();
                }

                @Override
                public void failure(APIError error) {
                }
            });
        }
    }


    /**
     * Reloads the current job from the server; in active-task mode a task that is now completed
     * closes the screen instead of repainting.
     */
    private void getTaskFromServer(String jobId) {
        Log.e(TAG, "getTaskFromServer: " + jobId);
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(TaskDetailsActivity.this))
                .add("job_id", jobId)
                .build();
        RestClient.getApiInterface(TaskDetailsActivity.this).viewTaskViaId(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(TaskDetailsActivity.this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                Task tasks[] = commonResponse.toResponseModel(Task[].class);
                if (tasks.length > 0) {
                    currentTask = tasks[0];
                    if (getAppManager().getFleetInfo() != null && getAppManager().getFleetInfo().isActiveTask()
                            && currentTask.isCompleted()) {
                        performBackAction(false);
                    } else {
                        render();
                    }
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Replaces the related list entry with the same job id by currentTask, walking a copy of the
     * list while changing the original.
     */
    private void updateCurrentTask() {
        if (!parentTasksList.isEmpty()) {
            ArrayList<Task> parentTasksListCopy = new ArrayList<>();
            parentTasksListCopy.addAll(parentTasksList);
            for (int i = 0; i < parentTasksListCopy.size(); i++) {
                Task task = parentTasksListCopy.get(i);
                if (task.getJob_id().equals(currentTask.getJob_id())) {
                    parentTasksList.set(i, currentTask);
                    break;
                }
            }
        }
    }

    /**
     * Applies a status change locally: sets the status, adds a "state_changed" history entry
     * stamped in UTC, reports the last location to AppManager and syncs the related list.
     */
    public void updateTask(int intendedStatus, boolean positiveAction) {
        currentTask.setJob_status(intendedStatus + "");
        TaskHistory currentTaskHistory = new TaskHistory();
        currentTaskHistory.setType("state_changed");
        currentTaskHistory.setDescription(getString(currentTask.getTaskStatusDescription()) + " " + getString(R.string.at_text));
        Date date = new Date();
        String dateString = DateUtils.getInstance().getFormattedDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        currentTaskHistory.setCreation_datetime(DateUtils.getInstance().convertToUTC(dateString));
        AppManager.getInstance().updateTaskStatus(LocationUtils.getLastLatLng(TaskDetailsActivity.this));
        currentTask.getTask_history().add(currentTaskHistory);
        updateCurrentTask();
        Task nextTask = null;
        // When this task is now completed, the first unfinished related task becomes the next
        // task.
        if (currentTask.isCompleted()) {
            for (Task task : parentTasksList) {
                if (!task.isCompleted()) {
                    nextTask = task;
                    break;
                }
            }
        }

        // A negative action sets taskDeleted so the caller reloads all data.
        if (!positiveAction) {
            taskDeleted = true;
        }

        // Reload the task list when a pickup has a delivery, or a delivery has a pickup
        if ((currentTask.getTaskType() == Constants.TaskType.PICK_UP && currentTask.hasDelivery()) ||
                (currentTask.getTaskType() == Constants.TaskType.DELIVERY && currentTask.hasPickup())) {
            reloadTasksList = true;
        }

        // For on-demand fleets without customer OTP, an accepted or acknowledged non-taxi next
        // task is started automatically; otherwise checkNextOption decides what to show. A
        // negative action leaves the screen.
        if (positiveAction) {
            if (nextTask != null) {
                if (!getFleetInfo().isCustomerOtpEnabled() && !nextTask.isTaxiTask() && getFleetInfo().isOnDemand() &&
                        (nextTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED ||
                                nextTask.getTaskStatus() == Constants.TaskStatus.ACKNOWLEDGED)) {
                    changeTaskStatus(nextTask);
                } else {
                    checkNextOption(nextTask);
                }
            } else {
                checkNextOption(null);
            }
        } else {
            performBackAction(true);
        }
    }

    /**
     * Decides what follows a change, in this order: earnings screen, invoice, next task, leaving
     * for a completed task with no delivery, or repainting this task.
     */
    private void checkNextOption(Task nextTask) {
        if (isOpenEarningScreen()) {
            openEarningsActivity(true, nextTask);
        } else if (isInvoiceAvailable()) {
            showInvoice(false, nextTask);
        } else if (nextTask != null) {
            openNextJob(nextTask);
        } else if (currentTask.isCompleted() && !currentTask.hasDelivery()) {
            performBackAction(true);
        } else {
            render();
        }
    }

    private boolean isInvoiceAvailable() {
        return currentTask.isSuccessful() && currentTask.hasInvoice(this);
    }

    /**
     * Successful tasks open earnings when the report has formula fields, or when rating and
     * comment are enabled; when the task already has a driver total it is replaced by the report's
     * total.
     */
    private boolean isOpenEarningScreen() {
        if (currentTask.isSuccessful()) {
            if (jobEarningsReport != null && (jobEarningsReport.hasFormulaFields() || jobEarningsReport.hasCustomerFormulaFields())) {
                if (currentTask.getDriverJobTotal() != null) {
                    currentTask.setDriver_job_total(jobEarningsReport.getTotal_fields());
                }
                return true;
            } else return currentTask.isRatingAndCommentEnable();
        } else return false;
    }

    /**
     * Shows the next task on this same screen.
     */
    private void openNextJob(Task nextTask) {
        currentTask = nextTask;
        render();
    }

    /**
     * Method to get corresponding Pickup task of round trip job
     *
     * @param pickupJobId corresponding relation id of the pickup task
     */

    private Task getPickupTask(String pickupJobId) {
        // Reads the pickup task stored in the database; no stored row makes get(0) throw, which is
        // caught and returns null.
        RealmResults<RealmTask> realmResults = RealmOperations.getRealmInstance(this).where(RealmTask.class).equalTo("taskId", pickupJobId).findAll();
        try {
            JSONObject jsonObject = new JSONObject(realmResults.get(0).getTask());
            Log.i("realm task", "==" + realmResults.get(0).getTask());
            Task task = new Gson().fromJson(jsonObject.toString(),
                    new TypeToken<Task>() {
                    }.getType());
            return task;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same lookup as getPickupTask for a delivery id; it also returns null when nothing is stored.
     */
    private Task getDeliveryTask(String deliveryJobId) {
        RealmResults<RealmTask> realmResults = RealmOperations.getRealmInstance(this).where(RealmTask.class).equalTo("taskId", deliveryJobId).findAll();
        try {
            JSONObject jsonObject = new JSONObject(realmResults.get(0).getTask());
            Log.i("realm task", "==" + realmResults.get(0).getTask());
            Task newObj = new Gson().fromJson(jsonObject.toString(),
                    new TypeToken<Task>() {
                    }.getType());
            return newObj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Offers to switch to an unfinished pickup; cancelling puts the controls back.
     */
    private void askUserToGoToPickup(final Task pickupTask) {
        String message = getString(R.string.pickup_not_completed) + " " + getString(R.string.first_text);
        new OptionsDialog.Builder(TaskDetailsActivity.this)
                .message(message)
                .positiveButton(R.string.go_to_pickup_text)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle bundle) {
                        currentTask = pickupTask;
                        render();
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle bundle) {
                        showLoading(false);
                        resetSliders();
                    }
                }).build().show();
    }

    /**
     * Sets the result and leaves the screen, or closes the signature pad if it is open.
     *
     * @param transit if true, makes an animation and finishes activity. Otherwise finishes activity.
     */

    public void performBackAction(boolean transit) {
        // Leaves the screen with the result for the caller, or only closes the signature pad when
        // it is open. The related list always holds at least the current task.
        if (parentTasksList == null || parentTasksList.isEmpty()) {
            parentTasksList = new ArrayList<>();
            parentTasksList.add(currentTask);
        }
        Utils.hideSoftKeyboard(TaskDetailsActivity.this);
        if (vSignatureView.getVisibility() == View.VISIBLE) { //If SignaturePad is opened.
            hideSignatureView();
        } else {
            boolean anyTaskCompleted = false;
            if (!parentTasksList.isEmpty()) {
                for (Task t : parentTasksList) {
                    if (t.isCompleted()) {
                        anyTaskCompleted = true;
                        break;
                    }
                }
            }
            // The list is brought up to date with currentTask before it is packed, and
            // "is_task_completed" reports whether any related task is completed.
            updateCurrentTask();

            Bundle data = new Bundle();
            data.putParcelableArrayList("parent_tasks_list", parentTasksList);
            data.putBoolean("reload_tasks_list", reloadTasksList);
            data.putBoolean("update_all_data", taskDeleted);
            data.putBoolean("is_task_status_changed", isTaskStatusChanged);
            data.putBoolean("is_task_completed", anyTaskCompleted);
            Intent intent = new Intent();
            intent.putExtras(data);
            setResult(Activity.RESULT_OK, intent);
            // Active-task mode with a completed task uses the exit transition; otherwise transit
            // picks the shared transition or a plain finish.
            if (getFleetInfo() != null && getFleetInfo().isActiveTask() && currentTask.isCompleted()) {
                Transition.exit(this);
            } else if (transit) {
                supportFinishAfterTransition();
            } else {
                finish();
            }
        }
    }

    /**
     * Handles a pushed task change. Any change marks the list for reload; a change to this job
     * closes a subtask or checklist screen on top, then either leaves after a delay or reloads
     * this task.
     */
    @Override
    public void onTaskStatusChanged(int type, Bundle bundle) {
        reloadTasksList = true;
        if (bundle == null) {
            return;
        }
        AppNotification notification = bundle.getParcelable(AppNotification.class.getName());
        if (notification != null && notification.getJob_id() == Utils.toInt(currentTask.getJob_id())) {
            if (getAppManager().getActivity() instanceof SubTaskActivity) {
                ((SubTaskActivity) getAppManager().getActivity()).performBackAction();
            } else if (getAppManager().getActivity() instanceof CheckListActivity) {
                ((CheckListActivity) getAppManager().getActivity()).performBackAction();
            }

            if (notification.getFlag() == Constants.NotificationFlags.JOB_DELETED) { //Job Deleted
                taskDeleted = true;
                Utils.snackBar(this, getString(R.string.this_job_has_been_deleted), 0);
                // Leaving waits 3 seconds so the deleted message can be read.
                new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        getAppManager().dismissNotificationDialog();
                        performBackAction(true);
                    }
                }.start();
            } else {
                getTaskFromServer(currentTask.getJob_id());
            }
        } else {
            // A change to another job may affect the related tasks, so they are refetched next
            // time.
            reloadRelatedTask = true;
        }
    }

    /**
     * Audio playback stops when the screen pauses.
     */
    @Override
    protected void onPause() {
        getAppManager().pause(TaskDetailsActivity.this);
        super.onPause();
        stopPlayer();
    }

    /**
     * Registers for task notifications each time the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getAppManager().registerTaskNotificationListener(this);
    }

    /**
     * Fetches the tasks linked to this one; the first task with a different job id becomes
     * current, and a parse failure shows a snackbar.
     */
    public void getRelatedTask() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("pickup_delivery_relationship", currentTask.getPickupDeliveryRelationship())
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getRelatedTask(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                try {
                    Task[] tasks = commonResponse.toResponseModel(Task[].class);
                    ArrayList<Task> taskArrayList = new ArrayList<Task>(Arrays.asList(tasks));
                    for (Task task : taskArrayList) {
                        if (!currentTask.getJob_id().equals(task.getJob_id())) {
                            currentTask = task;
                            break;
                        }
                    }
                    render();
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.snackBar(TaskDetailsActivity.this, getString(R.string.failed_to_parse_response),
                            getWindow().getDecorView().findViewById(android.R.id.content), 0);
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    /**
     * Draws the route from a directions response on the map
     */
    private synchronized void getPath(String result) {
        // Draws the route from a directions JSON response: the first route's overview polyline is
        // decoded and drawn 8 px wide in the accent colour. Any missing key or empty route list is
        // caught, and no line is drawn.
        try {
            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            JSONArray routeArray = jsonObject.getJSONArray("routes");
            JSONObject routes = routeArray.getJSONObject(0);
            JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
            String encodedString = overviewPolylines.getString("points");
            List<LatLng> list = MapUtils.decodeDirectionsPolyline(encodedString);


            PolylineOptions cameraOverlay = new PolylineOptions().width(8)
                    .color(ContextCompat.getColor(this, R.color.accent));
            for (int z = 0; z < list.size() - 1; z++) {
                LatLng src = list.get(z);
                LatLng dest = list.get(z + 1);
                cameraOverlay.add(new LatLng(src.latitude, src.longitude), new LatLng(
                        dest.latitude, dest.longitude));
            }
            googleMap.addPolyline(cameraOverlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the required tags after an item changes: added or updated items hide the tag, and
     * deletions show it again when the section is empty and the field is mandatory.
     */
    public void itemAdded(String type) {
        switch (type) {
            case "image_added":
            case "image_updated":
                tvImagesRequired.setVisibility(View.GONE);
                break;
            case "image_deleted":
                if (llImages.getVisibility() == View.GONE) {
                    tvImagesRequired.setVisibility(currentTask.getAppOptionalField("images").isMandatory() ?
                            View.VISIBLE : View.GONE);
                }
                break;
            case "text_added":
            case "text_updated":
                tvNotesRequired.setVisibility(tvNotesRequired.getVisibility() == View.VISIBLE ? View.GONE : View.GONE);
                break;
            case "text_deleted":
                if (llNotes.getChildCount() == 0) {
                    tvNotesRequired.setVisibility(currentTask.getAppOptionalField("notes").isMandatory() ?
                            View.VISIBLE : View.GONE);
                }
                break;
            case "barcode_added":
            case "barcode_updated":
                tvBarCodesRequired.setVisibility(tvBarCodesRequired.getVisibility() == View.VISIBLE ? View.GONE : View.GONE);
                break;
            case "barcode_deleted":
                if (llBarcode.getChildCount() == 0) {
                    tvBarCodesRequired.setVisibility(currentTask.getAppOptionalField("barcode").isMandatory() ?
                            View.VISIBLE : View.GONE);
                }
                break;
            case "signature_image_added":
            case "signature_image_updated":
                tvSignatureRequired.setVisibility(tvSignatureRequired.getVisibility() == View.VISIBLE ? View.GONE : View.GONE);
                break;
        }
    }

    /**
     * Centres the camera on the last known position at zoom 13 with a tilt, only once the map
     * exists.
     */
    private void moveToCurrentPosition() {
        if (googleMap != null) {
            LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(13)
                    .tilt(41.25f)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Gives feedback while sliding. With a negative action, 50 is neutral: right shows the
     * positive text in green with alpha (p-50)/100*2, so 75 gives 0.5, and left shows the negative
     * text in red, so 25 gives 0.5. Without one, alpha is p/100, so 60 gives 0.6, and anything at
     * or below 5 snaps back to 5.
     */
    public void onSlide(int progress) {
        llSlider.setVisibility(View.GONE);
        if (currentTask.isNegativeButtonEnable()) {
            if (progress > 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(currentTask.getNextPositiveStatusText());
                tvChangingStatus.setAlpha(((progress - 50.0f) / 100) * 2);
            } else if (progress < 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setText(currentTask.getNextNegativeStatusText());
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.FAILED.colorResourceId));
                tvChangingStatus.setAlpha(Math.abs((progress - 50.0f) / 100) * 2);
            }
        } else {
            if (progress > 5) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(currentTask.getNextPositiveStatusText());
                tvChangingStatus.setAlpha(progress / 100.0f);
            } else {
                slider.setProgress(5);
            }
        }
    }

    /**
     * Only the ends act: 0 runs the negative action and 100 the positive; anything else puts the
     * slider back.
     */
    public void onSlideCompleted(int progress) {
        switch (progress) {
            case 0:
                performSlideNegativeAction();
                break;

            case 100:
                performSlidePositionAction();
                break;

            default:
                resetSliders();
                break;
        }
    }

    /**
     * Hides the slider, shows the changing text and starts the positive action.
     */
    private void performSlidePositionAction() {
        tvChangingStatus.setText(getString(R.string.changing));
        slider.setVisibility(View.GONE);
        resolveAction(true);
    }

    /**
     * The left end acts only when a negative action exists; otherwise the slider goes back.
     */
    private void performSlideNegativeAction() {
        if (currentTask.isNegativeButtonEnable()) {
            tvChangingStatus.setText(getString(R.string.changing));
            slider.setVisibility(View.GONE);
            resolveAction(false);
        } else {
            resetSliders();
        }
    }

    /**
     * Puts the slider back in its start position. The setProgress calls trigger onSlide, which
     * hides the labels, so they are shown again 50 ms later, after those callbacks have run.
     */
    public void resetSliders() {
        if (slider == null) {
            return;
        }
        manageNegativeButtonsVisibility(tvNegativeSlider);
        slider.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvChangingStatus.setVisibility(View.INVISIBLE);
                Utils.setVisibility(View.VISIBLE, llSlider);
            }
        }, 50);
    }

    /**
     * Every progress change, including ones set in code, goes through onSlide.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onSlide(seekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Snaps the release point: above 80 goes to 100, below 20 goes to 0, and the rest goes to 50.
     * For example releasing at 85 runs the positive action, and releasing at 15 on a positive-only
     * slider reaches 0 but is then put back.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getProgress() > 80) {
            seekBar.setProgress(100);
        } else if (seekBar.getProgress() < 20) {
            seekBar.setProgress(0);
        } else {
            seekBar.setProgress(50);
        }
        onSlideCompleted(seekBar.getProgress());
    }

    /**
     * When audio ends, the audio field at the stored position stops its player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (getCustomFieldAudioView() != null) {
            getCustomFieldAudioView().stopAudioPlayer(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends request of invoice details
     */

    public void showInvoice(final boolean showProgress, final Task nextTask) {
        // Fetches invoice data. An invoice opens the invoice screen; none clears the stored
        // invoice and leaves, or with a delivery pending opens the next task or repaints this one;
        // a failure repaints the task.
        tvChangingStatus.setText(R.string.getting_invoice);
        slider.setVisibility(View.GONE);
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getExtras(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, showProgress, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                Extras extras = commonResponse.toResponseModel(Extras.class);
                if (extras.getInvoice_html() != null) {
                    currentTask.getFields().setExtras(extras);
                    openInvoiceActivity(nextTask);
                } else {
                    currentTask.getFields().getExtras().setInvoice("");
                    if (!currentTask.hasDelivery()) {
                        performBackAction(true);
                    } else if (nextTask != null) {
                        openNextJob(nextTask);
                    } else {
                        render();
                    }
                }
            }

            @Override
            public void failure(APIError error) {
                render();
            }
        });
    }

    /**
     * Send request to Invoice Screen
     */

    private void openInvoiceActivity(Task nextTask) {
        // The invoice screen needs a connection and returns through code 533 with the next task.
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(TaskDetailsActivity.this, getString(R.string.not_connected_to_internet_text), 0);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(Extras.class.getName(), currentTask.getFields().getExtras());
        bundle.putParcelable("next_task", nextTask);
        Transition.transitForResult(this, InvoiceWebView.class, 533, bundle);
    }

    /**
     * Hides the keyboard when a touch ends or moves outside the focused text field; the content
     * root is made focusable so focus can leave the field.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            View v = getCurrentFocus();
            if (v != null &&
                    (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE)
                    && v instanceof EditText) {
                int scrcoords[] = new int[2];
                v.getLocationOnScreen(scrcoords);
                float x = event.getRawX() + v.getLeft() - scrcoords[0];
                float y = event.getRawY() + v.getTop() - scrcoords[1];

                findViewById(android.R.id.content).setFocusableInTouchMode(true);
                findViewById(android.R.id.content).clearFocus();

                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                    Utils.hideSoftKeyboard(this);
                }
            }
            return super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // An IllegalArgumentException during dispatch is logged and the event is reported as
            // not handled.
            return false;
        }
    }

    /**
     * Returns the view of the custom field at the stored position if it is an audio field; a task
     * without fields or field list gives null, as does a position at or past the end of the list.
     */
    private CustomFieldAudioView getCustomFieldAudioView() {
        CustomFieldAudioView customFieldAudioView = null;
        ArrayList<CustomField> customFields = currentTask.getFields() != null ? currentTask.getFields().getCustom_field() : null;
        if (customFields != null && !customFields.isEmpty()) {
            Object object = customFieldImageViewPosition < customFields.size() ?
                    customFields.get(customFieldImageViewPosition).getView() : null;
            if (object instanceof CustomFieldAudioView) {
                customFieldAudioView = ((CustomFieldAudioView) object);
            }
            return customFieldAudioView;
        } else {
            return null;
        }
    }

    /**
     * Same lookup as getCustomFieldAudioView for image fields; the next two helpers do it for
     * document and text fields.
     */
    private CustomFieldImageView getCustomFieldImageView() {
        CustomFieldImageView customFieldImageView = null;
        ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
        if (customFields != null && !customFields.isEmpty()) {
            Object object = customFieldImageViewPosition < customFields.size() ?
                    customFields.get(customFieldImageViewPosition).getView() : null;
            if (object instanceof CustomFieldImageView) {
                customFieldImageView = ((CustomFieldImageView) object);
            }
            return customFieldImageView;
        } else {
            return null;
        }
    }

    private CustomFieldDocumentView getCustomFieldDocumentView() {
        CustomFieldDocumentView customFieldImageView = null;
        ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
        if (customFields != null && !customFields.isEmpty()) {
            Object object = customFieldImageViewPosition < customFields.size() ?
                    customFields.get(customFieldImageViewPosition).getView() : null;
            if (object instanceof CustomFieldDocumentView) {
                customFieldImageView = ((CustomFieldDocumentView) object);
            }
            return customFieldImageView;
        } else {
            return null;
        }
    }

    private CustomFieldTextView getCustomFieldBarcode() {
        CustomFieldTextView customFieldImageView = null;
        ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
        if (customFields != null && !customFields.isEmpty()) {
            Object object = customFieldImageViewPosition < customFields.size() ?
                    customFields.get(customFieldImageViewPosition).getView() : null;
            if (object instanceof CustomFieldTextView) {
                customFieldImageView = ((CustomFieldTextView) object);
            }
            return customFieldImageView;
        } else {
            return null;
        }
    }

    /**
     * Stops every audio custom field that is playing, whatever the stored position.
     */
    public void stopPlayer() {
        if (currentTask.getFields() != null) {
            ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
            if (customFields != null && !customFields.isEmpty()) {
                Object object;
                for (CustomField customField : customFields) {
                    object = customField.getView();
                    if (object instanceof CustomFieldAudioView) {
                        CustomFieldAudioView customFieldAudioView = (CustomFieldAudioView) object;
                        if (customFieldAudioView.getAudioPlayer().isAudioPlaying()) {
                            customFieldAudioView.stopAudioPlayer(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the next task automatically. With caching required it is stored as a pending action;
     * otherwise it is sent, and a failure still checks caching before going on to checkNextOption
     * without a change.
     */
    private void changeTaskStatus(final Task mNextTask) {
        final int intendedStatus = Constants.TaskStatus.STARTED.value;
        if (isTaskCachingRequired(intendedStatus, mNextTask)) {
            Log.e(TAG, "Cache Required:: true");
            afterTaskStatusChanged(intendedStatus, mNextTask);
            return;
        }
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(TaskDetailsActivity.this))
                .add("job_status", intendedStatus)
                .add("job_id", mNextTask.getJob_id())
                .add("reason", "")
                .add("custom_fields", "")
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("version", "v2")
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(TaskDetailsActivity.this).changeJobStatus(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(TaskDetailsActivity.this, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                afterTaskStatusChanged(intendedStatus, mNextTask);
            }

            @Override
            public void failure(APIError error) {
                if (isTaskCachingRequired(intendedStatus, mNextTask)) {
                    afterTaskStatusChanged(intendedStatus, mNextTask);
                } else {
                    checkNextOption(mNextTask);
                }
            }
        });
    }

    /**
     * Stores the started task, puts it in the related list in place of its old entry and continues
     * to the next step.
     */
    private void afterTaskStatusChanged(final int intendedStatus, final Task nextTask) {
        nextTask.setJob_status(String.valueOf(intendedStatus));
        RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, nextTask);
        ArrayList<Task> parentTasks = parentTasksList;
        for (int i1 = 0; i1 < parentTasks.size(); i1++) {
            if (parentTasks.get(i1).getJob_id().equals(nextTask.getJob_id())) {
                parentTasksList.set(i1, nextTask);
                break;
            }
        }
        Log.e(TAG, "Task Status :: " + nextTask.getTaskStatus());
        checkNextOption(nextTask);
    }

    /**
     * Stores the task and queues its status change when caching is required; callers rely on this
     * side effect whenever it returns true.
     */
    private boolean isTaskCachingRequired(int intendedStatus, Task nextTask) {
        if (getAppManager().isCachingRequired(TaskDetailsActivity.this)) {
            RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, nextTask);
            RealmOperations.insertPendingAction(
                    TaskDetailsActivity.this,
                    nextTask.getJob_id(),
                    "",
                    intendedStatus, "");
            return true;
        }
        return false;
    }


    /**
     * Opens the video call when the permissions exist, otherwise asks for them; permission answers
     * with code 72 go back to the same helper.
     */
    private void requestPermissions() {
        if (OpenTokPermission.getInstance().hasPermissions(TaskDetailsActivity.this)) {
            openObvalinTok(true);
        } else {
            OpenTokPermission.getInstance().requestPermission(TaskDetailsActivity.this,
                    getString(R.string.error_request_access_video_call));
        }
    }

    /**
     * Starts the video call screen with the fleet user id, customer name and job id, marked as an
     * ongoing call.
     */
    private void openObvalinTok(boolean is_ongoing) {
        Intent intent = new Intent(TaskDetailsActivity.this, OpenTokActivity.class);
        intent.putExtra("user_id", "" + getFleetInfo().getUser_id());
        intent.putExtra("name", currentTask.getCustomerName());
        intent.putExtra("job_id", currentTask.getJob_id());
        intent.putExtra("is_ongoing", is_ongoing);
        startActivity(intent);
    }

    /**
     * Fetches a driving route off the main thread; the URL is built once in the constructor from
     * the two points.
     */
    private class GetRouteTask extends AsyncTask<Void, Void, String> {
        String url;
        LatLng source, destination;

        public GetRouteTask(LatLng source, LatLng destination) {
            this.source = source;
            this.destination = destination;
            url = MapUtils.makeDirectionsURL(source, destination);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            return new HttpRequester().getJSONFromUrl(url);
        }

        /**
         * The route is drawn only when a response came back, but the camera fit on both points
         * always runs.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                Log.e(TAG, "Directions url:" + url);
                Log.e(TAG, "Directions url:" + url);
                getPath(result);
            }
            moveMapCameraPosition(true);
        }
    }
}
