/*
 * Plays one audio file through its own EnhanceVideoEditor, holding at most one AudioObject as the
 * data source. Times are taken in seconds and converted to milliseconds for the editor, and a 0..1
 * volume maps to the 0..100 mix factor. Setting a new source recycles the old AudioObject and
 * resets the editor before adding the new one. The effect setters do nothing, or return false,
 * until a source has been set. release nulls both the editor and the source, so it belongs last.
 */
package com.rd.vecore;

import android.content.Context;

import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.utils.aefragment.MediaObjectConverter;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;

public class MusicPlayer {

    private EnhanceVideoEditor videoEditor;
    private AudioObject audioObject;

    public MusicPlayer(Context context) {
        videoEditor = new EnhanceVideoEditor(context);
    }

    /**
     * The caller supplies the length in seconds, which is truncated to milliseconds (3.5 becomes
     * 3500). The other overload builds the object from the path alone.
     */
    public void setDataSource(String mediapath, float intrinsicDuration) {
        if (audioObject != null) {
            audioObject.recycle();
        }
        audioObject = new AudioObject(mediapath, (int) (intrinsicDuration * 1000));
        videoEditor.reset();
        videoEditor.addDataSource(audioObject);
    }

    public void setDataSource(String mediapath) {
        if (audioObject != null) {
            audioObject.recycle();
        }
        // The cast throws ClassCastException if the path yields a media object that is not an
        // AudioObject.
        audioObject = (AudioObject) EnhanceVideoEditor.createMediaObject(mediapath);
        videoEditor.reset();
        videoEditor.addDataSource(audioObject);
    }

    public void setMusicFilter(MusicFilterType musicFilterType) {
        // The default strength here is 0.5, whereas Music.setMusicFilter(type) passes 0.
        setMusicFilter(musicFilterType, 0.5f);
    }

    public void setMusicFilter(MusicFilterType musicFilterType, float filterStrength) {
        setMusicFilter(musicFilterType, filterStrength, null, null);
    }

    public void setMusicFilter(MusicFilterType musicFilterType, float filterStrength, MusicFilterType.MusicReverbOption[] echoParam, MusicFilterType.MusicReverbOption[] reverbParam) {
        // A null type is ignored here, unlike Music, which maps null to NORMAL. The strength
        // reaches the converter without being clamped.
        if (audioObject != null && musicFilterType != null) {
            AudioObject.AudioEffectParams effectParams;
            if (musicFilterType == MusicFilterType.MUSIC_FILTER_CUSTOM) {
                effectParams = MediaObjectConverter.buildAudioEffectParams(filterStrength, echoParam, reverbParam);
            } else {
                effectParams = null;
            }
            audioObject.setAudioFilterType(musicFilterType.ordinal(), effectParams);
        }
    }

    public void setFactor(int mixFactor) {
        if (audioObject != null)
            audioObject.setMixFactor(mixFactor);
    }

    public void setSpeed(float speed) {
        if (audioObject != null)
            audioObject.setSpeed(speed);
    }

    public boolean setTimeRange(float startTime, float endTime) {
        if (audioObject == null)
            return false;

        // Seconds are truncated to milliseconds, so 1.5 to 4.25 becomes 1500 to 4250.
        audioObject.setTimeRange((int) (startTime * 1000), (int) (endTime * 1000));
        return true;

    }

    public void seekTo(float timeSec) {
        if (videoEditor != null)
            videoEditor.seekTo((int) (timeSec * 1000));

    }

    public boolean setVolume(float volume) {
        if (audioObject == null)
            return false;
        // Clamped and then scaled: 0.75 gives 75, 1.5 gives 100, and -1 gives 0.
        volume = Math.max(0, Math.min(1, volume));
        audioObject.setMixFactor((int) (100 * volume));
        return true;
    }

    public void setAutoRepeat(boolean autoRepeat) {
        videoEditor.setAutoRepeat(autoRepeat);
    }

    public void start() {
        videoEditor.start();
    }

    public void pause() {
        videoEditor.pause();
    }

    public void stop() {
        videoEditor.stop();
    }

    public boolean isPlaying() {
        return videoEditor.isPlaying();
    }

    public float getCurrentPostion() {
        // The editor reports milliseconds, so 2500 is returned as 2.5.
        return videoEditor.getCurrentPostion() / 1000F;
    }

    public void reset() {
        // The editor is reset first, then the source is recycled and dropped. Source-dependent
        // setters then do nothing until the next setDataSource.
        videoEditor.reset();
        if (audioObject != null) {
            audioObject.recycle();
            audioObject = null;
        }
    }

    public boolean prepare() {
        return videoEditor.prepare();
    }

    public void release() {

        // After this, the editor is null; every other method except seekTo dereferences it.
        if (videoEditor != null) {
            videoEditor.release();
            videoEditor = null;
        }
        if (audioObject != null) {
            audioObject.recycle();
            audioObject = null;
        }

    }


    /**
     * The listener passed in must be non-null when the completion fires, because the adapter calls
     * it without a check. The editor argument is not forwarded.
     */
    public void setOnCompletionListener(final OnCompletionListener onCompletionListener) {
        videoEditor.setOnCompletionListener(new EnhanceVideoEditor.CompletionListener() {
            @Override
            public void onCompletion(EnhanceVideoEditor v) {
                onCompletionListener.onCompletion();
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener onErrorListener) {
        videoEditor.setOnErrorListener(new EnhanceVideoEditor.ErrorListener() {
            @Override
            public boolean onError(EnhanceVideoEditor v, int arg1, int arg2) {
                return onErrorListener.onError(arg1, arg2);
            }
        });
    }

    /**
     * Forwards what, extra and msg unchanged, and returns the listener's result to the editor.
     */
    public void setOnInfoListener(final OnInfoListener onInfolistener) {

        videoEditor.setOnInfoListener(new EnhanceVideoEditor.InfoListener() {
            @Override
            public boolean onInfo(EnhanceVideoEditor v, int what, int extra, Object msg) {
                return onInfolistener.onInfo(what, extra, msg);
            }
        });
    }

    public interface OnInfoListener {
        boolean onInfo(int arg0, int arg1, Object msg);
    }

    public interface OnErrorListener {
        boolean onError(int arg0, int arg1);
    }

    public interface OnCompletionListener {
        void onCompletion();
    }
}
