/*
 * Replacement for the HTTP library com.rd.http, an outside library that can't be had: a request
 * header or parameter, a name with its value.
 */
package com.rd.http;

public class NameValuePair {

    private final String key;
    private final String value;

    public NameValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
