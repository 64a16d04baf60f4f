package com.obvalin.retrofit2;

import com.obvalin.utility.Utils;

import java.io.File;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The parts of a multipart request, for ApiInterface's @PartMap: text values and files.
 */
public class MultipartParams {

    private final HashMap<String, RequestBody> map;

    private MultipartParams(Builder builder) {
        this.map = builder.map;
    }

    public HashMap<String, RequestBody> getMap() {
        return map;
    }

    public static class Builder {
        private static final MediaType TEXT = MediaType.parse("text/plain");
        private final HashMap<String, RequestBody> map = new HashMap<>();
        private final HashMap<String, String> log = new HashMap<>();

        /**
         * As in CommonParams, a null value is left out and others are sent as their text.
         */
        public Builder add(String key, Object value) {
            if (value == null) {
                return this;
            }
            map.put(key, RequestBody.create(TEXT, String.valueOf(value)));
            log.put(key, String.valueOf(value));
            return this;
        }

        /**
         * Sends the file as a part with its file name; a null file is left out.
         */
        public Builder addFile(String key, File file) {
            if (file == null) {
                return this;
            }
            String mimeType = Utils.getMimeType(file.getName());
            MediaType mediaType = MediaType.parse(mimeType != null ? mimeType : "application/octet-stream");
            // Retrofit names the part after the key, so the key carries the file name too.
            map.put(key + "\"; filename=\"" + file.getName(), RequestBody.create(mediaType, file));
            log.put(key, file.getAbsolutePath());
            return this;
        }

        public MultipartParams build() {
            Utils.logRequestBody(log);
            return new MultipartParams(this);
        }
    }
}
