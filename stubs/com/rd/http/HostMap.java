/*
 * Replacement for the HTTP library com.rd.http, an outside library that can't be had: the setting
 * that points a service's host at this machine. The system property rd.http.hosts is a comma list
 * of host=host:port (e.g. service.example=127.0.0.1:8799); a request to a listed host goes to its
 * host:port instead. Unset, requests go where their URL says.
 */
package com.rd.http;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HostMap implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String hosts = System.getProperty("rd.http.hosts");
        if (hosts != null) {
            for (String entry : hosts.split(",")) {
                String[] hostAndTarget = entry.trim().split("=");
                if (hostAndTarget.length == 2 && hostAndTarget[0].equalsIgnoreCase(request.url().host())) {
                    String[] target = hostAndTarget[1].split(":");
                    HttpUrl.Builder url = request.url().newBuilder().host(target[0]);
                    if (target.length > 1) {
                        url.port(Integer.parseInt(target[1]));
                    }
                    request = request.newBuilder().url(url.build()).build();
                    break;
                }
            }
        }
        return chain.proceed(request);
    }
}
