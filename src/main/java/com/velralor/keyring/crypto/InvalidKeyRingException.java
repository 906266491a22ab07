package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;

/**
 * Thrown when the key ring is invalid.
 */
public class InvalidKeyRingException extends KeyRingException {

    /**
     * Creates a new instance of <code>InvalidKeyRingException</code> without detail message.
     */
    public InvalidKeyRingException() {
    }


    /**
     * Constructs an instance of <code>InvalidKeyRingException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public InvalidKeyRingException(String msg) {
        super(msg);
    }

    /**
     * Constructs an instance that carries another failure as its cause, so a lower-level error can
     * be rethrown as this type.
     */
    public InvalidKeyRingException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs an instance with both a detail message and the cause it wraps.
     */
    public InvalidKeyRingException(String message, Throwable cause) {
        super(message, cause);
    }

}
