package com.rd.net;

import android.os.Looper;

import com.rd.http.AsyncHttpResponseHandler;

/**
 * The response handler of RdHttpClient's asyncPost with a parameter list; it is delivered like any
 * AsyncHttpResponseHandler.
 */
public class HttpResHandler extends AsyncHttpResponseHandler {

	public HttpResHandler() {
	}

	public HttpResHandler(Looper looper) {
		super(looper);
	}
}
