/*
 * Keeps a VirtualVideoView and a CustomDrawM so MGroup tracks can be added to or removed from the
 * view's playback. bindView and bindCustomDraw must run before addGroup, which otherwise does
 * nothing and reports no error.
 */
package com.rd.vecore.utils.aefragment;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.VirtualVideoView;
import com.rd.xpk.editor.modal.CustomDrawM;
import com.rd.xpk.editor.modal.MGroup;

/**
 * VirtualVideoView播放预览类
 */
public class PlaybackBinder {
    private CustomDrawM drawer;
    private VirtualVideoView videoView;
    private VirtualVideo video;

    public PlaybackBinder(VirtualVideo virtualVideo) {
        video = virtualVideo;
    }

    public void bindView(VirtualVideoView mInputvideoView) {
        videoView = mInputvideoView;
    }

    public void bindCustomDraw(CustomDrawM delegate) {
        drawer = delegate;
    }

    /**
     * 添加元素到VirtualVideoView中
     *
     * @param track mgroupTrack对象
     */
    public void addGroup(MGroup track) {
        // If the view, the drawer or the track is missing, the call does nothing, so an unbound
        // binder drops tracks silently.
        if (videoView != null && drawer != null && track != null) {
            // Both flags are set on the track before it is handed to the playback view.
            track.enableNoneDefaultOutput(true);
            track.enableDelayedLoad(true);
            videoView.getPlaybackView().addOrUpdateSource(track, drawer, false, true);
        }
    }

    /**
     * 从VirtualVideoView中删除该元素
     *
     * @param track mgroupTrack对象
     */
    public void removeGroup(MGroup track) {
        // Unlike addGroup, this does not need a drawer.
        if (videoView != null && track != null) {
            videoView.getPlaybackView().removePreparedSource(track, true);
        }
    }
}
