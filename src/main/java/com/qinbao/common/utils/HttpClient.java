/*
 * Process-wide holder of one OkHttpClient that runs GET requests asynchronously and reports the
 * outcome through MyCallback on OkHttp's dispatcher threads, not the main thread.
 */
package com.qinbao.common.utils;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {
    private static HttpClient instance;
    private final OkHttpClient client = new OkHttpClient();

    public interface MyCallback {
        void success(Response response) throws IOException;

        void failed(IOException e);
    }

    /**
     * synchronized keeps concurrent first calls from creating two instances.
     */
    public static synchronized HttpClient getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void get(String url, final MyCallback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.failed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is closed once success returns or throws, so the body must be read
                // inside success and must not be kept.
                try {
                    callback.success(response);
                } finally {
                    response.close();
                }
            }
        });
    }
}
