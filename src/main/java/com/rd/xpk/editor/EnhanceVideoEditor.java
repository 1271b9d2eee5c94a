/*
 * Wraps a native video editing core. The static side loads the native library, keeps two
 * process-wide tables of shader filters, and probes media files for size, rotation and duration.
 * Each instance owns a native context and a Java list of media objects that it mirrors to that
 * context. Callers add sources, size the output, then prepare, play, snapshot or save; initialize
 * must run before any instance is built. The native core calls back through postEventFromNative
 * with the weak reference passed in setupNative, either to get answers on the spot or to post
 * events that dispatchMessage turns into listener calls on the handler's looper thread.
 */
package com.rd.xpk.editor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.SparseArray;

import com.rd.vecore.graphics.Canvas;
import com.rd.vecore.graphics.RenderNode;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.AudioEncodeConfig;
import com.rd.xpk.editor.modal.AspectRatioProvider;
import com.rd.xpk.editor.modal.ShaderEffect;
import com.rd.xpk.editor.modal.OutputRectangleApplier;
import com.rd.xpk.editor.modal.VideoEncodeConfig;
import com.rd.xpk.editor.modal.CustomDrawM;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.MGroup;
import com.rd.xpk.editor.modal.ParticleEffect;
import com.rd.xpk.editor.modal.SEO;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualM;
import com.rd.xpk.editor.utils.NativeLibraryLoader;
import com.rd.xpk.editor.utils.Logger;
import com.rd.xpk.editor.utils.EditorUtils;
import com.rd.xpk.core.filter.CustomFilterImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class EnhanceVideoEditor implements EditorCore {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_INVALID_PARAM = -4;
    public static final int RESULT_SAVE_CANCEL = -8;
    public static final int RESULT_CORE_API_CALL_FAILED = -7;
    public static final int RESULT_CORE_ERROR_UNKNOWN = -257;
    public static final int RESULT_CORE_ERROR_OPEN_VIDEO_ENCODER = -260;
    public static final int RESULT_CORE_ERROR_OPEN_AUDIO_ENCODER = -261;
    public static final int RESULT_CORE_ERROR_OPEN_VIDEO_DECODER = -262;
    public static final int RESULT_CORE_ERROR_OPEN_AUDIO_DECODER = -263;
    public static final int RESULT_CORE_ERROR_ENCODE_VIDEO = -264;
    public static final int RESULT_CORE_ERROR_ENCODE_AUDIO = -265;
    public static final int RESULT_CORE_ERROR_DECODE_VIDEO = -266;
    public static final int RESULT_CORE_ERROR_DECODE_AUDIO = -267;
    public static final int RESULT_CORE_ERROR_LOAD_IMAGE = -274;
    public static final int RESULT_CORE_ERROR_LOAD_VIDEO = -275;
    public static final int RESULT_CORE_ERROR_LOW_DISK = -281;

    public static final int RESULT_SUCCESS_AND_ALL_KEY_FRAMES = 2;
    public static final int MEDIA_INFO_GET_VIDEO_HIGHTLIGHTS = 201;
    public static final int MEDIA_INFO_RESTART_WHILE_AUTO_REPEAT = 202;
    static private SparseArray<CustomFilterImpl> globalFilters = new SparseArray<>(); // id: [256, 256+255]
    static private SparseArray<CustomFilterImpl> globalCustomFilters = new SparseArray<>(); // id: from 512
    static private boolean initialized = false;
    /**
     * Handle of the native context. No Java code shown here assigns it; release and EventHandler
     * read it, and zero means there is no native side to talk to.
     */
    public long m_lNativeContext;
    /**
     * Longest output side in pixels, fed to getMediaObjectOutSize. setMaximumWH raises anything
     * below 112 to 112.
     */
    private int maximumWH = 640;
    /**
     * Output size stays at 640x360 until updateOutputSize runs; prepare(AudioEncodeConfig) uses it
     * as it stands.
     */
    private int outputWidth = 640;
    private int outputHeight = 360;
    /**
     * Aspect ratio chosen by the last updateOutputSize, passed to every native_setSaveParam call.
     */
    private double outputAspect;
    private boolean snapshotExMode;
    /**
     * True while the native side is in snapshot mode (flag 0 or 4 entered, flag 2 not yet sent).
     */
    private boolean snapshotTaken = false;
    /**
     * Reused by getMediaConfiguration for every 400 callback, so its contents change with each
     * probed source.
     */
    private VideoEncodeConfig videoConfig = new VideoEncodeConfig();
    /**
     * Stays -1 until setAudioNsLevel is called.
     */
    private int audioNsLevel = -1;
    /**
     * Registered only when the save wake lock cannot be acquired, so a screen-off event cancels
     * the save instead.
     */
    private BroadcastReceiver screenOffReceiver = null;
    private Context context;
    private RenderNode renderRoot;
    private EventHandler eventHandler;
    private InfoListener infoListener;
    private ErrorListener errorListener;
    private CompletionListener completionListener;
    private VideoSizeListener videoSizeListener;
    private PreparedListener preparedListener;
    private SaveListener saveListener;
    /**
     * Held during a save and released when the save-finished info event (102) is dispatched, or in
     * release.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Java mirror of the sources handed to the native side, indexed by id for the native
     * callbacks.
     */
    private DataSourceList dataSources;

    /**
     * Decode scratch objects, created lazily by ensureDecodeObjects and reused by every bitmap
     * callback until release drops them.
     */
    private BitmapFactory.Options decodeOptions;
    /**
     * Last bitmap decoded for the native side. The editor owns it and recycles it before the next
     * decode and in release.
     */
    private Bitmap bitmap;
    private Rect sampleRect;
    private Rect decodeRect;
    private int bgColor = Color.BLACK;

    // render node arguments for custom-drawn media
    private int nodeId;
    private int nodeFlags;
    /**
     * Serializes custom drawing into renderRoot.
     */
    private final Object drawLock = new Object();

    static {
        // Runs when the class is first loaded, so the library is present before any native method
        // is reached.
        NativeLibraryLoader.loadLibrary();
    }

    /**
     * Throws unless a Context is given and initialize has already succeeded. The data list and
     * root render node are built first because native_setup receives the node and callbacks look
     * up the list; pushCustomFilters then sends every globally registered filter to this new
     * native context.
     */
    public EnhanceVideoEditor(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Context is null");

        if (!initialized)
            throw new IllegalStateException("RdVECore not initialized!");

        this.context = context;
        this.dataSources = new DataSourceList();
        renderRoot = RenderNode.create("Root", null);

        setupNative();
        pushCustomFilters();
    }

    public static int registerCustomFilterGlobal(Context context, String fragmentStr) {

        InputStream inputStream = null;
        try {
            if (TextUtils.isEmpty(fragmentStr)) {
                return -1;
            }
            if (fragmentStr.startsWith("asset://") && context != null) {
                String name = null;
                if (fragmentStr.startsWith("asset:///")) {
                    name = fragmentStr.replace("asset:///", "");
                } else {
                    name = fragmentStr.replace("asset://", "");
                }
                inputStream = context.getAssets().open(name);
            } else {
                inputStream = new FileInputStream(fragmentStr);
            }
            int customFilterId = -1;
            // The id is the lowest free one from 256, so the first registration gets 256.
            if (inputStream.available() > 0 && globalFilters.size() < 256) {
                customFilterId = 256;
                while (globalFilters.get(customFilterId) != null)
                    customFilterId++;
                CustomFilterImpl customFilter = new CustomFilterImpl();
                customFilter.setId(customFilterId);
                // The id is the lowest free slot from 256, so with 256 and 257 taken and 258 free
                // the new filter gets 258.
                customFilter.setShader(1, fragmentStr);
                globalFilters.put(customFilterId, customFilter);
            }
            return customFilterId;
        } catch (FileNotFoundException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

    }

    public static ShaderEffect createCustomFilter() {
        return new CustomFilterImpl();
    }

    /**
     * The returned list indexes its items by id and refuses positional inserts; see
     * DataSourceList.
     */
    public static List<M> createDataSources() {
        return new DataSourceList();
    }

    public static M createMediaObject(Context context, String source) {
        return createMediaObject(context, source, false);
    }

    /**
     * Builds a media object by MIME type, tested in order video, audio, image. Video is probed for
     * size, audio flag and duration; with forAudio set and an audio track present it becomes an
     * AudioObject instead. Images are measured with a bounds-only decode, so an undecodable image
     * returns null. JPEGs take their rotation from EXIF, and GIFs get a duration from the native
     * probe. Any other type returns null.
     */
    public static M createMediaObject(Context context, String source, boolean forAudio) {

        if (TextUtils.isEmpty(source))
            return null;

        M mediaObject = null;
        String mime = EditorUtils.getMimeType(source);
        if (mime.contains("video")) {
            VideoEncodeConfig mediaConfig = new VideoEncodeConfig();
            int duration = getMediaInfo(source, mediaConfig, null);
            // A video without audio stays a VideoObject even when forAudio is set.
            if (forAudio && mediaConfig.hasAudio())
                mediaObject = new AudioObject(source, duration);
            else
                mediaObject = new VideoObject(source, duration,
                        mediaConfig.getVideoWidth(),
                        mediaConfig.getVideoHeight(), mediaConfig.hasAudio());
        } else if (mime.contains("audio")) {
            mediaObject = new AudioObject(source, getMediaInfo(source, null,
                    null));
        } else if (mime.contains("image")) {
            // Only the bounds are decoded, so no pixel memory is allocated here.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream inputStream = null;
            try {
                inputStream = openStream(context, source);
                BitmapFactory.decodeStream(inputStream, null, options);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Zero or negative bounds mean the decode failed; mediaObject stays null.
            if (options.outWidth > 0 && options.outHeight > 0) {
                mediaObject = new ImageObject(source, 0, options.outWidth,
                        options.outHeight);
                ImageObject image = (ImageObject) mediaObject;
                if (mime.contains("jpeg")) {
                    try {
                        ExifInterface exif = new ExifInterface(source);
                        int rotation = 0;
                        int ori = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);
                        // Only the three pure rotations map to an angle; mirrored and undefined
                        // orientations leave 0.
                        switch (ori) {
                            default:
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotation = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotation = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotation = 180;
                                break;
                        }
                        image.setAngle(rotation);
                    } catch (IOException e) {
                    }
                } else if (mime.contains("gif")) {
                    // The GIF flag skips MediaMetadataRetriever and asks the native probe directly
                    // for the duration.
                    image.setIntrinsicDuration(getMediaInfo(source, null,
                            null, true));
                    image.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);
                }
            }
        }

        if (mediaObject != null)
            mediaObject.setMime(mime);

        return mediaObject;
    }//createMediaObject

    public static M createMediaObject(String source) {
        return createMediaObject(null, source);
    }//createMediaObject

    private static InputStream openStream(Context context, String source)
            throws IOException, FileNotFoundException {
        InputStream stream;
        if (source.startsWith("asset://") && context != null) {
            String name = null;
            if (source.startsWith("asset:///")) {
                name = source.replace("asset:///", "");
            } else {
                name = source.replace("asset://", "");
            }
            stream = context.getAssets().open(name);

        } else {
            stream = new FileInputStream(source);
        }
        return stream;
    }//openStream

    /**
     * Sends each registered filter, built-in range first, to this instance's native side as type
     * 0. If one from the first table throws, the rest are skipped, including the whole second
     * table. getSampledSize calls this again on every 301 callback.
     */
    private void pushCustomFilters() {
        int len = globalFilters.size();
        try {
            for (int i = 0; i < len; i++) {
                CustomFilterImpl customFilter = globalFilters.valueAt(i);
                native_customFilter(0, customFilter.marshall());
            }
        } catch (Exception e) {
            Logger.warn("RDVECore", "Register custom filter failed." + e.getMessage());
            return;
        }
        len = globalCustomFilters.size();
        for (int i = 0; i < len; i++) {
            CustomFilterImpl customFilter = globalCustomFilters.valueAt(i);
            native_customFilter(0, customFilter.marshall());
        }
    }//pushCustomFilters

    /**
     * Returns a new list: the path-based filters first, then the object-registered ones, each in
     * ascending id order as SparseArray keeps keys sorted. The filter objects themselves are
     * shared, not copied.
     */
    public static List<ShaderEffect> getAllRegistedCustomFilters() {

        List<ShaderEffect> list = new ArrayList<>();

        int len = globalFilters.size();
        for (int i = 0; i < len; i++) {
            list.add(globalFilters.valueAt(i));
        }
        len = globalCustomFilters.size();
        for (int i = 0; i < len; i++) {
            list.add(globalCustomFilters.valueAt(i));
        }
        return list;
    }//getAllRegistedCustomFilters

    public static int getMediaInfo(String source, VideoEncodeConfig encodeConfig, AudioEncodeConfig audioEncodeConfig) {
        return getMediaInfo(source, encodeConfig, audioEncodeConfig, false);
    }

    public static int getMediaInfo(String source,
                                   VideoEncodeConfig encodeConfig, AudioEncodeConfig audioEncodeConfig, boolean isGif) {
        return getMediaInfo(source, encodeConfig, audioEncodeConfig, null, isGif);
    }

    /**
     * Returns the duration in milliseconds and fills the optional configs. MediaMetadataRetriever
     * is tried first unless isGif. When it gives -1, the native probe runs with new configs for
     * any that were null. The video config then gets its input buffer size computed from 1200000.
     */
    public static int getMediaInfo(String source,
                                   VideoEncodeConfig encodeConfig, AudioEncodeConfig audioEncodeConfig, String[] permits, boolean isGif) {
        // -1 means "not known yet" and triggers the native probe below.
        int duration = -1;
        try {
            if (!isGif) // gif: skip the retriever and query natively
                duration = readMetadata(source, encodeConfig);
        } catch (Exception e) {
            // Only something thrown outside readMetadata's own catch reaches here, and it skips
            // the native probe entirely.
            return 0;
        }

        if (duration == -1) {
            if (encodeConfig == null)
                encodeConfig = new VideoEncodeConfig();

            if (audioEncodeConfig == null)
                audioEncodeConfig = new AudioEncodeConfig();
            // Marked invalid first, so isValid afterwards shows whether the native probe found an
            // audio stream; that result becomes the video config's audio flag.
            audioEncodeConfig.setInvalidConfig();
            duration = native_getMediaInfo(source,
                    encodeConfig.getConfiguration(),
                    audioEncodeConfig.getConfiguration(), permits);
            encodeConfig.setHasAudio(audioEncodeConfig.isValid());
        }
        if (encodeConfig == null)
            return duration;

        encodeConfig.calcMaxInputBufferSize(1200000);
        return duration;
    }// getMediaInfo

    /**
     * Keeps only the visual kinds that carry an aspect ratio: videos, groups and plain images (not
     * SEO or CustomDrawM). It then hands them to the AspectRatioProvider overload. The temporary
     * list is cleared even if sizing throws.
     */
    @Deprecated
    public static float getMediaObjectOutSize(List<M> sources,
                                              float outAspectRatio, int maximumWH, Size outSize,
                                              boolean isAlignTo16, boolean squareExpandToColRow) {
        List<AspectRatioProvider> list = new ArrayList<>();
        try {
            for (M mo : sources) {
                if (mo instanceof VideoObject || mo instanceof MGroup
                        || (mo instanceof ImageObject && !(mo instanceof SEO) && !(mo instanceof CustomDrawM)))
                    list.add((AspectRatioProvider) mo);
            }
            return getMediaObjectOutSize(list, outSize, outAspectRatio,
                    maximumWH, isAlignTo16, squareExpandToColRow);
        } finally {
            list.clear();
        }

    }

    /**
     * Defaults: longest side 640, 16-pixel alignment, and square output expanded to a rectangle's
     * area.
     */
    @Deprecated
    public static float getMediaObjectOutSize(List<M> sources,
                                              float outAspectRatio, Size outSize) {
        return getMediaObjectOutSize(sources, outAspectRatio, 640, outSize,
                true, true);
    }

    /**
     * Picks an output aspect and size. A positive outAspectRatio is used as given; otherwise the
     * sources decide, and no sources means 16:9. Mixed orientations or any square source give 1:1.
     * Several same-orientation sources with differing ratios snap to 16:9 or 9:16. The larger side
     * is maximumWH and the other follows from the ratio. For example, two 16:9 clips with 640 give
     * 640x360; a 9:16 clip gives 360x640. The chosen ratio is returned and the size goes into
     * outSize when given.
     */
    public static float getMediaObjectOutSize(List<AspectRatioProvider> sources,
                                              Size outSize, float outAspectRatio, int maximumWH,
                                              boolean isAlignTo16, boolean squareExpandToColRow) {
        float autoAspectRatio = outAspectRatio;
        AspectState state = new AspectState();
        // "!(x > 0)" also treats NaN as "not given".
        if (!(autoAspectRatio > 0) && sources != null && sources.size() > 0) {
            for (AspectRatioProvider mo : sources) {
                if (!accumulateAspect(mo, state, autoAspectRatio))
                    break;
            }

            // sameAspectRatio holds only the last item's comparison with the first, so [1.5, 1.78,
            // 1.5] keeps 1.5 while [1.5, 1.5, 1.78] snaps to 16:9. A single source always keeps
            // its own ratio.
            if (!state.sameAspectRatio && state.mediaCount > 1
                    && state.outAspectRatio != 1) {
                if (state.outAspectRatio > 1) // Landscape displays
                    state.outAspectRatio = 1.7777777777777777f;
                else
                    state.outAspectRatio = 0.5625f;
            }

        } else {
            state.outAspectRatio = (autoAspectRatio > 0) ? autoAspectRatio
                    : 1.7777777777777777f;
        }

        int width = 0;
        int height = 0;
        // Portrait: the height takes the full maximumWH and the width is derived, e.g. 640 *
        // 0.5625 = 360.
        if (state.outAspectRatio < 1) {
            height = maximumWH;
            if (state.outAspectRatio <= 0)
                state.outAspectRatio = 1.7777777777777777f;
            height = alignUp(height, 2);
            width = alignUp((int) (height * state.outAspectRatio), isAlignTo16 ? 2 : 2);
        } else if (state.outAspectRatio == 1) {
            // Square: extWidth is the short side of a 16:9 frame, e.g. 640 / 1.7778 = 360. With
            // expansion the side is the geometric mean, floor(sqrt(360 * 640)) = 480, so the
            // square has the same area as 640x360; without it the side is 640.
            int extWidth = alignUp((int) (maximumWH / 1.7777777777777777f), 2);
            if (squareExpandToColRow) {
                width = (int) Math.floor(Math.pow(extWidth * maximumWH,
                        0.5));
                width = alignUp(width, isAlignTo16 ? 16 : 2);
            } else {
                width = alignUp(maximumWH, isAlignTo16 ? 16 : 2);
            }
            height = width;
        } else {
            // Landscape: the width takes maximumWH (16-aligned when asked) and the height is
            // truncated, then rounded up to even.
            width = maximumWH;
            width = alignUp(width, isAlignTo16 ? 16 : 2);
            height = (int) (width / state.outAspectRatio);
            height = alignUp(height, 2);
        }

        if (outSize != null) {
            outSize.width = width;
            outSize.height = height;
        }
        return state.outAspectRatio;
    }// getMediaObjectOutSize

    /**
     * Grabs a frame at the given time from a file straight into bmp; any non-negative native
     * result counts as success.
     */
    public static boolean getSnapshot(String videoPath, Bitmap bmp, int time,
                                      boolean accurate) {
        return native_getSnapshot(videoPath, bmp, time, accurate) >= 0;
    }// getSnapshot

    /**
     * Must run once before any editor is constructed. The native core receives its temp dir,
     * serial number, package-qualified log dir, a package size string and the license, in that
     * array order. initialized is cleared first, so it stays false if native_init throws.
     */
    public static void initialize(Context context, String tempDir, String logDir, String serialNo, String license) {
        if (context == null)
            throw new IllegalArgumentException("Context invalid.");

        // The application context is used so that only it, not the caller's activity, is handed to
        // package and asset lookups.
        context = context.getApplicationContext();

        String param[] = new String[]{tempDir, serialNo, context.getPackageName() + "-" + logDir, EditorUtils.getFormatPackageSizeInfo(context), license};
        initialized = false;

        native_init(EditorUtils.getDebuggable(), EditorUtils.getFileLogPath(), param, context.getAssets());
        initialized = true;
    }// initialize

    /**
     * Registers a CustomFilterImpl in the id range from 512 and returns its id, or -1 for any
     * other ShaderEffect type. A filter that already carries an id is not added again; that id is
     * returned as is. Only the global table changes here, so running editors learn of it only
     * through registerCustomFilter or later pushes.
     */
    public static int registerCustomFilterGlobal(ShaderEffect filter) {
        if (!(filter instanceof CustomFilterImpl))
            return -1;
        CustomFilterImpl customFilter = (CustomFilterImpl) filter;
        if (customFilter.getId() != -1)
            return customFilter.getId();

        // The search starts at 512 plus the current count. With 512 removed and 513 kept, the
        // count is 1, so 513 is tried, found taken, and 514 is used; free ids below the start are
        // not reused.
        int customFilterId = 512 + globalCustomFilters.size();
        while (globalCustomFilters.get(customFilterId) != null)
            customFilterId++;
        customFilter.setId(customFilterId);
        globalCustomFilters.put(customFilterId, customFilter);

        return customFilter.getId();
    }// registerCustomFilterGlobal

    /**
     * Empties both tables. The ids stored on the filter objects are left as they are.
     */
    public static boolean unregisterAllGlobalCustomFilters() {
        globalFilters.clear();
        globalCustomFilters.clear();
        return true;
    }// unregisterAllGlobalCustomFilters

    /**
     * Checks the object-registered table first, then the path-registered one. Resetting the id to
     * -1 lets the same object be registered again later.
     */
    public static boolean unregisterCustomFilterGlobal(int id) {
        ShaderEffect customFilter = globalCustomFilters.get(id);
        if (customFilter != null) {
            ((CustomFilterImpl) customFilter).setId(-1);
            globalCustomFilters.remove(id);
            return true;
        }
        ShaderEffect globalFilter = globalFilters.get(id);
        if (globalFilter == null)
            return false;
        globalFilters.remove(id);
        ((CustomFilterImpl) globalFilter).setId(-1);
        return true;
    }// unregisterCustomFilterGlobal

    /**
     * Rounds a up to a multiple of b, which must be a power of two: alignUp(359, 2) = 360,
     * alignUp(1137, 16) = 1152.
     */
    private static int alignUp(int a, int b) {
        return ((a + b - 1) & ~(b - 1));
    }// alignUp

    /**
     * Sorts by sort weight only when the list is a DataSourceList, which is its own comparator;
     * any other list is left in place. Collections.sort is stable, so equal weights keep their
     * order.
     */
    public static void sortDataSources(List<M> list) {
        if (list.size() > 1 && list instanceof DataSourceList) {
            Collections.sort(list, (DataSourceList) list);
        }
    }// sortDataSources

    /**
     * Only a native result of exactly 1 means every frame is a key frame; errors read as false.
     */
    public static boolean checkVideoIsAllKeyFrame(String videoPath) {
        int ret = native_checkVideoIsAllKeyFrame(videoPath);
        return ret == 1;
    }

    private static native int native_getMediaInfo(String videoPath,
                                                  int videoConfiguration[], int audioConfiguration[], String[] powers);

    private static native int native_getSnapshot(String videoPath, Bitmap bmp,
                                                 int time, boolean accurate);

    private static native int native_checkVideoIsAllKeyFrame(String videoPath);

    private static native void native_init(boolean isPrint, String logPath, String[] initDirs, Object assetManager);

    /**
     * Entry point the native core calls with the weak reference given to native_setup, on whatever
     * thread it runs on. Codes 300 and 301 return a decoded bitmap or a packed sampled size, 400 a
     * media configuration array, and 600 a particle-effect source. 500 draws custom media and 501
     * stores render node arguments; other codes from 502 to 598 do nothing. Every remaining code
     * is posted to the event handler with null returned. A collected editor makes every call
     * return null.
     */
    @SuppressWarnings({"unused", "unchecked"})
    private static Object postEventFromNative(Object weakThiz, int what, int arg1, int arg2, Object obj) {
        EnhanceVideoEditor editor = ((WeakReference<EnhanceVideoEditor>) weakThiz).get();

        if (editor == null)
            return null;

        if (what >= 300 && what <= 301) {
            // 300: decode bitmap, 301: sampled size
            if (what != 300)
                return editor.getSampledSize((String) obj, arg1, arg2);
            try {
                // Decode failures reach the native side as a null bitmap rather than an exception.
                return editor.decodeBitmap(arg1, arg2, (String) obj);
            } catch (Exception e) {
                return null;
            }
        }
        if (400 == what)
            return editor.getMediaConfiguration((String) obj);

        if (what >= 500 && what < 599) {
            // 501: render node changed, 500: draw custom media
            if (what == 501)
                editor.setRenderNodeArgs(arg1, arg2);
            else if (what == 500) {
                editor.drawCustomMedia(arg1, arg2);
            }
        } else {
            if (what == 600)
                return editor.getParticleEffect(arg1);

            // Posting moves listener work onto the handler's looper thread; with no handler the
            // event is dropped.
            EventHandler handler = editor.eventHandler;
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
        }

        return null;
    }// postEventFromNative

    /**
     * Folds one source into the running aspect state and returns false to stop the loop. The first
     * source sets the ratio. A square source, or one whose orientation differs from the first,
     * forces 1:1 and stops. Otherwise sameAspectRatio records whether this source matches the
     * first; the stored ratio stays the first source's.
     */
    private static boolean accumulateAspect(AspectRatioProvider mo,
                                            AspectState state, float outAspectRatio) {
        state.mediaCount++;
        if (state.outAspectRatio == 0) {
            state.outAspectRatio = mo.getDisAspectRatio(outAspectRatio);
        } else if (state.outAspectRatio == 1
                || mo.getDisAspectRatio(outAspectRatio) == 1
                || (state.outAspectRatio > 1 && mo
                .getDisAspectRatio(outAspectRatio) < 1)
                || (state.outAspectRatio < 1 && mo
                .getDisAspectRatio(outAspectRatio) > 1)) {
            // 1:1 is the only outcome for mixed orientations; the caller skips the 16:9 snap when
            // the ratio is 1.
            state.outAspectRatio = 1;
            state.sameAspectRatio = false;
            return false;
        } else {
            state.sameAspectRatio = state.outAspectRatio == mo
                    .getDisAspectRatio(outAspectRatio);
        }
        return true;
    }

    /**
     * Reads rotation, display size, audio flag and duration with MediaMetadataRetriever, and
     * returns the duration in milliseconds or -1 on any failure. A missing key makes parseInt
     * throw, which also gives -1. The lock on the class serializes retriever use across all
     * editors and static callers.
     */
    private static int readMetadata(String src, VideoEncodeConfig encodeConfig) {
        synchronized (EnhanceVideoEditor.class) {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            try {
                retr.setDataSource(src);

                if (encodeConfig != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        encodeConfig.setVideoRotate(Integer.parseInt(retr
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)));
                    // At 90 or 270 degrees width and height are swapped, so a stream stored as
                    // 1920x1080 with rotation 90 is recorded as 1080x1920, the displayed size.
                    boolean isFlip = ((encodeConfig.getVideoRotate() % 180) != 0);
                    int _w = Integer
                            .parseInt(retr
                                    .extractMetadata(isFlip ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
                                            : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int _h = Integer
                            .parseInt(retr
                                    .extractMetadata(isFlip ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                                            : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    String has = retr
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                    encodeConfig.setHasAudio("yes".equals(has));
                    encodeConfig.setVideoSize(_w, _h);
                }
                String duration = retr
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                return Integer.parseInt(duration);
            } catch (Exception e) {
            } finally {
                try {
                    retr.release();
                } catch (IOException e) {
                }
            }
            return -1;
        }
    }// readMetadata

    /**
     * Runs on the handler's looper for events posted by postEventFromNative. Codes: 1 prepared, 2
     * completion, 5 video size, 100 core error, 200 info; 0 is ignored. Info sub-codes 101 to 103
     * drive the save listener, and every other info goes to the InfoListener.
     */
    public void dispatchMessage(Message msg) {
        final Handler h = msg.getTarget();
        switch (msg.what) {
            case 0:
                return;
            case 1: // prepared
                if (preparedListener != null) {
                    preparedListener.onPrepared(this);
                }
                return;
            case 2: // playback complete
                if (completionListener != null) {
                    completionListener.onCompletion(this);
                }
                return;
            case 200: // info
                // Save start (101) and each progress tick (103) repost a 200/103 message 100 ms
                // later, so progress is polled every 100 ms. The poll runs only while a save
                // listener is set and stops when save finished (102) arrives.
                if (msg.arg1 >= 101 && msg.arg1 <= 103) {
                    // 101: save start, 102: save finished, 103: saving progress
                    if (msg.arg1 == 102) {
                        // Whichever of the wake lock or the screen-off receiver doSave set up is
                        // released here, before the listener hears of the result.
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        } else {
                            releaseScreenReceiver();
                        }
                    }
                    if (saveListener != null) {
                        switch (msg.arg1) {
                            case 101:
                            case 103:
                                if (msg.arg1 == 101) {
                                    saveListener.onSaveStart(this);
                                } else {
                                    // Progress is capped at 1000 to match the total reported to
                                    // onSaving.
                                    final int progress = native_getSavingProgress();
                                    saveListener.onSaving(this, Math.min(progress,
                                            1000), 1000);
                                }
                                h.sendMessageDelayed(h.obtainMessage(200,
                                        103, 0), 100);
                                break;
                            case 102:
                                saveListener.onSavePost(this, msg.arg2);
                                // Clears every pending what=200 message, which stops the 100 ms
                                // poll.
                                h.removeMessages(200);
                                break;
                        }
                    }
                } else {
                    if (infoListener != null)
                        infoListener.onInfo(this, msg.arg1, msg.arg2, msg.obj);
                }
                return;
            case 100: { // core error
                Logger.error("RDVECore", "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                if (errorListener != null) {
                    errorListener.onError(this, msg.arg1, msg.arg2);
                }
            }
            return;
            case 5: // video size changed
                if (videoSizeListener != null) {
                    videoSizeListener.onVideoSizeChanged(this, msg.arg1,
                            msg.arg2);
                }
                return;
            default:
                Logger.error("RDVECore", "Unknown message type " + msg.what);
        }
    }// dispatchMessage

    /**
     * Answers a 400 callback with the shared videoConfig filled from MediaMetadataRetriever, or
     * null when the source cannot be read. synchronized keeps two callbacks from filling
     * videoConfig at once.
     */
    private synchronized int[] getMediaConfiguration(String source) {
        int duration = readMetadata(source, videoConfig);
        int[] ret = null;
        if (duration >= 0) {
            videoConfig.setDuration(duration);
            videoConfig.calcMaxInputBufferSize(1200000);
            ret = videoConfig.getConfiguration();
        }
        return ret;
    }// getMediaConfiguration

    /**
     * Stored for the next 500 callback, which draws with the latest node id and flags sent in a
     * 501.
     */
    private void setRenderNodeArgs(int nodeId, int nodeFlags) {
        this.nodeId = nodeId;
        this.nodeFlags = nodeFlags;
    }

    /**
     * Draws a CustomDrawM source into renderRoot at the given timestamp; other or unknown ids are
     * ignored. Every path ends the canvas it started, including when onDraw throws. Exceptions are
     * printed and swallowed, while Errors and other Throwables are rethrown after the canvas is
     * ended.
     */
    private void drawCustomMedia(int mediaId, int timestamp) {
        M obj = getMediaObjectById(mediaId);
        if (null == obj || !(obj instanceof CustomDrawM))
            return;

        synchronized (this.drawLock) {
            CustomDrawM draw = (CustomDrawM) obj;
            Canvas canvas = renderRoot.start(nodeId, nodeFlags);
            try {
                canvas.insertReorderBarrier();
                draw.onDraw(canvas, timestamp);
                canvas.insertInorderBarrier();
                renderRoot.end(canvas);
            } catch (Exception e) {
                e.printStackTrace();
                renderRoot.end(canvas);
            } catch (Throwable e) {
                renderRoot.end(canvas);
                throw e;
            }
        }
    }// drawCustomMedia

    private native void native_finalize();

    /**
     * Runs reset before release, so snapshot mode is left and the native side reset before the
     * native context is freed.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            reset();
            release();
        } finally {
            super.finalize();
        }
    }// finalize

    /**
     * Sizes the output with 2-pixel alignment, optionally sends device-derived audio settings,
     * then starts an asynchronous native prepare at that size.
     */
    public void prepareAsync(boolean preCache, float outAspectRatio,
                             int encodeFps, int encodeBitrate, boolean applyAudioConfig,
                             boolean squareExpandToColRow) {
        updateOutputSize(outAspectRatio, false, squareExpandToColRow);

        if (applyAudioConfig) {
            AudioEncodeConfig audioConfig = createAudioConfig();
            native_setSaveParam(null, audioConfig.getConfiguration(), outputAspect, SaveMode.SAVE_MODE_NORMAL.ordinal());
        }
        native_prepareAsync(outputWidth, outputHeight, encodeFps,
                encodeBitrate, preCache);
    }

    /**
     * Recomputes the output aspect and size from the current sources, then lets each
     * OutputRectangleApplier source fit itself to the new size. It must run before any native
     * prepare or save, since those read outputWidth and outputHeight.
     */
    private void updateOutputSize(float outAspectRatio, boolean isAlignTo16,
                                  boolean squareExpandToColRow) {
        Size size = new Size(0, 0);
        outputAspect = getMediaObjectOutSize(dataSources, outAspectRatio, getMaximumWH(), size, isAlignTo16, squareExpandToColRow);
        outputWidth = size.width;
        outputHeight = size.height;
        for (int i = 0; i < dataSources.size(); ++i) {
            M mediaObject = dataSources.get(i);
            if (mediaObject instanceof OutputRectangleApplier) {
                OutputRectangleApplier outputRectangleApplier = ((OutputRectangleApplier) mediaObject);
                outputRectangleApplier.applyOutputRectangle(outputWidth, outputHeight, EnhanceVideoEditor.this);
            }
        }
    }

    @Override
    public boolean addAudioSource(AudioObject audio, boolean reset) {
        return native_addAudioSource(audio, reset) >= 0;
    }

    /**
     * Rejects null, children of a group, and ids already present, returning false. The Java list
     * is updated before the native call, so a negative native result returns false with the item
     * still listed.
     */
    @Override
    public boolean addDataSource(M media) {

        if (null == media) {
            Logger.warn("RDVECore", "Data source invlid");
            return false;
        }

        if (media instanceof VisualM) {
            VisualM et = (VisualM) media;
            if (null != et.getParentGroup()) {
                Logger.warn("RDVECore", "Add Group child source id:" + media.getId());
                return false;
            }
        }

        M existingImage = dataSources.getById(media.getId());
        if (existingImage != null) {
            Logger.warn("RDVECore", "Duplicate addDataSource id:" + media.getId());
            return false;
        }

        if (!dataSources.add(media)) {
            return false;
        }

        return native_addDataSource(media) >= 0;
    }

    public boolean cancelSave() {
        return native_cancelSave() >= 0;
    }

    /**
     * Each save entry point funnels into doSave; they differ only in the SaveMode sent to the
     * native side and in which configs and aspect are passed.
     */
    public int convert(String source, VideoEncodeConfig configuration, AudioEncodeConfig audioEncodeConfiguration, SaveListener onSaveListener) {
        return startSave(source, configuration, audioEncodeConfiguration, onSaveListener, 0, SaveMode.SAVE_MODE_CONVERT, null);
    }

    public int fastReverseSave(String source,
                               SaveListener onSaveListener) {
        return startSave(source, null, null, onSaveListener, 0,
                SaveMode.SAVE_MODE_FAST_REVERSE, null);
    }

    public int fastSave(String source, SaveListener onSaveListener) {
        return startSave(source, null, null, onSaveListener, 0,
                SaveMode.SAVE_MODE_FASTJOIN, null);
    }

    public Context getContext() {
        return context;
    }

    public int getCurrentPostion() {
        return native_getCurrentPosition();
    }

    public int getDuration() {
        return native_getDuration();
    }

    public int getHeight() {
        return outputHeight;
    }

    public int getMaximumWH() {
        return maximumWH;
    }

    public M getMediaObjectById(int id) {
        return dataSources.getById(id);
    }

    /**
     * Defaults to the nearby seek mode.
     */
    public boolean getSnapshot(int time, Bitmap bmp) {
        return getSnapshot(time, bmp, true);
    }

    /**
     * Enters native snapshot mode once (flag 4 when nearby, else 0), then renders the frame at
     * timeUs into bmp with flag 1. The bitmap is painted black first, so areas the native render
     * leaves untouched stay black. Snapshot mode lasts until resetSnapshot or reset.
     */
    public boolean getSnapshot(int timeUs, Bitmap bmp, boolean nearby) {

        int rc = -1;
        int seekMode = nearby ? 4 : 0;

        if (!snapshotTaken) {
            rc = native_getSnapshot(seekMode, 0, null);
            if (rc >= 0) {
                snapshotTaken = true;
            }
        }

        if (snapshotTaken) {
            final android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
            canvas.drawColor(Color.BLACK);
            // Detaches the temporary Canvas so only the native side touches bmp from here on.
            canvas.setBitmap(null);

            rc = native_getSnapshot(1, timeUs, bmp);
        }

        return rc >= 0;
    }

    public int getWidth() {
        return outputWidth;
    }

    public boolean isPlaying() {
        return native_isPlaying();
    }

    public boolean isSnapshotExMode() {
        return snapshotExMode;
    }

    @Override
    public void pause() {
        native_pause();
    }

    /**
     * Uses audio settings taken from the device's output properties.
     */
    public boolean prepare() {
        return prepare(createAudioConfig());
    }

    /**
     * Does not recompute the output size; it prepares at whatever size was last computed, 640x360
     * if none was.
     */
    public boolean prepare(AudioEncodeConfig audioConfig) {
        native_setSaveParam(null, audioConfig.getConfiguration(), outputAspect, SaveMode.SAVE_MODE_NORMAL.ordinal());
        return native_prepare(outputWidth, outputHeight, EnhancePlaybackView.getSurfaceMode(), 0) >= 0;
    }

    /**
     * Same as the full overload with no preferred aspect (sources decide), software decode,
     * 2-pixel alignment, no square expansion and a black background.
     */
    @Deprecated
    public boolean prepare(boolean preCache) {
        return prepare(preCache, 0, false, false, false, Color.BLACK);
    }

    public boolean prepare(boolean preCache, float outAspectRatio) {
        return prepare(preCache, outAspectRatio, false, false, false, Color.BLACK);
    }

    /**
     * Sizes the output, then prepares natively. Flag bit 0 asks for pre-caching; only then are
     * video decode settings sent, and bit 1 is added when snapshotExMode is on. Without
     * pre-caching no save parameters are sent here.
     */
    public boolean prepare(boolean preCache, float outAspectRatio,
                           boolean hwdecode, boolean isAlignTo16, boolean squareExpandToColRow, int backgroundColor) {
        int flag = preCache ? 1 : 0;
        updateOutputSize(outAspectRatio, isAlignTo16, squareExpandToColRow);
        if (flag != 0) {
            VideoEncodeConfig config = new VideoEncodeConfig();
            config.enableHWDecoder(hwdecode);
            config.setBackgroundColor(backgroundColor);
            native_setSaveParam(config.getConfiguration(), null, outputAspect, SaveMode.SAVE_MODE_NORMAL.ordinal());
            if (snapshotExMode) {
                flag |= 2;
            }
        }
        return native_prepare(outputWidth, outputHeight, EnhancePlaybackView.getSurfaceMode(), flag) >= 0;
    }

    /**
     * Clears the Java side, then frees the native context. The screen receiver is released before
     * context is cleared because unregistering needs it. Pending handler messages are dropped so
     * no listener runs after this. native_release is skipped when there is no native handle.
     */
    public void release() {

        dataSources.clear();
        if (null != renderRoot) {
            renderRoot.destroy();
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld())
                wakeLock.release();
            wakeLock = null;
        }
        releaseScreenReceiver();
        completionListener = null;
        errorListener = null;
        infoListener = null;
        preparedListener = null;
        saveListener = null;
        videoSizeListener = null;
        context = null;

        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
            eventHandler = null;
        }

        videoConfig = null;

        if (m_lNativeContext != 0) {
            native_release();
        }
        recycleBitmap();
        decodeOptions = null;
        decodeRect = null;
        sampleRect = null;
    }//release

    /**
     * Adds the filter to the global table (a no-op if it already has an id) and pushes it to this
     * instance's native side. It returns the filter id on success, -1 for a non-CustomFilterImpl,
     * or the negative native code.
     */
    @Override
    public int registerCustomFilter(ShaderEffect filter) {
        if (registerCustomFilterGlobal(filter) == -1)
            return -1;

        int rc = native_customFilter(0, ((CustomFilterImpl) filter).marshall());
        if (rc >= 0)
            rc = filter.getId();

        return rc;
    }

    /**
     * Unregistering errors are ignored; the field is cleared either way so a later save can
     * register a fresh receiver.
     */
    private void releaseScreenReceiver() {
        if (screenOffReceiver != null) {
            try {
                getContext().unregisterReceiver(screenOffReceiver);
            } catch (Exception e) {
            } finally {
                screenOffReceiver = null;
            }
        }
    }

    /**
     * Leaves snapshot mode before the native reset. The Java source list is cleared as well, so
     * sources must be added again before the next prepare.
     */
    @Override
    public void reset() {

        if (snapshotTaken)
            resetSnapshot();

        if (this.dataSources != null) {
            this.dataSources.clear();
        }

        native_reset();
    }

    /**
     * Flag 2 ends native snapshot mode; on a negative result snapshotTaken stays set, so later
     * snapshots skip re-entering the mode.
     */
    public boolean resetSnapshot() {

        int rc = native_getSnapshot(2, 0, null);
        if (rc < 0)
            return false;

        snapshotTaken = false;
        return true;
    }

    public int reverseSave(String source, VideoEncodeConfig configuration,
                           AudioEncodeConfig audioConfig, SaveListener onSaveListener,
                           float outAspectRatio) {
        return reverseSave(source, null, configuration, audioConfig,
                onSaveListener, outAspectRatio);
    }

    public int reverseSave(String source, String key,
                           VideoEncodeConfig configuration,
                           AudioEncodeConfig audioEncodeConfiguration,
                           SaveListener onSaveListener, float outAspectRatio) {
        return startSave(source, configuration, audioEncodeConfiguration,
                onSaveListener, outAspectRatio, SaveMode.SAVE_MODE_REVERSE, key);
    }

    @Deprecated
    public int save(String source, VideoEncodeConfig configuration,
                    AudioEncodeConfig audioEncodeConfiguration,
                    SaveListener onSaveListener, float outAspectRatio) {
        return startSave(source, configuration, audioEncodeConfiguration,
                onSaveListener, outAspectRatio, SaveMode.SAVE_MODE_NORMAL, null);
    }

    @Deprecated
    public int save(String source, VideoEncodeConfig configuration,
                    AudioEncodeConfig audioEncodeConfiguration,
                    SaveListener onSaveListener, float outAspectRatio,
                    boolean hwEncoder) {
        return doSave(source, configuration, audioEncodeConfiguration,
                onSaveListener, outAspectRatio, hwEncoder, true,
                SaveMode.SAVE_MODE_NORMAL, null);
    }

    /**
     * Aspect -1 makes doSave derive the aspect from the config's own width and height.
     */
    public int save(String source, VideoEncodeConfig configuration,
                    AudioEncodeConfig audioEncodeConfiguration, boolean breakDown,
                    SaveListener onSaveListener) {
        return save(source, null, configuration, audioEncodeConfiguration,
                breakDown, onSaveListener);
    }

    /**
     * A null config becomes a default VideoEncodeConfig here, so reading its hardware-encoder flag
     * cannot fail.
     */
    public int save(String source, String key,
                    VideoEncodeConfig configuration,
                    AudioEncodeConfig audioEncodeConfiguration, boolean breakDown,
                    SaveListener onSaveListener) {
        if (configuration == null)
            configuration = new VideoEncodeConfig();
        return doSave(source, configuration, audioEncodeConfiguration,
                onSaveListener, -1, configuration.HWEncoderEnabled(), breakDown,
                SaveMode.SAVE_MODE_NORMAL, key);
    }

    /**
     * Square expansion is always requested here; doSave turns it off when the config itself is
     * square.
     */
    private int startSave(String source, VideoEncodeConfig configuration,
                          AudioEncodeConfig audioEncodeConfiguration,
                          SaveListener onSaveListener, float outAspectRatio,
                          SaveMode mode, String key) {
        if (configuration == null)
            configuration = new VideoEncodeConfig();
        return doSave(source, configuration, audioEncodeConfiguration,
                onSaveListener, outAspectRatio, configuration.HWEncoderEnabled(), true,
                mode, key);
    }// startSave

    /**
     * Sets the longest side from the config and recomputes the output size. Hardware encoding
     * doubles as the 16-pixel alignment switch. For example, a 1280x720 config with aspect -1 and
     * hardware encoding gives maximumWH 1280 and ratio 1.7778, so width 1280 and height 720. The
     * config's size is then overwritten with that output size, the parameters are sent, and the
     * save starts. A negative code from native_setSaveParam is returned with no listener or wake
     * lock set up.
     */
    private int doSave(String source, VideoEncodeConfig configuration,
                       AudioEncodeConfig audioEncodeConfiguration,
                       SaveListener onSaveListener, float outAspectRatio,
                       boolean hwEncoder, boolean squareExpandToColRow, SaveMode mode,
                       String key) {
        if (configuration == null)
            configuration = new VideoEncodeConfig();
        int maximum = Math.max(configuration.getVideoWidth(),
                configuration.getVideoHeight());
        setMaximumWH(maximum);
        // A square config keeps a square output at full size instead of expanding it to a
        // rectangle's area.
        boolean _squareExpandToColRow = (configuration.getVideoWidth() == configuration.getVideoHeight()) ? false
                : squareExpandToColRow;
        updateOutputSize(outAspectRatio == -1 ? configuration.getVideoWidth()
                        * 1.0f / configuration.getVideoHeight() : outAspectRatio,
                hwEncoder, _squareExpandToColRow);
        configuration.setVideoSize(outputWidth, outputHeight);

        int[] outputConfiguration = null;
        if (audioEncodeConfiguration != null) {
            outputConfiguration = audioEncodeConfiguration.getConfiguration();
        }
        // Only reverse saves recompute the input buffer size, from 1200000, before the config is
        // sent.
        if (SaveMode.SAVE_MODE_REVERSE == mode)
            configuration.calcMaxInputBufferSize(1200000);

        int rc = native_setSaveParam(configuration.getConfiguration(),
                outputConfiguration, outputAspect, mode.ordinal());
        // A negative code counts as failure. The listener and wake lock are set up
        // only when the native side accepts the parameters.
        if (rc < 0)
            return rc;
        saveListener = onSaveListener;

        // keep the CPU awake while saving; cancel on screen off if that fails
        PowerManager pm = (PowerManager) getContext().getSystemService(
                Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. dispatchMessage releases
        // it on save finished, and release drops it if still held.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "rdve:VideoEditorSave");
        try {
            wakeLock.acquire();
        } catch (Exception e) {
            wakeLock = null;
            if (screenOffReceiver == null)
                screenOffReceiver = new ScreenOffReceiver();
            getContext().registerReceiver(screenOffReceiver,
                    new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }

        // The free space in megabytes at the target's directory goes to the native save, which
        // returns its own result code.
        return native_save(source, key, availableSpaceMb(source));
    }// doSave

    /**
     * Resolves a directory for the path: an existing file gives its parent, an existing directory
     * is used as is, and a missing path gives its parent. If that still does not exist, the
     * external storage directory is used. Four blocks are taken off the free count, so 1000 free
     * blocks of 4096 bytes give 996 * 4096 / 1048576, about 3.89 MB.
     */
    private double availableSpaceMb(String filePath) {
        File file = new File(filePath);
        file = file.exists() ? (file.isFile() ? file.getParentFile() : file) : file.getParentFile();
        file = file.exists() ? file : Environment.getExternalStorageDirectory();

        StatFs statFs = new StatFs(file.getAbsolutePath());
        final double blockSize = (EditorUtils.hasJellyBeanMR2() ? statFs.getAvailableBlocksLong() : statFs.getAvailableBlocks()) - 4;
        return (blockSize * (EditorUtils.hasJellyBeanMR2() ? statFs.getBlockSizeLong() : (long) statFs.getBlockSize())) / 1024.0 / 1024.0;
    }// availableSpaceMb

    private native int native_save(String source, String key, double num);

    /**
     * Answers a 301 callback for an image. It returns a Rect whose left and top hold the sampled
     * width and height and whose right and bottom hold the original size. For example, a 4000x3000
     * image with sample size 4 gives (1000, 750, 4000, 3000). The Rect is the shared sampleRect,
     * overwritten by the next call, and null means the image could not be measured.
     */
    private synchronized Rect getSampledSize(String source, int width,
                                             int height) {
        InputStream inputStream = null;
        try {
            pushCustomFilters();
            ensureDecodeObjects();
            inputStream = openStream(getContext(), source);

            Rect sampledSize = null;
            // Zero resets any sample size left by an earlier decode, so the bounds pass sees full
            // dimensions.
            decodeOptions.inSampleSize = 0;
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null,
                    decodeOptions);
            if (decodeOptions.outWidth > 0 && decodeOptions.outHeight > 0) {
                // A target of zero or less means "fit the output size".
                if (width <= 0 || height <= 0) {
                    width = outputWidth;
                    height = outputHeight;
                }
                int sampleSize = EditorUtils.calculateInSampleSize(
                        decodeOptions, width, height);
                // sampled size first, then the original size
                sampleRect.set(decodeOptions.outWidth / sampleSize,
                        decodeOptions.outHeight / sampleSize,
                        decodeOptions.outWidth, decodeOptions.outHeight);
                sampledSize = sampleRect;
            }
            return sampledSize;
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Answers a 300 callback by decoding the image twice: bounds first to choose a sample size for
     * the target (output size when width or height is 0 or less), then the pixels. The previous
     * bitmap is recycled first, so the native side must be done with it before asking again.
     * Holding the monitor keeps this from interleaving with getSampledSize or recycleBitmap.
     */
    private Bitmap decodeBitmap(int width, int height, String url) {
        Bitmap bmp = null;
        synchronized (this) {
            recycleBitmap();
            ensureDecodeObjects();

            if (width <= 0 || height <= 0) {
                width = outputWidth;
                height = outputHeight;
            }
            if (decodeBitmapFile(url, true)) {
                int sampleSize = EditorUtils.calculateInSampleSize(
                        decodeOptions, width, height);
                decodeOptions.inJustDecodeBounds = false;
                decodeOptions.inSampleSize = sampleSize;
                if (decodeBitmapFile(url, false)) {
                    bmp = bitmap;
                }
            }
        }
        return bmp;
    }

    /**
     * One decode pass into the bitmap field. With bounds set, only the size fields are filled and
     * true is returned even if nothing was decoded. A pixel pass returns false when decoding
     * yields null. Only IOException is caught, and it yields false.
     */
    private boolean decodeBitmapFile(String url, boolean bounds) {
        boolean result = false;
        InputStream inputStream = null;
        try {
            inputStream = openStream(context, url);
            if (bounds)
                decodeOptions.inSampleSize = 0;
            decodeOptions.inJustDecodeBounds = bounds;
            bitmap = BitmapFactory.decodeStream(inputStream, decodeRect,
                    decodeOptions);
            result = true;
            if (bounds)
                return result;

            if (bitmap == null)
                return false;
        } catch (IOException e) {
            Logger.error("RDVECore",
                    "decodeBitmap while unable to decode stream: " + e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }// decodeBitmapFile

    /**
     * Creates each decode scratch object only when missing, so release can drop them and the next
     * callback recreates them.
     */
    private void ensureDecodeObjects() {
        if (this.decodeOptions == null)
            decodeOptions = new BitmapFactory.Options();

        if (this.sampleRect == null)
            this.sampleRect = new Rect();

        if (this.decodeRect == null)
            this.decodeRect = new Rect();
    }// ensureDecodeObjects

    private synchronized void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Answers a 600 callback: the source with that id when it is a ParticleEffect, else null.
     */
    private M getParticleEffect(int effectId) {
        M mo = getMediaObjectById(effectId);
        if (mo != null && mo instanceof ParticleEffect)
            return mo;
        return null;
    }

    public void seekTo(int msec) {
        seekTo(msec, 0);
    }

    /**
     * The target is clamped into [0, duration], so with a 5000 ms duration, 7000 becomes 5000 and
     * -20 becomes 0.
     */
    public void seekTo(int msec, int seekMode) {
        msec = Math.max(Math.min(msec, getDuration()), 0);
        native_seekTo(msec, seekMode);
    }

    private native void native_seekTo(int msec, int seekMode);

    private native int native_setSaveParam(int[] videoConfig, int[] audioConfig, double aspect, int encodMode);

    private native int native_prepare(int width, int height, int surface, int flags);

    private native void native_prepareAsync(int width, int height,
                                            int encodeFPS, int encodeBitrate, boolean precache);

    private native int native_cancelSave();

    private native int native_getSavingProgress();

    private native void native_setRenderer(SurfaceRenderer renderer);

    /**
     * The renderer is attached before the native side gets it; null is passed through to detach.
     */
    public void setDisplay(SurfaceRenderer renderer) {
        if (null != renderer) {
            renderer.onAttach();
        }
        native_setRenderer(renderer);
    }

    public void setMaximumWH(int maxiumWH) {
        this.maximumWH = Math.max(maxiumWH, 112);
    }

    public void setOnCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setOnPreparedListener(PreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(VideoSizeListener listener) {
        videoSizeListener = listener;
    }

    /**
     * Returns this so calls can be chained. It only affects prepare calls that pre-cache.
     */
    public EnhanceVideoEditor setSnapshotExMode(boolean mode) {
        this.snapshotExMode = mode;
        return this;
    }

    @Override
    public void start() {
        native_start();
    }

    public void stop() {
        native_stop();
    }

    private native void native_pause();

    private native int native_refresh();

    private native int native_addDataSource(M media);

    private native int native_updateDataSource(M oldMedia, M newMedia, M media2, boolean crossTrans, boolean updateClipOnly);

    private native int native_addAudioSource(M audio, boolean reset);

    private native void native_release();

    private native void native_reset();

    private native int native_setAutoRepeat(boolean autoRepeat);

    private native void native_setup(Object weakInstance, Object node);

    private native void native_start();

    private native int native_getCurrentPosition();

    private native int native_getDuration();

    private native boolean native_isPlaying();

    private native void native_stop();

    public boolean refresh() {
        return native_refresh() >= 0;
    } // refresh

    /**
     * Swaps one source for another in both the Java list and the native side. The new source is
     * fitted to the current output size before the native call. It is added to the list in the
     * finally block, so it is listed even when the native update fails or throws.
     */
    public boolean updateDataSource(M oldMo, M newMo, M nextContinued, boolean crossTrans, boolean updateClipOnly) {
        dataSources.remove(oldMo);
        if (newMo != null && newMo instanceof OutputRectangleApplier)
            ((OutputRectangleApplier) newMo).applyOutputRectangle(outputWidth, outputHeight, EnhanceVideoEditor.this);
        boolean result = false;
        try {
            int rc = native_updateDataSource(oldMo, newMo, nextContinued, crossTrans, updateClipOnly);
            if (rc < 0)
                Logger.error("RDVECore", "Update source failed,result: " + rc);
            result = rc >= 0;
        } finally {
            dataSources.add(newMo);
        }
        return result;
    }

    /**
     * The level is kept even when the native call rejects it, so getAudioNsLevel reports the last
     * requested value.
     */
    @Override
    public boolean setAudioNsLevel(int Level) {
        audioNsLevel = Level;
        return native_setAudioNsLevel(Level) >= 0;
    }

    public boolean setAutoRepeat(boolean autoRepeat) {
        return native_setAutoRepeat(autoRepeat) >= 0;
    }

    @Override
    public int getAudioNsLevel() {
        return audioNsLevel;
    }

    private native int native_setAudioNsLevel(int level);

    private native int native_getSnapshot(int flag, int time, Bitmap bitmap);

    private native int native_customFilter(int type, byte[] data);

    public boolean setFilterType(int filterType) {
        return setFilterType(filterType, null);
    }

    /**
     * Sets the filter on every visual source in the list; negative types are rejected. Nothing is
     * sent natively here, so the change reaches playback only through the sources themselves.
     */
    public boolean setFilterType(int filterType, VisualM.FilterParams extra) {
        if (filterType < 0)
            return false;

        for (int i = 0; i < dataSources.size(); ++i) {
            M mo = dataSources.get(i);
            if (mo instanceof VisualM) {
                ((VisualM) mo).setFilterType(filterType, extra);
            }
        }

        return true;
    }// setFilterType

    /**
     * Callbacks arrive on the event handler's thread: onSaveStart, then onSaving about every 100
     * ms, then onSavePost with the native result.
     */
    public static interface SaveListener {
        void onSavePost(EnhanceVideoEditor editor, int result);

        void onSaveStart(EnhanceVideoEditor editor);

        /**
         * Progress is reported against a total of 1000.
         */
        void onSaving(EnhanceVideoEditor editor, int cur, int total);

    }

    public static interface PreparedListener {
        void onPrepared(EnhanceVideoEditor mp);
    }

    public static interface CompletionListener {
        void onCompletion(EnhanceVideoEditor mp);
    }

    public static interface VideoSizeListener {
        void onVideoSizeChanged(EnhanceVideoEditor mp, int width, int height);
    }

    public static interface InfoListener {
        boolean onInfo(EnhanceVideoEditor mp, int what, int extra, Object awhat);
    }

    public static interface ErrorListener {
        boolean onError(EnhanceVideoEditor mp, int what, int extra);
    }

    /**
     * Mutable width and height pair filled in by getMediaObjectOutSize. hashCode weights width by
     * 32713, so 640x360 hashes to 640 * 32713 + 360 = 20936680.
     */
    public static class Size {
        public int width;
        public int height;

        public Size() {
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Size)) {
                return false;
            }

            Size s = (Size) obj;
            return width == s.width && height == s.height;
        }

        @Override
        public int hashCode() {
            return width * 32713 + height;
        }

    }

    /**
     * Ordinals are sent as the native save mode, so reordering these constants changes what the
     * native side receives.
     */
    private enum SaveMode {
        SAVE_MODE_NORMAL,
        SAVE_MODE_FASTJOIN,
        SAVE_MODE_REVERSE,
        SAVE_MODE_FAST_REVERSE,
        SAVE_MODE_GIF,
        SAVE_MODE_WEBP,
        SAVE_MODE_CONVERT;
    }

    /**
     * ArrayList of sources with an id index. Each id appears at most once, positional insertion
     * goes only through add(object, target, insertAfter), and sort weights are kept for
     * sortDataSources. The list is also its own comparator, ordering by sort weight.
     */
    static class DataSourceList extends ArrayList<M> implements
            Comparator<M> {

        /**
         * Id-to-object index kept in step with the list by add, addAll, remove and clear.
         */
        private SparseArray<M> idMap = new SparseArray<M>();

        public M getById(int id) {
            return idMap.get(id);
        }// getById

        @Override
        public void add(int index, M object) {
            throw new UnsupportedOperationException("Not support!");
        }// add

        @Override
        public boolean add(M object) {
            return add(object, null, false);
        }// add

        /**
         * Inserts before the item with the same id as target, or after it when insertAfter is set.
         * A missing or unfound target appends. Null, group children and duplicate ids are refused.
         * Items from the insert point on that still have the default sort weight get their new
         * index: inserting x after b in [a, b, c] puts x at 2 and gives it 2 and c 3, unless their
         * weights were set explicitly.
         */
        public boolean add(M object, M target,
                           boolean insertAfter) {
            if (null == object)
                return false;

            if (object instanceof VisualM) {
                VisualM et = (VisualM) object;
                if (null != et.getParentGroup()) {
                    Logger.warn("RDVECore", "Add invalid child media");
                    return false;
                }
            }
            M existingObject = idMap.get(object.getId());
            if (existingObject != null)
                return false;

            int insertPosition = this.size();
            if (target != null) {
                for (int i = 0; i < size(); ++i) {
                    if (get(i).getId() == target.getId()) {
                        if (insertAfter)
                            ++i;
                        // After the ++i for insertAfter, a target in last place gives size(),
                        // which appends.
                        insertPosition = Math.min(i, size());
                        break;
                    }
                }
            }
            boolean result = false;
            try {
                super.add(insertPosition, object);
                result = true;
            } catch (Exception e) {
            }
            if (!result)
                return false;

            // The index is updated only after the list insert succeeded, so a failed insert leaves
            // neither changed.
            idMap.append(object.getId(), object);
            if (insertPosition < size()) {
                final int size = size();
                for (int i = insertPosition; i < size; ++i) {
                    M mo = get(i);
                    if (!mo.isDefaultSortWeight())
                        continue;
                    mo.setSortWeight(i);
                }
            } else {
                if (object.isDefaultSortWeight())
                    object.setSortWeight(size());
            }
            return true;
        }// add

        @Override
        public boolean addAll(int index, Collection<? extends M> collection) {
            throw new UnsupportedOperationException("Not support!");
        }// addAll

        /**
         * Appends only items whose ids are new. Duplicates inside the collection itself are
         * dropped too, since each accepted id is indexed at once. Default-weight items get weights
         * continuing from the current size. Unlike add, group children are not refused here.
         */
        @Override
        public boolean addAll(Collection<? extends M> objects) {
            List<M> addObjects = new ArrayList<M>();
            for (M mo : objects) {
                M existingObject = idMap.get(mo.getId());
                if (existingObject != null)
                    continue;

                addObjects.add(mo);
                idMap.append(mo.getId(), mo);
            }
            int size = this.size();
            for (int i = 0; i < addObjects.size(); ++i) {
                M addObject = addObjects.get(i);
                if (!addObject.isDefaultSortWeight())
                    continue;
                addObject.setSortWeight(size + i);
            }

            return super.addAll(addObjects);
        }// addAll

        @Override
        public void clear() {
            idMap.clear();
            super.clear();
        }// clear

        /**
         * Nulls compare as equal; otherwise lower sort weight sorts first.
         */
        @Override
        public int compare(M leftOp, M rightOp) {
            if (leftOp == null || rightOp == null)
                return 0;

            if (leftOp.getSortWeight() < rightOp.getSortWeight())
                return -1;
            else if (leftOp.getSortWeight() > rightOp.getSortWeight())
                return 1;

            return 0;
        }// compare

        /**
         * Removes the given object from the list, then whatever object is indexed under its id,
         * and returns false when that id was not indexed.
         */
        public boolean remove(M object) {
            if (object == null) {
                return false;
            }
            super.remove(object);

            M existingObject = idMap.get(object.getId());
            if (existingObject == null) {
                return false;
            }
            idMap.remove(object.getId());
            super.remove(existingObject);
            return true;
        }// remove

        public void resetSortWeight() {
            for (M mo : this) {
                mo.resetSortWeight();
            }
        }// resetSortWeight
    }// DataSourceList

    /**
     * Delivers posted native events on the looper chosen in setupNative, and drops them once the
     * native handle is zero.
     */
    private static class EventHandler extends Handler {
        private EnhanceVideoEditor mEditor;

        public EventHandler(EnhanceVideoEditor mp, Looper looper) {
            super(looper);
            mEditor = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mEditor == null || mEditor.m_lNativeContext == 0) {
                Logger.warn("RDVECore",
                        "EnhanceVideoEditor went away with unhandled events");
                return;
            }
            mEditor.dispatchMessage(msg);
        }
    }//EventHandler

    /**
     * Events go to the calling thread's looper when it has one, else to the main looper. The weak
     * reference handed to native_setup is the one postEventFromNative later unwraps, so the native
     * side does not keep the editor alive.
     */
    private void setupNative() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            eventHandler = new EventHandler(this, looper);
        } else {
            eventHandler = null;
        }
        native_setup(new WeakReference<EnhanceVideoEditor>(this), renderRoot);
    }// setupNative

    /**
     * Running state for accumulateAspect; a ratio of 0 means no source has been seen yet.
     */
    private static class AspectState {
        public float outAspectRatio = 0;
        public boolean sameAspectRatio = false;
        public int mediaCount = 0;
    }

    /**
     * Builds a mono audio config from the device's output sample rate and frames per buffer. It
     * falls back to 44100 and 192 when a property is missing or not a number, and returns an
     * untouched default config when there is no AudioManager.
     */
    private AudioEncodeConfig createAudioConfig() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioEncodeConfig audioConfig = new AudioEncodeConfig();
        if (audioManager != null) {
            int outputSampleRate = 44100;
            try {
                outputSampleRate = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            } catch (Exception e) {
            }
            int outputFramesPerBuffer = 192;
            try {
                outputFramesPerBuffer = Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            } catch (Exception e) {
            }
            audioConfig.setFrameSizePerBuffer(outputFramesPerBuffer);
            audioConfig.setInSamplerate(outputSampleRate);
            audioConfig.setNumChannels(1);
        }
        return audioConfig;
    }

    /**
     * Inner class, so onReceive cancels the save of the editor that registered it.
     */
    class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            cancelSave();
        }
    }//ScreenOffReceiver
}
