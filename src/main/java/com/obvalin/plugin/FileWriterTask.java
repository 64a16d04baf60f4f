/*
 * AsyncTask that appends text content to per-type files on a background thread, handling each
 * FileData passed to execute in turn.
 */
package com.obvalin.plugin;

import android.os.AsyncTask;

import com.obvalin.model.FileData;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends each FileData's content, off the main thread, to the file named by its name and type in
 * the app's folder for that type, for example logs/log_battery.log.
 */
public class FileWriterTask extends AsyncTask<FileData, Void, Void> {

    private static final String TAG = FileWriterTask.class.getSimpleName();

    @Override
    protected Void doInBackground(FileData... files) {
        for (FileData fileData : files) {
            // Entries that are null or lack a type or content are skipped, so they do not stop the
            // rest of the batch.
            if (fileData == null || fileData.type == null || fileData.content == null) {
                continue;
            }
            // The file name is the name followed by the type's extension, placed in the directory
            // Utils returns for that type.
            File file = new File(Utils.getDirectory(fileData.type) + File.separator + fileData.name + fileData.type.extension);
            FileWriter writer = null;
            try {
                // The true flag opens the file in append mode, so earlier content is kept and the
                // file is created if it is absent.
                writer = new FileWriter(file, true);
                writer.write(fileData.content);
                writer.flush();
            } catch (IOException e) {
                // A failed write is logged, and the loop continues with the next entry.
                Log.e(TAG, "Could not write " + file + ": " + e.getMessage());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }
}
