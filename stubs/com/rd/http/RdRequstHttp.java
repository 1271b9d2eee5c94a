/*
 * Replacement for the HTTP library com.rd.http, an outside library that can't be had: runs a
 * request synchronously.
 */
package com.rd.http;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RdRequstHttp {

    /**
     * Posts the request with the headers (a name given twice is sent twice) and returns the body
     * of a 2xx answer; another answer throws IOException. The context is not used; the tag, if
     * any, is attached to the OkHttp request.
     */
    public static String doMake(Context context, OkHttpClient client, List<NameValuePair> headers,
            RdUriRequest request, Object tag) throws IOException {
        Request.Builder builder = new Request.Builder().url(request.getUrl()).post(request.getBody());
        AsyncHttpClient.addHeaders(builder, headers);
        if (tag != null) {
            builder.tag(tag);
        }
        Response response = client.newCall(builder.build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + request.getUrl());
            }
            return response.body() != null ? response.body().string() : "";
        } finally {
            response.close();
        }
    }
}
