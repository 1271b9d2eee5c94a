/*
 * Lists the device's readable videos and images in one list ordered newest first, with multiple
 * choice capped by the configured count. query merges each store table into the index-aligned
 * lists mPaths and mDates. mNames is then built from mPaths and backs the adapter, so a list
 * position indexes all three. next sends the checked paths to the editor, and that screen's
 * RESULT_OK is passed straight back. A camera clip is added at the top, and every existing check
 * is shifted down by one.
 */
package com.rd.veuisdk;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.rd.veuisdk.manager.UIConfiguration;
import com.solnero.caption.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The album: the device's videos and images, as the album format and count limit say, newest
 * first; the picked ones go to the editor, whose export ends this screen with RESULT_OK.
 */
public class AlbumActivity extends Activity {
    /**
     * The request codes tell the editor's result apart from the camera's in onActivityResult.
     */
    private static final int REQUEST_EDIT = 1, REQUEST_CAMERA = 2;
    private final ArrayList<String> mPaths = new ArrayList<>();
    private final ArrayList<String> mNames = new ArrayList<>();
    private final ArrayList<Long> mDates = new ArrayList<>();
    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.veuisdk_album);
        final UIConfiguration ui = SdkService.sUIConfig;
        // Image-only skips the video table and video-only skips the image table; any other value
        // queries both.
        if (ui.albumSupportFormatType != UIConfiguration.ALBUM_SUPPORT_IMAGE_ONLY) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        if (ui.albumSupportFormatType != UIConfiguration.ALBUM_SUPPORT_VIDEO_ONLY) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        // Names are built once, after both queries, so they follow the merged order of mPaths.
        for (String path : mPaths) {
            mNames.add(new File(path).getName());
        }
        mList = findViewById(R.id.media);
        mList.setEmptyView(findViewById(R.id.empty));
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, mNames));
        mList.setOnItemClickListener((parent, view, position, id) -> {
            // The listener runs after the click has already toggled the item, so going one over
            // the limit unchecks it again. With a limit of 3, a fourth check is undone and a toast
            // is shown. A limit of 0 or less means unlimited.
            if (ui.mediaCountLimit > 0 && mList.getCheckedItemCount() > ui.mediaCountLimit) {
                mList.setItemChecked(position, false);
                Toast.makeText(this, getString(R.string.veuisdk_limit, ui.mediaCountLimit), Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.next).setOnClickListener(v -> next());
        View camera = findViewById(R.id.camera);
        camera.setVisibility(ui.enableAlbumCamera ? View.VISIBLE : View.GONE);
        camera.setOnClickListener(v -> startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CAMERA));
    }

    /** Adds the readable media of the store's table, newest first. */
    private void query(Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED};
        // try-with-resources closes the cursor, and the loop condition covers a null cursor.
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) {
                    long date = cursor.getLong(1);
                    // Insertion step that merges the second table into the first. It walks back
                    // past every later-added entry whose date is smaller. With dates [50, 30, 10],
                    // a new 30 stops behind the existing 30 and gives [50, 30, 30, 10], so ties
                    // keep the earlier entry first.
                    int at = mDates.size();
                    while (at > 0 && mDates.get(at - 1) < date) {
                        at--;
                    }
                    mDates.add(at, date);
                    mPaths.add(at, path);
                }
            }
        }
    }

    private void next() {
        ArrayList<String> picked = new ArrayList<>();
        SparseBooleanArray checked = mList.getCheckedItemPositions();
        // Checked positions are list positions, which match mPaths indices.
        for (int i = 0; i < mPaths.size(); i++) {
            if (checked.get(i)) {
                picked.add(mPaths.get(i));
            }
        }
        if (picked.isEmpty()) {
            Toast.makeText(this, R.string.veuisdk_pick_media, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(new Intent(this, EditorActivity.class)
                .putStringArrayListExtra(EditorActivity.EXTRA_PATHS, picked), REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            // the recorded clip goes on top, picked while under the count limit
            String path = data.getStringExtra(Exporter.EXTRA_PATH);
            // The check state is cloned before clearChoices, and each checked position is
            // reapplied one lower to follow the inserted row.
            SparseBooleanArray checked = mList.getCheckedItemPositions().clone();
            mPaths.add(0, path);
            mNames.add(0, new File(path).getName());
            ((ArrayAdapter<?>) mList.getAdapter()).notifyDataSetChanged();
            mList.clearChoices();
            for (int i = 0; i < checked.size(); i++) {
                mList.setItemChecked(checked.keyAt(i) + 1, checked.valueAt(i));
            }
            int limit = SdkService.sUIConfig.mediaCountLimit;
            // The new clip is checked only while the count is under the limit. A limit of 0 or
            // less always checks it.
            mList.setItemChecked(0, limit <= 0 || mList.getCheckedItemCount() < limit);
        }
    }
}
