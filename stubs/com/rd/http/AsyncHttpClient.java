/*
 * Replacement for the HTTP library com.rd.http, an outside library that can't be had: asynchronous
 * POST requests through OkHttp. The answer goes to the request's AsyncHttpResponseHandler on its
 * Looper; a request without a handler is sent and its answer dropped.
 */
package com.rd.http;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AsyncHttpClient {

    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HostMap()).build();
    /** Sent with every request unless the request sets a header of the same name itself. */
    private List<NameValuePair> defaultHeaders = new ArrayList<NameValuePair>();
    /** The running calls of each context, for cancelRequests. */
    private final Map<Context, List<Call>> requestMap = new WeakHashMap<Context, List<Call>>();

    public void setHeader(List<NameValuePair> headers) {
        defaultHeaders = new ArrayList<NameValuePair>(headers);
    }

    public void AsyncPost(Context context, String url, AsyncHttpResponseHandler handler,
            List<NameValuePair> headers, NameValuePair... params) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (NameValuePair pair : params) {
                body.add(pair.getKey(), pair.getValue());
            }
        }
        send(context, url, headers, body.build(), handler);
    }

    public void AsyncPost(Context context, String url, AsyncHttpResponseHandler handler,
            List<NameValuePair> headers, List<NameValuePair> params) {
        AsyncPost(context, url, handler, headers, params.toArray(new NameValuePair[0]));
    }

    public void AsyncPost(Context context, String url, AsyncHttpResponseHandler handler,
            List<NameValuePair> headers, Map<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        send(context, url, headers, body.build(), handler);
    }

    public void AsyncPostJson(Context context, String url, List<NameValuePair> headers,
            AsyncHttpResponseHandler handler, String json) {
        send(context, url, headers, new RdUriRequest(url, json).getBody(), handler);
    }

    /** Cancels the context's requests; their handlers hear nothing more. */
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        List<Call> calls;
        synchronized (requestMap) {
            calls = requestMap.remove(context);
        }
        if (calls != null) {
            for (Call call : calls) {
                call.cancel();
            }
        }
    }

    /** Cancels every request; the client stays usable. */
    public void shutdown() {
        synchronized (requestMap) {
            requestMap.clear();
        }
        client.dispatcher().cancelAll();
    }

    static void addHeaders(Request.Builder builder, List<NameValuePair> headers) {
        if (headers != null) {
            for (NameValuePair header : headers) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    private void send(final Context context, String url, List<NameValuePair> headers, RequestBody body,
            final AsyncHttpResponseHandler handler) {
        Request.Builder builder = new Request.Builder().url(url).post(body);
        addHeaders(builder, headers);
        for (NameValuePair header : defaultHeaders) {
            if (builder.build().header(header.getKey()) == null) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        final Call call = client.newCall(builder.build());
        if (context != null) {
            synchronized (requestMap) {
                List<Call> calls = requestMap.get(context);
                if (calls == null) {
                    calls = new ArrayList<Call>();
                    requestMap.put(context, calls);
                }
                calls.add(call);
            }
        }
        if (handler != null) {
            handler.sendStart();
        }
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String content = response.body() != null ? response.body().string() : "";
                    if (handler == null || call.isCanceled()) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        handler.sendSuccess(content);
                    } else {
                        handler.sendFailure(new IOException("HTTP " + response.code()), content);
                    }
                } finally {
                    response.close();
                    finished(context, call);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                finished(context, call);
                if (handler != null && !call.isCanceled()) {
                    handler.sendFailure(e, null);
                }
            }
        });
    }

    private void finished(Context context, Call call) {
        if (context != null) {
            synchronized (requestMap) {
                List<Call> calls = requestMap.get(context);
                if (calls != null) {
                    calls.remove(call);
                }
            }
        }
    }
}
