package com.rd.vecore.models;

/**
 * Kind of a media object.
 * Ordinals are stored in parcels: keep the order.
 */
public enum MediaType {
    MEDIA_VIDEO_TYPE,
    MEDIA_IMAGE_TYPE
}
