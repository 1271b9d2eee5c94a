/*
 * Replacement for the HTTP library com.rd.http, an outside library that can't be had: a POST
 * request, either form parameters or a JSON text body.
 */
package com.rd.http;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RdUriRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String url;
    private final RequestBody body;

    /** Form-encoded POST of the pairs. */
    public RdUriRequest(String url, NameValuePair... pairs) {
        this.url = url;
        FormBody.Builder builder = new FormBody.Builder();
        if (pairs != null) {
            for (NameValuePair pair : pairs) {
                builder.add(pair.getKey(), pair.getValue());
            }
        }
        body = builder.build();
    }

    /** POST of a JSON text. */
    public RdUriRequest(String url, String json) {
        this.url = url;
        body = RequestBody.create(JSON, json);
    }

    public String getUrl() {
        return url;
    }

    public RequestBody getBody() {
        return body;
    }
}
