/*
 * Builds projects from clips for both preview and export: one scene per clip, each with its
 * settings applied. export adds the ExportConfiguration's ratio, bit rate, frame rate, duration,
 * trailer and watermark, picks the destination and shows a progress dialog. It records the project
 * in sRunning, so starting another export first cancels and releases the previous one. The export
 * callback releases the project and ends the activity either with the file's path or through fail.
 */
package com.rd.veuisdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.VirtualVideoView;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.Trailer;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.models.Watermark;
import com.rd.vecore.models.WatermarkBuilder;
import com.rd.veuisdk.manager.ExportConfiguration;
import com.solnero.caption.Other.FileUtils;
import com.solnero.caption.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The export that every screen shares: builds a VirtualVideo of the clips, applies the
 * ExportConfiguration, shows the progress and ends the screen with RESULT_OK and the file's path
 * (extra {@link #EXTRA_PATH}), or with a message and RESULT_CANCELED.
 */
class Exporter {
    static final String EXTRA_PATH = "path";
    private static final String TAG = "Exporter";
    /**
     * Holds the one export in progress. It is cleared by releaseRunning, or in onExportEnd only
     * while it still holds that same project.
     */
    private static VirtualVideo sRunning;

    /** A VirtualVideo holding one scene a clip, each clip's settings applied. */
    static VirtualVideo build(VirtualVideo video, List<Clip> clips) throws InvalidArgumentException {
        // Scenes follow list order. An exception from applyTo stops the build part way.
        for (Clip clip : clips) {
            Scene scene = VirtualVideo.createScene();
            MediaObject media = scene.addMedia(clip.path);
            clip.applyTo(media);
            video.addScene(scene);
        }
        return video;
    }

    /**
     * Releases the view's previous project, builds a new one of the clips into the view and starts
     * it; the new project. A clip that cannot be loaded is logged and leaves the preview empty.
     */
    static VirtualVideo preview(VirtualVideoView view, VirtualVideo previous, List<Clip> clips) {
        // The view is reset before the previous project is released.
        view.reset();
        if (previous != null) {
            previous.release();
        }
        VirtualVideo video = new VirtualVideo();
        try {
            build(video, clips);
            video.build(view);
            view.start();
        } catch (Exception e) {
            Log.e(TAG, "preview", e);
        }
        return video;
    }

    /** The file to write: the configured .mp4, or a new name in the configured folder. */
    static File destination(ExportConfiguration config) {
        String save = config.savePath;
        // A savePath ending in .mp4, in any case, is the file itself. Any other non-empty value is
        // a folder that gets a "VID_" name stamped to the millisecond. An empty value uses the app
        // directory.
        if (!TextUtils.isEmpty(save) && save.toLowerCase(Locale.ROOT).endsWith(".mp4")) {
            return new File(save);
        }
        File dir = TextUtils.isEmpty(save) ? FileUtils.getAPP_DIRECTORY() : new File(save);
        String name = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date()) + ".mp4";
        return new File(dir, name);
    }

    static void export(final Activity activity, List<Clip> clips) {
        final ExportConfiguration config = SdkService.sExportConfig;
        final VirtualVideo video = new VirtualVideo();
        try {
            build(video, clips);
        } catch (InvalidArgumentException e) {
            video.release();
            fail(activity, e.getMessage());
            return;
        }
        VideoConfig videoConfig = new VideoConfig();
        // The ratio comes from the first clip's crop ratio, which is 0 when that clip is
        // uncropped.
        videoConfig.setAspectRatio(config.videoMaxWH, clips.get(0).cropRatio);
        // The configured rate is multiplied by 1,000,000, so 4 becomes 4000000.
        videoConfig.setVideoEncodingBitRate((int) (config.videoBitRate * 1000 * 1000));
        videoConfig.setVideoFrameRate(config.videoFrameRate);
        if (config.videoDuration > 0) {
            video.setExportDuration(config.videoDuration);
        }
        if (!TextUtils.isEmpty(config.trailerPath)) {
            video.setTrailer(new Trailer(config.trailerPath, config.trailerDuration));
        }
        applyWatermark(activity, video, config);
        final File dest = destination(config);
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.veuisdk_exporting));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(false);
        progress.show();
        // Any earlier export is cancelled and released before this one is recorded as running.
        releaseRunning();
        sRunning = video;
        video.export(activity, dest.getAbsolutePath(), videoConfig, new ExportListener() {
            @Override
            public void onExportStart() {
            }

            @Override
            public boolean onExporting(int p, int max) {
                progress.setMax(max);
                progress.setProgress(p);
                return true;
            }

            @Override
            public void onExportEnd(int result) {
                progress.dismiss();
                // A newer export may already have replaced this one, and that newer entry must
                // stay recorded.
                if (sRunning == video) {
                    sRunning = null;
                }
                video.release();
                // Success needs a result of at least RESULT_SUCCESS and an existing file. The
                // optional callback hears about it before the screen finishes.
                if (result >= VirtualVideo.RESULT_SUCCESS && dest.isFile()) {
                    if (SdkEntry.sCallBack != null) {
                        SdkEntry.sCallBack.onGetVideo(activity, dest.getAbsolutePath());
                    }
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_PATH, dest.getAbsolutePath()));
                    activity.finish();
                } else {
                    fail(activity, activity.getString(R.string.veuisdk_export_failed, result));
                }
            }
        });
    }

    private static void applyWatermark(final Activity activity, VirtualVideo video, final ExportConfiguration config) {
        // A text watermark, when enabled with content, takes priority over an image watermark. Its
        // builder is given a fixed file name in the cache folder.
        if (config.enableTextWatermark && !TextUtils.isEmpty(config.textWatermarkContent)) {
            WatermarkBuilder builder = new WatermarkBuilder() {
                @Override
                public View getView() {
                    TextView text = new TextView(activity);
                    text.setText(config.textWatermarkContent);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.textWatermarkSize);
                    text.setTextColor(config.textWatermarkColor);
                    text.setShadowLayer(2, 1, 1, config.textWatermarkShadowColor);
                    return text;
                }
            };
            builder.setPath(new File(activity.getCacheDir(), "text_watermark.png").getAbsolutePath());
            if (config.watermarkShowRectF != null) {
                builder.setShowRect(config.watermarkShowRectF);
            }
            video.setWatermark(builder);
        } else if (!TextUtils.isEmpty(config.watermarkPath)) {
            Watermark watermark = new Watermark(config.watermarkPath);
            if (config.watermarkShowRectF != null) {
                watermark.setShowRect(config.watermarkShowRectF);
                // The layout-rect flag is set only together with a configured show rect.
                watermark.setUseLayoutRect(true);
            }
            video.setWatermark(watermark);
        }
    }

    /** Reports the failure and ends the screen with RESULT_CANCELED. */
    static void fail(Activity activity, String message) {
        Log.e(TAG, "export: " + message);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    /** Cancels and releases the export that is running, if any. */
    static void releaseRunning() {
        // The field is cleared before cancelling, so the cancelled export's onExportEnd finds
        // another project, or none, in sRunning and leaves it alone.
        VirtualVideo running = sRunning;
        sRunning = null;
        if (running != null) {
            running.cancelExport();
            running.release();
        }
    }
}
