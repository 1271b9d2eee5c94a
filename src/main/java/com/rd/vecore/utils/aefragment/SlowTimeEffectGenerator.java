/*
 * Turns one video clip into up to three clips so that part of the source plays slowed down inside
 * the effect window. The clip before the window plays normally. The window is stretched to at
 * least minDuration, and half of that span of source is played across the window at a reduced
 * speed. The clip after the window resumes at a later source position. Lists with more than one
 * material are returned unchanged.
 */
package com.rd.vecore.utils.aefragment;

import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualM;

import java.util.List;

/**
 * 慢动作效果
 */
class SlowTimeEffectGenerator implements TimeEffectUtils.EffectHandler {

  public SlowTimeEffectGenerator(int minDuration,
                                 float slowRatio) {
    this.minDuration = minDuration;
    this.slowRatio = slowRatio;
  }

  public SlowTimeEffectGenerator() {
    this(1000, 0.5f);
  }

  String name = "SlowTimeEffectGenerator";
  private final float slowRatio;
  private final int minDuration;

  @Override
  public List<VisualM> apply(List<VisualM> materials, float startTime,
                             float endTime, Object... param) {
    if (materials.size() <= 1) {
      VideoObject videoObject = TimeEffectUtils.getFirstVideoObject(materials);
      videoObject.getIntrinsicDuration();
      int objDuration = videoObject.getDuration();
      int start = (int) (startTime * 1000);
      int end = (int) (endTime * 1000);
      // Example: start 2000 and end 4000 give slowDuration 2000; a 500 ms window is widened to
      // 1000.
      int slowDuration = Math.max(minDuration, end - start);//保证慢动作至少持续minDuration毫秒

      int tmFrom = videoObject.getTimelineFrom();
      // A timeline end of 0 is treated as the clip's full duration.
      int tmTo = videoObject.getTimelineTo() == 0 ? objDuration : videoObject
          .getTimelineTo();
      // An effect starting at or past the clip's end leaves the clip as it is.
      if (start + tmFrom >= tmTo) {
        return materials;
      }
      materials.clear();
      VideoObject obj;
      int timelineCursor = tmFrom;
      int sourceCursor = 0;
      obj = TimeEffectUtils.prepareVideoObject(videoObject);
      // The leading clip exists only when the effect starts after 0. Its source length is scaled
      // by the clip's speed so it fills start milliseconds of timeline.
      if (start > 0) {
        int old = videoObject.getTimeStart();
        int newEnd = (int) (old + start * obj.getSpeed());
        obj.setTimeRange(old, newEnd);
        int newRange = Math.min(start + timelineCursor, tmTo);

        obj.setTimelineRange(timelineCursor, newRange);
        timelineCursor = newRange;
        sourceCursor = newEnd;

        materials.add(obj);
      }

      obj = TimeEffectUtils.prepareVideoObject(videoObject);
      float half = slowDuration / 2;
      // Example with speed 1, start 2000 and end 4000: half is 1000, so the source is 2000–3000.
      int slowEnd = (int) (videoObject.getSpeed() * half) + sourceCursor;
      obj.setTimeRange(sourceCursor, slowEnd);
      int newRange = Math.min(tmTo, tmFrom + end);
      obj.setTimelineRange(timelineCursor, newRange);
      // Speed is the source length divided by the timeline length. Here 1000 / 2000 = 0.5, so the
      // source plays at half speed over the window.
      obj.setSpeed((obj.getTimeEnd() - obj.getTimeStart() + 0.0f)
          / (newRange - timelineCursor));
      obj.setAudioMute(false);
      materials.add(obj);

      // Skips a further half of source past slowEnd, so the tail starts at 4000, which matches the
      // timeline position in the example.
      sourceCursor = (int) (half * videoObject.getSpeed()) + slowEnd;
      obj = TimeEffectUtils.prepareVideoObject(videoObject);
      // The tail clip exists only when the effect ends before the clip's duration; otherwise the
      // prepared copy is recycled.
      if (end < objDuration) {
        obj.setTimeRange(sourceCursor, videoObject.getTimeEnd());
        obj.setTimelineRange(newRange, tmTo);
        obj.setSpeed((obj.getTimeEnd() - obj.getTimeStart() + 0.0f)
            / (obj.getTimelineTo() - obj.getTimelineFrom()));
        materials.add(obj);
      } else {
        obj.recycle();
      }
    }
    return materials;
  }
}
