package com.rd.vecore.utils.aefragment;

import android.graphics.Rect;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.MediaType;
import com.rd.vecore.models.PermutationMode;
import com.rd.vecore.utils.MiscUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.MGroup;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualM;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the group that shows one media object of a custom-drawn object.
 */
public class MGroupFactory {

    /**
     * The media laid out in a frame of the given size, as a group over timelineStart ..
     * timelineStart + duration (seconds). The group is drawn into the custom layer, so the sound of
     * a video is taken out of it and added to originalAudios as an audio object over the same
     * range. The group is recorded as the media's own (getInternalObj().setGroup). Null when
     * nothing could be made of the media.
     */
    public static MGroup build(float timelineStart, float duration, MediaObject mediaObject,
                               VirtualVideo.Size size, List<AudioObject> originalAudios) {
        if (mediaObject == null || size == null) {
            return null;
        }
        List<VisualM> visuals = new ArrayList<VisualM>();
        Rect showRect = new Rect(0, 0, size.width, size.height);
        List<VideoObject> sounding = new ArrayList<VideoObject>();
        if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            MediaObjectConverter.addVideoMedia(null, visuals, sounding, PermutationMode.LINEAR_MODE,
                    mediaObject, 0, 0, 0, false, false, 0, showRect, null, 0, null, null);
        } else {
            MediaObjectConverter.addImageMedia(null, visuals, PermutationMode.LINEAR_MODE,
                    mediaObject, 0, 0, 0, false, false, showRect);
        }
        if (visuals.isEmpty()) {
            return null;
        }
        int start = MiscUtils.s2ms(timelineStart);
        int end = start + MiscUtils.s2ms(duration);
        for (VideoObject video : sounding) {
            M media = EnhanceVideoEditor.createMediaObject(null, video.getMediaFilePath(), true);
            if (media instanceof AudioObject && originalAudios != null) {
                AudioObject audio = (AudioObject) media;
                audio.setTimeRange(video.getTimeStart(), video.getTimeEnd());
                audio.setTimelineRange(start + video.getTimelineFrom(),
                        start + video.getTimelineTo());
                audio.setSpeed(video.getSpeed());
                originalAudios.add(audio);
            }
            video.setAudioMute(true);
        }
        MGroup group = new MGroup(visuals);
        group.setTimelineRange(start, end);
        mediaObject.getInternalObj().setGroup(group);
        return group;
    }
}
