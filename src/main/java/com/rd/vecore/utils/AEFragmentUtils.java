/*
 * Turns an AE fragment description into an AEFragmentConfig whose clips list the visible time
 * segments of each image layer. Every loader ends in parse, which reads a Composition through
 * CompositionParser. It can retime the layers holding replaceable text, stretch the composition
 * duration, and then walk the layer tree with collectClips. Retiming uses buildTimeLines to get
 * one frame range per replaceable text layer, then shiftLayer moves every keyframe after that
 * range's start, changing the parsed composition in place. The static focusLayers list is shared
 * by all calls and cleared before each text's pass. Loads from a path also store the file's folder
 * on the result.
 */
package com.rd.vecore.utils;

import android.graphics.PointF;
import android.graphics.RectF;

import com.rd.lib.utils.ThreadPoolUtils;
import com.rd.anim.Composition;
import com.rd.anim.CompositionParser;
import com.rd.anim.TargetSize;
import com.rd.anim.model.keyframe.BaseKeyframeAnimation;
import com.rd.anim.model.keyframe.PathKeyframeAnimation;
import com.rd.anim.model.layer.Layer;
import com.rd.anim.value.Keyframe;
import com.rd.vecore.VirtualVideo;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.models.AECustomTextInfo;
import com.rd.vecore.models.AEFragmentInfo;
import com.rd.vecore.models.AETextFocusTimeLine;
import com.rd.vecore.models.effect.AEFragmentClip;
import com.rd.vecore.models.effect.AEFragmentConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AEFragmentUtils {

    // 已移动过时间的图层
    private static List<Layer> focusLayers;

    /**
     * Receives the outcome of the asynchronous loaders: onLoadComplete with a non-null fragment,
     * or onLoadFailed with a VirtualVideo result code and a message.
     */
    public interface AEFragmentListener {
        void onLoadComplete(AEFragmentInfo info);

        void onLoadFailed(int error, String msg);
    }

    /**
     * 同步解析AE片段文件
     */
    public static AEFragmentInfo loadSync(String xmlPath) throws InvalidArgumentException {
        // A null text list and zero duration skip all retiming and leave the composition duration
        // as parsed, since parse only sets a duration above zero.
        return loadSync(xmlPath, null, 0F);
    }

    /**
     * 可通过参数改变AEFragment内可编辑文字的时间线
     */
    public static AEFragmentInfo loadSync(String xmlPath, List<AECustomTextInfo> customTextInfos, float duration) throws InvalidArgumentException {
        // The stream is owned by this method: it is opened and closed here, so the returned info
        // holds no open file.
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(xmlPath);
            // withFolder runs only on success; parse failures arrive as InvalidArgumentException
            // from the stream overload and pass straight through, because only IOException is
            // caught below.
            return withFolder(loadSync(fileInputStream, customTextInfos, duration), xmlPath);
        } catch (IOException e) {
            // Reached when the file cannot be opened, since FileNotFoundException is an
            // IOException; only the message of the cause is kept.
            throw new InvalidArgumentException(e.getMessage());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static AEFragmentInfo loadSync(final InputStream inputStream) throws InvalidArgumentException {
        return loadSync(inputStream, null, 0F);
    }

    /**
     * Every failure, including a null composition or an exception during retiming, becomes an
     * InvalidArgumentException with the message "Invalid AE fragment."; the caller keeps ownership
     * of the stream and closes it.
     */
    public static AEFragmentInfo loadSync(final InputStream inputStream, List<AECustomTextInfo> customTextInfos, float duration) throws InvalidArgumentException {
        if (inputStream == null) {
            throw new InvalidArgumentException("null stream");
        }
        AEFragmentInfo aeFragmentInfo;
        try {
            aeFragmentInfo = parse(inputStream, customTextInfos, duration);
            if (aeFragmentInfo == null) {
                // This throw is itself caught by the handler below, which prints it and throws an
                // equivalent exception.
                throw new InvalidArgumentException("Invalid AE fragment.");
            }
            return aeFragmentInfo;
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidArgumentException("Invalid AE fragment.");
        }
    }

    /**
     * Only a null stream or a failed submission is reported by throwing; parse runs as a
     * ThreadPoolUtils task and its outcome reaches the listener from onEnd. The stream is not
     * closed here, so the caller closes it after a callback, as the path overload does.
     */
    public static void load(final InputStream inputStream, final AEFragmentListener aeFragmentListener) throws InvalidArgumentException {
        if (inputStream == null) {
            throw new InvalidArgumentException("null stream");
        }
        try {
            ThreadPoolUtils.executeEx(new ThreadPoolUtils.ThreadPoolRunnable() {
                // These fields carry the outcome from onBackground to onEnd; the error fields are
                // set only when parsing produced no info.
                private String errorMessage;
                private int errorCode;
                AEFragmentInfo aeFragmentInfo;

                @Override
                public void onBackground() {
                    try {
                        // The asynchronous path applies no text retiming and no duration override.
                        aeFragmentInfo = parse(inputStream, null, 0F);
                        if (aeFragmentInfo == null) {
                            // A null composition and a thrown exception are reported with the same
                            // code and message.
                            errorCode = VirtualVideo.RESULT_EDITOR_NO_MEDIA;
                            errorMessage = "Invalid AE fragment.";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorCode = VirtualVideo.RESULT_EDITOR_NO_MEDIA;
                        errorMessage = "Invalid AE fragment.";
                    }
                }

                @Override
                public void onEnd() {
                    // Success is judged only by a non-null result; otherwise the stored error code
                    // and message are passed on.
                    if (aeFragmentInfo != null) {
                        aeFragmentListener.onLoadComplete(aeFragmentInfo);
                    } else
                        aeFragmentListener.onLoadFailed(errorCode, errorMessage);
                }
            });
        } catch (Exception e) {
            // Covers only failures while submitting the task; parse errors go to the listener
            // instead.
            throw new InvalidArgumentException("Invalid AE frament", e);
        }
    }


    public static void load(final String xmlPath, final AEFragmentListener aeFragmentListener) throws InvalidArgumentException {
        try {
            // The wrapping listener closes this stream in either callback before the caller's
            // listener runs.
            final InputStream inputStream = new FileInputStream(xmlPath);
            load(inputStream, new AEFragmentListener() {
                @Override
                public void onLoadComplete(AEFragmentInfo info) {
                    closeQuietly(inputStream);
                    // The folder is attached only on success, before the result is handed on.
                    aeFragmentListener.onLoadComplete(withFolder(info, xmlPath));
                }

                @Override
                public void onLoadFailed(int error, String msg) {
                    closeQuietly(inputStream);
                    aeFragmentListener.onLoadFailed(error, msg);
                }
            });
        } catch (IOException e) {
            // Open failures are reported through the listener instead of thrown, and are dropped
            // when no listener was given; an InvalidArgumentException from the stream overload
            // still propagates.
            if (aeFragmentListener != null)
                aeFragmentListener.onLoadFailed(VirtualVideo.RESULT_CORE_ERROR_UNKNOWN, e.getMessage());
        }
    }


    /**
     * A fragment loaded from a file finds its own image files in that file's folder.
     */
    private static AEFragmentInfo withFolder(AEFragmentInfo info, String xmlPath) {
        ((AEFragmentConfig) info).setPath(new File(xmlPath).getAbsoluteFile().getParent());
        // The cast holds for results of parse, which always builds an AEFragmentConfig; a relative
        // path such as fx/a.json is first made absolute, so the stored folder is the working
        // directory's fx. The same object is returned after the change.
        return info;
    }

    /**
     * Close errors are printed and swallowed so the listener call that follows still runs.
     */
    private static void closeQuietly(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when the parser yields no composition; other failures surface as
     * exceptions, for example from findMinKeyTime. Text end times and duration are multiplied by
     * the composition frame rate to get frames.
     */
    public static AEFragmentInfo parse(InputStream inputStream, List<AECustomTextInfo> customTextInfos, float duration) {
        Composition composition = (Composition) CompositionParser.parse(
                inputStream, null).getComposition();
        if (composition == null) {
            return null;
        }
        AEFragmentConfig aeFragmentConfig = new AEFragmentConfig(composition);

        List<AEFragmentClip> aeFragmentClips = new ArrayList<>();

        float customTextDuration = 0F;

        if (customTextInfos != null && customTextInfos.size() > 0) {
            List<AETextFocusTimeLine> timeLines = buildTimeLines(composition);
            // Texts and timelines are paired by index in display order, and extras on either side
            // are ignored: 3 texts and 2 timelines apply only the first 2 texts.
            int size = customTextInfos.size() < timeLines.size() ? customTextInfos.size() : timeLines.size();
            for (int index = 0; index < size; index++) {
                if (focusLayers == null) {
                    focusLayers = new ArrayList<>();
                }
                // Clearing per text lets each layer be shifted once for every text, while
                // same-named layers met within one pass copy the first one's frames instead of
                // being shifted twice.
                focusLayers.clear();

                AECustomTextInfo aeCustomTextInfo = customTextInfos.get(index);
                AETextFocusTimeLine timeLine = timeLines.get(index);
                // Frames needed so this text's range ends at its requested end time. With frame
                // rate 25, end time 4 and a range ending at frame 60: 25 * 4 - 60 + 1 = 41, so
                // everything after the range start moves 41 frames later; a negative offset pulls
                // it earlier.
                float offset = composition.getFrameRate() * aeCustomTextInfo.getEndTime() - timeLine.getEndFrame() + 1;
                float startFrame = timeLine.getStartFrame();
                // All top-level layers are passed, and shiftLayer reaches pre-comp children, so
                // later texts and images move as well.
                for (Layer layer : composition.getLayers()) {
                    //修正以后 后面的文字出现的时间
                    shiftLayer(layer, startFrame, offset);
                }
                // Later ranges move by the same rule as keyframes, so the next text's offset is
                // measured against already shifted frames; the current range's end also moves,
                // from 60 to 101 in the example above.
                for (AETextFocusTimeLine timeLine1 : timeLines) {
                    if (timeLine1.getStartFrame() > startFrame) {
                        timeLine1.setStartFrame(timeLine1.getStartFrame() + offset);
                    }
                    if (timeLine1.getEndFrame() > startFrame) {
                        timeLine1.setEndFrame(timeLine1.getEndFrame() + offset);
                    }
                }
                // Only the latest requested end time counts toward the duration.
                customTextDuration = Math.max(customTextDuration, aeCustomTextInfo.getEndTime());
            }
        }
        // The larger of the latest text end time and the requested duration, in frames: end time
        // 4, duration 3 and frame rate 25 give max(4, 3) * 25 = 100.
        duration = Math.max(customTextDuration, duration);
        duration *= composition.getFrameRate();
        if (duration > 0F) {
            // 替换文字时长影响总时长
            composition.setDuration(duration);
        }

        // Clips are collected after retiming, so their segments reflect the shifted keyframes; a
        // start and end of 0 mean there is no enclosing pre-comp window.
        for (Layer layer : composition.getLayers()) {
            collectClips(composition.getImageSizes(), aeFragmentClips, layer, 0F, 0F);
        }

        aeFragmentConfig.setClips(aeFragmentClips);

        return aeFragmentConfig;
    }

    /**
     * Appends one clip per distinct image refId, in order of first appearance, with one segment
     * per distinct visible range. useStartTime and useEndTime are the enclosing pre-comp's window:
     * image times are offset by its start and clipped to its end, and the clipping applies only
     * when start is below end.
     */
    private static void collectClips(Map<String, TargetSize> imageSizes, List<AEFragmentClip> aeFragmentClips, Layer layer, float useStartTime, float useEndTime) {
        if (layer.getType() == Layer.LayerType.IMAGE) {
            // 获取图片时长。
            float imgDuration = layer.getAsset().getDuration() / 1000f;
            List<Keyframe<Float>> visibility = layer.getVisibility();
            keyframes:
            for (Keyframe<Float> keyframe : visibility) {
                // Only keyframes with a nonzero value mark a visible range.
                if (keyframe.value != 0) {
                    float imgStartTime = keyframe.getStartTime() + useStartTime;
                    float imgEndTime = keyframe.getEndTime() + useStartTime;
                    // Example: window 2 to 5 and a keyframe from 1 to 4 give 3 to 6, clipped to 3
                    // to 5.
                    if (useStartTime < useEndTime) {
                        imgEndTime = Math.min(useEndTime, imgEndTime);
                    }
                    // A repeated refId adds a segment to the existing clip, and a segment with an
                    // identical start and end is skipped. Either way the next visible keyframe of
                    // this layer is examined.
                    for (AEFragmentClip aeFragmentClip : aeFragmentClips) {
                        if (aeFragmentClip.getRefId().equals(layer
                                .getRefId())) {
                            List<AEFragmentInfo.TimeLine> timeLines = aeFragmentClip.getTimeLines();
                            for (AEFragmentInfo.TimeLine timeLine : timeLines) {
                                AEFragmentClip.Segment segment = (AEFragmentClip.Segment) timeLine;
                                if (segment.getStartTime() == imgStartTime && segment.getEndTime() == imgEndTime)
                                    continue keyframes;
                            }
                            aeFragmentClip.addTimeLine(new AEFragmentClip.Segment(
                                    imgStartTime, imgEndTime, imgDuration));
                            continue keyframes;
                        }
                    }

                    // First visible range for this refId: the clip takes the layer name and asset
                    // duration, and gets a size rectangle at the origin only when the composition
                    // lists an image size for the refId.
                    AEFragmentClip aeFragmentClip = new AEFragmentClip(layer
                            .getName(), layer.getRefId(), imgDuration);
                    aeFragmentClip.addTimeLine(new AEFragmentClip.Segment(
                            imgStartTime, imgEndTime, imgDuration));
                    TargetSize targetSize = imageSizes.get(layer.getRefId());
                    if (targetSize != null) {
                        aeFragmentClip.setSize(new RectF(0, 0, targetSize.getWidth(), targetSize.getHeight()));
                    }
                    aeFragmentClips.add(aeFragmentClip);
                }
            }
        } else if (layer.getType() == Layer.LayerType.PRE_COMP) {
            // The last visible keyframe decides the window passed to the children; with none, both
            // stay 0 and the children are read without a window.
            List<Keyframe<Float>> visibility = layer.getVisibility();
            float startTime = 0F;
            float endTime = 0F;
            for (Keyframe<Float> keyframe : visibility) {
                if (keyframe.value != 0f) {
                    // 整段
                    if (useStartTime >= useEndTime || useStartTime < 0) {
                        startTime = keyframe.getStartTime();
                        endTime = keyframe.getEndTime();
                    } else {
                        startTime = useStartTime;
                        // Inside a valid outer window the child window starts at the outer start,
                        // keeps the keyframe's length, and is capped at the outer end: outer 2 to
                        // 5 with a keyframe from 1 to 3 gives 2 to 4. An outer start below 0
                        // counts as no window.
                        endTime = Math.min(useEndTime, keyframe.getEndTime() - keyframe.getStartTime() + startTime);
                    }
                }
            }
            // Children are looked up by refId; a null list ends the recursion.
            List<Layer> preLayers = layer.getAsset().getLayers(layer.getRefId());
            if (preLayers != null) {
                for (Layer preLayer : preLayers) {
                    collectClips(imageSizes, aeFragmentClips, preLayer, startTime, endTime);
                }
            }
        }
    }

    /**
     * 得到AE文字替换动画中每个可替换文字的开始和结束时间
     */
    private static List<AETextFocusTimeLine> buildTimeLines(Composition composition) {
        // Yields one frame range per distinct replaceable text layer, ordered by visible start;
        // each range ends where the next layer becomes visible, so consecutive texts meet.
        List<AETextFocusTimeLine> timeLines = new ArrayList<>();

        List<Layer> replaceableLayers = new ArrayList<>();
        // Candidates come from the whole tree, each top-level layer followed by its pre-comp
        // descendants.
        for (Layer layer : composition.getLayers()) {
            List<Layer> layers = findReplaceableLayers(layer);
            replaceableLayers.addAll(layers);
        }

        //去掉可替换文字的图层中的重复部分
        for (int i = 0; i < replaceableLayers.size() - 1; i++) {
            // Scanning j downward lets remove(j) run without skipping entries; the first layer
            // with a given name is kept, so A, B, A becomes A, B.
            for (int j = replaceableLayers.size() - 1; j > i; j--) {
                if (replaceableLayers.get(j).getName().equals(replaceableLayers.get(i).getName())) {
                    replaceableLayers.remove(j);
                }
            }
        }
        //根据显示的开始时间排序
        Collections.sort(replaceableLayers, new StartTimeComparator());
        // Example with visible starts 0, 50 and 90, the last layer visible until 120: ranges 0 to
        // 50, s to 90 and t to 120, where s and t come from findMinKeyTime.
        for (int i = 0; i < replaceableLayers.size(); i++) {
            Layer currentLayer = replaceableLayers.get(i);
            // For every layer but the first, the range starts at the earliest transform keyframe
            // end after the visible start, not at the visible start itself.
            float startFrame = findMinKeyTime(currentLayer);
            float endFrame = 0F;
            // The end is the start frame of the next layer's last keyframe with value exactly 1,
            // or for the last layer its own last such end frame; it stays 0 when no keyframe has
            // value 1.
            if (i != replaceableLayers.size() - 1) {
                Layer nextLayer = replaceableLayers.get(i + 1);
                for (Keyframe keyframe : nextLayer.getVisibility()) {
                    if ((float) keyframe.value == 1f) {
                        endFrame = keyframe.startFrame;
                    }
                }
            } else {
                for (Keyframe keyframe : currentLayer.getVisibility()) {
                    if ((float) keyframe.value == 1f) {
                        endFrame = keyframe.endFrame;
                    }
                }
            }
            //第一个图层
            if (i == 0) {
                // The first range starts where the layer becomes visible, replacing the
                // findMinKeyTime result, which is still computed and must succeed.
                for (Keyframe keyframe : currentLayer.getVisibility()) {
                    if ((float) keyframe.value == 1f) {
                        startFrame = keyframe.startFrame;
                    }
                }
            }

            timeLines.add(new AETextFocusTimeLine(startFrame, endFrame));
        }

        return timeLines;
    }


    /**
     * Matches image layers whose name contains ReplaceableText in any letter case and descends
     * into pre-comp children; a pre-comp's own name is never matched.
     */
    private static List<Layer> findReplaceableLayers(Layer layer) {
        List<Layer> replaceableLayers = new ArrayList<>();
        if ((layer.getType() == Layer.LayerType.IMAGE) &&
                layer.getName().toLowerCase().contains("ReplaceableText".toLowerCase())) {
            replaceableLayers.add(layer);
        }
        if (layer.getType() == Layer.LayerType.PRE_COMP) {
            List<Layer> preLayer = layer.getAsset().getLayers(layer.getRefId());
            if (preLayer != null) {
                for (Layer preLayer1 : preLayer) {
                    List<Layer> layers = findReplaceableLayers(preLayer1);
                    replaceableLayers.addAll(layers);
                }
            }
        }
        return replaceableLayers;
    }

    // 获取图层最小时间
    private static float findMinKeyTime(Layer layer) {
        // Collects end frames of transform keyframes lying strictly after the layer's visible
        // start and returns the smallest.
        List<Float> keyTimes = new ArrayList<>();
        // The visible start is the start frame of the last keyframe with value exactly 1, or 0
        // when none has that value.
        float replaceableKeyTime = 0F;
        //可见时间
        for (Keyframe keyframe : layer.getVisibility()) {
            if ((float) keyframe.value == 1f)
                replaceableKeyTime = keyframe.startFrame;
        }
        // Example: visible start 30 and position keyframes ending at 20, 45 and 70 add 45 and 70.
        List<Keyframe<PointF>> pKeyframes = layer.getTransform().getPosition().getKeyframes();
        if (pKeyframes != null && pKeyframes.size() > 0) {
            for (Keyframe keyframe : pKeyframes) {
                if (keyframe.endFrame > replaceableKeyTime)
                    keyTimes.add(keyframe.endFrame);
            }
        }

        List<Keyframe<PointF>> aKeyframes = layer.getTransform().getAnchor().getKeyframes();
        if (aKeyframes != null && aKeyframes.size() > 0) {
            for (Keyframe keyframe : aKeyframes) {
                if (keyframe.endFrame > replaceableKeyTime)
                    keyTimes.add(keyframe.endFrame);
            }
        }

        List<? extends Keyframe> sKeyframes = layer.getTransform().getScale().getKeyframes();
        if (sKeyframes != null && sKeyframes.size() > 0) {
            for (Keyframe keyframe : sKeyframes) {
                if (keyframe.endFrame > replaceableKeyTime)
                    keyTimes.add(keyframe.endFrame);
            }
        }

        if (layer.getTransform() != null && layer.getTransform().getRotation() != null) {
            List<Keyframe<Float>> rKeyframes = layer.getTransform().getRotation().getKeyframes();//旋转
            if (rKeyframes != null && rKeyframes.size() > 0) {
                for (Keyframe keyframe : rKeyframes) {
                    if (keyframe.endFrame > replaceableKeyTime)
                        keyTimes.add(keyframe.endFrame);
                }
            }
        }
        //路径关键帧
        BaseKeyframeAnimation<PointF, PointF> temp = layer.getTransform().getPath();
        // Path keyframes count only when the path animation is a PathKeyframeAnimation.
        if (temp instanceof PathKeyframeAnimation) {
            List<Keyframe<PointF>> pathKeyframes = ((PathKeyframeAnimation) temp).getKeyframes();
            for (Keyframe keyframe : pathKeyframes) {
                if (keyframe.endFrame > replaceableKeyTime)
                    keyTimes.add(keyframe.endFrame);
            }
        }

        // With no qualifying end frame the list is empty and Collections.min throws
        // NoSuchElementException, which parse passes up to its caller.
        Float minTm = Collections.min(keyTimes);
        return minTm;
    }

    /**
     * Orders layers by the start frame of their last keyframe with value exactly 1, or 0 when none
     * has it.
     */
    static class StartTimeComparator implements Comparator<Layer> {

        @Override
        public int compare(Layer arg0, Layer arg1) {
            float owner = 0F;
            //可见时间
            for (Keyframe keyframe : arg0.getVisibility()) {
                if ((float) keyframe.value == 1f)
                    owner = keyframe.startFrame;
            }

            float capture = 0F;
            for (Keyframe keyframe : arg1.getVisibility()) {
                if ((float) keyframe.value == 1f)
                    capture = keyframe.startFrame;
            }
            // The difference is truncated to int, so starts 10.6 and 10.2 compare as equal, and
            // the stable sort keeps their earlier order.
            return (int) (owner - capture);
        }
    }

    /**
     * 移动图层时间以及所包含的关键帧时间
     */
    private static void shiftLayer(Layer layer, float startFrame, float shiftTime) {
        //可能会有相同的图层，尽量每个图层只处理一次
        for (Layer l : focusLayers) {
            // A layer whose name was already shifted in this pass takes that layer's frames by
            // index instead, and its pre-comp children follow through copyLayerValues rather than
            // this method.
            if (l.getName().equals(layer.getName())) {
                copyLayerValues(layer, l);
                return;
            }
        }
        // Recorded before shifting so that later same-named layers copy this one.
        focusLayers.add(layer);

        List<Keyframe<Float>> visibility = layer.getVisibility();
        // Only frames strictly after startFrame move: with startFrame 30 and shift 41, a keyframe
        // from 20 to 40 becomes 20 to 81, 30 to 35 becomes 30 to 76, and 50 to 60 becomes 91 to
        // 101.
        for (Keyframe keyframe : visibility) {
            if (keyframe.startFrame > startFrame) {
                keyframe.startFrame += shiftTime;
            }
            if (keyframe.endFrame > startFrame) {
                keyframe.endFrame += shiftTime;
            }

        }

        // Position, anchor, scale, rotation and path keyframes move by the same rule, so motion
        // stays in step with visibility.
        List<Keyframe<PointF>> position = layer.getTransform().getPosition().getKeyframes();
        for (Keyframe keyframe : position) {
            if (keyframe.startFrame > startFrame) {
                keyframe.startFrame += shiftTime;
            }
            if (keyframe.endFrame > startFrame) {
                keyframe.endFrame += shiftTime;
            }
        }

        List<Keyframe<PointF>> anchor = layer.getTransform().getAnchor().getKeyframes();
        for (Keyframe keyframe : anchor) {
            if (keyframe.startFrame > startFrame) {
                keyframe.startFrame += shiftTime;
            }
            if (keyframe.endFrame > startFrame) {
                keyframe.endFrame += shiftTime;
            }
        }

        if (layer.getTransform().getScale() != null && layer.getTransform().getScale().getKeyframes() != null) {
            List<? extends Keyframe> scale = layer.getTransform().getScale().getKeyframes();
            for (Keyframe keyframe : scale) {
                if (keyframe.startFrame > startFrame) {
                    keyframe.startFrame += shiftTime;
                }
                if (keyframe.endFrame > startFrame) {
                    keyframe.endFrame += shiftTime;
                }
            }
        }
        if (layer.getTransform().getRotation() != null && layer.getTransform().getRotation().getKeyframes() != null) {
            List<Keyframe<Float>> rotation = layer.getTransform().getRotation().getKeyframes();
            for (Keyframe keyframe : rotation) {
                if (keyframe.startFrame > startFrame) {
                    keyframe.startFrame += shiftTime;
                }
                if (keyframe.endFrame > startFrame) {
                    keyframe.endFrame += shiftTime;
                }
            }
        }

        BaseKeyframeAnimation<PointF, PointF> temp = layer.getTransform().getPath();
        if (temp instanceof PathKeyframeAnimation) {
            List<Keyframe<PointF>> keyframes = ((PathKeyframeAnimation) temp).getKeyframes();
            for (Keyframe keyframe : keyframes) {
                if (keyframe.startFrame > startFrame) {
                    keyframe.startFrame += shiftTime;
                }
                if (keyframe.endFrame > startFrame) {
                    keyframe.endFrame += shiftTime;
                }
            }
        }

        // Children are shifted by the same start frame and amount, each checked against
        // focusLayers by name.
        if (layer.getType() == Layer.LayerType.PRE_COMP) {
            List<Layer> preLayers = layer.getAsset().getLayers(layer.getRefId());
            if (preLayers != null) {
                for (Layer preLayer : preLayers) {
                    shiftLayer(preLayer, startFrame, shiftTime);
                }
            }
        }

    }


    /**
     * Overwrites only start and end frames, pairing keyframes by index up to the shorter list, so
     * extra keyframes on either layer keep their own frames.
     */
    private static void copyLayerValues(Layer destLayer, Layer sourceLayer) {

        // Visibility keyframes take the start and end frames from the source.
        int visibilityCompareSize = Math.min(destLayer.getVisibility().size(), sourceLayer.getVisibility().size());
        for (int i = 0; i < visibilityCompareSize; i++) {
            destLayer.getVisibility().get(i).startFrame = sourceLayer.getVisibility().get(i).startFrame;
            destLayer.getVisibility().get(i).endFrame = sourceLayer.getVisibility().get(i).endFrame;
        }

        List<Keyframe<PointF>> destPKeyframes = destLayer.getTransform().getPosition().getKeyframes();
        List<Keyframe<PointF>> sourcePKeyframes = sourceLayer.getTransform().getPosition().getKeyframes();
        int pCompareSize = Math.min(destPKeyframes.size(), sourcePKeyframes.size());

        for (int i = 0; i < pCompareSize; i++) {
            destPKeyframes.get(i).startFrame = sourcePKeyframes.get(i).startFrame;
            destPKeyframes.get(i).endFrame = sourcePKeyframes.get(i).endFrame;
        }

        List<Keyframe<PointF>> destAKeyframes = destLayer.getTransform().getAnchor().getKeyframes();
        List<Keyframe<PointF>> sourceAKeyframes = sourceLayer.getTransform().getAnchor().getKeyframes();
        int aCompareSize = Math.min(destAKeyframes.size(), sourceAKeyframes.size());

        for (int i = 0; i < aCompareSize; i++) {
            destAKeyframes.get(i).startFrame = sourceAKeyframes.get(i).startFrame;
            destAKeyframes.get(i).endFrame = sourceAKeyframes.get(i).endFrame;
        }

        List<? extends Keyframe> destSKeyframes = destLayer.getTransform().getScale().getKeyframes();
        List<? extends Keyframe> sourceSKeyframes = sourceLayer.getTransform().getScale().getKeyframes();
        int sCompareSize = Math.min(destSKeyframes.size(), sourceSKeyframes.size());

        for (int i = 0; i < sCompareSize; i++) {
            destSKeyframes.get(i).startFrame = sourceSKeyframes.get(i).startFrame;
            destSKeyframes.get(i).endFrame = sourceSKeyframes.get(i).endFrame;
        }

        List<Keyframe<Float>> destRKeyframes = destLayer.getTransform().getRotation().getKeyframes();
        List<Keyframe<Float>> sourceRKeyframes = sourceLayer.getTransform().getRotation().getKeyframes();
        int rCompareSize = Math.min(destRKeyframes.size(), sourceRKeyframes.size());

        for (int i = 0; i < rCompareSize; i++) {
            destRKeyframes.get(i).startFrame = sourceRKeyframes.get(i).startFrame;
            destRKeyframes.get(i).endFrame = sourceRKeyframes.get(i).endFrame;
        }

        BaseKeyframeAnimation<PointF, PointF> destPathKA = destLayer.getTransform().getPath();
        BaseKeyframeAnimation<PointF, PointF> sourcePathKA = sourceLayer.getTransform().getPath();
        // Path frames are copied only when both layers animate their path with
        // PathKeyframeAnimation.
        if (destPathKA instanceof PathKeyframeAnimation && sourcePathKA instanceof PathKeyframeAnimation) {
            int pathCompareSize = Math.min(((PathKeyframeAnimation) destPathKA).getKeyframes().size(), ((PathKeyframeAnimation) sourcePathKA).getKeyframes().size());
            for (int i = 0; i < pathCompareSize; i++) {
                ((PathKeyframeAnimation) destPathKA).getKeyframes().get(i).startFrame = ((PathKeyframeAnimation) sourcePathKA).getKeyframes().get(i).startFrame;
                ((PathKeyframeAnimation) destPathKA).getKeyframes().get(i).endFrame = ((PathKeyframeAnimation) sourcePathKA).getKeyframes().get(i).endFrame;
            }
        }

        // Pre-comp children are paired by position in their lists, not by name, and copied
        // recursively.
        if (destLayer.getType() == Layer.LayerType.PRE_COMP) {
            List<Layer> destPreLayers = destLayer.getAsset().getLayers(destLayer.getRefId());
            List<Layer> sourcePreLayers = sourceLayer.getAsset().getLayers(sourceLayer
                    .getRefId());
            if (destPreLayers != null && sourcePreLayers != null) {
                int compareSize = Math.min(destPreLayers.size(), sourcePreLayers.size());
                for (int i = 0; i < compareSize; i++) {
                    copyLayerValues(destPreLayers.get(i), sourcePreLayers.get(i));
                }
            }
        }
    }


}
