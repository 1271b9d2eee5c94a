package com.rd.vecore.models;

/**
 * The frames during which one replaceable text of an AE fragment is in focus.
 */
public class AETextFocusTimeLine {
    private float startFrame;
    private float endFrame;

    public AETextFocusTimeLine(float startFrame, float endFrame) {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(float startFrame) {
        this.startFrame = startFrame;
    }

    public float getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(float endFrame) {
        this.endFrame = endFrame;
    }
}
