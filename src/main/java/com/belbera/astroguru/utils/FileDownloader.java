package com.belbera.astroguru.utils;

import com.belbera.astroguru.http.HttpTasksExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file to local storage. Returns "success", or the reason of the last failure.
 */
public class FileDownloader {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Downloads url into file, trying again after a failure until maxAttempts attempts are made;
     * attempt counts the attempts already made. When the last attempt fails, file is deleted, so an
     * empty or partial file is never taken for a finished download.
     */
    public static String downloadFile(String url, File file, int attempt, int maxAttempts) {
        String result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(HttpTasksExecutor.toServer(url)).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                result = downloadFile(connection.getInputStream(), file);
            } else {
                result = code + " " + connection.getResponseMessage();
            }
            connection.disconnect();
        } catch (IOException e) {
            result = e.toString();
        }
        if (!"success".equals(result) && attempt + 1 < maxAttempts) {
            return downloadFile(url, file, attempt + 1, maxAttempts);
        }
        if (!"success".equals(result)) {
            file.delete();
        }
        return result;
    }

    /** Copies the stream into file and closes the stream. */
    public static String downloadFile(InputStream is, File file) {
        try (InputStream in = is; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return "success";
        } catch (IOException e) {
            return e.toString();
        }
    }
}
