/*
 * Texture ids come from one static counter shared by all instances, so they start at 1 and keep
 * rising; filter and lookup setup give -1 for null or empty data, and 0 otherwise.
 */
package com.rd.stubs.natives;

import android.graphics.Bitmap;

import com.rd.recorder.RdMediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native camera renderer behind com.rd.recorder.GL2Renderer (libLiveRecorder):
 * hands out the camera texture ids, refuses a filter without data, and draws nothing.
 */
@Implements(className = "com.rd.recorder.GL2Renderer")
public class ShadowGL2Renderer {
    private static final AtomicInteger textures = new AtomicInteger(0);

    @Implementation
    protected int initilize() {
        return textures.incrementAndGet();
    }

    @Implementation
    protected int initilizeFilter(int id, byte[] data) {
        if (data == null || data.length == 0) {
            return -1;
        }
        return 0;
    }

    @Implementation
    protected int initilizeFilterLookup(int id, byte[] data) {
        return initilizeFilter(id, data);
    }

    @Implementation
    protected int initilizeConfiguration(int[] config, int rotation, int width, int height) {
        return 0;
    }

    @Implementation
    protected void setFacingFrontCamera(boolean front, int rotation) {
    }

    @Implementation
    protected int setCameraTarget(boolean enabled, float left, float top, float width, float height) {
        return 0;
    }

    @Implementation
    protected void setCameraTargetOffset(float offset) {
    }

    @Implementation
    protected int renderPreivewData(int[] ids, int[] secondary, double ratio, float[] matrix, int texId,
                                    int type, int alpha, float[] grayMatrix, float zoom) {
        return 0;
    }

    @Implementation
    protected int initPlayer(RdMediaPlayer[] players) {
        return 0;
    }

    @Implementation
    protected void renderFrameFace(Bitmap bitmap) {
    }

    @Implementation
    protected void initilizeCustomFrameBmp(Bitmap bitmap) {
    }

    @Implementation
    protected void initilizeAlienMaskBmp(Bitmap bitmap) {
    }

    @Implementation
    protected void release() {
    }
}
