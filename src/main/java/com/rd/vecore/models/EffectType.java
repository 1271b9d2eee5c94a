package com.rd.vecore.models;

/**
 * effect type
 */

public enum EffectType {
    /**
     * none effect
     */
    NONE,
    /**
     * tremble
     */
    TREMBLE,
    /**
     * awaken
     */
    AWAKENE,
    /**
     * gaussian blur
     */
    GAUSSIAN_BLUR,
    /**
     * heartbeat
     */
    HEARTBEAT,
    /**
     * spotlight
     */
    SPOTLIGHT,
    /**
     * slow
     */
    SLOW,
    /**
     * repeat
     */
    REPEAT,
    /**
     * reverse
     */
    REVERSE;
}
