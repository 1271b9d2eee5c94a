/*
 * Holds one unchanging record that ties a layer refId to the media object or file path filling it
 * over a span in seconds. Both public constructors pass through one private constructor, so each
 * field is set exactly once.
 */
package com.rd.vecore.utils.aefragment;

import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.effect.AEFragmentClip;

/**
 * One picture of an AE fragment track: the media or file that fills the layer with the given
 * refId between startTime and endTime (seconds).
 */
public class AEFragmentItem {
    private final float startTime;
    private final float endTime;
    private final String refId;
    private final MediaObject mediaObject;
    private final String path;
    private final AEFragmentClip clip;

    public AEFragmentItem(float startTime, float endTime, String refId, MediaObject mediaObject,
                          AEFragmentClip clip) {
        // The path is taken from the media object's own path, so getPath and getMediaObject agree;
        // with a null media object both are null.
        this(startTime, endTime, refId, mediaObject,
                mediaObject != null ? mediaObject.getMediaPath() : null, clip);
    }

    public AEFragmentItem(float startTime, float endTime, String refId, String path,
                          AEFragmentClip clip) {
        // An item built from a file alone has no media object, so getMediaObject returns null for
        // it.
        this(startTime, endTime, refId, null, path, clip);
    }

    private AEFragmentItem(float startTime, float endTime, String refId, MediaObject mediaObject,
                           String path, AEFragmentClip clip) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.refId = refId;
        this.mediaObject = mediaObject;
        this.path = path;
        this.clip = clip;
    }

    public float getStartTime() {
        return startTime;
    }

    public String getRefId() {
        return refId;
    }

    public MediaObject getMediaObject() {
        return mediaObject;
    }

    public String getPath() {
        return path;
    }
}
