/*
 * Records one clip from the shared recorder into a timestamped .mp4 under the app's external
 * "camera" folder. A single button starts or stops recording, depending on whether the recorder is
 * currently recording. The recorder's callbacks switch the button text and, at the end, either
 * finish with the file's path or report a failure. On failure the screen stays open so another try
 * is possible.
 */
package com.rd.veuisdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.rd.recorder.RecorderCore2;
import com.rd.recorder.api.IRecorderCallBack;
import com.solnero.caption.R;

import java.io.File;

/**
 * The album's camera: records one clip with the recorder and hands its path back
 * (extra {@link Exporter#EXTRA_PATH}).
 */
public class CameraActivity extends Activity implements IRecorderCallBack {
    private File mOutput;
    private Button mRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.veuisdk_camera);
        // The file name is fixed when the screen is created, so every recording made on this
        // screen writes the same path.
        mOutput = new File(getExternalFilesDir("camera"), "REC_" + System.currentTimeMillis() + ".mp4");
        mRecord = findViewById(R.id.record);
        RecorderCore2.getInstance().prepare(findViewById(R.id.camera_preview), this);
        mRecord.setOnClickListener(v -> {
            RecorderCore2 recorder = RecorderCore2.getInstance();
            if (recorder.isRecording()) {
                recorder.stopRecord(false, false);
            } else {
                recorder.startRecord(mOutput.getAbsolutePath(), null, null, mOutput.getAbsolutePath(), 0);
            }
        });
    }

    @Override
    public void onPrepared(int result, String info) {
    }

    @Override
    public void onPermissionFailed(int result, String info) {
        // A permission failure is reported the same way as a recording failure.
        onRecordFailed(result, info);
    }

    @Override
    public void onRecordBegin(int result, String info) {
        mRecord.setText(R.string.veuisdk_stop);
    }

    @Override
    public void onRecordEnd(int result, String info) {
        // Success needs both a non-negative result and an existing file at the output path.
        if (result >= 0 && mOutput.isFile()) {
            setResult(RESULT_OK, new Intent().putExtra(Exporter.EXTRA_PATH, mOutput.getAbsolutePath()));
            finish();
        } else {
            onRecordFailed(result, info);
        }
    }

    @Override
    public void onRecordFailed(int result, String info) {
        mRecord.setText(R.string.veuisdk_record);
        Toast.makeText(this, getString(R.string.veuisdk_record_failed, result, info), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onGetRecordStatus(int position, int liveSeconds, int delay) {
    }

    @Override
    public void onCamera(int result, String info) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recorder is a shared instance, so it is exited when this screen goes.
        RecorderCore2.getInstance().exit();
    }
}
