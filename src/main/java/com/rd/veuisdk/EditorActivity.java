/*
 * Keeps one Clip for each picked path and one radio button for it. Button id i + 1 maps back to
 * list index i. Each tool button opens ToolActivity with the checked clip. The clip it returns
 * replaces that list entry, and the preview is rebuilt. Export stops the preview and hands the
 * clips to Exporter, which finishes this screen.
 */
package com.rd.veuisdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.VirtualVideoView;
import com.rd.veuisdk.manager.UIConfiguration;
import com.rd.veuisdk.manager.UIConfiguration.ClipEditingModules;
import com.rd.veuisdk.manager.UIConfiguration.EditAndExportModules;
import com.solnero.caption.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Previews the picked media in order, opens the tools that UIConfiguration shows for the chosen
 * clip, then exports.
 */
public class EditorActivity extends Activity {
    static final String EXTRA_PATHS = "paths";
    private final ArrayList<Clip> mClips = new ArrayList<>();
    private VirtualVideoView mPreview;
    private VirtualVideo mPreviewVideo;
    private RadioGroup mClipList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.veuisdk_editor);
        mPreview = findViewById(R.id.preview);
        mClipList = findViewById(R.id.clips);
        ArrayList<String> paths = getIntent().getStringArrayListExtra(EXTRA_PATHS);
        for (int i = 0; paths != null && i < paths.size(); i++) {
            mClips.add(new Clip(paths.get(i)));
            RadioButton button = new RadioButton(this);
            // Ids start at 1, and getCheckedRadioButtonId() - 1 turns a checked id back into a
            // clip index. check(1) selects the first clip.
            button.setId(i + 1);
            button.setText(new File(paths.get(i)).getName());
            mClipList.addView(button);
        }
        mClipList.check(1);
        UIConfiguration ui = SdkService.sUIConfig;
        // Each tool is shown only when its module is visible in the configuration. The mode is
        // sent both as the extra and as the request code.
        tool(R.id.tool_filter, ui.isVisible(EditAndExportModules.FILTER), ToolActivity.FILTER);
        tool(R.id.tool_crop, ui.isVisible(ClipEditingModules.EDIT), ToolActivity.CROP);
        tool(R.id.tool_sound, ui.isVisible(EditAndExportModules.SOUND), ToolActivity.SOUND);
        tool(R.id.tool_speed, ui.isVisible(ClipEditingModules.VIDEO_SPEED_CONTROL), ToolActivity.SPEED);
        findViewById(R.id.export).setOnClickListener(v -> {
            mPreview.stop();
            Exporter.export(this, mClips);
        });
        preview();
    }

    private void tool(int id, boolean visible, final int mode) {
        View button = findViewById(id);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(v -> startActivityForResult(new Intent(this, ToolActivity.class)
                .putExtra(ToolActivity.EXTRA_MODE, mode)
                .putExtra(ToolActivity.EXTRA_CLIP, mClips.get(mClipList.getCheckedRadioButtonId() - 1)), mode));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // The returned clip replaces the one at the button checked when the result arrives,
            // not when the tool was opened.
            mClips.set(mClipList.getCheckedRadioButtonId() - 1, (Clip) data.getSerializableExtra(ToolActivity.EXTRA_CLIP));
            preview();
        }
    }

    private void preview() {
        // The new project is kept so that the next preview or onDestroy can release it.
        mPreviewVideo = Exporter.preview(mPreview, mPreviewVideo, mClips);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPreview.cleanUp();
        if (mPreviewVideo != null) {
            mPreviewVideo.release();
        }
    }
}
