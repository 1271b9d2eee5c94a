package com.rd.vecore.models;

/**
 * Keeps what an effect generator made for an effect (such as a random pattern), so that building
 * the effect again gives the same result.
 */
public interface EffectResourceStore {

    void setData(Object data);

    Object getData();
}
