/*
 * Runs video export jobs on EnhanceVideoEditor: reversing a clip (re-encoded or fast), quickly
 * joining several video clips, extracting an audio track to a file, and re-encoding video with an
 * optional image watermark. Each public entry builds a media object from a path, adds it to a
 * fresh editor, starts an asynchronous save and passes the editor's SaveListener callbacks on to
 * the caller's ExportListener or CompressVideoListener. Four static fields hold the editor of the
 * reverse, fast reverse, fast join and compress/audio jobs, so that cancel requests from progress
 * callbacks or from cancelCompress reach the running editor. Each job's onSavePost releases its
 * editor, and the compress paths treat a negative result as failure.
 */
package com.rd.vecore.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.FileUtils;
import com.rd.vecore.VirtualVideo;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.MediaType;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.utils.aefragment.PathUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.AudioEncodeConfig;
import com.rd.xpk.editor.modal.VideoEncodeConfig;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.SEO;
import com.rd.xpk.editor.modal.VideoObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 导出工具
 */
public final class ExportUtils {
    /**
     * Each field holds the editor of the most recent call of its kind, and a new call overwrites
     * it. The job's onSavePost releases that editor and sets the field back to null.
     * compressEditor is shared by compressVideo and getBackgroundMusicWithVideo, and it is the
     * editor that cancelCompress cancels.
     */
    public static EnhanceVideoEditor compressEditor;
    public static EnhanceVideoEditor fastEditor;
    public static EnhanceVideoEditor reverseEditor;
    public static EnhanceVideoEditor fastReverseEditor;

    /**
     * 逆序
     *
     * @param inPath 视频文件路径
     */
    public static void reverseSave(final Context context, String inPath, final String out,
                                   final VideoConfig config, final ExportListener exportListener) {
        // The source is built from the path alone, so the whole clip is reversed. Anything that is
        // not a VideoObject, null included, ends at once with RESULT_INVALID_PARAM and no start
        // callback.
        M videoObject = EnhanceVideoEditor.createMediaObject(inPath);
        if (videoObject != null && videoObject instanceof VideoObject) {
            final VideoObject vo = (VideoObject) videoObject;
            doReverseSave(context, vo, out, config, exportListener);
        } else {
            if (exportListener != null)
                exportListener.onExportEnd(EnhanceVideoEditor.RESULT_INVALID_PARAM);
        }
    }

    /**
     * @param mediaObject 提供裁剪信息
     */
    public static void reverseSave(final Context context, MediaObject mediaObject, final String out,
                                   final VideoConfig config, final ExportListener exportListener) {
        // Works like the path overload, but the MediaObject's trim range is applied first, so only
        // that part is reversed. mediaObject itself must not be null, since its path is read
        // without a check.
        final M mo = EnhanceVideoEditor.createMediaObject(mediaObject.getMediaPath());
        if (mo != null && mo instanceof VideoObject) {
            VideoObject vo = (VideoObject) mo;
            applyTrim(vo, mediaObject);
            doReverseSave(context, vo, out, config, exportListener);
        } else {
            if (exportListener != null)
                exportListener.onExportEnd(EnhanceVideoEditor.RESULT_INVALID_PARAM);
        }
    }

    /**
     * Replaces reverseEditor with a new editor that holds only this clip and starts a re-encoding
     * reverse. Hardware encoding is always switched off. Hardware decoding is switched off only
     * when no config is given; otherwise the config's own setting stands. An aspect ratio of 0 is
     * passed when config is null.
     */
    private static void doReverseSave(final Context context, final VideoObject videoObject,
                                      final String out, final VideoConfig config, final ExportListener exportListener) {
        reverseEditor = new EnhanceVideoEditor(context);
        reverseEditor.addDataSource(videoObject);
        VideoEncodeConfig videoEncodeConfig;
        if (config != null) {
            videoEncodeConfig = config.getVideoConfiguration();
        } else {
            videoEncodeConfig = new VideoEncodeConfig();
            videoEncodeConfig.enableHWDecoder(false);
        }
        videoEncodeConfig.enableHWEncoder(false);
        reverseEditor.reverseSave(out, videoEncodeConfig, null,
                new EnhanceVideoEditor.SaveListener() {
                    // Set once the caller asks to stop, so cancelSave runs only once however many
                    // progress callbacks still arrive.
                    private boolean cancelled = false;

                    @Override
                    public void onSaveStart(EnhanceVideoEditor enhanceVideoEditor) {
                        if (exportListener != null)
                            exportListener.onExportStart();

                    }

                    @Override
                    public void onSaving(EnhanceVideoEditor enhanceVideoEditor,
                                         int currentTimeUs, int totalTimeUs) {
                        if (!cancelled && exportListener != null) {
                            // A false return from onExporting is the caller's cancel request.
                            if (!exportListener.onExporting(currentTimeUs, totalTimeUs)) {
                                cancelled = true;
                                // The field is already null once onSavePost has run, so it is
                                // checked before use.
                                if (reverseEditor != null)
                                    reverseEditor.cancelSave();
                            }
                        }
                    }

                    @Override
                    public void onSavePost(EnhanceVideoEditor enhanceVideoEditor, int result) {
                        // The field is cleared before the listener hears the result, so a new
                        // reverse started from inside onExportEnd keeps its own editor in
                        // reverseEditor.
                        if (reverseEditor != null) {
                            reverseEditor.release();
                            reverseEditor = null;
                        }
                        if (exportListener != null) {
                            exportListener.onExportEnd(result);
                        }
                        // The source object is recycled last, after the caller has received the
                        // result.
                        videoObject.recycle();
                    }

                }, config != null ? config.getAspectRatio() : 0);
    }

    /**
     * 快速逆序
     */
    public static void fastReverseSave(final Context context, MediaObject videoPath, final String out,
                                       final ExportListener exportListener) {
        // Unlike the String overload, this one requires a VideoObject and applies its trim range.
        // Any other type, or null, ends with RESULT_INVALID_PARAM.
        M mo = EnhanceVideoEditor.createMediaObject(videoPath.getMediaPath());
        if (mo instanceof VideoObject) {
            VideoObject vo = (VideoObject) mo;
            applyTrim(vo, videoPath);
            doFastReverseSave(context, vo, out, exportListener);
        } else {
            if (exportListener != null)
                exportListener.onExportEnd(EnhanceVideoEditor.RESULT_INVALID_PARAM);
        }
    }

    /**
     * 快速逆序
     */
    public static void fastReverseSave(final Context context, String videoPath, final String out,
                                       final ExportListener exportListener) {
        // Any non-null media object is accepted here, with no type check and no trim.
        M mo = EnhanceVideoEditor.createMediaObject(videoPath);
        if (mo != null) {
            doFastReverseSave(context, mo, out, exportListener);
        } else {
            if (exportListener != null)
                exportListener.onExportEnd(EnhanceVideoEditor.RESULT_INVALID_PARAM);
        }
    }

    /**
     * Follows the same lifecycle and cancel handling as doReverseSave, but calls fastReverseSave,
     * which takes no encode config and no aspect ratio.
     */
    private static void doFastReverseSave(final Context context, final M mo,
                                          final String out, final ExportListener exportListener) {
        fastReverseEditor = new EnhanceVideoEditor(context);
        fastReverseEditor.addDataSource(mo);
        fastReverseEditor.fastReverseSave(out, new EnhanceVideoEditor.SaveListener() {
            private boolean cancelled = false;

            @Override
            public void onSaveStart(EnhanceVideoEditor enhanceVideoEditor) {
                if (exportListener != null)
                    exportListener.onExportStart();

            }

            @Override
            public void onSaving(EnhanceVideoEditor enhanceVideoEditor, int currentTimeUs, int totalTimeUs) {
                if (!cancelled && exportListener != null) {
                    if (!exportListener.onExporting(currentTimeUs, totalTimeUs)) {
                        cancelled = true;
                        if (fastReverseEditor != null)
                            fastReverseEditor.cancelSave();
                    }
                }
            }

            @Override
            public void onSavePost(EnhanceVideoEditor enhanceVideoEditor, int result) {
                // The editor is released and the field cleared before the result is reported, in
                // the same order as in doReverseSave.
                if (fastReverseEditor != null) {
                    fastReverseEditor.release();
                    fastReverseEditor = null;
                }
                if (exportListener != null) {
                    exportListener.onExportEnd(result);
                }
            }

        });
    }

    /**
     * 快速合并
     */
    public static void fastSave(final Context context, String file,
                                final ExportListener listener, MediaObject... mediaObjects) {
        // Copies the varargs into a mutable list and delegates to the list overload. A call with
        // no items reaches the no-media branch there.
        fastSave(context, new ArrayList<>(Arrays.asList(mediaObjects)), file, listener);
    }

    /**
     * Adds the video-type items of mediaObjects to the editor in list order and starts a fast
     * save. Items of any other MediaType are skipped without notice. A null or empty list ends
     * with RESULT_EDITOR_NO_MEDIA. An empty file name throws NullPointerException after the editor
     * is released. listener may be null.
     */
    public static void fastSave(final Context context, ArrayList<MediaObject> mediaObjects, String file,
                                final ExportListener listener) {
        // The editor is created before the input checks, so each early exit has to release it and
        // clear the field.
        fastEditor = new EnhanceVideoEditor(context);
        final ArrayList<VideoObject> videoObjects = new ArrayList<>();
        if (mediaObjects == null || mediaObjects.size() == 0) {
            fastEditor.release();
            fastEditor = null;
            if (listener != null)
                listener.onExportEnd(VirtualVideo.RESULT_EDITOR_NO_MEDIA);
            return;
        }
        for (MediaObject mediaObject : mediaObjects) {
            if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                // The object is built from the MediaObject's stored metadata, not by probing the
                // file. The intrinsic duration is scaled by 1000 and truncated, so 3.25 becomes
                // 3250. Trim values are not applied here.
                VideoObject videoObject = new VideoObject(mediaObject.getMediaPath(),
                        (int) (mediaObject.getIntrinsicDuration() * 1000),
                        mediaObject.getWidth(),
                        mediaObject.getHeight(),
                        mediaObject.isHasAudio());
                fastEditor.addDataSource(videoObject);
                // Kept so that every object added to the editor can be recycled once the save
                // finishes.
                videoObjects.add(videoObject);
            }
        }
        if (TextUtils.isEmpty(file)) {
            fastEditor.release();
            fastEditor = null;
            throw new NullPointerException("The file name invalid while call fastSave..");
        }
        fastEditor.fastSave(file, new EnhanceVideoEditor.SaveListener() {
            private boolean cancelled;

            @Override
            public void onSaveStart(EnhanceVideoEditor enhanceVideoEditor) {
                if (listener != null)
                    listener.onExportStart();
            }

            @Override
            public void onSaving(EnhanceVideoEditor enhanceVideoEditor, int currentTimeUs, int totalTimeUs) {
                if (!cancelled && listener != null) {
                    if (!listener.onExporting(currentTimeUs, totalTimeUs)) {
                        cancelled = true;
                        if (fastEditor != null)
                            fastEditor.cancelSave();
                    }
                }
            }

            @Override
            public void onSavePost(EnhanceVideoEditor enhanceVideoEditor, int result) {
                // The order is: release the editor, report to the listener, then recycle every
                // VideoObject this call created.
                if (fastEditor != null) {
                    fastEditor.release();
                    fastEditor = null;
                }
                if (listener != null)
                    listener.onExportEnd(result);
                for (VideoObject item : videoObjects) {
                    item.recycle();
                }
            }

        });
    }

    /**
     * Scales the trim start and end by 1000 with truncation to form the object's time range:
     * trimStart 1.2 and trimEnd 4.5 give 1200 and 4500.
     */
    private static void applyTrim(VideoObject vo, MediaObject mediaObject) {
        vo.setTimeRange((int) (mediaObject.getTrimStart() * 1000),
                (int) (mediaObject.getTrimEnd() * 1000));
    }

    /**
     * 压缩配置
     */
    public static class CompressConfig {
        /**
         * Corner choices for watermarkPosition. They are ignored when compressWatermarkRectF is
         * non-null. A value outside 0..3 matches no case, which leaves the watermark at the
         * top-left corner.
         */
        public static final int WATERMARK_LEFT_BOTTOM = 0;
        public static final int WATERMARK_LEFT_TOP = 1;
        public static final int WATERMARK_RIGHT_BOTTOM = 2;
        public static final int WATERMARK_RIGHT_TOP = 3;
        /**
         * 比特率(M)
         */
        public double bitRate = 4;
        /**
         * 是否添加水印(未指定水印图片时使用默认水印)
         */
        public boolean enableWatermark = false;
        /**
         * true:硬编码;false:软编码;
         */
        public boolean enableHWCode = true;

        /**
         * 水印位置
         */
        public int watermarkPosition = WATERMARK_LEFT_BOTTOM;
        /**
         * 水印图片
         */
        public String watermarkPath;
        /**
         * 输出视频的宽和高，为0时使用原视频尺寸
         */
        public int videoWidth = 0;
        /**
         * Width and height are filled in separately: a zero width takes the computed width even
         * when a height is set. An aspect ratio is passed to the editor only when both are
         * non-zero.
         */
        public int videoHeight = 0;
        /**
         * 水印区域比例(right/bottom为缩放比例,left/top为位置比例)
         */
        public RectF compressWatermarkRectF = null;

        /**
         * Frames per second passed to setVideoFrameRate. The constructor without a frameRate
         * argument leaves it at 25.
         */
        public int frameRate = 25;

        /**
         * Sets every field except frameRate and watermarkPath, which keep 25 and null. A null
         * watermarkPath makes compressVideo use the bundled watermark.png asset.
         */
        public CompressConfig(double bitRate, boolean enableWatermark, boolean enableHWCode, int watermarkPosition,
                              int videoWidth, int videoHeight, RectF compressWatermarkRectF) {
            this.bitRate = bitRate;
            this.enableWatermark = enableWatermark;
            this.enableHWCode = enableHWCode;
            this.watermarkPosition = watermarkPosition;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.compressWatermarkRectF = compressWatermarkRectF;
        }

        /**
         * Same as the constructor above, but it also sets frameRate; watermarkPath must still be
         * assigned directly.
         */
        public CompressConfig(double bitRate, int frameRate, boolean enableWatermark, boolean enableHWCode, int watermarkPosition,
                              int videoWidth, int videoHeight, RectF compressWatermarkRectF) {
            this.bitRate = bitRate;
            this.enableWatermark = enableWatermark;
            this.enableHWCode = enableHWCode;
            this.watermarkPosition = watermarkPosition;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.compressWatermarkRectF = compressWatermarkRectF;
            this.frameRate = frameRate;
        }
    }

    /**
     * 压缩监听器
     */
    public interface CompressVideoListener {
        /**
         * 打开视频失败
         */
        int OPEN_VIDEO_FAILED = -1;

        /**
         * 进度回调
         */
        void onProgress(int currentTimeUs, int totalTimeUs);

        /**
         * 开始压缩
         */
        void onCompressStart();

        /**
         * 压缩完成回调
         */
        void onCompressComplete(String compressOutputFile);

        /**
         * compress回调 异常回调
         */
        void onCompressError(int exception);
    }

    /**
     * Extracts the whole audio track: startS 0 and durationS 0 fail the range test, so no time
     * range is set.
     */
    public static void getBackgroundMusicWithVideo(final Context context, String videoPath,
                                                   final String out, VideoConfig videoConfig, final CompressVideoListener compressVideoListener) {
        getBackgroundMusicWithVideo(context, videoPath, 0f, 0, out, videoConfig, compressVideoListener);
    }

    /**
     * Loads the path with createMediaObject(context, path, true) and goes on only when that yields
     * an AudioObject; otherwise onCompressError receives OPEN_VIDEO_FAILED. compressVideoListener
     * must not be null, because its methods are called without checks. The audio settings come
     * from videoConfig, or are null when videoConfig is null.
     */
    public static void getBackgroundMusicWithVideo(final Context context, String videoPath, float startS, float durationS,
                                                   final String out, VideoConfig videoConfig, final CompressVideoListener compressVideoListener) {

        compressEditor = new EnhanceVideoEditor(context);
        M mo = EnhanceVideoEditor.createMediaObject(context, videoPath, true);
        if (mo instanceof AudioObject) {
            compressEditor.addDataSource(mo);
            int durationMS = MiscUtils.s2ms(durationS);
            // A range is set only when startS is not negative, durationS is positive and
            // durationMS fits within the intrinsic length. The end is clamped to that length, so
            // startMS 2000, durationMS 5000 and an intrinsic 6000 give a range of 2000 to 6000.
            if (startS >= 0 && durationS > 0 && durationMS <= mo.getIntrinsicDuration()) {
                int startMS = MiscUtils.s2ms(startS);
                mo.setTimeRange(startMS, Math.min(startMS + durationMS, mo.getIntrinsicDuration()));
            }
            AudioEncodeConfig aec = null;
            if (videoConfig != null) {
                aec = videoConfig.getAudioConfiguration();
            }
            // Captured in a local because a later call may replace compressEditor before this save
            // ends. onSavePost releases this editor and clears the field only if the field still
            // points to it.
            final EnhanceVideoEditor editor = compressEditor;
            compressEditor.save(out, null, aec, false, new EnhanceVideoEditor.SaveListener() {

                @Override
                public void onSaving(EnhanceVideoEditor enhanceVideoEditor,
                                     int currentTimeUs, int totalTimeUs) {
                    compressVideoListener.onProgress(currentTimeUs, totalTimeUs);
                }

                @Override
                public void onSaveStart(EnhanceVideoEditor enhanceVideoEditor) {
                    compressVideoListener.onCompressStart();
                }

                @Override
                public void onSavePost(EnhanceVideoEditor enhanceVideoEditor, int result) {
                    editor.release();
                    if (compressEditor == editor) {
                        compressEditor = null;
                    }
                    // On failure the partial output is deleted. A cancel then returns with no
                    // callback, so a cancelled job reports neither completion nor error.
                    if (result >= 0) {
                        compressVideoListener.onCompressComplete(out);
                    } else {
                        new File(out).delete();
                        if (result == EnhanceVideoEditor.RESULT_SAVE_CANCEL)
                            return;
                        compressVideoListener.onCompressError(result);
                    }

                }

            });
        } else {
            compressEditor.release();
            compressEditor = null;
            compressVideoListener.onCompressError(CompressVideoListener.OPEN_VIDEO_FAILED);
        }

    }


    /**
     * 本函数用于压缩视频
     *
     * @param videoPath             源视频
     * @param out                   输出视频
     * @param compressConfig        压缩配置
     * @param compressVideoListener 压缩监听
     */
    public static void compressVideo(final Context context, final String videoPath,
                                     final String out, final CompressConfig compressConfig,
                                     final CompressVideoListener compressVideoListener) {
        // Re-encodes one source into out using the CompressConfig's bit rate, frame rate, size and
        // encoder choice, with an optional watermark image on top. compressConfig and
        // compressVideoListener must not be null. A source the editor cannot open ends with
        // OPEN_VIDEO_FAILED.
        compressEditor = new EnhanceVideoEditor(context);
        M mediaObject2 = EnhanceVideoEditor.createMediaObject(videoPath);
        if (mediaObject2 != null) {
            compressEditor.addDataSource(mediaObject2);
            // The ratio is width over height only when both are set, so 720x1280 gives 0.5625;
            // otherwise it stays 0. The same value goes to getMediaObjectOutSize and to save.
            float aspectRatio = 0;
            if (compressConfig.videoHeight != 0 && compressConfig.videoWidth != 0) {
                aspectRatio = (float) compressConfig.videoWidth / (float) compressConfig.videoHeight;
            }
            ArrayList<M> objects = new ArrayList<>();
            objects.add(mediaObject2);
            // size receives the output dimensions the editor computes for this source and aspect
            // ratio. These dimensions place the watermark and fill in a zero width or height.
            EnhanceVideoEditor.Size size = new EnhanceVideoEditor.Size(0, 0);
            EnhanceVideoEditor.getMediaObjectOutSize(objects, aspectRatio, size);
            if (compressConfig.enableWatermark) {
                String compressWatermark;
                if (compressConfig.watermarkPath != null) {
                    compressWatermark = compressConfig.watermarkPath;
                } else {
                    // Without a custom image, the bundled watermark.png asset is copied to
                    // storage. If the copy fails, the watermark is skipped and compression still
                    // runs.
                    compressWatermark = copyWatermarkAsset(context, "watermark.png");
                }
                if (compressWatermark != null) {
                    // The image object is opened only to read its pixel size and is recycled once
                    // the overlay has been added. A path that does not open skips the watermark.
                    ImageObject watermarkUriObject = (ImageObject) EnhanceVideoEditor
                            .createMediaObject(compressWatermark);
                    if (watermarkUriObject != null) {
                        float ratio = 1;
                        final int defaultWidth = 1242;
                        final int defaultHeight = 2208;
                        final int imageW = watermarkUriObject.getWidth();
                        final int imageH = watermarkUriObject.getHeight();
                        final int shownWidth = size.width;
                        final int shownHeight = size.height;

                        final Rect showRect = new Rect();
                        // ratio is the smaller of the two scales against a 1242x2208 reference
                        // frame, and it multiplies the image's own size. For a 1080x1080 output,
                        // 1080/1242 ≈ 0.870 and 1080/2208 ≈ 0.489, so ratio ≈ 0.489 and a 200x100
                        // image becomes 97x48.
                        if ((float) shownWidth / defaultWidth >= (float) shownHeight / defaultHeight) {
                            ratio = (float) shownHeight / defaultHeight;
                        } else {
                            ratio = (float) shownWidth / defaultWidth;
                        }
                        int showW = (int) (ratio * imageW), showH = (int) (ratio * imageH);
                        int showX = 0, showY = 0;
                        // right and bottom scale the size further, then left and top place the
                        // image as a fraction of the free space. With right 0.5, the 97 pixel
                        // width becomes 48, because the compound multiplication truncates back to
                        // int. Then left 1 gives showX 1080 - 48 = 1032, flush right.
                        if (compressConfig.compressWatermarkRectF != null) {
                            showW *= compressConfig.compressWatermarkRectF.right;
                            showH *= compressConfig.compressWatermarkRectF.bottom;
                            showX = (int) ((shownWidth - showW) * compressConfig.compressWatermarkRectF.left);
                            showY = (int) ((shownHeight - showH) * compressConfig.compressWatermarkRectF.top);
                        } else {
                            // Corner placement puts the image flush against the edges of the
                            // computed output. In the 1080x1080 example, left-bottom gives showX 0
                            // and showY 1080 - 48 = 1032.
                            switch (compressConfig.watermarkPosition) {
                                case CompressConfig.WATERMARK_LEFT_BOTTOM:
                                    showX = 0;
                                    showY = shownHeight - showH;
                                    break;
                                case CompressConfig.WATERMARK_LEFT_TOP:
                                    showX = 0;
                                    showY = 0;
                                    break;
                                case CompressConfig.WATERMARK_RIGHT_TOP:
                                    showX = shownWidth - showW;
                                    showY = 0;
                                    break;
                                case CompressConfig.WATERMARK_RIGHT_BOTTOM:
                                    showX = shownWidth - showW;
                                    showY = shownHeight - showH;
                                    break;
                            }
                        }
                        showRect.set(showX, showY, showX + showW, showY + showH);

                        // The same rectangle is passed for both show-rectangle arguments, with the
                        // static animation type. The timeline range is given as the negated source
                        // duration up to 0.
                        SEO seo = new SEO(compressWatermark, showW, showH);
                        seo.setShowRectangle(showRect, showRect, showW, showH);
                        seo.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_STATIC);
                        seo.setTimelineRange(-mediaObject2.getDuration(), 0);
                        seo.setLayoutMode(0);
                        compressEditor.addDataSource(seo);
                        watermarkUriObject.recycle();
                    }
                }
            }
            // bitRate is multiplied by 1,000,000, so the default 4 becomes 4000000. A value of -1
            // leaves the bit rate unset on the config.
            VideoEncodeConfig vec = new VideoEncodeConfig();
            if (compressConfig.bitRate != -1) {
                vec.setVideoEncodingBitRate((int) (compressConfig.bitRate * 1000000));
            }
            vec.setVideoFrameRate(compressConfig.frameRate);
            vec.enableHWEncoder(compressConfig.enableHWCode);
            // Hardware decoding is always on here; only encoding follows enableHWCode.
            vec.enableHWDecoder(true);

            //未指定宽高时使用原分辨率

            int videoWidth = (compressConfig.videoWidth == 0 ? size.width : compressConfig.videoWidth);
            // Each zero dimension is replaced from size on its own.
            int videoHeight = (compressConfig.videoHeight == 0 ? size.height : compressConfig.videoHeight);

            vec.setVideoSize(videoWidth, videoHeight);


            // Captured locally for the same reason as in getBackgroundMusicWithVideo.
            final EnhanceVideoEditor editor = compressEditor;
            compressEditor.save(out, vec, null, new EnhanceVideoEditor.SaveListener() {
                @Override
                public void onSaving(EnhanceVideoEditor enhanceVideoEditor,
                                     int currentTimeUs, int totalTimeUs) {
                    compressVideoListener.onProgress(currentTimeUs, totalTimeUs);
                }

                @Override
                public void onSaveStart(EnhanceVideoEditor enhanceVideoEditor) {
                    compressVideoListener.onCompressStart();
                }

                @Override
                public void onSavePost(EnhanceVideoEditor enhanceVideoEditor, int result) {
                    editor.release();
                    if (compressEditor == editor) {
                        compressEditor = null;
                    }
                    // A cancel deletes the output and returns without a callback. Every other
                    // negative result is deleted and passed to onCompressError.
                    if (result >= 0) {
                        compressVideoListener.onCompressComplete(out);
                    } else {
                        new File(out).delete();
                        if (result == EnhanceVideoEditor.RESULT_SAVE_CANCEL)
                            return;
                        if (result == EnhanceVideoEditor.RESULT_CORE_ERROR_ENCODE_VIDEO && compressConfig.enableHWCode) {
                            compressVideoListener.onCompressError(result);
                        } else {
                            compressVideoListener.onCompressError(result);
                        }
                    }

                }

            }, aspectRatio);
        } else {
            compressEditor.release();
            compressEditor = null;
            compressVideoListener.onCompressError(CompressVideoListener.OPEN_VIDEO_FAILED);
        }
    }

    /**
     * Stops only the job held in compressEditor, which is the latest compressVideo or
     * getBackgroundMusicWithVideo call. compressVideoWebp keeps its editor in a local variable, so
     * this method cannot stop it. Nothing happens when the field is null.
     */
    public static void cancelCompress() {
        if (compressEditor != null) {
            compressEditor.cancelSave();
        }

    }

    /**
     * Returns a file path for the named asset. The asset is copied out of the app assets when the
     * file is missing or when its length differs from the asset's, so a stale copy is refreshed.
     * Returns null if the copy throws IOException or the file still does not exist afterwards.
     */
    private static String copyWatermarkAsset(Context context, String file) {
        Resources resources = context.getResources();
        String out = PathUtils.getFilePath("", file);
        try {
            File checkFile = new File(out);
            if (!checkFile.exists()) {
                CoreUtils.assetRes2File(resources.getAssets(), file, checkFile.getAbsolutePath());
            } else {
                long assetsLen = CoreUtils.getAssetResourceLen(resources.getAssets(), file);
                if (assetsLen != checkFile.length()) {
                    CoreUtils.assetRes2File(resources.getAssets(), file, checkFile.getAbsolutePath());
                }
            }
            if (checkFile.exists())
                return out;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 压缩视频webp算法
     *
     * @param videoPath      源视频
     * @param out            目标
     * @param videoConfig    压缩配置
     * @param startS         开始时间/s
     * @param endS           结束时间/s
     * @param exportListener 回调
     */
    public static void compressVideoWebp(final Context context, final String videoPath,
                                         final String out, VideoConfig videoConfig,
                                         float startS, float endS, final CompressVideoListener exportListener) {

        // Re-encodes the range startS..endS with software encoding and decoding, using the
        // VideoConfig's size and bit rate. videoConfig and exportListener must not be null. The
        // editor lives only in this local variable, so cancelCompress does not reach it.
        EnhanceVideoEditor tempEditor = new EnhanceVideoEditor(context);
        M mediaObject2 = EnhanceVideoEditor.createMediaObject(videoPath);
        if (mediaObject2 != null) {
            // Times are scaled by 1000 with truncation: startS 1.5 and endS 4.25 give 1500 and
            // 4250.
            mediaObject2.setTimeRange((int) (startS * 1000), (int) (endS * 1000));
            tempEditor.addDataSource(mediaObject2);
            float aspectRatio = 0;
            if (videoConfig.getVideoHeight() != 0 && videoConfig.getVideoWidth() != 0) {
                aspectRatio = (float) videoConfig.getVideoWidth() / (float) videoConfig.getVideoHeight();
            }
            ArrayList<M> objects = new ArrayList<>();
            objects.add(mediaObject2);
            EnhanceVideoEditor.Size size = new EnhanceVideoEditor.Size(0, 0);
            EnhanceVideoEditor.getMediaObjectOutSize(objects, aspectRatio, size);

            VideoEncodeConfig vec = new VideoEncodeConfig();
            // This first size is overwritten below, once any zero dimension has been filled in
            // from size.
            vec.setVideoSize(videoConfig.getVideoWidth(), videoConfig.getVideoHeight());
            if (videoConfig.getVideoEncodingBitRate() != -1) {
                vec.setVideoEncodingBitRate(videoConfig.getVideoEncodingBitRate());
            }
            vec.enableHWEncoder(false);
            vec.enableHWDecoder(false);
            //未指定宽高时使用原分辨率
            int videoWidth = (videoConfig.getVideoWidth() == 0 ? size.width : videoConfig.getVideoWidth());
            int videoHeight = (videoConfig.getVideoHeight() == 0 ? size.height : videoConfig.getVideoHeight());
            vec.setVideoSize(videoWidth, videoHeight);

            tempEditor.save(out, vec, null, new EnhanceVideoEditor.SaveListener() {
                // lastProgress and lastProgressTime form a stall watchdog. Both are reset in
                // onSaveStart, and the time moves forward only when currentTimeUs rises.
                int lastProgress = 0;
                private final int timeoutMillis = 8000; // 超时时间（毫秒）
                private long lastProgressTime = 0;  //记录上一次进度时间

                @Override
                public void onSaving(EnhanceVideoEditor enhanceVideoEditor,
                                     int currentTimeUs, int totalTimeUs) {
                    // If progress has not moved for more than 8000 ms, the save is cancelled and
                    // this callback is not forwarded. For example, a job stuck at 3000000 us since
                    // t=10000 ms is cancelled by a callback at t=18001 ms.
                    if (currentTimeUs == lastProgress && ((System.currentTimeMillis() - lastProgressTime) > timeoutMillis)) {
                        android.util.Log.e("EnhanceVideoEditor", "onSaving: " + currentTimeUs + "/" + totalTimeUs);
                        enhanceVideoEditor.cancelSave();
                        return;
                    }
                    if (currentTimeUs > lastProgress) {
                        lastProgress = currentTimeUs;
                        lastProgressTime = System.currentTimeMillis();
                    }
                    exportListener.onProgress(currentTimeUs, totalTimeUs);
                }

                @Override
                public void onSaveStart(EnhanceVideoEditor enhanceVideoEditor) {
                    lastProgress = 0;
                    lastProgressTime = System.currentTimeMillis();
                    exportListener.onCompressStart();
                }

                @Override
                public void onSavePost(EnhanceVideoEditor enhanceVideoEditor, int result) {
                    // The editor passed to the callback is released here, since no field holds it.
                    // On failure the output is removed with FileUtils.deleteAll. Unlike
                    // compressVideo, every negative result reaches onCompressError,
                    // RESULT_SAVE_CANCEL included.
                    if (enhanceVideoEditor != null) {
                        enhanceVideoEditor.release();
                    }
                    if (result >= 0) {
                        exportListener.onCompressComplete(out);
                    } else {
                        FileUtils.deleteAll(new File(out));
                        if (result == EnhanceVideoEditor.RESULT_SAVE_CANCEL) {
                            exportListener.onCompressError(result);
                        } else if (result == EnhanceVideoEditor.RESULT_CORE_ERROR_ENCODE_VIDEO && videoConfig.isEnableHWEncoder()) {
                            exportListener.onCompressError(result);
                        } else {
                            exportListener.onCompressError(result);
                        }
                    }

                }

            }, aspectRatio);
        } else {
            tempEditor.release();
            exportListener.onCompressError(CompressVideoListener.OPEN_VIDEO_FAILED);
        }
    }
}
