package com.rd.vecore.models;

/**
 * A replaceable text of an AE fragment, shown until the given time.
 */
public class AECustomTextInfo {
    private final float endTime;

    /**
     * @param endTime when the text ends, seconds from the start of the fragment
     */
    public AECustomTextInfo(float endTime) {
        this.endTime = endTime;
    }

    public float getEndTime() {
        return endTime;
    }
}
