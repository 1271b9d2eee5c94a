/*
 * Replacement for the HTTP library com.rd.http, an outside library that can't be had: receives the
 * outcome of an asynchronous request. AsyncHttpClient calls onStart, then onSuccess with the body
 * of a 2xx answer or onFailure, each on the Looper the handler was made with (by default the
 * creating thread's, else the main one).
 */
package com.rd.http;

import android.os.Handler;
import android.os.Looper;

public class AsyncHttpResponseHandler {

    private final Handler handler;

    public AsyncHttpResponseHandler() {
        this(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public AsyncHttpResponseHandler(Looper looper) {
        handler = new Handler(looper);
    }

    public void onStart() {
    }

    /** The body of a 2xx answer. */
    public void onSuccess(String content) {
    }

    /** A failed connection (content null) or an answer outside 2xx (content its body). */
    public void onFailure(Throwable error, String content) {
    }

    void sendStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    void sendSuccess(final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(content);
            }
        });
    }

    void sendFailure(final Throwable error, final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(error, content);
            }
        });
    }
}
