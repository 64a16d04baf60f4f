package com.obvalin.metering.utils;

import com.obvalin.utility.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET for the map web services (directions, geocoding); callers run it off the main
 * thread.
 */
public class HttpRequester {

    private static final String TAG = HttpRequester.class.getSimpleName();
    private static final int TIMEOUT = 15000;

    /**
     * Returns the response body, or null when the request fails or the server answers with an
     * error status.
     */
    public String getJSONFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.e(TAG, "GET " + url + " answered " + code);
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "GET " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
