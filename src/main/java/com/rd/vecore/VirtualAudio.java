/*
 * Collects audio files as Music models plus engine AudioObjects, split into an "original" list and
 * a background-music list, and then either plays them through a preview editor or mixes them to a
 * file through a separate export editor. addMusic converts times from seconds to milliseconds,
 * checks the timeline and routes each object into one list. The filter and mix-factor setters
 * update the AudioObjects and the Music models together. build must run before start, pause, stop
 * or seekTo. It feeds both lists, originals first, into a new playback editor. Playback position
 * is polled on the main looper while playing, and export clones the objects so its editor runs
 * beside playback.
 */
package com.rd.vecore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.rd.auth.RdAuth;
import com.rd.lib.utils.LogUtil;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.AudioConfig;
import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.utils.Log;
import com.rd.vecore.utils.MiscUtils;
import com.rd.vecore.utils.aefragment.MediaObjectConverter;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class VirtualAudio implements PlayerControl {

    /**
     * Audio objects for sources added with original = true. This list and bgmAudioObjects are
     * owned here, recycled in reset, and always passed to editors in the order originals first,
     * then background music.
     */
    private List<AudioObject> originalAudioObjects;
    /**
     * 配乐音乐源
     */
    private List<AudioObject> bgmAudioObjects;
    /**
     * Null until build. Each build releases the old editor and creates a new one, and reset
     * releases it.
     */
    private EnhanceVideoEditor playbackEditor;
    /**
     * Music models that were accepted, in the order added. Models rejected for an invalid timeline
     * are never stored here.
     */
    private List<Music> musics;
    public VirtualVideoView.VideoViewListener playbackListener;
    private Context context;
    /**
     * Noise suppression level, from 0 to 3. It is kept here so build and export can pass it to
     * each new editor.
     */
    private int audioNsLevel;
    private boolean autoRepeat;
    public VirtualVideo.OnInfoListener infoListener;
    /**
     * Last clamped custom strength set by the global setMusicFilter. reset sets it back to 0.
     */
    private float filterValue;
    /**
     * Bound to the main looper, so position callbacks always run on the main thread, whichever
     * thread created the object.
     */
    public Handler handler;
    private Runnable getPositionRunnable;

    /**
     * 位置更新的周期，单位：毫秒
     */
    public long positionIntervalMs = 16;

    /**
     * 跟踪音乐的保存
     */
    public EnhanceVideoEditor exportEditor;

    /**
     * A missing core initialization is only logged and not thrown, so construction always
     * succeeds.
     */
    public VirtualAudio(Context context) {
        if (!RdVECore.isInitialized()) {
            LogUtil.e("VirtualAudio", "RdVECore  not be initialized....");
        }
        handler = new Handler(Looper.getMainLooper());
        getPositionRunnable = new GetPositionRunnable();
        this.context = context;
        musics = new ArrayList<>();
        originalAudioObjects = new ArrayList<>();
        bgmAudioObjects = new ArrayList<>();
    }

    /**
     * After reset the lists are empty but still exist, so the instance can be filled again.
     * Listeners are dropped as well.
     */
    public void cleanUp() {
        reset();
        playbackListener = null;
        infoListener = null;
    }

    @Override
    public synchronized void reset() {
        for (AudioObject o : originalAudioObjects) {
            o.recycle();
        }
        originalAudioObjects.clear();
        for (AudioObject o : bgmAudioObjects) {
            o.recycle();
        }
        bgmAudioObjects.clear();
        for (Music m : musics) {
            m.setAudioObject(null);
        }
        musics.clear();
        if (null != exportEditor) {
            exportEditor.release();
            exportEditor = null;
        }
        filterValue = 0f;
        //释放播放
        if (null != playbackEditor) {
            // Polling is stopped before release, and because the field is then nulled, later
            // position queries return -1.
            handler.removeCallbacks(getPositionRunnable);
            playbackEditor.release();
            playbackEditor = null;
        }
        //强制调用gc
        System.gc();
    }

    /**
     * 增加配乐，使用音乐的默认设置。
     *
     * @param musicPath
     * @return Music.
     */
    public Music addMusic(String musicPath) throws InvalidArgumentException {
        // Uses trim 0..0, mix factor 100, normal filter, speed 1 and zero timeline, and adds the
        // music as background music.
        return addMusic(musicPath, 0f, 0f, 100);
    }

    /**
     * 增加原声，使用音乐的默认设置。
     *
     * @param musicPath
     * @param original
     * @return
     * @throws InvalidArgumentException
     */
    public Music addMusic(String musicPath, boolean original)
            throws InvalidArgumentException {
        // Uses timeline 0..0, which the timeline check accepts, with mix factor 100, speed 1 and
        // normal filter. The original flag decides which list receives the object.
        return addMusic(musicPath, 0f, 0f, 100, 1f,
                MusicFilterType.MUSIC_FILTER_NORMAL, original);
    }

    /**
     * @param musicPath
     * @param trimStart  音乐开始位置
     * @param trimEnd    音乐结束位置
     * @param mixFactor  混音系数[0~100],音乐音量比例
     * @param musicFilter
     * @return Music.
     */
    public Music addMusic(String musicPath, float trimStart, float trimEnd,
                          int mixFactor, MusicFilterType musicFilter)
            throws InvalidArgumentException {
        // Timeline is zeroed and speed is 1. The music is always added as background music.
        return addMusicInternal(musicPath, trimStart, trimEnd, 0f, 0f, mixFactor,
                1f, musicFilter, 0f, false);
    }

    /**
     * @param musicPath
     * @param trimStart  音乐开始位置
     * @param trimEnd    音乐结束位置
     * @param mixFactor  混音系数[0~100],音乐音量比例
     * @return Music.
     */
    public Music addMusic(String musicPath, float trimStart, float trimEnd,
                          int mixFactor) throws InvalidArgumentException {
        return addMusic(musicPath, trimStart, trimEnd, mixFactor,
                MusicFilterType.MUSIC_FILTER_NORMAL);
    }

    /**
     * @param musicPath
     * @param trimStart   音乐开始位置
     * @param trimEnd     音乐结束位置
     * @param mixFactor   混音系数[0~100],音乐音量比例
     * @param musicFilter
     * @param filterValue
     * @return Music.
     */
    public Music addMusic(String musicPath, float trimStart, float trimEnd,
                          int mixFactor, MusicFilterType musicFilter, float filterValue)
            throws InvalidArgumentException {
        // Same as the previous overload, except that filterValue is passed through to the Music
        // model.
        return addMusicInternal(musicPath, trimStart, trimEnd, 0f, 0f, mixFactor,
                1f, musicFilter,
                filterValue, false);
    }


    /**
     * @param musicPath
     * @param timelineStart 音乐出现开始时间
     * @param timelineEnd   音乐消失时间点
     * @param mixFactor     混音系数[0~100],音乐音量比例
     * @param score
     * @param musicFilter
     * @return Music.
     * @throws InvalidArgumentException
     */
    public Music addMusic(String musicPath, float timelineStart,
                          float timelineEnd, int mixFactor, float score,
                          MusicFilterType musicFilter, boolean original)
            throws InvalidArgumentException {
        // Trim is zeroed. score becomes the playback speed through setSpeed.
        return addMusicInternal(musicPath, 0f, 0f, timelineStart, timelineEnd,
                mixFactor, score, musicFilter, 0f, original);
    }

    /**
     * @param musicPath
     * @param timelineStart 音乐出现开始时间
     * @param timelineEnd   音乐消失时间点
     * @param mixFactor     混音系数[0~100],音乐音量比例
     * @param score
     * @param original
     * @return Music.
     * @throws InvalidArgumentException
     */
    public Music addMusic(String musicPath, float timelineStart,
                          float timelineEnd, int mixFactor, float score, boolean original)
            throws InvalidArgumentException {
        return addMusic(musicPath, timelineStart, timelineEnd, mixFactor,
                score, MusicFilterType.MUSIC_FILTER_NORMAL, original);
    }

    /**
     * @param musicPath
     * @param trimStart     音乐开始位置
     * @param trimEnd       音乐结束位置
     * @param timelineStart 音乐出现开始时间
     * @param timelineEnd   音乐消失时间点
     * @param mixFactor     混音系数[0~100],音乐音量比例
     * @param score
     * @return
     * @throws InvalidArgumentException
     */
    public Music addMusic(String musicPath, float trimStart, float trimEnd,
                          float timelineStart, float timelineEnd, int mixFactor,
                          float score, boolean original) throws InvalidArgumentException {
        // Sets both trim and timeline, and always uses the normal filter.
        return addMusicInternal(musicPath, trimStart, trimEnd, timelineStart,
                timelineEnd, mixFactor, score, MusicFilterType.MUSIC_FILTER_NORMAL, 0f, original);
    }

    /**
     * Builds the Music from the given seconds-based values and delegates. The Music is returned
     * even when the delegate rejects its timeline, in which case it has no AudioObject and is not
     * stored in musics.
     */
    private Music addMusicInternal(String musicPath, float trimStart,
                                   float trimEnd, float timelineStart, float timelineEnd,
                                   int mixFactor, float score, MusicFilterType musicFilter, float filterValue,
                                   boolean original) throws InvalidArgumentException {
        Music m = VirtualVideo.createMusic(musicPath);
        m.setTimeRange(trimStart, trimEnd);
        m.setTimelineRange(timelineStart, timelineEnd);
        m.setMixFactor(mixFactor);
        m.setSpeed(score);
        m.setMusicFilter(musicFilter, filterValue);
        addMusic(m, original);
        return m;
    }

    /**
     * 添加音乐进音乐混合器中，使用音乐的默认设置。
     *
     * @param music
     * @return this.
     * @throws InvalidArgumentException
     */
    public VirtualAudio addMusic(Music music) throws InvalidArgumentException {
        // Adds the music as background music.
        return addMusic(music, false);
    }

    /**
     * 添加一个音乐对象。
     * <p/>
     *
     * @param music:    Music对象，包含了此音乐的复杂参数设置。
     * @param original: true表示原声
     * @return this.
     * @throws InvalidArgumentException
     */
    public VirtualAudio addMusic(Music music, boolean original)
            throws InvalidArgumentException {
        if (null == music) {
            throw new InvalidArgumentException("null music object.");
        }
        // 已添加的音乐不重复添加
        if (musics.contains(music)) {
            return this;
        }
        String path = music.getMusicPath();
        // A path that does not yield an AudioObject, including a null result, is rejected with an
        // exception before any state changes.
        MediaObject2 aoOriginal = EnhanceVideoEditor.createMediaObject(null,
                path, true);
        if (null == aoOriginal || !(aoOriginal instanceof AudioObject)) {
            throw new InvalidArgumentException("Add invalid music..");
        }
        AudioObject ao = (AudioObject) aoOriginal;
        // 设置音乐Video的坐标系，单位毫秒
        ao.setTimeRange(MiscUtils.s2ms(music.getTrimStart()),
                MiscUtils.s2ms(music.getTrimEnd()));
        // Music values are in seconds, and s2ms converts them to the engine's milliseconds.
        ao.setTimelineRange(MiscUtils.s2ms(music.getTimelineStart()),
                MiscUtils.s2ms(music.getTimelineEnd()));
        // The timeline is rejected when from >= to, unless both are 0. For example, 5 s..3 s
        // becomes 5000 >= 3000, so the object is logged, recycled and dropped, and the method
        // still returns this without throwing. A 0..0 timeline is accepted.
        if (ao.getTimelineFrom() >= ao.getTimelineTo()
                && (
                !(ao.getTimelineTo() == ao.getTimelineFrom() && ao.getTimelineFrom() == 0))) {
            Log.error("VirtualAudio", "addMusic invalid timeline: "
                    + ao.getTimelineFrom() + "," + ao.getTimelineTo());
            ao.recycle();
        } else {
            ao.setMixFactor(music.getMixFactor());
            ao.setSpeed(music.getSpeed());
            ao.setFadeInOut(MiscUtils.s2ms(music.getFadeIn()),
                    MiscUtils.s2ms(music.getFadeOut()));
            AudioObject.AudioEffectParams params = null;
            // A null filter leaves the object's filter untouched. Only the CUSTOM type gets effect
            // parameters, built from strength, echo and reverb. Every other type passes null
            // params with its ordinal.
            if (null != music.getMusicFilter()) {
                if (music.getMusicFilter() == MusicFilterType.MUSIC_FILTER_CUSTOM) {
                    params = MediaObjectConverter.buildAudioEffectParams(
                            music.getFilterStrength(), music.getEchoParam(), music.getReverbParam());
                }
                ao.setAudioFilterType(music.getMusicFilter().ordinal(),
                        params);
            }
            // The Music keeps a reference to its engine object. reset clears it.
            music.setAudioObject(ao);
            // The list chosen here decides which of setOriginalMixFactor and setMusicMixFactor
            // affects this object later.
            if (original) {
                originalAudioObjects.add(ao);
            } else {
                bgmAudioObjects.add(ao);
            }
            // The flag is stored on the model so the mix-factor setters can pick originals or
            // background music among the musics.
            music.original = original;
            musics.add(music);
        }
        return this;

    }

    /**
     * 音频降噪
     *
     * @param level 等级 [0-3]
     * @return 是否设置成功
     */
    public boolean setAudioNsLevel(int level) {
        // An out-of-range level returns false and leaves the state unchanged. A valid level is
        // stored for later builds and exports and is pushed to a live editor at once.
        if (level < 0 || level > 3) {
            return false;
        }
        this.audioNsLevel = level;
        if (playbackEditor != null) {
            playbackEditor.setAudioNsLevel(level);
        }
        return true;
    }

    /**
     * 获取音频降噪等级
     *
     * @return 降噪等级
     */
    public int getAudioNsLevel() {
        return this.audioNsLevel;
    }

    /**
     * 设置或更新音乐特效
     *
     * @param resMusic    音乐资源
     * @param musicFilter 音效类型
     * @return this.
     */
    public VirtualAudio setMusicFilter(String resMusic, MusicFilterType musicFilter) {
        // Uses strength 0. The inner result is ignored because it is this anyway.
        setMusicFilter(resMusic, musicFilter, 0);
        return this;
    }

    /**
     * 设置或更新音乐特效
     *
     * @param resMusic    音乐资源
     * @param musicFilter 音效类型
     * @param filterValue 自定义音效强度 [0 - 1.0]
     * @return this.
     */
    public VirtualAudio setMusicFilter(String resMusic, MusicFilterType musicFilter,
                                       float filterValue) {
        return setMusicFilter(resMusic, musicFilter, filterValue, null, null);
    }

    /**
     * 设置或更新音乐特效
     *
     * @param resMusic       音乐资源
     * @param musicFilter    音效类型
     * @param filterValue    自定义音效强度 [0 - 1.0]
     * @param options        伪reverb参数
     * @param reverbSettings reverb参数
     * @return this.
     */
    public VirtualAudio setMusicFilter(String resMusic, MusicFilterType musicFilter,
                                       float filterValue, MusicFilterType.MusicReverbOption[] options,
                                       MusicFilterType.MusicReverbOption[] reverbSettings) {
        // An empty or null path does nothing. A null filter falls back to normal.
        if (TextUtils.isEmpty(resMusic)) {
            return this;
        }
        if (null == musicFilter) {
            musicFilter = MusicFilterType.MUSIC_FILTER_NORMAL;
        }
        // Effect params are built only for CUSTOM with a non-NaN value. CUSTOM with NaN still sets
        // the custom ordinal, but with null params. This per-path variant neither clamps
        // filterValue nor changes the shared filterValue field.
        boolean custom = musicFilter == MusicFilterType.MUSIC_FILTER_CUSTOM && !Float.isNaN(filterValue);
        //设置到新增音乐中
        AudioObject ao;
        AudioObject.AudioEffectParams params;
        // Matching is by file path, so every object from that file in either list is updated,
        // including several Music objects added from the same file.
        for (int i = 0; i < bgmAudioObjects.size(); i++) {
            ao = bgmAudioObjects.get(i);
            if (resMusic.equals(ao.getMediaFilePath())) {
                params = custom ? MediaObjectConverter.buildAudioEffectParams(filterValue,
                        options, reverbSettings) : null;
                ao.setAudioFilterType(musicFilter.ordinal(), params);
            }
        }
        //原声音乐
        for (int i = 0; i < originalAudioObjects.size(); i++) {
            ao = originalAudioObjects.get(i);
            if (resMusic.equals(ao.getMediaFilePath())) {
                params = !custom ? null : MediaObjectConverter.buildAudioEffectParams(filterValue,
                        options, reverbSettings);
                ao.setAudioFilterType(musicFilter.ordinal(), params);
            }
        }
        //设置到music数据结构中
        Music m;
        for (int i = 0; i < musics.size(); i++) {
            m = musics.get(i);
            if (resMusic.equals(m.getMusicPath())) {
                // The model gets the raw filterValue as passed in.
                m.setMusicFilter(musicFilter, filterValue);
            }
        }
        return this;
    }

    /**
     * 设置全局音乐特效
     *
     * @param musicFilter 音效类型
     * @return this.
     */
    public VirtualAudio setMusicFilter(MusicFilterType musicFilter) {
        setMusicFilter(musicFilter, 0f);
        return this;
    }

    /**
     * @param musicFilter 音效类型
     * @param filterValue 自定义音效强度 [0 - 1.0]
     * @return this.
     */
    public VirtualAudio setMusicFilter(MusicFilterType musicFilter,
                                       float filterValue) {
        return setMusicFilter(musicFilter, filterValue, null, null);
    }

    /**
     * @param musicFilter    音效类型
     * @param filterValue    自定义音效强度 [0 - 1.0]
     * @param options        伪reverb参数
     * @param reverbSettings reverb参数
     * @return this.
     */
    public VirtualAudio setMusicFilter(MusicFilterType musicFilter,
                                       float filterValue, MusicFilterType.MusicReverbOption[] options,
                                       MusicFilterType.MusicReverbOption[] reverbSettings) {
        AudioObject.AudioEffectParams params;
        if (null == musicFilter) {
            musicFilter = MusicFilterType.MUSIC_FILTER_NORMAL;
        }
        // For CUSTOM the strength is clamped to [0, 1] and stored, so 1.5 becomes 1 and -0.2
        // becomes 0. For other types the field keeps its previous value.
        boolean custom = musicFilter == MusicFilterType.MUSIC_FILTER_CUSTOM;
        if (custom) {
            this.filterValue = Math.min(1f, Math.max(0f, filterValue));
        }

        // 原声
        for (int i = 0; i < originalAudioObjects.size(); i++) {
            // A new params instance is built for each object. Non-custom types get null params.
            params = custom ? MediaObjectConverter.buildAudioEffectParams(this.filterValue, options, reverbSettings) : null;
            originalAudioObjects.get(i).setAudioFilterType(
                    musicFilter.ordinal(), params);
        }
        // 配乐
        for (int i = 0; i < bgmAudioObjects.size(); i++) {
            params = custom ? MediaObjectConverter.buildAudioEffectParams(this.filterValue, options, reverbSettings) : null;
            bgmAudioObjects.get(i).setAudioFilterType(
                    musicFilter.ordinal(), params);
        }
        // 设置到缓存中
        for (int i = 0; i < musics.size(); i++) {
            // The shared field is written to every model whatever the type, so after CUSTOM 0.7
            // and then NORMAL, each Music holds (NORMAL, 0.7).
            musics.get(i).setMusicFilter(musicFilter, this.filterValue);
        }
        return this;
    }

    /**
     * 设置原声的混音系数,混音系数[0~100]
     *
     * @param mixFactor
     */
    public void setOriginalMixFactor(int mixFactor) {
        // 原声
        for (int i = 0; i < originalAudioObjects.size(); i++) {
            // No range check is done here. The value reaches the engine objects and the
            // original-flagged models unchanged.
            originalAudioObjects.get(i).setMixFactor(mixFactor);
        }
        Music m;
        for (int i = 0; i < musics.size(); i++) {
            m = musics.get(i);
            if (m.original) {
                m.setMixFactor(mixFactor);
            }
        }
    }

    /**
     * 设置原声的混音系数,混音系数[0~100].
     *
     * @param audioPath 音乐文件路径
     * @param mixFactor
     */
    public void setOriginalMixFactor(String audioPath, int mixFactor) {
        if (TextUtils.isEmpty(audioPath)) {
            return;
        }
        // Only originals whose file path matches are changed. Background music from the same path
        // is untouched.
        for (int i = 0; i < originalAudioObjects.size(); i++) {
            AudioObject a = originalAudioObjects.get(i);
            if (audioPath.equals(a.getMediaFilePath())) {
                a.setMixFactor(mixFactor);
            }
        }
        Music m;
        for (int i = 0; i < musics.size(); i++) {
            m = musics.get(i);
            if (m.original && audioPath.equals(m.getMusicPath())) {
                m.setMixFactor(mixFactor);
            }
        }
    }

    /**
     * 设置配乐的混音系数
     *
     * @param mixFactor
     */
    public void setMusicMixFactor(int mixFactor) {
        // 配乐
        for (int i = 0; i < bgmAudioObjects.size(); i++) {
            // Applies to background music only. The models are filtered by their original flag to
            // match.
            bgmAudioObjects.get(i).setMixFactor(mixFactor);
        }
        Music m;
        for (int i = 0; i < musics.size(); i++) {
            m = musics.get(i);
            if (!m.original) {
                m.setMixFactor(mixFactor);
            }
        }
    }

    /**
     * 获取音频时长
     *
     * @return 音频播放时长
     */
    @Override
    public float getDuration() {
        // Converts the editor's milliseconds to seconds, so 12500 becomes 12.5f. Returns -1 when
        // build has not run or reset has released the editor.
        if (null != playbackEditor) {
            return playbackEditor.getDuration() / 1000f;
        }
        return -1f;
    }

    /**
     * 获取当前音频播放位置
     *
     * @return 当前音频播放位置
     */
    @Override
    public float getCurrentPosition() {
        if (null != playbackEditor) {
            // Returns seconds, as getDuration does, and -1 when no editor exists.
            return playbackEditor.getCurrentPostion() / 1000f;
        }
        return -1f;
    }

    /**
     * 获取播放状态
     *
     * @return 是否正在播放
     */
    @Override
    public boolean isPlaying() {
        if (null != playbackEditor) {
            return playbackEditor.isPlaying();
        }
        return false;
    }

    /**
     * 设置循环播放
     *
     * @param autoRepeat 是否循环播放
     */
    public void setAutoRepeat(boolean autoRepeat) {
        // The field is always stored, so a later build() applies it; a live editor is also
        // updated at once.
        this.autoRepeat = autoRepeat;
        if (null != playbackEditor) {
            playbackEditor.setAutoRepeat(autoRepeat);
        }
    }

    /**
     * 设置播放监听
     *
     * @param videoListener
     */
    @Override
    public void setOnPlaybackListener(VirtualVideoView.VideoViewListener videoListener) {
        // The adapters read this field at callback time, so the listener can be set before or
        // after build.
        this.playbackListener = videoListener;
    }

    /**
     * 设置播放时的信息监听
     *
     * @param listener
     */
    @Override
    public void setOnInfoListener(VirtualVideo.OnInfoListener listener) {
        infoListener = listener;
    }

    /**
     * Music added after build is not heard until build runs again, because addMusic never touches
     * playbackEditor. The lists' own objects are passed, not clones, and prepare completion
     * arrives through PreparedListenerAdapter.
     */
    @Override
    public void build() {
        //播放
        if (null != playbackEditor) {
            playbackEditor.release();
        }
        // A new editor gets the stored noise level and repeat flag, so settings made before build
        // are not lost.
        playbackEditor = new EnhanceVideoEditor(context);
        playbackEditor.setOnPreparedListener(new PreparedListenerAdapter());
        playbackEditor.setOnErrorListener(new ErrorListenerAdapter());
        playbackEditor.setOnCompletionListener(new CompletionListenerAdapter());
        playbackEditor.setOnInfoListener(new InfoListenerAdapter());
        for (AudioObject o : originalAudioObjects) {
            playbackEditor.addDataSource(o);
        }
        for (AudioObject o : bgmAudioObjects) {
            playbackEditor.addDataSource(o);
        }
        playbackEditor.setAudioNsLevel(audioNsLevel);
        playbackEditor.setAutoRepeat(autoRepeat);
        playbackEditor.prepare();
    }

    @Override
    public void start() {
        if (null != playbackEditor) {
            playbackEditor.start();
            // Starts the position polling loop on the main looper.
            handler.post(getPositionRunnable);
        } else {
            Log.error("VirtualAudio", "Please build first.");
        }
    }

    @Override
    public void pause() {
        if (null != playbackEditor) {
            playbackEditor.pause();
            // Removes the pending poll so no position callbacks arrive while paused.
            handler.removeCallbacks(getPositionRunnable);
        } else {
            Log.error("VirtualAudio", "Please build first.");
        }
    }

    @Override
    public void stop() {
        if (null != playbackEditor) {
            playbackEditor.stop();
            handler.removeCallbacks(getPositionRunnable);
        } else {
            Log.error("VirtualAudio", "Please build first.");
        }
    }

    @Override
    public void seekTo(float msec) {
        if (null != playbackEditor) {
            // The argument is multiplied by 1000 before it is passed on, so 2.5 becomes 2500. This
            // matches getCurrentPosition returning seconds.
            playbackEditor.seekTo((int) (msec * 1000));
        } else {
            Log.error("VirtualAudio", "Please build first.");
        }
    }

    /**
     * 导出混音结果。
     * <p/>
     *
     * @param context
     * @param videofn          :导出文件路径
     * @param audioConfig:音频配置
     * @param exportListener
     * @return VirtualAudio.
     */
    public VirtualAudio export(Context context, String videofn,
                               AudioConfig audioConfig, ExportListener exportListener) {
        // Without core initialization, onExportEnd(-10) is reported and the method returns without
        // throwing. An empty path, by contrast, throws.
        if (!RdVECore.isInitialized()) {
            LogUtil.e("RdVECore not be initialized.................");
            if (null != exportListener) {
                exportListener.onExportEnd(-10);
            }
            return this;
        }
        if (TextUtils.isEmpty(videofn)) {
            throw new IllegalArgumentException("Export file path is null.");
        }
        // Missing parent directories are created. A bare file name has no parent and is skipped.
        File f = new File(videofn).getParentFile();// 存放目录
        if (f != null && !f.exists()) {
            f.mkdirs();
        }
        // A non-null exportEditor marks an export in progress. A second call gets onExportEnd(-2)
        // and returns.
        if (null != exportEditor) {// 正在合成
            Log.error("VirtualAudio", "Exporting.");
            if (null != exportListener) {
                exportListener.onExportEnd(-2);
            }
            return this;
        }
        exportEditor = new EnhanceVideoEditor(context);
        RdAuth.checkExport();
        for (AudioObject o : originalAudioObjects) {
            // Clones are passed so the export editor works on its own objects, and playback can
            // keep using the originals.
            exportEditor.addDataSource(o.clone());
        }
        for (AudioObject o : bgmAudioObjects) {
            exportEditor.addDataSource(o.clone());
        }
        exportEditor.setAudioNsLevel(audioNsLevel);
        // audioConfig is dereferenced here, so it must not be null.
        int ret = exportEditor.save(videofn, null, null, audioConfig.getAudioConfiguration(), false,
                new EnhanceVideoEditor.SaveListener() {
                    /**是否已取消导出**/
                    private boolean cancelled;

                    @Override
                    public void onSaveStart(EnhanceVideoEditor video) {
                        if (null != exportListener) {
                            exportListener.onExportStart();
                        }
                    }

                    @Override
                    public void onSaving(EnhanceVideoEditor video, int percent, int time) {
                        // The cancelled flag keeps cancelSave from being called again on later
                        // progress ticks. Cancellation follows a false return from onExporting, or
                        // exportEnable returning false.
                        if (!cancelled) {
                            if (null != exportListener
                                    && !exportListener.onExporting(percent, time)) {
                                cancelled = true;
                                exportEditor.cancelSave();
                            }
                            if(!RdAuth.exportEnable()){//如果未授权，则取消
                                cancelled = true;
                                exportEditor.cancelSave();
                            }
                        }
                    }

                    @Override
                    public void onSavePost(EnhanceVideoEditor video, int error) {
                        // The editor is released before the listener runs, so a new export started
                        // from onExportEnd is not refused with -2.
                        releaseExportEditor();
                        if (null == exportListener) {
                            return;
                        }
                        // When export is not enabled, the engine's error code is replaced by
                        // -2002.
                        if(RdAuth.exportEnable()) {
                            exportListener.onExportEnd(error);
                        }else{
                            Log.error("VirtualAudio", "onSavePost: "+ RdAuth.exportFailedMsg());
                            exportListener.onExportEnd(-2002);
                        }
                    }
                });
        // If save fails to start, there are no callbacks, so the editor is released and the code
        // is reported here.
        if (ret < VirtualVideo.RESULT_SUCCESS) {
            releaseExportEditor();
            if (null != exportListener) {
                exportListener.onExportEnd(ret);
            }
        }
        return this;
    }

    /**
     * Each adapter reads the listener field at call time. When it is null the event is dropped.
     */
    class PreparedListenerAdapter implements EnhanceVideoEditor.PreparedListener {
        @Override
        public void onPrepared(EnhanceVideoEditor videoObject) {
            if (null != playbackListener) {
                playbackListener.onPlayerPrepared();
            }
        }

    }

    class ErrorListenerAdapter implements EnhanceVideoEditor.ErrorListener {
        @Override
        public boolean onError(EnhanceVideoEditor videoObject, int arg1, int arg2) {
            // Returns the listener's verdict, or false when no listener is set.
            if (null != playbackListener) {
                return playbackListener.onPlayerError(arg1, arg2);
            }
            return false;
        }

    }

    class CompletionListenerAdapter implements EnhanceVideoEditor.CompletionListener {
        @Override
        public void onCompletion(EnhanceVideoEditor videoObject) {
            if (null != playbackListener) {
                playbackListener.onPlayerCompletion();
            }
        }

    }

    class InfoListenerAdapter implements EnhanceVideoEditor.InfoListener {
        @Override
        public boolean onInfo(EnhanceVideoEditor editor, int arg1, int arg2, Object extra) {
            if (null != infoListener) {
                infoListener.onInfo(arg1, arg2, extra);
            }
            // Always returns false, whatever the info listener does.
            return false;
        }

    }

    /**
     * 释放合成器
     */
    public void releaseExportEditor() {
        // Nulling the field is what allows the next export call to proceed.
        if (null != exportEditor) {
            exportEditor.reset();
            exportEditor.release();
            exportEditor = null;
        }
    }

    /**
     * 取消保存
     */
    public VirtualAudio cancelExport() {
        if (null != exportEditor) {
            exportEditor.cancelSave();
        }
        return this;
    }

    /**
     * Reports the position, then schedules itself again every positionIntervalMs (16 ms by
     * default) while playing. With no listener, or once playback stops, the loop ends, and only
     * start posts it again.
     */
    class GetPositionRunnable implements Runnable {

        @Override
        public void run() {
            if (null != playbackListener) {
                playbackListener.onGetCurrentPosition(getCurrentPosition());
                if (isPlaying()) {
                    handler.postDelayed(this, positionIntervalMs);
                }
            }
        }

    }
}
