/*
 * Keeps two cached server API instances, a general one with 60-second timeouts and one with
 * 20-second timeouts for location uploads. Each is rebuilt on first use or when
 * `Config.getServerUrl` returns an address other than the one it was built with. Both getters are
 * synchronized on the class, so an instance and its address are stored together and never built
 * twice at once. `build` sets the OkHttp timeouts and creates the Retrofit interface with Gson
 * conversion and main-thread callbacks.
 */
package com.obvalin.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvalin.appdata.Config;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the server API on the address Config.getServerUrl gives, with Gson and OkHttp; built
 * again when that address changes.
 */
public class RestClient {

    /**
     * Applied separately to connect, read and write.
     */
    private static final long TIMEOUT_SECONDS = 60;
    /**
     * Location uploads run every few seconds in the background, so they give up sooner.
     */
    private static final long LOCATION_UPDATE_TIMEOUT_SECONDS = 20;

    private static ApiInterface apiInterface, locationUpdateApiInterface;
    /**
     * The address each cached interface was built with, compared on every call.
     */
    private static String serverUrl, locationUpdateServerUrl;

    public static synchronized ApiInterface getApiInterface(Context context) {
        String url = Config.getServerUrl(context);
        if (apiInterface == null || !url.equals(serverUrl)) {
            apiInterface = build(url, TIMEOUT_SECONDS);
            serverUrl = url;
        }
        return apiInterface;
    }

    public static synchronized ApiInterface getApiInterfaceForLocationUpdate(Context context) {
        String url = Config.getServerUrl(context);
        // Cached separately from `apiInterface`, so a change of address rebuilds each one on its
        // own next call.
        if (locationUpdateApiInterface == null || !url.equals(locationUpdateServerUrl)) {
            locationUpdateApiInterface = build(url, LOCATION_UPDATE_TIMEOUT_SECONDS);
            locationUpdateServerUrl = url;
        }
        return locationUpdateApiInterface;
    }

    private static ApiInterface build(String url, long timeoutSeconds) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
        // Retrofit throws `IllegalArgumentException` for a base URL whose path does not end in
        // "/".
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // Responses are handed to the callbacks on the main thread, as the screens expect.
                .callbackExecutor(new Executor() {
                    // Each callback is posted to the main looper's queue rather than run on the
                    // network thread.
                    private final Handler mainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build()
                .create(ApiInterface.class);
    }
}
