package com.rd.vecore;

/**
 * The playback controls shared by {@link VirtualVideoView} and {@link VirtualAudio}. Times are in
 * seconds.
 */
public interface PlayerControl {

    void setOnPlaybackListener(VirtualVideoView.VideoViewListener listener);

    void setOnInfoListener(VirtualVideo.OnInfoListener listener);

    void build();

    void start();

    void pause();

    void stop();

    void reset();

    void seekTo(float position);

    float getDuration();

    float getCurrentPosition();

    boolean isPlaying();
}
