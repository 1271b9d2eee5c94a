/*
 * A checked exception for an engine that failed to start. It carries a message, a cause or both,
 * and callers must catch or declare it.
 */
package com.rd.vecore.exception;

/**
 * Thrown when the engine cannot be initialized.
 */
public class InitializeException extends Exception {

    public InitializeException(String message) {
        super(message);
    }

    public InitializeException(Throwable cause) {
        super(cause);
    }

    public InitializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
