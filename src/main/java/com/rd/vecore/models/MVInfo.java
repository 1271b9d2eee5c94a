package com.rd.vecore.models;

/**
 * A registered MV (theme template).
 */
public interface MVInfo {

    /**
     * @return the id handed to VirtualVideo.setMV
     */
    int getId();

    String getName();

    /**
     * @return path of the icon, or null
     */
    String getIcon();

    /**
     * @return length of the head part, seconds
     */
    float getHeadDuration();

    /**
     * @return length of the last part, seconds
     */
    float getLastDuration();
}
