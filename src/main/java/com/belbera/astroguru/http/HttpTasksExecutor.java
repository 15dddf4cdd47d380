/*
 * Runs the app's HTTP work and wraps each outcome in a Bolts task instead of throwing. It covers
 * JSON GET and POST calls with retries, multipart uploads that can save a report file, image
 * downloads with a bundled fallback, and a one-time model file download. Each request first passes
 * its URL through toServer, so one system property can send all traffic to another server. GET and
 * POST also prefix relative paths with the backend host. Failures go to ExceptionHandler and come
 * back as faulted tasks. Building the shared pool during static initialization also turns off HTTP
 * keep-alive for the whole process.
 */
package com.belbera.astroguru.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.belbera.astroguru.ExceptionHandler;
import com.belbera.astroguru.R;
import com.belbera.astroguru.utils.FileDownloader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public class HttpTasksExecutor {

    public static final String NEWS_SERVER_URL = "https://www.news.example";
    public static final String NEWS_SERVER_URL_HTTP = "http://www.news.example";

    /**
     * When the system property astroguru.server is set (for example http://127.0.0.1:8089), the
     * URL's scheme, host and port are replaced by it, keeping path and query; otherwise the URL is
     * returned unchanged.
     */
    public static String toServer(String url) {
        String server = System.getProperty("astroguru.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    public static enum Method {
        GET, POST, PUT, DELETE
    }

    /**
     * The number of CPU cores available.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * The core pool size is equal to the number of CPU cores and can grow to twice the number of CPU
     * cores.
     */
    private static final int corePoolSize = cpuCount;
    /**
     * The queue holds 32 tasks, so the pool grows past the core size only when the queue is full.
     * With 4 cores, 4 threads run first, extra threads up to 8 start once 32 tasks are waiting,
     * and any further task is rejected by the pool's default policy.
     */
    private static final int maximumPoolSize = corePoolSize * 2;

    /**
     * A {@link java.util.concurrent.ThreadFactory} that sets the name of the each thread used
     * by {@link #networkExecutor}.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        // The counter starts at 1, so threads are named "-thread-1", "-thread-2", and so on,
        // numbered over the life of the process.
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ParseRequest.NETWORK_EXECUTOR-thread-"
                    + threadNumber.getAndIncrement());
        }
    };

    /**
     * An {@link java.util.concurrent.Executor} that pools threads for executing network tasks.
     */
    static final ExecutorService networkExecutor = createExecutor(corePoolSize,
            maximumPoolSize, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(32),
            threadFactory);


    /**
     * Starts at attempt 0 with no extra headers. The returned task finishes on
     * Task.BACKGROUND_EXECUTOR, so callers that touch views must move back to the main thread
     * themselves.
     */
    public static Task<JSONResult> executeAsyncTask(final String url, final JSONResult.ResultType resultType,
                                                    final Context context, final Method method, final JSONObject body, final boolean disableLog) {
        return executeWithRetry(url, resultType, context, method, 0, body, null, disableLog);
    }

    /**
     * postJson consumes the keys of headers as it applies them, so the same object should not be
     * expected to keep its contents after the call.
     */
    public static Task<JSONResult> executeAsyncTask(final String url, final JSONResult.ResultType resultType,
                                                    final Context context, final Method method, final JSONObject body, final JSONObject headers, final boolean disableLog) {
        return executeWithRetry(url, resultType, context, method, 0, body, headers, disableLog);
    }

    /**
     * Each attempt runs the request on networkExecutor, then inspects the result on the background
     * executor. A failure whose message contains "i/o" or "timeout" (any case) starts a new
     * attempt at once, with no delay. Attempts 0 to 3 can retry and attempt 4 cannot, so at most
     * five requests are made. PUT and DELETE fail with "Invalid Method!", which matches neither
     * word and is never retried.
     */
    private static Task<JSONResult> executeWithRetry(final String url, final JSONResult.ResultType resultType,
                                                     final Context context, final Method method, final int numberOfTries, final JSONObject body, final JSONObject headers, final boolean disableLog) {
        // Chaining on an already-completed task moves the blocking request onto the network pool
        // instead of the caller's thread.
        return Task.<Void>forResult(null).onSuccessTask(new Continuation<Void, Task<JSONResult>>() {
            @Override
            public Task<JSONResult> then(Task<Void> ignored) throws Exception {
                switch (method) {
                    case GET:
                        // GET ignores body and headers.
                        return getRequest(url, resultType, context);
                    case POST:
                        return postJson(url, body, context, resultType, headers);
                    default:
                        return Task.forError(new Exception("Invalid Method!"));
                }
            }
        }, networkExecutor).continueWithTask(new Continuation<JSONResult, Task<JSONResult>>() {
            @Override
            public Task<JSONResult> then(Task<JSONResult> task) throws Exception {
                // Cancelled and successful tasks both pass through unchanged; only a faulted task
                // is checked for retry.
                if(task.isFaulted()) {
                    Exception e = task.getError();
                    // Retry on I/O errors and timeouts, at most four more times
                    if(e != null && e.getMessage() != null &&
                            (e.getMessage().toLowerCase().contains("i/o") || e.getMessage().toLowerCase().contains("timeout"))) {
                        if(numberOfTries < 4) {
                            return executeWithRetry(url, resultType, context, method, numberOfTries + 1, body, headers, disableLog);
                        }
                    }
                    return Task.forError(e);
                } else {
                    return task;
                }
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Does the whole request on the calling thread and returns an already-completed task. It
     * blocks whoever calls it directly, and executeWithRetry calls it from networkExecutor.
     */
    public static Task<JSONResult> getRequest(final String url, final JSONResult.ResultType resultType, final Context context) {

        HttpURLConnection conn = null;
        InputStream is = null;
        BufferedInputStream br = null;
        String responseString;
        try {
            URL GETURL;
            if(url.contains("http")) {
                GETURL = new URL(url);
            } else {
                GETURL = new URL("https://www.backend.example"+url);
            }
            conn = (HttpURLConnection) new URL(toServer(GETURL.toString())).openConnection();
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setRequestProperty("Accept-Encoding", "");
            conn.connect();
            // The status is only logged. For status 400 and above getInputStream throws, so error
            // responses land in the catch block and their body is never read.
            int responseCode = conn.getResponseCode();
            is = conn.getInputStream();
            br = new BufferedInputStream(is);

            responseString = readResponse(br, context);
            Log.d("HttpExecutor GET", url + " : The response is: " + responseCode);
        } catch (Exception e) {
            try {
                System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
            } catch(Exception sslException) {
                sslException.printStackTrace();
                // A failure to set the property is reported separately, wrapped with the request
                // URL, before the original error is reported.
                new ExceptionHandler().handleException(new Exception("URL: " + url, sslException), context);
            }
            e.printStackTrace();
            new ExceptionHandler().handleException(e, context);
            // The finally block still runs after this return, so the connection and streams are
            // released on failure too.
            return Task.forError(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                // br wraps is and is only assigned after it, so checking is first covers both
                // streams.
                try {
                    is.close();
                    if(br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // readResponse returns "" on a read error, so an empty body, a failed read, or the literal
        // body "FAILED" all become this error. Its message contains "timeout", so executeWithRetry
        // retries these cases as well.
        if (responseString != null && responseString.length() != 0 && !responseString.equals("FAILED")) {
            return Task.forResult(new JSONResult(responseString, resultType, context));
        } else {
            return Task.forError(new Exception("No data received ( timeout )in GET response for: " + url));
        }
    }

    /**
     * Reads until end of stream in 8 KB chunks into memory and never returns null. Any exception
     * is reported and turned into "". The stream is left open, and callers close it.
     */
    private static String readResponse(final BufferedInputStream br, final Context context) {

        try {
            byte[] buff = new byte[1024 * 8];
            int bytesRead = 0;
            String returnVal = "";
            ByteArrayOutputStream returnBytes = new ByteArrayOutputStream();
            while ((bytesRead = br.read(buff)) != -1) {
                returnBytes.write(buff, 0, bytesRead);
            }
            // Decoding once after all bytes arrive keeps a multi-byte UTF-8 character that spans
            // two chunks intact.
            returnVal = returnBytes.toString("UTF-8");
            return returnVal;
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler().handleException(e, context);
        }
        return "";
    }

    /**
     * Like getRequest, this runs synchronously and returns a completed task. Write and read
     * timeouts here are 15 s to connect and 10 s to read, against 30 s to read for GET.
     */
    private static Task<JSONResult> postJson(String url, final JSONObject body, final Context context, final JSONResult.ResultType resultType, final JSONObject headers) {

        HttpURLConnection conn = null;
        try {
            // Reassigning url means later error messages show the full backend URL, not the
            // relative path.
            if(!url.contains("http")) {
                url = "https://www.backend.example"+url;
            }
            URL postURL = new URL(toServer(url));
            // body must not be null. A null body throws here, is caught and reported, and its null
            // message means executeWithRetry never retries it.
            String paramsString = body.toString();
            conn = (HttpURLConnection) postURL.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Accept-Encoding", "");
            conn.setReadTimeout(10000);
            conn.setAllowUserInteraction(false);
            conn.setConnectTimeout(15000);
            if(headers != null) {
                Iterator it = headers.keys();
                while(it.hasNext()) {
                    String key = (String) it.next();
                    conn.setRequestProperty(key, headers.getString(key));
                    // Removing through the iterator deletes each key from the caller's headers
                    // object after it is set on the request.
                    it.remove();
                }
            }

            //Send request
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // The body is written as UTF-8 to match the charset declared in Content-Type.
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            wr.write(paramsString);
            wr.flush();
            wr.close();
            conn.getOutputStream().close();

            //Get Response
            conn.getResponseCode();
            // readLine drops line breaks, so a body of "{", "\"a\":1", "}" on three lines is
            // joined as {"a":1}. This is harmless for JSON. Status 400 and above makes
            // getInputStream throw into the catch.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            StringBuffer str = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                str.append(line);
            }
            rd.close();
            // An empty body becomes an error whose message has neither "i/o" nor "timeout", so it
            // is not retried.
            if(str.length() > 0)
                return Task.forResult(new JSONResult(str.toString(), resultType, context));
            else
                return Task.forError(new Exception("Null response for post request: " + url));
        } catch(Exception e) {
            new ExceptionHandler().handleException(e, context);
            return Task.forError(e);
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Builds a form-encoded string in the order keys() yields. For example, {"a":"x y","b":2}
     * gives "a=x+y&b=2", because URLEncoder turns spaces into "+". Each value is encoded through
     * toString, and a key with an encoding problem throws to the caller.
     */
    public static String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator itr = params.keys();
        while(itr.hasNext()) {

            String key = (String) itr.next();
            Object value = params.get(key);

            // The flag puts "&" only between pairs, never before the first or after the last.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Creates a thread pool executor whose core threads may time out, and disables HTTP keep-alive.
     */
    private static ThreadPoolExecutor createExecutor(
            int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime, unit,
                workQueue,
                threadFactory);
        // allowCoreThreadTimeOut exists from API 9. With the one-second keep-alive passed in, even
        // idle core threads end after a second, so an idle pool holds no threads.
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            executor.allowCoreThreadTimeOut(true);
        }
        // This property changes every HttpURLConnection in the process, not just this pool's. It
        // is set once, because createExecutor runs only from the networkExecutor initializer.
        System.setProperty("http.keepAlive", "false");
        return executor;
    }

    /**
     * Saves into a PalmistryReports folder on external storage, choosing an HTML or PDF file name
     * by content type. It returns true only when FileDownloader reports "success". A failure to
     * create the file is reported, but the download is still attempted.
     */
    private static Boolean saveReport(final InputStream is, final Context context, final String contentType) {
        String rootPath = Environment.getExternalStorageDirectory().toString();
        File dir = new File(rootPath, "PalmistryReports");
        // The result of mkdirs is not checked, so an existing folder is fine and a failure only
        // shows up later when writing.
        dir.mkdirs();
        File file;
        if(contentType.equals("application/html"))
            file = new File(dir, "My Palm Reading.html");
        else
            file = new File(dir, "PalmReadingReport.pdf");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            new ExceptionHandler().handleException(e, context);
        }
        String filePath = FileDownloader.downloadFile(is, file);
        if(filePath.equals("success")) {
            return true;
        }
        return false;
    }

    /**
     * Runs multipost on networkExecutor and reports any failure through ExceptionHandler on the
     * background executor. Unlike JSON requests, uploads are never retried, and multipost itself
     * only logs errors, so they are reported here.
     */
    public static Task<String> postMultipartRequest(final String url, final MultipartEntity entity, final Context context) {
        return Task.<Void>forResult(null).onSuccessTask(new Continuation<Void, Task<String>>() {

            @Override
            public Task<String> then(Task<Void> task) throws Exception {
                return multipostTask(url, entity, context);
            }
        }, networkExecutor).continueWithTask(new Continuation<String, Task<String>>() {

            @Override
            public Task<String> then(Task<String> task) throws Exception {
                if(task.isFaulted()) {
                    Exception e = task.getError();
                    new ExceptionHandler().handleException(e, context);
                    return Task.forError(e);
                } else {
                    return task;
                }
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    private static Task<String> multipostTask(final String url, final MultipartEntity entity, final Context context) {
        return multipost(url, entity, context);
    }

    /**
     * Resolves one of four ways. A 200 with a PDF or HTML type gives "true" or "false" from saving
     * the report, and a 200 with any other type gives the non-empty body. Any other status or an
     * empty body gives "Invalid detection response from server", and a thrown exception gives that
     * exception.
     */
    public static Task<String> multipost(final String url, final MultipartEntity entity, final Context context) {

        Task<String> task = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        BufferedInputStream br = null;
        try {
            URL GETURL = new URL(toServer(url));
            conn = (HttpURLConnection) GETURL.openConnection();
            conn.setReadTimeout(45000);
            conn.setConnectTimeout(45000);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "");
            // Copies the entity's own Content-Type header, including the multipart boundary, so
            // the server can split the parts that writeTo sends.
            conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
            OutputStream os = conn.getOutputStream();
            entity.writeTo(os);
            os.flush();
            os.close();
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                String contentType = conn.getHeaderField("Content-Type");
                // Reports are saved to a file; other responses are returned as text
                if(contentType.equals("application/pdf") || contentType.equals("application/html")) {
                    Boolean status = saveReport(conn.getInputStream(), context, contentType);
                    // The save result is returned as the string "true" or "false", not as the file
                    // content.
                    return Task.forResult(status.toString());
                } else {
                    is = conn.getInputStream();
                    br = new BufferedInputStream(is);
                    String responseString = readResponse(br, context);
                    if(responseString != null && responseString.length() > 0) {
                        task = Task.forResult(responseString);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "multipart post error " + e + "(" + url + ")");
            task = Task.forError(e);
        }
        // task is still null when the status was not 200 or the text body was empty.
        if(task != null) {
            return task;
        } else {
            Exception emptyException = new Exception("Invalid detection response from server");
            return Task.forError(emptyException);
        }
    }

    /**
     * No executor is passed and the first task is already complete, so the download runs on the
     * calling thread. No timeouts are set, so platform defaults apply. decodeStream returns null
     * for data it cannot decode, and that null becomes the task result without the fallback.
     */
    public static Task<Bitmap> downloadImage(final URL url, final Context context) {
        return Task.<Void>forResult(null).onSuccessTask(new Continuation<Void, Task<Bitmap>>() {

            @Override public Task<Bitmap> then(Task<Void> map) throws Exception {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(toServer(url.toString())).openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    return Task.forResult(myBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionHandler.handleException(e, context);
                    // Fall back to the bundled notification image
                    try {
                        // Any failure to fetch the image falls back to the bundled drawable, so
                        // callers get a bitmap unless decoding the resource fails too.
                        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large);
                        return Task.forResult(bitmap);
                    } catch (Exception e1) {
                        Exception progressException = new Exception("NotificationException", e1);
                        ExceptionHandler.handleException(progressException, context);
                        e1.printStackTrace();
                        return Task.forError(e1);
                    }
                }
            }
        });
    }

    /**
     * Resolves true at once when the model file already exists with more than 1 byte, without
     * touching the network. It resolves false when the file is missing and allowDownload is false,
     * and otherwise downloads the file on networkExecutor.
     */
    public static Task<Boolean> downloadHandmodel(final String url, final Context mContext, final boolean allowDownload) {
        return Task.<Void>forResult(null).onSuccessTask(new Continuation<Void, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Void> task) throws Exception {
                Log.d("HttpTaskExecutor", "starting downlaod");
                int count;
                InputStream input = null;
                BufferedInputStream inBuffer = null;
                OutputStream output = null;
                try {

                    File outputFile = new File(mContext.getFilesDir(), "handModel.tflite");
                    // A file of 0 or 1 bytes counts as missing and is downloaded again.
                    if(outputFile.exists() && outputFile.length() > 1) {
                        return Task.forResult(true);
                    } else {
                        if(!allowDownload) {
                            return Task.forResult(false);
                        }
                    }
                    URL URL = new URL(toServer(url));
                    URLConnection urlConnection = URL.openConnection();
                    urlConnection.setReadTimeout(35000);
                    urlConnection.setConnectTimeout(20000);
                    // The length is -1 when the server does not send one. For 1,000,000 bytes the
                    // buffer below is 125,000 bytes, and for -1 it is 8192.
                    int lenghtOfFile = urlConnection.getContentLength();
                    input = urlConnection.getInputStream();
                    inBuffer = new BufferedInputStream(input);
                    output = new FileOutputStream(outputFile);
                    outputFile.createNewFile();
                    // The content length may be unknown (-1) or small, so keep the buffer non-empty
                    byte data[] = new byte[Math.max(lenghtOfFile / 8, 8192)];
                    Log.d("HttpTaskExecutor", "creating connection: " + lenghtOfFile);
                    while ((count = inBuffer.read(data)) != -1) {
                        Log.d("HttpTaskExecutor", "downloading: " + count);
                        output.write(data, 0, count);
                    }
                    Log.d("HttpTaskExecutor", "download complete");
                    return Task.forResult(true);
                } catch (Exception e) {
                    // Deleting the partial file keeps the exists-and-length check above from
                    // accepting a broken model on the next call.
                    new File(mContext.getFilesDir(), "handModel.tflite").delete();
                    ExceptionHandler.handleException(e, mContext);
                    e.printStackTrace();
                    return Task.forError(e);
                } finally {
                    // Close failures are swallowed so they cannot override the result already
                    // returned from the try or catch block.
                    try {
                        if (output != null) {
                            output.close();
                        }
                        if (inBuffer != null) {
                            inBuffer.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }, networkExecutor);
    }
}
