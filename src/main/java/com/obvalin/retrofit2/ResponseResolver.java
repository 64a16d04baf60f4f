/*
 * Retrofit callback base class that turns each reply or transport failure into calls to the
 * subclass's success or failure. onResponse dismisses the progress dialog, then resolve checks the
 * HTTP result and the envelope's status code. onFailure maps the exception to a status code and a
 * message. Every error path goes through fireError, which may show a snackbar on the held activity
 * before calling failure.
 */
package com.obvalin.retrofit2;

import android.app.Activity;
import android.util.Log;

import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes.StatusCode;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Constants.StatusDescription;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.utility.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All Server response will come to this interface and further validations
 */

public abstract class ResponseResolver<T extends CommonResponse> implements Callback<T> {

    private static final String TAG = "ResponseResolver";
    /**
     * Same text as APIError's fallback message.
     */
    public static final String UNEXPECTED_ERROR_OCCURRED = "Something went wrong. Please try again later";
    /**
     * Held weakly so a pending call does not keep the activity alive. get() may therefore return
     * null by the time a reply arrives.
     */
    private WeakReference<Activity> weakActivity = null;
    private Boolean showLoading = false, showError = false;

    public ResponseResolver(Activity activity) {
        weakActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Shows the dialog at construction, so create the resolver right before enqueueing. The
     * Boolean is unboxed here, so passing null throws.
     */
    public ResponseResolver(Activity activity, Boolean showLoading) {
        weakActivity = new WeakReference<Activity>(activity);
        this.showLoading = showLoading;
        if (showLoading) {
            ProgressDialog.show(activity);
        }
    }

    /**
     * showError enables the snackbar in fireError; the other constructors leave it false.
     */
    public ResponseResolver(Activity activity, Boolean showLoading, Boolean showError) {
        weakActivity = new WeakReference<Activity>(activity);
        this.showLoading = showLoading;
        this.showError = showError;
        if (showLoading) {
            ProgressDialog.show(activity);
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        Log.e(TAG, "success: \t" + response.code());
        // Dismissed before resolving, so the dialog closes whatever resolve then does.
        ProgressDialog.dismiss();
        try {
            resolve(call, response);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "success: " + e.getMessage() + "\t" + response.code());
            fireError(new APIError(StatusCode.PARSING_ERROR.getStatusCode(),
                    Constants.StatusDescription.PARSING_ERROR.getMessage(weakActivity.get())));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.e(TAG, "failure: \t" + t.getCause());
        ProgressDialog.dismiss();
        resolveError(t);
    }

    /**
     * 1. Gives @callback#success
     * 2. Reports errors through fireError
     * 3. Checks for invalid access token
     * --> Invalidates the session
     *
     * @param call     call
     * @param response response
     */
    private void resolve(Call<T> call, Response<T> response) {

        //////////////----- Validations if empty -----///////////////////

        if (!response.isSuccessful() || response.body() == null) {
            // A non-2xx HTTP result or an empty body skips the envelope checks, and the HTTP code
            // and reason phrase become the error.
            fireError(new APIError(response.code(), response.message()));
            return;
        }

        CommonResponse res = response.body();
        // The body's status field, not the HTTP code, decides the outcome. The error is built up
        // front for the branches that need it.
        StatusCode statusCode = StatusCode.get(res.getStatus());
        APIError error = new APIError(res.getStatus(), res.getMessage());

        switch (statusCode) {
            // Only these four codes count as success; every other code, known or not, goes to
            // fireError.
            case ACTION_COMPLETE:
            case AVAIBALITY_STATUS_CHANGED:
            case TASK_DELETED:
            case PICK_UP_INCOMPLETE:
                success(response.body());
                break;
            case SHOW_ERROR_MESSAGE:
            case PARAMETER_MISSING:
                fireError(error);
                break;
            case INVALID_ACCESS_TOKEN:
                // failure runs before the session is invalidated. fireError suppresses the
                // snackbar for this code.
                fireError(error);
                AppManager.getInstance().invalidateSession(weakActivity.get(), true);
                break;
            default:
                fireError(error);
        }
    }

    public void fireError(final APIError error) {
        // Shows a snackbar only if enabled, the activity is still reachable, and the error is not
        // an invalid-token one. failure is called in every case, after the snackbar is queued.
        if (showError && weakActivity.get() != null && checkAuthorizationError(error)) {
            // Posted through runOnUiThread so the snackbar shows on the main thread whichever
            // thread runs this.
            weakActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.snackBar(weakActivity.get(), error.getMessage(), 0);
                }
            });
        }
        failure(error);
    }

    public Boolean checkAuthorizationError(APIError error) {
        // true means the error may be shown; it is false only for the invalid-access-token code.
        return error.getStatusCode() != StatusCode.INVALID_ACCESS_TOKEN.getStatusCode();
    }

    private void resolveError(Throwable t) {
        // Code and message are chosen separately. For example, a SocketTimeoutException gets
        // NETWORK_ERROR with the SOCKET_TIMED_OUT text, while an SSLException keeps NONE with the
        // CONNECTION_RESET_BY_PEER text.
        StatusCode code = StatusCode.NONE;
        Log.e("resolveNetworkError =", String.valueOf(t.toString()));

        if (t instanceof UnknownHostException || t instanceof SocketTimeoutException || t instanceof ConnectException) {
            code = StatusCode.NETWORK_ERROR;
        } else if (t instanceof IllegalStateException) {
            code = StatusCode.PARSING_ERROR;
        }
        fireError(new APIError(code.getStatusCode(), resolveNetworkError(t).getMessage(weakActivity.get())));
    }

    /**
     * The order matters because of subclassing. SSLHandshakeException comes before SSLException,
     * and every specific IOException type comes before the IOException catch-all, which would
     * otherwise swallow them.
     */
    private StatusDescription resolveNetworkError(Throwable t) {
        if (t instanceof UnknownHostException) {
            return StatusDescription.NO_INTERNET;
        } else if (t instanceof SocketTimeoutException) {
            return StatusDescription.SOCKET_TIMED_OUT;
        } else if (t instanceof ConnectTimeoutException) {
            return StatusDescription.CONNECTION_TIMED_OUT;
        } else if (t instanceof SSLHandshakeException) {
            return StatusDescription.SSL_HANDSHAKE_FAILED;
        } else if (t instanceof ConnectException) {
            return StatusDescription.CONNECTION_REFUSED;
        } else if (t instanceof SSLException) {
            return StatusDescription.CONNECTION_RESET_BY_PEER;
        } else if (t instanceof IOException) {
            return StatusDescription.UNEXPECTED_END_OF_STREAM;
        } else if (t instanceof IllegalStateException) {
            return StatusDescription.PARSING_ERROR;
        } else {
            // Throwables that are neither IOException nor IllegalStateException are only logged
            // here and fall through to UNKNOWN_ERROR_OCCURRED.
            com.obvalin.utility.Log.e(TAG, "resolveNetworkError: " + t.getMessage());
            com.obvalin.utility.Log.e(TAG, "resolveNetworkError: " + t);
        }
        return StatusDescription.UNKNOWN_ERROR_OCCURRED;
    }


    /**
     * Receives the parsed body only for the four success codes.
     */
    public abstract void success(T commonResponse);

    /**
     * Receives every error, including HTTP, parsing, transport and invalid-token ones.
     */
    public abstract void failure(APIError error);
}
