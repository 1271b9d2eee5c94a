package com.rd.vecore.models;

/**
 * How media fits the area it is shown in: stretched, kept whole, or kept and filling it.
 * Ordinals are stored in parcels: keep the order.
 */
public enum AspectRatioFitMode {
    IGNORE_ASPECTRATIO,
    KEEP_ASPECTRATIO,
    KEEP_ASPECTRATIO_EXPANDING
}
