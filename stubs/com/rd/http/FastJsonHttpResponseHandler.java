/*
 * Replacement for the HTTP library com.rd.http, an outside library that can't be had: a response
 * handler typed by the JSON model its subclass reads from the answer; it is delivered like
 * AsyncHttpResponseHandler.
 */
package com.rd.http;

public class FastJsonHttpResponseHandler<T> extends AsyncHttpResponseHandler {
}
