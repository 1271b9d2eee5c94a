package com.rd.vecore.models.effect;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import com.rd.anim.Composition;
import com.rd.anim.model.layer.Layer;
import com.rd.anim.value.Keyframe;
import com.rd.lottie.ImageProvider;
import com.rd.lottie.image.ImageResults;
import com.rd.vecore.graphics.BitmapEx;
import com.rd.vecore.graphics.Canvas;
import com.rd.vecore.graphics.Paint;
import com.rd.vecore.models.AEFragmentInfo;
import com.rd.vecore.utils.aefragment.AEFragmentItem;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MGroup;
import com.rd.xpk.editor.modal.VisualM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An AE fragment placed on the project timeline (seconds), with what is built for it: the groups
 * and audio that play the media of its replaceable images, and the items that say which media or
 * file each image shows. Its drawing on the custom-draw layer is a plain stand-in for the AE
 * animation renderer, which is not rebuilt: the picture of each image layer visible at a time,
 * asked from the image provider set on its loader, is drawn over the whole area, without the
 * layers' transforms.
 */
public class AEFragmentTrack implements AeDrawItem {

    /**
     * Hands out the pictures of the fragment's images; asks the image provider once per image.
     */
    public static class Loader {
        private ImageProvider imageProvider;
        private final Map<String, ImageProvider.Result> results = new HashMap<>();

        public void setImageProvider(ImageProvider imageProvider) {
            this.imageProvider = imageProvider;
            results.clear();
        }

        ImageProvider.Result load(String refId, com.rd.anim.TargetSize size) {
            if (imageProvider == null || size == null) {
                return null;
            }
            if (!results.containsKey(refId)) {
                results.put(refId, imageProvider.loadImage(size));
            }
            return results.get(refId);
        }

        void clear() {
            results.clear();
        }
    }

    public final AEFragmentConfig config;
    public final AEFragmentInfo info;
    /**
     * A fragment spread over all scenes gives each visible span its own media.
     */
    public final boolean useSplitter;
    private final float startTime;
    private final float endTime;
    private float timeScale = 1f;
    private boolean audioRequired;
    private final List<MGroup> groups = new ArrayList<>();
    private final List<AudioObject> audios = new ArrayList<>();
    private final List<AEFragmentItem> mediaItems = new ArrayList<>();
    private final List<AEFragmentItem> bitmapItems = new ArrayList<>();
    private final Loader loader = new Loader();
    private Context context;
    private boolean built;

    /**
     * @param startTime   start on the timeline, seconds
     * @param endTime     end on the timeline, seconds; 0 or less plays the whole fragment
     * @param usedByClone true when the fragment comes from the MV
     */
    public AEFragmentTrack(AEFragmentConfig config, float startTime, float endTime, boolean usedByClone) {
        this.config = config;
        this.info = config;
        this.useSplitter = config.isUseAllScene();
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public AEFragmentInfo getFragmentInfo() {
        return config;
    }

    public void init(Context context) {
        this.context = context;
    }

    @Override
    public float getStartTime() {
        return startTime;
    }

    /**
     * The end as given.
     */
    public float getRawEndTime() {
        return endTime;
    }

    /**
     * The end when the whole fragment plays.
     */
    public float getFullEndTime() {
        return startTime + config.getDuration();
    }

    /**
     * The end as given, or, without one, the end of the part of the fragment that plays at the
     * time scale.
     */
    @Override
    public float getEndTime() {
        return endTime > startTime ? endTime : startTime + config.getDuration() * timeScale;
    }

    /**
     * The part of the fragment that plays, 0..1.
     */
    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    public void setAudioRequired(boolean audioRequired) {
        this.audioRequired = audioRequired;
    }

    /**
     * The media's own sound is played only when one of the clips asks for it.
     */
    public boolean isAudioDisabled() {
        return !audioRequired;
    }

    public void addGroup(MGroup group) {
        groups.add(group);
    }

    public List<MGroup> getGroups() {
        return groups;
    }

    public List<VisualM> getVisuals() {
        return new ArrayList<VisualM>(groups);
    }

    public void addAudio(AudioObject audio) {
        audios.add(audio);
    }

    public List<AudioObject> getAudios() {
        return audios;
    }

    public List<AEFragmentItem> getMediaItems() {
        return mediaItems;
    }

    public List<AEFragmentItem> getBitmapItems() {
        return bitmapItems;
    }

    public Loader getLoader() {
        return loader;
    }

    /**
     * Called when the groups and items are all built; drawing starts then.
     */
    public void finishBuild() {
        built = true;
    }

    /**
     * Drops what was built, before building again.
     */
    public void reset() {
        built = false;
        groups.clear();
        audios.clear();
        mediaItems.clear();
        bitmapItems.clear();
        loader.clear();
    }

    /**
     * Stops drawing until built again; the pictures are kept.
     */
    public void pause() {
        built = false;
    }

    public void release() {
        reset();
        loader.setImageProvider(null);
        context = null;
    }

    @Override
    public void draw(Canvas canvas, float time, Rect clipRect, Paint paint) {
        if (!built || clipRect == null) {
            return;
        }
        Composition composition = config.getComposition();
        drawLayers(canvas, composition, composition.getLayers(), time, new RectF(clipRect), paint);
    }

    private void drawLayers(Canvas canvas, Composition composition, List<Layer> layers, float time, RectF dst,
                            Paint paint) {
        if (layers == null) {
            return;
        }
        // The first layer is drawn last, on top.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (!isVisible(layer, time)) {
                continue;
            }
            if (layer.getType() == Layer.LayerType.PRE_COMP) {
                drawLayers(canvas, composition, composition.getLayers(layer.getRefId()), time, dst, paint);
            } else if (layer.getType() == Layer.LayerType.IMAGE) {
                ImageProvider.Result result = loader.load(layer.getRefId(),
                        composition.getImageSizes().get(layer.getRefId()));
                if (result instanceof ImageResults.BitmapResult
                        && ((ImageResults.BitmapResult) result).bitmap instanceof BitmapEx) {
                    BitmapEx bitmap = (BitmapEx) ((ImageResults.BitmapResult) result).bitmap;
                    if (!bitmap.isRecycled()) {
                        canvas.drawBitmap(bitmap, null, dst, paint);
                    }
                } else if (result instanceof ImageResults.GroupResult
                        && ((ImageResults.GroupResult) result).group instanceof MGroup) {
                    canvas.drawMGroupLayer((MGroup) ((ImageResults.GroupResult) result).group, 0, 0, paint);
                }
            }
        }
    }

    private static boolean isVisible(Layer layer, float time) {
        for (Keyframe<Float> keyframe : layer.getVisibility()) {
            if (keyframe.value != 0 && keyframe.getStartTime() <= time && time < keyframe.getEndTime()) {
                return true;
            }
        }
        return false;
    }
}
