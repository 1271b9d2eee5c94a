package com.rd.recorder;

/**
 * The live anchor's side of a reconnect: whether pushing may start again.
 */
public interface IAnchor {
    boolean canRepush();
}
