/*
 * Renders the camera preview through a SurfaceTexture wrapped around a texture id returned by
 * native code, loads filter data from the host into native slots, and hands each frame to native
 * drawing calls. The Renderer callbacks drive a state machine: onSurfaceCreated sets state 1, the
 * next frame moves it to 2, and once target and view sizes are positive the native side is
 * configured and state 3 draws frames. Callback2 supplies configuration, filter data and per-frame
 * inputs, and it receives texture, state and frame events. A main-looper Handler carries overlay
 * bitmaps from BitmapLoader into initilizeCustomFrameBmp and the maskActive flag.
 */
package com.rd.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.FileUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.config.VideoConfig2;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GL2Renderer implements GLSurfaceView.Renderer {
    private static String TAG = "GL2Renderer";

    /**
     * Host interface held from construction on; the renderer calls it both to pull data
     * (configuration, filters, face rects, zoom, crop rect) and to report texture creation, state
     * changes and rendered or skipped frames.
     */
    interface Callback2 {
        void resetCamera();

        void setPreviewActive(boolean active);

        void onDestroyed(GL2Renderer renderer);

        void onTextureCreated(GL2Renderer renderer, SurfaceTexture texture, EGLContext context, int textureId);

        void onStateChanged(GL2Renderer renderer, int state);

        void onRendererReady();


        void onFrameSkipped();

        void onFrameRendered(GL2Renderer renderer, EGLContext context, SurfaceTexture texture, final FaceState params);

        void onCameraReady();

        VideoConfig2 getRenderConfig();

        int getCameraOrientation();

        RecorderCore2.PreviewSize getFilterRegion();


        /**
         * initFilters takes the text before the first '-' of each entry as the numeric slot and
         * loads the data from "filter/" plus the full entry name.
         */
        String[] getFilterList() throws IOException;

        Map<String, String> getFilterMap();

        /**
         * initFilters ignores the returned list; isNew is true only for the first entry whose slot
         * parsed.
         */
        List<String> getFilterNames(int id, boolean isNew);

        InputStream openFilter(String name) throws IOException;

        void onNoFilters();

        boolean isMaskEnabled();

        boolean isBeautifyEnabled();

        boolean isFrameDropped();

        Object getFrameLock();

        Bitmap getWatermark();

        int getBeautyLevel();

        float getZoom();

        float[] getFaceRects();

        RdMediaPlayer[] getPlayers();

        IRecorderTextureCallBack getTextureCallback();

        RectF getCropRect();

        float getTargetOffset();

        boolean hasOnDrawFrame();


    }

    /**
     * Runs on the main looper, posted once per drawn frame in renderFrame; it turns the current
     * customData bitmap into a set or clear message for the handler.
     */
    class BitmapLoader implements Runnable {
        @Override
        public void run() {
            if (customData != null) {

                Bitmap b = customData.getBmp();

                if (b != null && !b.isRecycled()) {
                    // The previous bitmap is recycled only when a different one replaces it, so a
                    // host that keeps returning the same bitmap does not lose it.
                    if (currentBitmap != null && currentBitmap != b && !currentBitmap.isRecycled()) {
                        currentBitmap.recycle();
                    }
                    handler.obtainMessage(MSG_SET_BITMAP, b).sendToTarget();
                    currentBitmap = b;
                } else {
                    handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();
                }

            } else {
                handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();
            }

        }
    }

    private Callback2 callback;
    private SurfaceTexture surfaceTexture;
    private int textureId;

    private boolean facingFront;
    /** The front camera is drawn mirrored. */
    boolean mirror;
    /** The frame buffer frames are drawn to: the surface's own. */
    int frameBufferId = 0;
    public ICustomData customData;
    private int state;
    private final int MSG_SET_BITMAP = 56;
    private final int MSG_CLEAR_BITMAP = 57;


    /**
     * Set by onSurfaceChanged; state 2 will not configure the native side until both are positive.
     */
    int viewHeight, viewWidth;

    /**
     * Derived in updateSize from the render config, swapped for 90 or 270 degree rotation;
     * resetSize sets them to -1, which holds state 2 until the next updateSize.
     */
    private int targetWidth, targetHeight;


    private long m_nNativeHandle;


    /**
     * Set on surface change or by requestPlayer and consumed by the next renderFrame, which passes
     * the host's players to initPlayer.
     */
    private boolean playerPending = false;


    /**
     * One array reused for every frame and stored by reference in frameParams, so a FaceState kept
     * past onFrameRendered sees later frames' matrices.
     */
    private final float[] transformMatrix = new float[16];
    private boolean ready = true;
    private String filterLookupPath;

    /**
     * The same FaceState object is filled and passed to onFrameRendered on every frame.
     */
    private FaceState frameParams = new FaceState();
    private int[] filterIds;
    private int[] secondaryFilterIds = null;
    /**
     * Blend ratio between primary and secondary filters; setFilterIds and setFilterLookup put it
     * back to 1.
     */
    private double ratio;
    /**
     * Set in onSurfaceCreated for API 17 and up, where EGL14 exists; when false, onFrameRendered
     * is never called.
     */
    private boolean eglSupported = true;
    public boolean maskActive = false;
    public Bitmap currentBitmap = null;
    /**
     * Both message cases change the overlay under the renderer's monitor; every handled message
     * then drops queued frameBitmapLoader posts, so at most the latest request runs.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_BITMAP:
                    // BitmapLoader may recycle a bitmap between sending it and this message being
                    // handled, when a newer bitmap replaced it.
                    if (((Bitmap) msg.obj).isRecycled()) {
                        break;
                    }
                    synchronized (GL2Renderer.this) {

                        initilizeCustomFrameBmp((Bitmap) msg.obj);

                        if (!maskActive) {
                            maskActive = true;
                        }
                    }
                    break;
                case MSG_CLEAR_BITMAP:
                    synchronized (GL2Renderer.this) {
                        if (maskActive) {
                            maskActive = false;
                        }
                        initilizeCustomFrameBmp(null);
                    }
                    break;
            }
            handler.removeCallbacks(frameBitmapLoader);
        }
    };


    private boolean initialized = true;

    /**
     * With beautify enabled two filter slots are drawn, {0, 0x10002}; otherwise only slot 0. The
     * first-frame skip is turned on when the device check returns false.
     */
    public GL2Renderer(Callback2 callback, String maskPath) {
        super();
        this.maskPath = maskPath;
        this.callback = callback;
        this.ratio = 1f;
        if (callback.isBeautifyEnabled()) {
            filterIds = new int[]{0, 0x10002};
        } else {
            filterIds = new int[]{0};
        }
        skipFirstFrame = !DeviceSupportUtils.checkSupportAllKeyFrame();
    }

    public void setFilterIds(int[] ids) {
        filterIds = ids;
        ratio = 1f;
    }

    public void setFilterLookup(String path) {
        loadFilterLookup(path);
        ratio = 1f;
    }

    /**
     * Only stores values; the slots must already hold filter data loaded by initFilters or a
     * lookup call.
     */
    public void setFilterParams(int[] ids, int[] secondary, double ratio) {
        filterIds = ids;
        secondaryFilterIds = secondary;
        this.ratio = ratio;
    }

    /**
     * Loads the two lookup images into slots ids[0] and secondaryIds[0], so both arrays need at
     * least one element. For example, ids {256} also records path for reloading by initFilters.
     */
    public void setFilterLookups(final String path, int[] ids, String secondary, int[] secondaryIds, double ratio) {
        loadFilterLookup(ids[0], path);
        loadFilterLookup(secondaryIds[0], secondary);
        filterIds = ids;
        secondaryFilterIds = secondaryIds;
        this.ratio = ratio;
    }

    /**
     * Returns 0 when no ids are set.
     */
    public int getFilterId() {
        return filterIds != null ? filterIds[0] : 0;
    }

    /**
     * 获取SurfaceTexture
     */
    public SurfaceTexture getSurfaceTexture() {
        return this.surfaceTexture;
    }

    /**
     * 获取SurfaceTexture关联的TextureId
     */
    public int getTextureId() {
        return this.textureId;
    }

    /**
     * Mirroring follows the facing; the native side also gets the current camera orientation.
     */
    public void setFacingFront(boolean facingFront) {
        this.facingFront = facingFront;
        this.mirror = facingFront;
        setFacingFrontCamera(facingFront, callback.getCameraOrientation());
    }

    private void notifyState(GL2Renderer renderer, int updated) {
        callback.onStateChanged(renderer, updated);
    }

    /**
     * Negative sizes keep state 2 from configuring until updateSize runs again.
     */
    public void resetSize() {
        targetWidth = -1;
        targetHeight = -1;
    }

    private String maskPath = null;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // A decode failure or exception leaves alienMaskBitmap null, which later skips
        // initilizeAlienMaskBmp.
        if (!TextUtils.isEmpty(maskPath)) {
            try {
                alienMaskBitmap = BitmapFactory.decodeFile(maskPath);
            } catch (Exception e) {
                e.printStackTrace();
                alienMaskBitmap = null;
            }
        }
        eglSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        if (callback.getTextureCallback() != null) {
            clearState();
        }
        // Order matters: the native texture id must exist before the SurfaceTexture wraps it, and
        // filters are loaded before the host hears onTextureCreated and onRendererReady.
        this.textureId = initilize();
        this.surfaceTexture = new SurfaceTexture(this.textureId);
        state = 1;
        initFilters();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            callback.onTextureCreated(this, this.surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
        }
        notifyState(this, 1);

        if (alienMaskBitmap != null) {
            initilizeAlienMaskBmp(alienMaskBitmap);
        }
        callback.onRendererReady();


        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

    }

    /**
     * Puts the state machine back to 1, so the next frame moves to 2 and the one after
     * reconfigures the native side if sizes are valid.
     */
    public void reinitTexture() {
        this.textureId = initilize();
        state = 1;
        notifyState(this, 1);

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1);

        this.viewWidth = width;
        this.viewHeight = height;


        callback.setPreviewActive(false);
        callback.resetCamera();
        setPaused(true);
        updateSize();
        callback.onCameraReady();
        targetDirty = true;
        playerPending = true;

    }

    private void setupPlayer() {
        if (callback.getPlayers() != null) {
            initPlayer(callback.getPlayers());
        }
    }


    private final Object frameLock = new Object();

    /**
     * Runs under frameLock so state 2 in renderFrame reads target sizes and state together.
     * Example: config 1280x720 with rotation 90 gives target 720x1280. A configured renderer is
     * capped at state 2 and reconfigures on its next frame.
     */
    public void updateSize() {
        synchronized (frameLock) {
            final VideoConfig2 config = callback.getRenderConfig();
            int rotation = callback.getCameraOrientation();
            if (state > 2) {
                state = 2;
            }

            if (rotation % 180 != 0) {
                targetWidth = config.getHeight();
                targetHeight = config.getWidth();
            } else {
                targetWidth = config.getWidth();
                targetHeight = config.getHeight();
            }
            if (state >= 2) {
                state = 2;
            }
            notifyState(this, 1);
        }
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        callback.onDestroyed(this);
        if (this.surfaceTexture != null) {

            this.surfaceTexture.setOnFrameAvailableListener(null);
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }
        this.release();
        if (alienMaskBitmap != null) {
            if (!alienMaskBitmap.isRecycled()) {
                alienMaskBitmap.recycle();
            }
            alienMaskBitmap = null;
        }

    }

    public boolean paused;

    /**
     * Clearing skippedFrames makes the first-frame skip apply again after each pause.
     */
    public void setPaused(boolean paused) {
        skippedFrames = 0;
        this.paused = paused;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        renderFrame();
    }

    public void onCameraReadyRequest() {
        targetDirty = true;
    }

    private boolean targetDirty = false;

    public void requestPlayer() {
        playerPending = true;
    }

    private boolean useOnDrawFrame = false;

    /**
     * Applies pending crop target, offset and player setup, then runs one step of the state
     * machine; only state 3 updates the texture and draws.
     */
    private void renderFrame() {
        // The crop rect is sent only when flagged by onSurfaceChanged or onCameraReadyRequest;
        // with no rect the target is disabled.
        if (targetDirty) {
            targetDirty = false;

            final RectF innerRect = callback.getCropRect();
            if (innerRect != null) {
                setCameraTarget(true, innerRect.left, innerRect.top, innerRect.right, innerRect.bottom);
            } else {
                setCameraTarget(false, 0, 0, 0, 0);
            }

        }
        setCameraTargetOffset(callback.getTargetOffset());

        if (playerPending) {
            playerPending = false;
            setupPlayer();
        }
        // 1: texture created, 2: configuration pending, 3: rendering preview
        switch (this.state) {
            // The first frame after texture creation only advances the state and draws nothing.
            case 1:
                this.state = 2;
                return;
            case 2:


                if ((this.targetWidth <= 0) || (this.targetHeight <= 0) || (this.viewWidth <= 0) || (this.viewHeight <= 0)) {
                    return;
                }

                synchronized (frameLock) {
                    int rotation = callback.getCameraOrientation();
                    VideoConfig2 config = new VideoConfig2();
                    config.setViewSize(viewWidth, viewHeight);
                    config.setTargetSize(targetWidth, targetHeight);
                    config.setFront(facingFront);
                    RecorderCore2.PreviewSize rect = callback.getFilterRegion();
                    // The native configuration combines view size, target size and facing with the
                    // host's filter region size and camera rotation.
                    initilizeConfiguration(config.toArray(), rotation, rect.width, rect.height);
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1);
                    this.state = 3;
                    callback.setPreviewActive(false);
                    // With a texture callback, pausing sends the first configured frame through
                    // the skipped-frame branch.
                    if (callback.getTextureCallback() != null) {
                        setPaused(true);
                    }
                }
                return;
            case 3:

                notifyState(this, 0);

                if (surfaceTexture == null) {
                    return;
                }
                // updateTexImage runs under the host's lock so the host can keep the texture from
                // changing while it reads it.
                synchronized (callback.getFrameLock()) {
                    surfaceTexture.updateTexImage();
                }


                // A dropped frame pauses and returns without drawing; the next frame then goes
                // through the paused branch once.
                if (callback.isFrameDropped()) {
                    setPaused(true);
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1);
                    GLES20.glFlush();
                    GLES20.glFinish();
                    return;
                }

                // A pause lets exactly one frame through here before unpausing; with the mask
                // enabled every frame takes this branch and none is drawn with filters.
                if (paused || callback.isMaskEnabled()) {


                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1);
                    GLES20.glFlush();
                    GLES20.glFinish();
                    renderFrameFace(null);
                    callback.onFrameSkipped();
                    setPaused(false);
                    return;
                }

                float transform[] = this.transformMatrix;
                surfaceTexture.getTransformMatrix(transform);

                this.frameParams.matrix = transform;
                this.frameParams.filterIds = filterIds;
                this.frameParams.secondaryFilterIds = secondaryFilterIds;
                this.frameParams.ratio = ratio;
                this.useOnDrawFrame = callback.hasOnDrawFrame();

                // The host's onDrawFrame gets the camera texture and matrix; a different returned
                // id is drawn and stored as frameIndex, for example 7 against textureId 3, while
                // the same id means 0, no custom texture.
                if (useOnDrawFrame) {
                    int tex = callback.getTextureCallback().onDrawFrame(textureId, transform, 1);
                    if (tex != textureId) {
                        this.frameParams.frameIndex = tex;
                        this.frameParams.frameType = 0;
                    } else {
                        tex = 0;
                        this.frameParams.frameIndex = 0;
                        this.frameParams.frameType = 0;
                    }

                    renderPreivewData(filterIds,
                            this.frameParams.secondaryFilterIds, this.frameParams.ratio,
                            this.frameParams.matrix,
                            callback.getBeautyLevel(),
                            tex, 0, callback.getFaceRects(), callback.getZoom());
                } else {
                    // Without onDrawFrame the overlay bitmap is refreshed asynchronously, the
                    // watermark is drawn, and frameType 1 is recorded for the host after drawing.
                    handler.post(frameBitmapLoader);


                    renderFrameFace(callback.getWatermark());


                    renderPreivewData(filterIds,
                            this.frameParams.secondaryFilterIds, this.frameParams.ratio,
                            this.frameParams.matrix,
                            callback.getBeautyLevel(),
                            0, 0, callback.getFaceRects(), callback.getZoom());
                    this.frameParams.frameIndex = 0;
                    this.frameParams.frameType = 1;

                }
                this.frameParams.renderer = this;
                if (!eglSupported) {
                    return;
                }
                if (!useOnDrawFrame) {
                    // no onDrawFrame callback, run immediately
                    callback.onFrameRendered(this, EGL14.eglGetCurrentContext(), surfaceTexture, this.frameParams);
                    return;
                }
                // With the device flag set, the first custom-texture frame after each pause is not
                // reported to the host.
                if (skipFirstFrame && skippedFrames < 1) {
                    // skip custom textureId in first frame
                    skippedFrames++;
                    return;
                }
                callback.onFrameRendered(this, EGL14.eglGetCurrentContext(), surfaceTexture, this.frameParams);

                return;
            default:
                return;
        }

    }

    public Runnable frameBitmapLoader = new BitmapLoader();

    /**
     * Redraws from a saved FaceState, using the current beauty level, face rects and zoom rather
     * than saved ones.
     */
    public void renderFaceState(FaceState state) {
        if (state != null) {
            renderPreivewData(state.filterIds,
                    state.secondaryFilterIds, state.ratio,
                    state.matrix,
                    callback.getBeautyLevel(),
                    state.frameIndex, state.frameType, callback.getFaceRects(), callback.getZoom());
        }
    }

    private void clearState() {

    }

    /**
     * Entries whose slot fails to parse are skipped one by one; an IOException from the host ends
     * the list and map loading. Afterwards, the secondary slot is reset to 0 and a primary id of
     * 256 or above reloads the recorded lookup path.
     */
    private void initFilters() {
        try {

            String[] filterList = callback.getFilterList();

            if (filterList != null && filterList.length > 0) {
                int len = filterList.length;
                boolean isNew = true;
                for (int i = 0; i < len; i++) {
                    String name = filterList[i];
                    String[] ss;
                    int lID;
                    String sID;
                    try {
                        ss = name.split("-");
                        if (ss.length > 0) {
                            sID = ss[0];
                            lID = Integer.parseInt(sID);
                            callback.getFilterNames(lID, isNew);
                            // Example: entry "12-warm" loads "filter/12-warm" into slot 12.
                            loadFilter(lID, "filter/" + name);
                            isNew = false;


                        }


                    } catch (Exception e) {

                    }

                }
            } else {
                callback.onNoFilters();
            }


            Map<String, String> map = callback.getFilterMap();
            if (map != null) {
                Iterator iterator = map.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    loadFilter(Integer.parseInt(String.valueOf(key)), map.get(key));
                }

            }

        } catch (IOException e) {

        }
        if (secondaryFilterIds != null) {
            secondaryFilterIds[0] = 0;
        }
        if (filterIds != null && filterIds[0] >= 256) {
            LogUtil.i(TAG, "initializeAllFilters: " + Arrays.toString(filterIds)
                    + "   " + filterLookupPath);
            loadFilterLookup(filterLookupPath);
        }
    }

    /**
     * Reads the whole stream with one read into a buffer sized by available(). Returns false once
     * the native call was made, even if it reported failure, and true when anything threw.
     */
    private boolean loadFilter(int index, String name) {
        try {
            InputStream fis = callback.openFilter(name);
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();
            int result = initilizeFilter(index, bytes);

            if (result < 0) {
                LogUtil.e(TAG, "Initilize camera filter failed!");
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }


    private boolean loadFilterLookup(int index, String path) {
        try {
            if (!TextUtils.isEmpty(path)) {
                if (FileUtils.isExist(path)) {
                    Bitmap bmp = BitmapFactory.decodeFile(path);
                    // Four bytes per pixel; a 512x512 image gives a 1,048,576 byte buffer.
                    ByteBuffer buffer = ByteBuffer.allocate(bmp.getWidth() * bmp.getHeight() * 4);

                    bmp.copyPixelsToBuffer(buffer);
                    bmp.recycle();
                    byte bts[] = buffer.array();
                    // The path of slot 256 is kept before the native call, so initFilters
                    // reloads it there even if the native call failed.
                    if (index == 256) {
                        filterLookupPath = path;
                    }
                    int result = initilizeFilterLookup(index, bts);
                    if (result < 0) {
                        LogUtil.e(TAG, "initializeFilterLookup camera filter failed!");
                    }
                    buffer.clear();
                }


            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Uses slot 256, so the path is also recorded in filterLookupPath.
     */
    private boolean loadFilterLookup(String path) {
        return loadFilterLookup(256, path);
    }

    /**
     * Its return value becomes textureId and the SurfaceTexture's texture.
     */
    private native int initilize();

    private native int initilizeFilter(int id, byte[] data);


    private native int initilizeFilterLookup(int id, byte[] data);

    private native int initilizeConfiguration(int[] config, int rotation, int vWidth, int vHeight);

    public native void renderOSD(Bitmap bitmap, int x, int y);

    public native void renderFrameFace(Bitmap bmp);

    private native void setFacingFrontCamera(boolean facingFront, int rotation);

    private native int setCameraTarget(boolean enabled, float left, float top, float width, float height);

    private native void setCameraTargetOffset(float offset);

    private native int renderPreivewData(int[] ids, int[] secondaryFilterIds,
                                         double ratio,
                                         float matrix[], int texId, int type, int alpha, float[] faceRects, float zoom);

    private native int initPlayer(RdMediaPlayer[] set);

    public native void initilizeCustomFrameBmp(Bitmap bitmap);

    public native void initilizeAlienMaskBmp(Bitmap bitmap);

    native void release();

    /**
     * Decoded from maskPath in onSurfaceCreated and recycled in onSurfaceDestroyed.
     */
    private Bitmap alienMaskBitmap = null;

    /**
     * Set once in the constructor; skippedFrames counts skips since the last setPaused.
     */
    private boolean skipFirstFrame;
    private int skippedFrames = 0;


}
