/*
 * Funnels the library's HTTP through one shared OkHttp client: execute blocks on the calling
 * thread, while post and report queue their call on OkHttp's threads. post decodes the answer with
 * Gson into a Result and always ends on the main thread with exactly one of onSuccess or onFail,
 * whereas report only logs failures. The server address is read from a system property on every
 * call, so setting it changes all later requests.
 */
package com.brirobex.loadingad.network;

import android.os.Handler;
import android.os.Looper;

import com.brirobex.loadingad.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The okhttp client of the ad server, of the ad's reports and of the IP lookup. */
public class HttpClient {
    private static final String TAG = "HttpClient";
    /**
     * One client for every call, so they share its connection pool and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** The ad server's address, also that of the IP lookup: the setting "ad.server", by default the stand-in here. */
    public static String getServer() {
        return System.getProperty("ad.server", "http://127.0.0.1:8080");
    }

    /**
     * Blocking; the caller must close the response and keep the call off the main thread.
     */
    public static Response execute(String url) throws IOException {
        return CLIENT.newCall(new Request.Builder().url(url).build()).execute();
    }

    /** Posts the form and hands the answer's data, or why there is none, to the callback on the main thread. */
    public static <T> void post(String url, RequestBody form, String userAgent,
                                final TypeToken<Result<T>> typeToken, final NetworkCallback<T> callback) {
        CLIENT.newCall(request(url, userAgent).post(form).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors, an unreachable server included, end in onFail with the
                // exception's text.
                deliver(callback, null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Result<T> result = null;
                // A non-2xx answer keeps this message and a null result, e.g. a 500 reaches onFail
                // as "HTTP 500".
                String message = "HTTP " + response.code();
                try {
                    if (response.isSuccessful()) {
                        // Gson gives null for an empty body and throws on text that is not JSON;
                        // the throw is caught below and its text becomes the message.
                        result = new Gson().fromJson(response.body().string(), typeToken.getType());
                        // With a parsed answer the message is the server's own, which is null if
                        // the JSON has none.
                        message = result == null ? "empty answer" : result.message;
                    }
                } catch (Exception e) {
                    message = e.toString();
                } finally {
                    // Closed whether parsing worked or not, so the connection is freed.
                    response.close();
                }
                deliver(callback, result, message);
            }
        });
    }

    private static <T> void deliver(final NetworkCallback<T> callback, final Result<T> result, final String message) {
        // Posting to the main looper lets callbacks touch views, which they could not do from
        // OkHttp's threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Success needs both a parsed answer and code 0; e.g. an answer of only code 1
                // goes to onFail, and on code 0 the data handed on may still be null.
                if (result != null && result.code == 0) {
                    callback.onSuccess(result.data);
                } else {
                    callback.onFail(message);
                }
            }
        });
    }

    /** Requests a report URL in the background; a failure is logged. */
    public static void report(final String url, String userAgent) {
        // Fire and forget: the caller gets no result and the answer body is never read.
        CLIENT.newCall(request(url, userAgent).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e(TAG, "report failed [" + url + "] " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    LogUtils.e(TAG, "report failed [" + url + "] HTTP " + response.code());
                }
                // Closing releases the connection even though the body goes unused.
                response.close();
            }
        });
    }

    private static Request.Builder request(String url, String userAgent) {
        return new Request.Builder().url(url).header("User-Agent", userAgent);
    }
}
