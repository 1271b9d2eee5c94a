package com.rd.recorder.api;

/**
 * The voice effect applied to the recorded audio; the recorder passes its ordinal on.
 */
public enum AudioFilter {
    NONE, MALE, FEMALE, CHILD, ROBOT, ECHO
}
