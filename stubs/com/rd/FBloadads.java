/*
 * Ad-service stand-in for Facebook's ads (an ad service, not rebuilt): it shows no ad;
 * displayInterstitial hands control straight to the callback, so that the app's flow goes on.
 */
package com.rd;

import android.app.Activity;

public class FBloadads {

    /** What runs once the interstitial is over. */
    public interface MyCallback1 {
        void callbackCall();
    }

    private static FBloadads instance;

    public static synchronized FBloadads getInstance() {
        if (instance == null) {
            instance = new FBloadads();
        }
        return instance;
    }

    public void displayInterstitial(Activity activity, MyCallback1 callback) {
        callback.callbackCall();
    }
}
