package com.rd.net;

import com.rd.http.AsyncHttpResponseHandler;

/**
 * The response handler of RdHttpClient's asyncPost with a parameter list; it is delivered like any
 * AsyncHttpResponseHandler.
 */
public class HttpResHandler extends AsyncHttpResponseHandler {
}
