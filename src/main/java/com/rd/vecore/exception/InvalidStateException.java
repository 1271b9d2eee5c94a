package com.rd.vecore.exception;

/**
 * Thrown when a call comes in a state that does not allow it.
 */
public class InvalidStateException extends Exception {

    public InvalidStateException(String message) {
        super(message);
    }
}
