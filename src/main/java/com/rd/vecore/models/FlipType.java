package com.rd.vecore.models;

/**
 * Mirroring of a media object.
 * Ordinals are stored in parcels: keep the order.
 */
public enum FlipType {
    FLIP_TYPE_NONE,
    FLIP_TYPE_HORIZONTAL,
    FLIP_TYPE_VERTICAL,
    FLIP_TYPE_VERTICAL_HORIZONTAL
}
