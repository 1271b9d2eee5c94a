/*
 * Lets the user pick one option of one tool for a single Clip and see it in a live preview.
 * onCreate takes the Clip from EXTRA_CLIP when the editor supplied one. Otherwise it builds a new
 * Clip from the EXTRA_PATH file. It then fills a RadioGroup with the mode's options, using option
 * index plus one as each radio id. Each check passes through choose, which writes the chosen value
 * into the Clip. Then preview rebuilds the preview through Exporter and repositions the crop
 * frame. done either returns the Clip to the editor or stops the preview and hands a one-clip list
 * to Exporter.export.
 */
package com.rd.veuisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.VirtualVideoView;
import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.models.VisualFilterConfig;
import com.solnero.caption.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One tool on one clip: filter, crop, sound effect or speed, the choice previewed. Opened by
 * SdkEntry it exports the clip; opened by the editor it hands the changed clip back
 * (extra {@link #EXTRA_CLIP}).
 */
public class ToolActivity extends Activity {
    /**
     * Selects the branch in optionNames, selectedOption and choose, and indexes the veuisdk_tools
     * title array. Any mode other than the first three falls into the default, speed branch.
     */
    static final int FILTER = 0, CROP = 1, SOUND = 2, SPEED = 3;
    static final String EXTRA_MODE = "mode", EXTRA_PATH = "path", EXTRA_CLIP = "clip";
    /**
     * Option i of the veuisdk_filters labels applies FILTER_IDS[i]. The label array and this array
     * are read by the same index.
     */
    private static final int[] FILTER_IDS = {VisualFilterConfig.FILTER_ID_NORMAL, VisualFilterConfig.FILTER_ID_GRAY,
            VisualFilterConfig.FILTER_ID_SEPIA, VisualFilterConfig.FILTER_ID_COLD, VisualFilterConfig.FILTER_ID_WARM};
    /**
     * Width over height, where 0 means no crop and hides the crop frame. CROP_NAMES labels the
     * same index; for example, option 2 is shown as 4:3 and stores 4f/3, about 1.333.
     */
    private static final float[] CROP_RATIOS = {0f, 1f, 4f / 3, 3f / 4, 16f / 9, 9f / 16};
    private static final String[] CROP_NAMES = {"Original", "1:1", "4:3", "3:4", "16:9", "9:16"};
    /**
     * Labels are built as the value plus x, for example 0.25x. When the clip's speed matches none
     * of these, selectedOption preselects index 2, which is 1x.
     */
    private static final float[] SPEEDS = {0.25f, 0.5f, 1f, 1.5f, 2f, 3f, 4f};

    private int mMode;
    private Clip mClip;
    /**
     * True when the clip came in through EXTRA_CLIP. done uses it to decide between returning the
     * clip and exporting it.
     */
    private boolean mForEditor;
    private VirtualVideoView mPreview;
    /**
     * The last value Exporter.preview returned. It is passed back into that call on every rebuild
     * and released in onDestroy.
     */
    private VirtualVideo mPreviewVideo;
    private View mCropFrame;

    /**
     * Used by SdkEntry. The intent carries a path rather than a clip, so mForEditor stays false
     * and done exports.
     */
    static Intent intent(Context context, int mode, String path) {
        return new Intent(context, ToolActivity.class).putExtra(EXTRA_MODE, mode).putExtra(EXTRA_PATH, path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = getIntent().getIntExtra(EXTRA_MODE, FILTER);
        mClip = (Clip) getIntent().getSerializableExtra(EXTRA_CLIP);
        mForEditor = mClip != null;
        if (mClip == null) {
            String path = getIntent().getStringExtra(EXTRA_PATH);
            // A missing or unreadable file ends the screen with RESULT_CANCELED before any layout
            // is set. mPreview therefore stays null, and onDestroy skips its cleanup.
            if (path == null || !new File(path).canRead()) {
                Toast.makeText(this, getString(R.string.veuisdk_unreadable, path), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            mClip = new Clip(path);
        }
        setContentView(R.layout.veuisdk_tool);
        mPreview = findViewById(R.id.preview);
        mCropFrame = findViewById(R.id.crop_frame);
        ((TextView) findViewById(R.id.tool_title)).setText(getResources().getStringArray(R.array.veuisdk_tools)[mMode]);
        RadioGroup options = findViewById(R.id.options);
        String[] names = optionNames();
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(this);
            // Radio ids are option index plus one. The check below adds one, and the listener
            // subtracts one to get back to the option index.
            button.setId(i + 1);
            button.setText(names[i]);
            options.addView(button);
        }
        // The initial check is made before the listener is attached, so it does not run choose or
        // preview. The single preview call at the end builds the first frame.
        options.check(selectedOption() + 1);
        options.setOnCheckedChangeListener((group, id) -> {
            choose(id - 1);
            preview();
        });
        findViewById(R.id.done).setOnClickListener(v -> done());
        ((View) mCropFrame.getParent()).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeCropFrame());
        preview();
    }

    private String[] optionNames() {
        switch (mMode) {
            case FILTER:
                return getResources().getStringArray(R.array.veuisdk_filters);
            case CROP:
                return CROP_NAMES;
            case SOUND:
                // Enum names with the MUSIC_FILTER_ prefix removed. Option i is the enum's ordinal
                // i, and choose stores that index as musicFilter.
                String[] names = new String[MusicFilterType.values().length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = MusicFilterType.values()[i].name().replace("MUSIC_FILTER_", "");
                }
                return names;
            default:
                String[] speeds = new String[SPEEDS.length];
                for (int i = 0; i < speeds.length; i++) {
                    speeds[i] = SPEEDS[i] + "x";
                }
                return speeds;
        }
    }

    private int selectedOption() {
        switch (mMode) {
            case FILTER:
                for (int i = 0; i < FILTER_IDS.length; i++) if (FILTER_IDS[i] == mClip.filterId) return i;
                return 0;
            case CROP:
                for (int i = 0; i < CROP_RATIOS.length; i++) if (CROP_RATIOS[i] == mClip.cropRatio) return i;
                return 0;
            case SOUND:
                // musicFilter holds the option index directly; a negative value selects the first
                // option.
                return Math.max(mClip.musicFilter, 0);
            default:
                for (int i = 0; i < SPEEDS.length; i++) if (SPEEDS[i] == mClip.speed) return i;
                return 2;
        }
    }

    /**
     * option is the radio id minus one. The value is written into the shared mClip, which preview
     * and done then read.
     */
    private void choose(int option) {
        switch (mMode) {
            case FILTER:
                mClip.filterId = FILTER_IDS[option];
                break;
            case CROP:
                mClip.cropRatio = CROP_RATIOS[option];
                break;
            case SOUND:
                mClip.musicFilter = option;
                break;
            default:
                mClip.speed = SPEEDS[option];
        }
    }

    /** Rebuilds the preview with the current choice, and places the crop frame on it. */
    private void preview() {
        mPreviewVideo = Exporter.preview(mPreview, mPreviewVideo, Collections.singletonList(mClip));
        placeCropFrame();
    }

    private void placeCropFrame() {
        // The frame is shown only in crop mode with a ratio set; ratio 0 (Original) hides it.
        boolean show = mMode == CROP && mClip.cropRatio > 0;
        mCropFrame.setVisibility(show ? View.VISIBLE : View.GONE);
        View parent = (View) mCropFrame.getParent();
        // Before layout the parent measures 0, so sizing waits for the layout listener to call
        // again.
        if (show && parent.getWidth() > 0 && parent.getHeight() > 0) {
            RectF r = mClip.cropRect(parent.getWidth(), parent.getHeight());
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mCropFrame.getLayoutParams();
            // New params are set only when a value differs, since setLayoutParams requests a new
            // layout that would run the parent's layout listener and come back here. Float edges
            // are truncated, so 333.7 becomes 333.
            if (lp.width != (int) r.width() || lp.height != (int) r.height() || lp.leftMargin != (int) r.left
                    || lp.topMargin != (int) r.top) {
                lp.width = (int) r.width();
                lp.height = (int) r.height();
                lp.leftMargin = (int) r.left;
                lp.topMargin = (int) r.top;
                mCropFrame.setLayoutParams(lp);
            }
        }
    }

    /**
     * For the editor it returns the changed clip with RESULT_OK and finishes. Otherwise it stops
     * playback and starts an export of a one-clip list without finishing here.
     */
    private void done() {
        if (mForEditor) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CLIP, mClip));
            finish();
        } else {
            mPreview.stop();
            ArrayList<Clip> clips = new ArrayList<>();
            clips.add(mClip);
            Exporter.export(this, clips);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These null checks cover the early finish in onCreate, where neither object was created.
        if (mPreview != null) {
            mPreview.cleanUp();
        }
        if (mPreviewVideo != null) {
            mPreviewVideo.release();
        }
    }
}
