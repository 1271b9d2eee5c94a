/*
 * Static helpers shared by the effect code: path lookups delegated to PathUtils, timestamp flags
 * kept in the "coreData" shared preferences, rendering a View to a PNG file, sizing rectangles for
 * preview or output, reading media duration and audio parameters, and loading a media object's
 * filters and timed filter effects into an ImageObject. All state is static: init must run first,
 * because the preference methods quietly do nothing or return false while prefs is still null. The
 * path provider needs no init of its own, but every path it returns comes from PathUtils, which
 * init sets up.
 */
package com.rd.vecore.utils.aefragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;

import com.rd.vecore.RdVECore;
import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.models.EffectInfo;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.utils.MiscUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioEncodeConfig;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.VideoEncodeConfig;
import com.rd.xpk.editor.modal.VisualM;
import com.rd.xpk.editor.utils.EditorUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MediaHelper {
    /**
     * Null until init runs, so isAcknowledgedSince and markAcknowledged depend on init having been
     * called first.
     */
    private static SharedPreferences prefs;
    /**
     * Created once and shared; every method forwards to PathUtils, so what it returns follows
     * PathUtils' own setup in init.
     */
    private static EditorUtils.PathProvider pathProvider = new DefaultPathProvider();

    /**
     * A null extraPath passes a null extra folder to PathUtils. The two cache prefixes cleared
     * here are the same ones resetSubCaches clears.
     */
    public static void init(Context context, String extraPath) throws IllegalAccessException {
        File extraFolder = null;
        if (extraPath != null) {
            extraFolder = new File(extraPath);
        }
        prefs = context.getSharedPreferences("coreData", Context.MODE_PRIVATE);
        PathUtils.init(context, extraFolder);
        PathUtils.resetCache("sub_");
        PathUtils.resetCache("sub_text_");
    }

    public static EditorUtils.PathProvider getPathProvider() {
        return pathProvider;
    }
    public static String getCacheDir(){
        return PathUtils.getTempPath();
    }
    public static String getStorageDir(){
        return PathUtils.getStorageDir();
    }

    public static String getAssetsDir(){
       return PathUtils.getAssetsDir();
    }

    /**
     * True only when a time saved by markAcknowledged is at or after the given timestamp; an
     * unknown identifier reads as 0, so it passes only for timestamps of 0 or below.
     */
    public static boolean isAcknowledgedSince(String identifier, long timestamp) {
        if (prefs != null) {
            long recordedTimestamp = prefs.getLong(identifier, 0);
            return timestamp <= recordedTimestamp;
        }
        return false;
    }

    /**
     * Stores the current wall-clock millis; commit writes synchronously, so a following
     * isAcknowledgedSince on the same identifier already sees it.
     */
    public static void markAcknowledged(String identifier) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putLong(identifier, System.currentTimeMillis());
                editor.commit();
            }
        }
    }


    public static void resetSubCaches(){
        PathUtils.resetCache("sub_");
        PathUtils.resetCache("sub_text_");
    }
    /**
     * 将view保存为png图片
     */
    public static void saveViewAsPng(View v, String filename){
        // UNSPECIFIED specs let the view report its natural content size, which the layout call
        // then applies so drawToBitmap reads a non-zero width and height.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int viewWidth = v.getMeasuredWidth();
        int viewHeight = v.getMeasuredHeight();

        // Layout the view using the determined size
        v.layout(0, 0, viewWidth, viewHeight);
        Bitmap bitmap = drawToBitmap(v);

        try {
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

            }else{
                throw new Exception("水印文件创建失败!");
            }

            FileOutputStream fos = new FileOutputStream(new File(filename));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            v.destroyDrawingCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relies on the view having been laid out already, since the bitmap takes the view's current
     * width and height.
     */
    private static Bitmap drawToBitmap(View v) {
        //根据控件的大小生成一个Bitmap
        int width = v.getWidth();
        int height = v.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.layout(0, 0, width, height);
        v.draw(canvas);// 把一个View转换成图像
        return bitmap;
    }

    /**
     * Scales the content so it covers the whole preview while keeping its aspect ratio. Example:
     * 1920x1080 content in a 1080x1080 preview gives 1.78 > 1.0, so the rect becomes 1920x1080;
     * 1080x1920 content gives 1080 wide by 1920 high.
     */
    public static void fitRect(int contentW, int contentH, Rect screenRect, int glPreviewRectW, int glPreviewRectH) {
        if (screenRect != null) {
            int screenW = 0;
            int screenH = 0;
            float dstScale = glPreviewRectW / (glPreviewRectH + 0.0f);
            float srcScale = contentW / (contentH + 0.0f);
            if (srcScale > dstScale) {// 内容宽高比大于预览区域
                screenW = (int) (glPreviewRectH * srcScale);
                screenH = glPreviewRectH;
            } else {
                screenW = glPreviewRectW;
                screenH = (int) (glPreviewRectW / srcScale);
            }
            screenRect.set(0, 0, screenW, screenH);
        }
    }

    /**
     * Keeps content that fits within max as it is; larger content is scaled down so its longer
     * side equals max, keeping the aspect ratio.
     */
    public static void limitRect(int contentW, int contentH, Rect screenRect, int max) {
        if (screenRect != null) {
            int screenW;
            int screenH;
            // The limit is clamped into 176..3840, so a max of 100 acts as 176 and 5000 acts as
            // 3840.
            max=Math.max(176, Math.min(3840, max));
            if (contentW <= max && contentH <= max) {
                screenRect.set(0, 0, contentW, contentH);
            } else {
                // Example: 4000x3000 content with max 1920 gives scale 0.48, so the rect is
                // 1920x1440 before both sides go through alignValue with 2.
                float scale = max / (Math.max(contentW, contentH) + 0.0f);
                if (contentW >= contentH) {
                    screenW = max;
                    screenH = (int) (scale * contentH);
                } else {
                    screenW = (int) (scale * contentW);
                    screenH = max;
                }

                screenW = MiscUtils.alignValue(screenW, 2);
                screenH = MiscUtils.alignValue(screenH, 2);
                screenRect.set(0, 0, screenW, screenH);
            }
        }
    }

    /**
     * Returns seconds when the editor reports a positive duration; zero or a negative result comes
     * back unchanged. The video description and, if needAudio is set, the audio parameters are
     * written back into config.
     */
    public static float getMediaDuration(String videoPath, VideoConfig config, boolean needAudio) {
        // One-element array that getMediaInfo fills in as an out-parameter.
        String[] videoDescription = new String[1];
        VideoEncodeConfig videoConfiguration = null;
        AudioEncodeConfig audioEncodeConfig = null;
        if (config != null) {
            videoConfiguration = config.getVideoConfiguration();
            if (needAudio) {
                audioEncodeConfig = config.getAudioConfiguration();
                // A fresh AudioEncodeConfig gives getMediaInfo something to fill with the file's
                // audio parameters, which are then copied into config below.
                if (audioEncodeConfig == null) {
                    audioEncodeConfig = new AudioEncodeConfig();
                }
            }
        }
        int duration = EnhanceVideoEditor.getMediaInfo(videoPath, videoConfiguration, audioEncodeConfig, videoDescription, needAudio);
        if (config != null) {
            config.setVideoDescription(videoDescription[0]);
        }
        if (needAudio && audioEncodeConfig != null) {
            config.setAudioEncodingParameters(audioEncodeConfig.getNumChannels(), audioEncodeConfig.getInSamplerate(),
                    audioEncodeConfig.getBitrate());
        }
        // Example: 12345 becomes 12.345 seconds, while -1 is returned as -1.
        return duration > 0 ? duration / 1000f : duration;
    }
    /**
     * Rounds toward negative infinity, not to the nearest value: 1.237 with 2 digits gives 1.23,
     * and -1.231 gives -1.24. NaN is returned as it is.
     */
    public static float roundTo(float f, int digits) {
        if (Float.isNaN(f))
            return f;
        // new BigDecimal(float) takes the float's exact binary value, so the flooring works on
        // that value and not on its decimal form.
        BigDecimal bd = new BigDecimal(f);
        bd = bd.setScale(digits, BigDecimal.ROUND_FLOOR);
        return bd.floatValue();
    }
    /**
     * Adds each of the media's filters, then each timed effect filter, and finally calls
     * addFilterTypeFinished. Only the very first added filter is flagged as first. Nothing happens
     * if either object is null.
     */
    public static void applyFilters(ImageObject targetObject, MediaObject mediaObject, float ratio) {
        if (targetObject == null || mediaObject == null)
            return;
        // Floored to two decimals before it is compared with 0.7 and with the media's display
        // aspect ratio below.
        ratio = roundTo(ratio, 2);
        List<VisualFilterConfig> filterConfigs = mediaObject.getFilterList();
        boolean isFirstFilter = true;
        // Without filters, a single config with id 0 is used so the target still gets a first
        // filter.
        if (filterConfigs == null || filterConfigs.size() == 0) {
            filterConfigs = new ArrayList<VisualFilterConfig>();
            filterConfigs.add(new VisualFilterConfig(0));
        }
        for (int i2 = 0; i2 < filterConfigs.size(); i2++) {
            VisualFilterConfig item = filterConfigs.get(i2);
            VisualM.FilterParams params = item.build();
            // Only the first filter can get feathering: the background must be visible, the fit
            // mode must keep the aspect ratio, the ratio must be at least 0.7, and it must exceed
            // the media's floored display ratio by more than 0.05. Example: ratio 1.0 with media
            // ratio 0.5625 floors to 0.56, and 0.61 < 1.0, so it qualifies.
            if (i2 == 0 && mediaObject.isBackgroundVisiable() && mediaObject.getAspectRatioFitMode() != null
                    && mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO
                    && ratio >= 0.7 && roundTo(mediaObject.getDisAspectRatio(0), 2) + 0.05f < ratio) {

                // A feather set on the filter itself wins; the global value fills in only when the
                // filter has none and a global one is set.
                if (Float.isNaN(item.getFeatherX()) && !Float.isNaN(RdVECore.getGlobalFilterFeatherX())) {
                    params.put("feather", RdVECore.getGlobalFilterFeatherX());
                    mediaObject.setBlendEnabled(true);
                    targetObject.setBlendEnabled(true);
                }
            }
            targetObject.addFilterType(item.getId(), params, isFirstFilter);
            isFirstFilter = false;
        }
        // Effect filters are added after the media filters. An id of -1 marks an effect without a
        // filter, which is skipped.
        final ArrayList<EffectInfo> aniEffects = mediaObject.getEffectInfos();
        if (aniEffects != null) {
            int sz = aniEffects.size();
            for (int i = 0; i < sz; i++) {
                EffectInfo effectInfo = aniEffects.get(i);
                if (effectInfo.getFilterId() != -1) {
                    // An empty or reversed range, or an end at or before 0, adds the filter with
                    // no timeline range; otherwise the range is converted from seconds to
                    // milliseconds.
                    if (effectInfo.getStartTime() >= effectInfo.getEndTime() ||
                            effectInfo.getEndTime() <= 0) {
                        targetObject.addFilterType(effectInfo.getFilterId(),
                                new VisualM.FilterParams(),
                                isFirstFilter);
                    } else {
                        targetObject.addFilterType(effectInfo.getFilterId(), new VisualM.FilterParams()
                                        .setTimelineRange(MiscUtils.s2ms(effectInfo.getStartTime()),
                                                MiscUtils.s2ms(effectInfo.getEndTime())), isFirstFilter
                        );
                    }
                    isFirstFilter = false;
                }
            }
        }
        // Called once after all filters, including when no effect filter was added.
        targetObject.addFilterTypeFinished();
    }
    /**
     * Connects the editor's path lookups to PathUtils, and maps getAssetsPath to
     * PathUtils.getAssetsDir.
     */
    static class DefaultPathProvider implements EditorUtils.PathProvider {

        @Override
        public String getTempPath() {
            return PathUtils.getTempPath();
        }

        @Override
        public String getTempFileNameForSdcard(String prefix, String surfix) {
            return PathUtils.getTempFileNameForSdcard(prefix, surfix);
        }

        @Override
        public String getFileLogPath() {
            return PathUtils.getFileLogPath();
        }

        @Override
        public String getAssetsPath() {
            return PathUtils.getAssetsDir();
        }

    }
}
