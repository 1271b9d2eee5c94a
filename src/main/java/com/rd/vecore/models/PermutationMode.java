package com.rd.vecore.models;

/**
 * How the media of a scene are laid out: one after another, or together.
 * Ordinals are stored in parcels: keep the order.
 */
public enum PermutationMode {
    LINEAR_MODE,
    COMBINATION_MODE
}
