package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;

/**
 * Thrown when there are no slots available.
 */
public class NoSlotsAvailableException extends KeyRingException {

    /**
     * Creates a new instance of <code>NoSlotsAvailableException</code> without detail message.
     */
    public NoSlotsAvailableException() {
    }


    /**
     * Constructs an instance of <code>NoSlotsAvailableException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public NoSlotsAvailableException(String msg) {
        super(msg);
    }

    /**
     * Constructs an instance that carries another failure as its cause, so a lower-level error can
     * be rethrown as this type.
     */
    public NoSlotsAvailableException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Constructs an instance with both a detail message and the cause it wraps.
     */
    public NoSlotsAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

}
