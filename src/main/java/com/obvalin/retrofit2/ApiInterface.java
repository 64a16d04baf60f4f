/*
 * Declares the server endpoints as Retrofit calls, each a POST whose path comes from ApiInventory
 * and whose reply is parsed into CommonResponse. Form-encoded methods take a string map, such as
 * the one CommonParams.getMap() returns, and send each entry as a form field. Multipart methods
 * take a map of RequestBody parts instead. ResponseResolver is a Callback for these calls: it
 * reads the shared status envelope and routes to success or failure. Retrofit sends nothing until
 * the returned Call is executed or enqueued, and a Call can be run only once.
 */
package com.obvalin.retrofit2;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * API Interface for server communication
 */

public interface ApiInterface {

    /**
     * The form signup posts to a slash-prefixed path, while the multipart variant below uses a
     * path with no leading slash, so Retrofit resolves the two against different parts of the base
     * URL.
     */
    @FormUrlEncoded
    @POST(value = ApiInventory.FLEET_SIGNUP)
    Call<CommonResponse> fleetSignUp(@FieldMap Map<String, String> loginParams);

    /**
     * Each PartMap key becomes the part name, and each RequestBody supplies its own content type.
     * The parameter is declared as HashMap, so callers must pass that concrete type rather than
     * any Map.
     */
    @Multipart
    @POST(value = ApiInventory.FLEET_SIGNUP_MULTIPART)
    Call<CommonResponse> fleetSignUpMultiPart(@PartMap HashMap<String, RequestBody> loginParams);

    @FormUrlEncoded
    @POST(value = ApiInventory.VERIFY_OTP)
    Call<CommonResponse> verifyOTP(@FieldMap Map<String, String> verifyOTPParams);

    /**
     * Each map entry is sent as one form field in iteration order. Retrofit rejects a FieldMap
     * that holds a null value or null key when it builds the request, and CommonParams.Builder
     * avoids null values by dropping them.
     */
    @FormUrlEncoded
    @POST(value = ApiInventory.FLEET_LOGIN)
    Call<CommonResponse> fleetLogin(@FieldMap Map<String, String> loginParams);

    @FormUrlEncoded
    @POST(value = ApiInventory.FLEET_FORGOT_PASSWORD_FROM_EMAIL)
    Call<CommonResponse> fleetForgotPassword(@FieldMap Map<String, String> forgotPasswordParams);

    @FormUrlEncoded
    @POST(value = ApiInventory.FLEET_ACCESS_TOKEN_LOGIN)
    Call<CommonResponse> fleetAccessTokenLogin(@FieldMap Map<String, String> tokenLoginParams);

    @FormUrlEncoded
    @POST(value = ApiInventory.UPDATE_FLEET_CONSENT)
    Call<CommonResponse> updateFleetConsent(@FieldMap  Map<String,String> map);

    @FormUrlEncoded
    @POST(value = ApiInventory.FLEET_LOGOUT)
    Call<CommonResponse> fleetLogout(@FieldMap Map<String, String> logoutParams);

    @FormUrlEncoded
    @POST(value = ApiInventory.UPDATE_OFFLINE_DATA)
    Call<CommonResponse> updateOfflineData(@FieldMap Map<String, String> logoutParams);

    @FormUrlEncoded
    @POST(value = ApiInventory.GET_SUPPORT_EMAIL)
    Call<CommonResponse> getSupportEmail(@FieldMap Map<String, String> getSupportEmailParams);

    @FormUrlEncoded
    @POST(value = ApiInventory.GET_NEW_TASKS)
    Call<CommonResponse> getNewTasks(@FieldMap Map<String, String> getNewTasksMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.VIEW_TASKS)
    Call<CommonResponse> viewTasksForMonth(@FieldMap Map<String, String> getViewTasksMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.VIEW_TASKS_FOR_DATE)
    Call<CommonResponse> viewTaskForDate(@FieldMap Map<String, String> getNewTasksMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.VIEW_TASK_VIA_ID)
    Call<CommonResponse> viewTaskViaId(@FieldMap Map<String, String> viewTaskViaIdMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.RESEND_OTP)
    Call<CommonResponse> resendOTP(@FieldMap Map<String, String> viewTaskViaIdMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.STOP_RECORDING)
    Call<CommonResponse> stopRecording(@FieldMap Map<String, String> stopRecordingMap);

    /**
     * The table variant goes up as form fields, while updateCustomFields below sends multipart
     * parts to a different path.
     */
    @FormUrlEncoded
    @POST(value = ApiInventory.UPDATE_TABLE_CUSTOM_FIELDS)
    Call<CommonResponse> updateTableFields(@FieldMap Map<String, String> updateTableFieldsMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.GET_EXTRAS)
    Call<CommonResponse> getExtras(@FieldMap Map<String, String> getExtrasMap);

    /**
     * The reference-image and reference-document uploads share the same multipart shape and differ
     * only in path. The caller reads whatever the reply's data holds through CommonResponse.
     */
    @Multipart
    @POST(value = ApiInventory.UPLOAD_REFERENCE_IMAGES)
    Call<CommonResponse> getImageUrl(@PartMap HashMap<String, RequestBody> uploadReferenceImagesMap);

    @Multipart
    @POST(value = ApiInventory.UPLOAD_REFERENCE_DOCUMENTS)
    Call<CommonResponse> getDocumentUrl(@PartMap HashMap<String, RequestBody> uploadReferenceImagesMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.GET_TEAMS_TAGS_ONSIGNUP)
    Call<CommonResponse> getTeamTagsOnSignup(@FieldMap Map<String, String> getTeamTagsOnSignupMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.GET_FLEET_HISTORY)
    Call<CommonResponse> getPathForDate(@FieldMap Map<String, String> getPathForDateMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.GET_TEMPLATES)
    Call<CommonResponse> getTemplates(@FieldMap Map<String, String> getTemplatesMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.ACKNOWLEDGE_SIGNUP_VERIFICATION)
    Call<CommonResponse> acknowledgeSignupVerification(@FieldMap Map<String, String> verifySignupVerificationMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.GET_RELATED_TASK)
    Call<CommonResponse> getRelatedTask(@FieldMap Map<String, String> getRelatedTaskMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.CHANGE_JOB_STATUS)
    Call<CommonResponse> changeJobStatus(@FieldMap Map<String, String> changeJobStatusMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.DELETE_TASK_DETAIL)
    Call<CommonResponse> deleteTaskDetail(@FieldMap Map<String, String> changeJobStatusMap);
    /**
     * Multipart, unlike the form-encoded task calls around it, so values must be wrapped as
     * RequestBody parts, not plain strings.
     */
    @Multipart
    @POST(value = ApiInventory.UPDATE_CUSTOM_FIELDS)
    Call<CommonResponse> updateCustomFields(@PartMap HashMap<String, RequestBody> changeJobStatusMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.FETCH_FLEET_JOB_REPORT)
    Call<CommonResponse> fetchJobReport(@FieldMap Map<String, String> viewTasksMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.FETCH_FLEET_WEEKLY_JOB_REPORT)
    Call<CommonResponse> getWeeklyJobReport(@FieldMap Map<String, String> scanTasksMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.REPORT_PUNCH_IN_ISSUE)
    Call<CommonResponse> reportPunchInIssue(@FieldMap Map<String, String> scanTasksMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.SCAN_TASKS)
    Call<CommonResponse> scanTasks(@FieldMap Map<String, String> scanTasksMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.GET_ATTENDANCE_HISTORY)
    Call<CommonResponse> getAttendanceHistory(@FieldMap Map<String, String> getAttendanceMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.FLEET_CHANGE_PASSWORD)
    Call<CommonResponse> changePassword(@FieldMap Map<String, String> changePasswordMap);

    /**
     * The video-session group (generate session, change status, record call) is made of plain form
     * posts. Their parameter names say nothing about the fields the server expects.
     */
    @FormUrlEncoded
    @POST(value = ApiInventory.GENERATE_OPENTOK_SESSION)
    Call<CommonResponse> generateOpentokSession(@FieldMap Map<String, String> generateOpentokSessionMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.CHANGE_OPENTOK_STATUS)
    Call<CommonResponse> changeOpenTokStatus(@FieldMap Map<String, String> changeOpentokSessionMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.MASKING)
    Call<CommonResponse> makeMaskCall(@FieldMap Map<String, String> changeOpentokSessionMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.VERIFY_TASK_OTP)
    Call<CommonResponse> verifyTaskOtp(@FieldMap Map<String, String> changeOpentokSessionMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.SUBMIT_SIGNUP_TEMPLATE)
    Call<CommonResponse> submitSignUpTemplate(@FieldMap Map<String, String> changeOpentokSessionMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.SUBMIT_FLEET_RIGHT)
    Call<CommonResponse> submitFleetRight(@FieldMap Map<String, String> changeOpentokSessionMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.CHANGE_FLEET_STATUS)
    Call<CommonResponse> changeFleetStatus(@FieldMap Map<String, String> changeFleetStatusMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.UPDATE_FLEET_LOCATION)
    Call<CommonResponse> updateFleetLocation(@FieldMap Map<String, String> changeFleetStatusMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.RECORD_VIDEO)
    Call<CommonResponse> recordVideoCall(@FieldMap Map<String, String> changeFleetStatusMap);

    /**
     * editProfile and uploadProfilePic share EDIT_PROFILE_INFORMATION. The same path receives form
     * fields here and multipart parts further down, so changing that constant moves both calls.
     */
    @FormUrlEncoded
    @POST(value = ApiInventory.EDIT_PROFILE_INFORMATION)
    Call<CommonResponse> editProfile(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST(value = ApiInventory.VIEW_SIGNUP_FLEET)
    Call<CommonResponse> viewSignupFleet(@FieldMap Map<String, String> map);

    /**
     * The Java name and the path differ: this posts to the path held by FLEET_CREATE_TASK.
     */
    @FormUrlEncoded
    @POST(value = ApiInventory.FLEET_CREATE_TASK)
    Call<CommonResponse> createTask(@FieldMap Map<String, String> map);

    /**
     * updateTaskDetail and addTaskDetails have identical multipart signatures and differ only in
     * the path constant they post to.
     */
    @Multipart
    @POST(value = ApiInventory.UPDATE_TASK_DETAIL)
    Call<CommonResponse> updateTaskDetail(@PartMap HashMap<String, RequestBody> updateTaskDetailMap);

    @Multipart
    @POST(value = ApiInventory.ADD_TASK_DETAILS)
    Call<CommonResponse> addTaskDetails(@PartMap HashMap<String, RequestBody> updateTaskDetailMap);

    @FormUrlEncoded
    @POST(value = ApiInventory.SET_DAY_AVAILABILITY)
    Call<CommonResponse> setDayAvailability(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST(value = ApiInventory.GET_WEEK_AVAILABILITY)
    Call<CommonResponse> getWeekAvailability(@FieldMap Map<String, String> map);

    /**
     * Punch in/out is multipart, so any field it carries must be wrapped as a RequestBody.
     */
    @Multipart
    @POST(value = ApiInventory.PUNCH_IN_OUT)
    Call<CommonResponse> punchInOut(@PartMap HashMap<String, RequestBody> updateTaskDetailMap);

    @Multipart
    @POST(value = ApiInventory.EDIT_PROFILE_INFORMATION)
    Call<CommonResponse> uploadProfilePic(@PartMap HashMap<String, RequestBody> updateTaskDetailMap);

    /**
     * The face-image check posts multipart parts like the profile-picture upload, but to its own
     * path.
     */
    @Multipart
    @POST(value = ApiInventory.AUTHENTICATE_FACE_IMAGE)
    Call<CommonResponse> authenticateFaceImage(@PartMap HashMap<String, RequestBody> updateTaskDetailMap);

    /**
     * Last form-encoded call. Like every method here, its reply goes through the CommonResponse
     * status envelope rather than a dedicated type.
     */
    @FormUrlEncoded
    @POST(value = ApiInventory.UPLOAD_USER_RATING)
    Call<CommonResponse> uploadUserRating(@FieldMap Map<String, String> map);

}
