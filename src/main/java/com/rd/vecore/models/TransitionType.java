package com.rd.vecore.models;

/**
 * Built-in transitions between two scenes.
 * Ordinals are stored in parcels: keep the order.
 */
public enum TransitionType {
    TRANSITION_NULL,
    TRANSITION_OVERLAP,
    TRANSITION_BLINK_BLACK,
    TRANSITION_BLINK_WHITE,
    TRANSITION_TO_DOWN,
    TRANSITION_TO_UP,
    TRANSITION_TO_LEFT,
    TRANSITION_TO_RIGHT,
    TRANSITION_GRAY
}
