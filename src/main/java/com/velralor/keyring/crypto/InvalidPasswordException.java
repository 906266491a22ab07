package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;

/**
 * Thrown when the password is invalid.
 */
public class InvalidPasswordException extends KeyRingException {

    /**
     * Creates a new instance of <code>InvalidPasswordException</code> without detail message.
     */
    public InvalidPasswordException() {
    }

    /**
     * Constructs an instance of <code>InvalidPasswordException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public InvalidPasswordException(String msg) {
        super(msg);
    }

    /**
     * Constructs an instance that carries another failure as its cause, so a lower-level error can
     * be rethrown as this type.
     */
    public InvalidPasswordException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Constructs an instance with both a detail message and the cause it wraps.
     */
    public InvalidPasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
