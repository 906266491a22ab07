/*
 * A checked KeyserverException subtype that a KeyserverException catch also handles. Its
 * constructors pass message and cause on unchanged.
 */
package com.velralor.keyring.keyserver;

public class NoSuchServiceException extends KeyserverException {
    public NoSuchServiceException() {
    }

    public NoSuchServiceException(String message) {
        super(message);
    }

    public NoSuchServiceException(Throwable cause) {
        super(cause);
    }

    public NoSuchServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
