/*
 * Downloads the file named by the downloadPath extra into the app's external Downloads directory
 * as EMAApp.apk. After each chunk is written it broadcasts action com.meltato.download with
 * downloadResult true and the percentage so far. A non-200 status, any exception or a stream that
 * ends early produces a single broadcast with downloadResult false. Success sends no final
 * broadcast beyond the progress ones.
 */
package com.lorsator.emapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends IntentService {
    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        boolean updateResult = false;
        HttpURLConnection connection = null;
        InputStream is = null;
        FileOutputStream os = null;
        try {
            File dir = getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // A missing extra yields a null string, so new URL throws and the run ends as a
            // failure.
            URL url = new URL(intent.getStringExtra("downloadPath"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The read timeout of 300 s is much longer than the 20 s connect timeout, because it
            // governs waits between chunks of a large file.
            connection.setReadTimeout(300000);
            connection.setConnectTimeout(20000);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // getContentLength returns -1 when the server sends no length.
                int total = connection.getContentLength();
                is = connection.getInputStream();
                if (!dir.exists()) {
                    dir.mkdir();
                }
                File file = new File(dir, "EMAApp.apk");
                os = new FileOutputStream(file);
                int read = 0, count = 0, progress = 0;
                byte[] buffer = new byte[1024];
                // The loop stops once progress reaches 100. For example, with total 2048 and
                // 1024-byte reads, count hits 2048 after two reads and progress becomes 100.
                while (progress != 100) {
                    read = is.read(buffer);
                    if (read == -1) {
                        // With a known length, the stream ending before 100% means the file is
                        // short, so the thrown EOFException turns into a failure broadcast. With
                        // an unknown length, end of stream counts as completion.
                        if (total >= 0) throw new EOFException();
                        break;
                    }
                    os.write(buffer, 0, read);
                    count += read;
                    // The float cast avoids integer division; for example, count 512 of total 2048
                    // gives 25.
                    progress = (int) (((float) count / total) * 100);
                    Intent dl = new Intent("com.meltato.download");
                    dl.putExtra("downloadResult", true);
                    dl.putExtra("downloadProgress", progress);
                    getApplicationContext().sendBroadcast(dl);
                }
                os.flush();
                // Closing here ensures the file is completely written before success is recorded;
                // the later closeQuietly calls then close an already closed stream.
                os.close();
                is.close();
                updateResult = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(os);
            closeQuietly(is);
            if (connection != null)
                connection.disconnect();
        }
        if (!updateResult) {
            Intent dl = new Intent("com.meltato.download");
            dl.putExtra("downloadResult", false);
            getApplicationContext().sendBroadcast(dl);
        }
    }

    /**
     * Null is accepted because either stream may never have been opened, and IOException on close
     * is swallowed.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

}
