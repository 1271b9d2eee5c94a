/*
 * Turns the current MV's AE template and the user's scenes into render data for each
 * AEFragmentTrack. loadMv stores the scenes and the MV info, then loads the template
 * asynchronously. prepare runs applyTrack on each track, which pairs template clips with media,
 * builds one MGroup of video or image objects (plus optional audio) for each clip that needs
 * rendering, and fills the track's media and bitmap item lists. An ImageProvider installed on each
 * track answers image and thumbnail requests by refId from those groups, items or template files.
 * Call loadMv before prepare, because applyTrack reads the stored scenes; release clears the
 * splitTimeline flag.
 */
package com.rd.vecore.utils.aefragment;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import com.rd.lib.utils.FileUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.lottie.ImageProvider;
import com.rd.lottie.TargetSize;
import com.rd.lottie.image.ImageResults;
import com.rd.vecore.RdVECore;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.graphics.BitmapExFactory;
import com.rd.vecore.models.AEFragmentInfo;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.MediaType;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.effect.AEFragmentConfig;
import com.rd.vecore.models.effect.AEFragmentClip;
import com.rd.vecore.models.effect.AEFragmentTrack;
import com.rd.vecore.models.effect.TimelineSplitter;
import com.rd.vecore.models.theme.ThemeInfo;
import com.rd.vecore.utils.AEFragmentUtils;
import com.rd.vecore.utils.MiscUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.MGroup;
import com.rd.xpk.editor.modal.VideoObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * AE魔法工具类
 */
public class AEFragmentApplier {
    /**
     * 是否使用原视频时长显示魔法效果，否则使用魔法拼贴时长显示
     */
    private boolean useMediaDuration = false;

    /**
     * When true, buildClip spans each group from 0 to the smaller of the media's trimEnd and the
     * track's time scale, instead of using the clip's own start and end times.
     */
    public void setVideoAnimation(boolean flag) {
        useMediaDuration = flag;
    }

    /**
     * Returns the same flag that setVideoAnimation writes.
     */
    public boolean isUseFullDuration() {
        return useMediaDuration;
    }

    private String tag = "ApplyLottieHandler";
    /**
     * Stored by loadMv and read by applyTrack; null means no scene media is collected.
     */
    private List<Scene> scenes;
    /**
     * Looked up by loadMv; findThemeFile reads its asset list.
     */
    private ThemeInfo mvInfo;
    /**
     * Distinct, non-empty refIds in the order they first appear; findMediaObject treats position i
     * here as matching mediaObjects position i.
     */
    private List<String> refIds = new ArrayList<>();
    /**
     * Rebuilt on every applyTrack call as the flat list of all scene media, in scene order.
     */
    private List<MediaObject> mediaObjects;

    /**
     * 加载当前MV的AE模版
     *
     * @return true 未开始加载；false 已开始异步加载，结果由listener回调
     */
    public boolean loadMv(Context ctx, int currentMvId, List<Scene> eds, final LoadCallback listener) {
        // Stores the scenes even when the method returns early, so later prepare calls still see
        // them.
        mvInfo = RdVECore.getCurrentMV(currentMvId);
        this.scenes = eds;
        String path = mvInfo != null ? mvInfo.getPath() : null;
        // Returns true without calling the listener when there is no MV, the path is empty or
        // missing on disk, or no listener is given.
        if (TextUtils.isEmpty(path) || listener == null || !FileUtils.isExist(path)) {
            return true;
        }
        try {
            // Load success is cast to AEFragmentConfig, and failure is reported as a null config,
            // so the listener must accept null.
            AEFragmentUtils.load(path, new AEFragmentUtils.AEFragmentListener() {

                @Override
                public void onLoadComplete(AEFragmentInfo result) {
                    listener.onLoaded((AEFragmentConfig) result);
                }

                @Override
                public void onLoadFailed(int errorCode, String errorDetail) {
                    listener.onLoaded(null);
                }
            });
        } catch (InvalidArgumentException e) {
            // An invalid argument also means no load was started and the listener is never called.
            e.printStackTrace();
            return true;
        }
        // False means the listener will be called later with either the config or null.
        return false;
    }

    /**
     * 初始化AE魔法模版
     */
    public void prepare(Context context, List<AEFragmentTrack> list) {
        // Each track is built in turn; mediaObjects and refIds are rebuilt for each track, so they
        // reflect only the last track afterwards.
        for (AEFragmentTrack track : list) {
            applyTrack(context, track);
        }

    }

    /**
     * Builds one MGroup tagged with the clip's refId, adds one media object per template timeline
     * entry (all sharing the same source media), and adds the group to the track. Times in the
     * models are seconds and are converted with s2ms.
     */
    private void buildClip(AEFragmentTrack aeFragmentTrack, AEFragmentClip fragmentClip, MediaObject mediaObject) {
        MGroup group = new MGroup();
        List<AEFragmentInfo.TimeLine> timeLines = fragmentClip.getTimeLines();
        float projectsOffset = fragmentClip.getStartTime();
        group.setTag(fragmentClip.getRefId());
        // A clip used by several timeline entries switches the group to non-default output and
        // merged media loading.
        if (timeLines.size() > 1) {
            group.enableNoneDefaultOutput(true);
            group.enableMergeMediaLoad(true);
        }
        if (useMediaDuration) {
            group.setTimelineRange(MiscUtils.s2ms(0.0f), MiscUtils.s2ms(Math.min(mediaObject.getTrimEnd(), aeFragmentTrack.getTimeScale())));

        } else {
            // Example: a clip from 2.0 s to 5.0 s gives a group range of s2ms(2.0) to s2ms(5.0).
            group.setTimelineRange(MiscUtils.s2ms(fragmentClip.getStartTime()), MiscUtils.s2ms(fragmentClip.getEndTime()));

        }
        for (AEFragmentInfo.TimeLine timeLine : timeLines) {
            ImageObject imageObject;
            // Video media becomes a VideoObject and anything else a still ImageObject, both built
            // from the media's intrinsic duration and internal size.
            if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
                imageObject = new VideoObject(mediaObject.getMediaPath(), MiscUtils.s2ms(mediaObject.getIntrinsicDuration()),
                        mediaObject.getWidthInternal(), mediaObject.getHeightInternal(), false);
            } else {
                imageObject = new ImageObject(mediaObject.getMediaPath(), MiscUtils.s2ms(mediaObject.getIntrinsicDuration())
                        , mediaObject.getWidthInternal(), mediaObject.getHeightInternal());
            }
            // A valid trim (start before end) limits the source range; otherwise, for example with
            // trim 0..0, the whole intrinsic duration is used.
            if (mediaObject.getTrimStart() < mediaObject.getTrimEnd()) {
                imageObject.setTimeRange(MiscUtils.s2ms(mediaObject.getTrimStart()), MiscUtils.s2ms(mediaObject.getTrimEnd()));
            } else {
                imageObject.setTimeRange(0, MiscUtils.s2ms(mediaObject.getIntrinsicDuration()));
            }
            imageObject.setAngle(mediaObject.getAngleInternal());
            MediaObjectConverter.applyFlip(imageObject, mediaObject);
            imageObject.setLayoutMode(0);
            // Without a clip rectangle, one is fitted to the clip's aspect ratio from the media
            // size; a given float rectangle is truncated to ints. The same rectangle is passed as
            // both arguments.
            if (mediaObject.getClipRectF() == null || mediaObject.getClipRectF().isEmpty()) {
                Rect clipRect = new Rect();
                MiscUtils.fixClipRect(fragmentClip.getAspectRatio(), mediaObject.getWidth(), mediaObject.getHeight(), clipRect);
                imageObject.setClipRectangle(clipRect, clipRect);
            } else {
                Rect rect = new Rect((int) mediaObject.getClipRectF().left, (int) mediaObject.getClipRectF().top
                        , (int) mediaObject.getClipRectF().right,
                        (int) mediaObject.getClipRectF().bottom);
                imageObject.setClipRectangle(rect, rect);
            }
            // Timeline entries are absolute, so the clip start is subtracted: with a clip start of
            // 2.0 s, an entry of 2.5–4.0 s is placed at 0.5–2.0 s inside the group.
            imageObject.setTimelineRange(MiscUtils.s2ms(timeLine.getStartTime() - projectsOffset),
                    MiscUtils.s2ms(timeLine.getEndTime() - projectsOffset));
            MediaHelper.applyFilters(imageObject, mediaObject, fragmentClip.getAspectRatio());
            imageObject.enableRepeat(true);
            // The video's own sound is muted; when the track and media both allow audio, a
            // separate AudioObject is created for the same file and added to the track, not the
            // group.
            if (imageObject instanceof VideoObject) {
                ((VideoObject) imageObject).setAudioMute(true);
                if (!aeFragmentTrack.isAudioDisabled() && !mediaObject.isAudioMute()) {
                    M mediaObject2 = EnhanceVideoEditor.createMediaObject(null, imageObject.getMediaFilePath(), true);
                    if (mediaObject2 != null && mediaObject2 instanceof AudioObject) {
                        AudioObject audioObject = (AudioObject) mediaObject2;
                        // The source start is the trim start in ms plus the object's timeline
                        // start, and the end is the object's time end.
                        audioObject.setTimeRange(MiscUtils.s2ms(mediaObject.getTrimStart()) + imageObject.getTimelineFrom(), imageObject.getTimeEnd());
                        // Unlike the picture, the audio uses absolute timeline times, capped at
                        // start plus intrinsic duration: an entry of 2–10 s with 5 s of media
                        // plays audio at 2–7 s.
                        audioObject.setTimelineRange(MiscUtils.s2ms(timeLine.getStartTime()),
                                MiscUtils.s2ms(Math.min(mediaObject.getIntrinsicDuration() + timeLine.getStartTime(), timeLine.getEndTime())));
                        audioObject.setAudioType(2);
                        audioObject.setMixFactor(mediaObject.getMixFactor());
                        aeFragmentTrack.addAudio(audioObject);
                    }
                }
            }
            group.addChild(imageObject);
        }
        aeFragmentTrack.addGroup(group);
    }

    /**
     * Video, media with at least one filter, and motion images need a group; a plain image without
     * filters gets none and is served only through the item lists.
     */
    private boolean needsRendering(MediaObject mediaObject) {
        return mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE
                || (mediaObject.getFilterList() != null && mediaObject.getFilterList().size() > 0)
                || (mediaObject.isMotionImage() && mediaObject.getMediaType() == MediaType.MEDIA_IMAGE_TYPE);
    }

    /**
     * Chooses the clip lists, collects scene media and refIds, resets the track, builds groups,
     * then installs the image provider and fills the item lists.
     */
    public void applyTrack(Context context, AEFragmentTrack track) {
        track.init(context);
        List<AEFragmentClip> fragmentClips;
        List<AEFragmentClip> splitClips;

        // With the splitter, the split output supplies the clips that get groups and the split
        // clips supply the items; otherwise the config's prepared clips and raw clips fill those
        // two roles.
        if (track.useSplitter) {
            // 分区切分
            TimelineSplitter timelineSplitter = new TimelineSplitter(track.config.getRawClips());
            fragmentClips = timelineSplitter.getClips();
            splitClips = timelineSplitter.getSplitClips();
        } else {
            // 不需要切分
            track.config.prepareClips();
            fragmentClips = track.config.getClips();
            splitClips = track.config.getRawClips();
        }

        // 收集所有场景中的媒体
        mediaObjects = new ArrayList<>();
        // Null scenes and null scene entries are skipped, leaving mediaObjects empty.
        if (scenes != null) {
            for (int i = 0, size = scenes.size(); i < size; i++) {
                Scene editData = scenes.get(i);
                if (editData != null && editData.getAllMedia() != null) {
                    for (int i1 = 0, size1 = editData.getAllMedia().size(); i1 < size1; i1++) {
                        mediaObjects.add(editData.getAllMedia().get(i1));
                    }
                }
            }
        }
        // Cleared first so refIds hold only this track's clips.
        refIds.clear();
        for (int i = 0; i < fragmentClips.size(); i++) {
            AEFragmentClip fragmentClip = fragmentClips.get(i);
            if (null != fragmentClip) {
                String refId = fragmentClip.getRefId();
                if (!TextUtils.isEmpty(refId) && !refIds.contains(refId)) {
                    refIds.add(refId);
                }
            }
        }
        track.reset();
        boolean isUseAllScene = track.config.isUseAllScene();
        // In all-scene mode the i-th scene media is paired with the i-th clip, whatever media the
        // clip carries itself.
        if (isUseAllScene) {
            float timeScale = 1.0f;
            int mediaSize = mediaObjects.size();
            // In split mode each media of the first scene takes the time range of the clip at the
            // same index, so there must be at least as many clips as that scene has media.
            if (splitTimeline) {
                for (int i = 0; i < scenes.get(0).getAllMedia().size(); i++) {
                    AEFragmentClip fragmentClip = fragmentClips.get(i);
                    scenes.get(0).getAllMedia().get(i).setTimelineRange(fragmentClip.getStartTime(), fragmentClip.getEndTime());
                }
            }
            // The weight of the first clip without media becomes the time scale: with 3 media and
            // 5 clips, clips[3] supplies it. It is kept only when strictly between 0 and 1, the
            // splitter is used and split mode is off; otherwise it is 1.
            if (mediaSize < fragmentClips.size()) {
                timeScale = fragmentClips.get(mediaSize).getWeight();
            }
            if (timeScale <= 0.0f || timeScale >= 1 || splitTimeline || !track.useSplitter) {
                timeScale = 1.0f;
            }
            //判断是否有音频的拼图片段
            int min = Math.min(mediaObjects.size(), fragmentClips.size());
            // Pairing stops at the shorter list, so extra clips or media are ignored. Audio is
            // required as soon as one rendered pair's clip asks for it.
            for (int i = 0; i < min; i++) {
                MediaObject mediaObject = mediaObjects.get(i);
                if (!needsRendering(mediaObject)) continue;
                if (fragmentClips.get(i).isAudioRequired()) {
                    track.setAudioRequired(true);
                    break;
                }
            }
            // Groups are built only for pairs whose media needs rendering.
            for (int i = 0; i < min; i++) {
                MediaObject mediaObject = mediaObjects.get(i);
                if (!needsRendering(mediaObject)) continue;
                buildClip(track, fragmentClips.get(i), mediaObject);
            }

            track.setTimeScale(timeScale);
        } else {
            // Per-clip mode: audio is required if any clip whose own media, or media probed from
            // its path, needs rendering asks for audio.
            for (AEFragmentClip fragmentClip : fragmentClips) {
                MediaObject mediaObject = fragmentClip.getMediaObject();
                boolean needRendering = mediaObject != null && needsRendering(mediaObject);
                if (!needRendering) {
                    // A path that cannot form a MediaObject is treated as not needing rendering.
                    String path = fragmentClip.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        try {
                            MediaObject mediaObject1 = new MediaObject(path);
                            needRendering = needsRendering(mediaObject1);
                        } catch (InvalidArgumentException ignored) {
                        }
                    }
                }
                if (needRendering) {
                    if (fragmentClip.isAudioRequired()) {
                        track.setAudioRequired(true);
                        break;
                    }
                }
            }
            // Null clips are skipped. Path-only clips get a fresh MediaObject, and a path that
            // fails to load skips that clip.
            for (AEFragmentClip fragmentClip : fragmentClips) {
                if (null == fragmentClip) continue;
                MediaObject mediaObject = fragmentClip.getMediaObject();
                if(mediaObject != null && needsRendering(mediaObject)){
                    buildClip(track, fragmentClip, mediaObject);
                }else{
                    if (TextUtils.isEmpty(fragmentClip.getPath())) {
                        // Logs a clip that has neither media nor path; it gets no group.
                        LogUtil.i(tag, ("prepareAEFragTimeLineInfo:  isUseAllScene:" + isUseAllScene + " , no data , refId:" + fragmentClip.getRefId()));
                    }else{
                        try {
                            MediaObject m = new MediaObject(fragmentClip.getPath());
                            if (needsRendering(m)) {
                                buildClip(track, fragmentClip, m);
                            }
                        } catch (InvalidArgumentException e) {
                            continue;
                        }
                    }
                }
            }
        }

        // The provider reads the item lists when a request arrives, so they can be filled after it
        // is installed.
        setBitmapLoader(track);
        // The split clips go in as the first list (bitmap source) and the group clips as the
        // second (media source).
        addMediaItems(isUseAllScene, track, splitClips, fragmentClips);
    }

    /**
     * Media items carry each clip's own time range; bitmap items span the whole template, from 0
     * to the config duration. finishBuild runs after both lists are filled.
     */
    private void addMediaItems(boolean isUseAllScene, AEFragmentTrack track, List<AEFragmentClip> fragmentClips, List<AEFragmentClip> projects) {
        AEFragmentItem tmpItem;
        float duration = track.config.getDuration();

        for (int i = 0, size = projects.size(); i < size; i++) {
            AEFragmentClip fragmentClip = projects.get(i);
            float startTime = fragmentClip.getStartTime();
            float endTime = fragmentClip.getEndTime();
            // Source priority: the clip's media, then its path, then in all-scene mode the scene
            // media matched by refId, which may be null. Clips with none of these add no item.
            if (fragmentClip.getMediaObject() != null) {
                tmpItem = new AEFragmentItem(startTime, endTime, fragmentClip.getRefId(), fragmentClip.getMediaObject(), fragmentClip);
                track.getMediaItems().add(tmpItem);
            } else if (!TextUtils.isEmpty(fragmentClip.getPath())) {
                tmpItem = new AEFragmentItem(startTime, endTime, fragmentClip.getRefId(), fragmentClip.getPath(), fragmentClip);
                track.getMediaItems().add(tmpItem);
            } else if (isUseAllScene) {
                //有可能缺失媒体信息,这个时候我们需要处理缺失的媒体信息.
                tmpItem = new AEFragmentItem(startTime, endTime, fragmentClip.getRefId(), findMediaObject(fragmentClip.getRefId(), projects), fragmentClip);
                track.getMediaItems().add(tmpItem);
            }

        }
        // Sorts ascending by start time; Collections.sort is stable, so equal starts keep
        // insertion order. Path items added in the loop below are appended after this sort,
        // starting at 0.
        Collections.sort(track.getMediaItems(), new ByStartTimeComparator());
        if (fragmentClips != null && fragmentClips.size() > 0) {
            //增加主题资源文件(用于Image加载)
            for (int i = 0; i < fragmentClips.size(); i++) {
                AEFragmentClip fragmentClip = fragmentClips.get(i);
                if (fragmentClip.getMediaObject() != null) {
                    tmpItem = new AEFragmentItem(0, duration, fragmentClip.getRefId(), fragmentClip.getMediaObject(), fragmentClip);
                    track.getBitmapItems().add(tmpItem);
                } else {
                    // A clip with no media and no path falls back to a matching MV asset file and
                    // becomes a bitmap item only if one is found.
                    if (TextUtils.isEmpty(fragmentClip.getPath())) {
                        String findTitle = findThemeFile(fragmentClip.getRefId(), fragmentClips);
                        if (!TextUtils.isEmpty(findTitle)) {
                            tmpItem = new AEFragmentItem(0, duration, fragmentClip.getRefId(), findTitle, fragmentClip);
                            track.getBitmapItems().add(tmpItem);
                        }
                    } else {
                        // Path-only clips from this list are added to the media items, not the
                        // bitmap items.
                        tmpItem = new AEFragmentItem(0, duration, fragmentClip.getRefId(), fragmentClip.getPath(), fragmentClip);
                        track.getMediaItems().add(tmpItem);
                    }
                }
            }

        }
        track.finishBuild();
    }


    /**
     * Orders items by ascending start time, comparing floats with Float.compare.
     */
    class ByStartTimeComparator implements Comparator<AEFragmentItem> {

        @Override
        public int compare(AEFragmentItem lhs, AEFragmentItem rhs) {
            return Float.compare(lhs.getStartTime(), rhs.getStartTime());
        }

    }

    /**
     * The provider closes over the track and answers each request by refId at render time.
     */
    private void setBitmapLoader(final AEFragmentTrack track) {
        track.getLoader().setImageProvider(new ImageProvider() {
            // Returns the path of the first item with the refId, or null if none matches.
            private String findPath(List<AEFragmentItem> items, String refId) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    AEFragmentItem data = items.get(i);
                    if (data.getRefId().equals(refId)) {
                        return data.getPath();
                    }
                }
                return null;
            }

            // Returns the media object of the first item with the refId, which may itself be null.
            private MediaObject findMediaObjectByRef(List<AEFragmentItem> items, String refId) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    AEFragmentItem data = items.get(i);
                    if (data.getRefId().equals(refId)) {
                        return data.getMediaObject();
                    }
                }
                return null;
            }

            // Layer info comes from the track config by refId.
            private AEFragmentInfo.LayerInfo layerInfoOf(TargetSize target) {
                return track.config.getLayerInfo(target.getRefId());
            }

            @Override
            public Result loadImage(TargetSize target) {
                // In split mode no image is supplied for any layer.
                if (splitTimeline) {
                    return null;
                }

                // If an item with the refId has media, a group tagged with that refId is returned
                // when one exists; otherwise the media is decoded to a bitmap at the target size.
                MediaObject mediaObject = findMediaObjectByRef(track.getMediaItems(), target.getRefId());
                if (mediaObject != null) {
                    for (MGroup group : track.getGroups()) {
                        Object tag = group.getTag();
                        if (null == tag) continue;
                        if (tag.equals(target.getRefId())) {
                            return new ImageResults.GroupResult(group, layerInfoOf(target));
                        }
                    }

                    return new ImageResults.BitmapResult(BitmapLoader.load(mediaObject, target),
                            layerInfoOf(target));
                }

                // With neither media nor path, the image comes from the template folder.
                String path = findPath(track.getMediaItems(), target.getRefId());
                if (TextUtils.isEmpty(path)) {
                    return loadFromFile(target);
                }

                for (MGroup group : track.getGroups()) {
                    Object tag = group.getTag();
                    if (null == tag) continue;
                    if (tag.equals(target.getRefId())) {
                        return new ImageResults.GroupResult(group, track.config.getLayerInfo(target.getRefId()));
                    }
                }

                return new ImageResults.BitmapResult(BitmapLoader.load(path, target), 
                        layerInfoOf(target));
            }


            private ImageResults.BitmapResult loadFromFile(TargetSize target) {

                // Only an absolute template path is used; the file is the target file name plus
                // its suffix, and null is returned if it is missing or loading throws.
                String path = ((AEFragmentConfig) track.getFragmentInfo()).getPath();
                if (!TextUtils.isEmpty(path) && path.startsWith("/")) {
                    try {
                        File file = new File(path, target.getFileName() + target.getSuffix());
                        if (FileUtils.isExist(file.getAbsolutePath())) {
                            return new ImageResults.BitmapResult(BitmapLoader.load(file.getAbsolutePath(), target),
                                    layerInfoOf(target));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            public Result loadThumbnail(TargetSize target) {
                // Thumbnails use the bitmap items and decode the file directly; without a path
                // they fall back to the template folder.
                String path = findPath(track.getBitmapItems(), target.getRefId());
                if (TextUtils.isEmpty(path)) {
                    return loadFromFile(target);
                }
                return new ImageResults.BitmapResult(BitmapExFactory.decodeFile(path),
                        layerInfoOf(target));
            }
        });
    }

    //查找相同refid的媒体改变赋值
    private MediaObject findMediaObject(String refId, List<AEFragmentClip> fragmentClips) {
        // Finds the refId's position within the first min(refIds, mediaObjects) refIds and returns
        // the media at that position. Example: with refIds [a,b,c], two media and refId c, the
        // search stops after b and returns null.
        int mediaSize = mediaObjects.size();
        int eSize = fragmentClips.size();
        if (eSize < mediaSize) {
            eSize = fragmentClips.size();
        }
        int rSize = refIds.size();
        if (rSize >= mediaSize) {
            rSize = mediaSize;
        }
        int index = -1;
        for (int i = 0; i < rSize; i++) {
            String s = refIds.get(i);
            if (refId.equals(s)) {
                index = i;
                break;
            }
        }
        if (index != -1 && mediaObjects.size() > index) {
            return mediaObjects.get(index);
        }
        return null;
    }

    /**
     * For each clip with the refId, takes its name up to the first dot (so the name must contain
     * one) and returns the first MV asset containing it. For example, the name img_0.png gives
     * img_0.
     */
    private String findThemeFile(String refId, List<AEFragmentClip> fragmentClips) {
        for (AEFragmentClip e : fragmentClips) {
            if (e.getRefId().equals(refId)) {
                if (mvInfo != null && mvInfo.getAssets() != null) {
                    String str;
                    List<String> filenames = mvInfo.getAssets();
                    for (String temp : filenames) {
                        str = e.getName().substring(0, e.getName().indexOf("."));
                        if (temp.contains(str)) {
                            return temp;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pauses every non-null track.
     */
    public void refresh(List<AEFragmentTrack> tracks) {
        for (AEFragmentTrack track : tracks) {
            if (track != null) {
                track.pause();
            }
        }
    }

    /**
     * Releases every track, so the list must not contain null, and turns split mode off for the
     * next use.
     */
    public void release(List<AEFragmentTrack> tracks) {
        for (AEFragmentTrack track : tracks) {
            track.release();
        }
        splitTimeline = false;
    }

    /**
     * Receives the loaded config, or null when loading failed.
     */
    public interface LoadCallback {
        void onLoaded(AEFragmentConfig config);
    }

    //是否分配区域
    public boolean splitTimeline = false;

    /**
     * Sets the split mode that applyTrack and the image provider read.
     */
    public void setIsZishuo(boolean isSplitTimeline) {
        this.splitTimeline = isSplitTimeline;
    }
}
