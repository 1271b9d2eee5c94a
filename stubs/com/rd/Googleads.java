/*
 * Ad-service stand-in for Google's ads (an ad service, not rebuilt): it shows no ad. showNative
 * leaves the container empty, and showfullscreenads hands control straight to the callback, so
 * that the app's flow goes on.
 */
package com.rd;

import android.app.Activity;
import android.view.ViewGroup;

public class Googleads {

    /** What runs once the full-screen ad is over. */
    public interface MyCallbackreturn {
        void callbackCall();
    }

    private static Googleads instance;

    public static synchronized Googleads getInstance() {
        if (instance == null) {
            instance = new Googleads();
        }
        return instance;
    }

    public void showNative(Activity activity, ViewGroup container, int height) {
    }

    public void showfullscreenads(Activity activity, MyCallbackreturn callback) {
        callback.callbackCall();
    }
}
