package com.rd.recorder.api;

import android.os.RemoteException;

/**
 * A recorder call that can't be made in the recorder's present state, with its result code.
 */
public class RecorderStateException extends RemoteException {
    private final int result;

    public RecorderStateException(String message) {
        this(-1, message);
    }

    public RecorderStateException(int result, String message) {
        super(message);
        this.result = result;
    }

    public RecorderStateException(int result, String message, Throwable cause) {
        this(result, message);
        initCause(cause);
    }

    public int getResult() {
        return result;
    }
}
