/*
 * A checked KeyserverException subtype that a KeyserverException catch also handles. Its
 * constructors pass message and cause on unchanged.
 */
package com.velralor.keyring.keyserver;

public class UnknownKeyException extends KeyserverException {
    public UnknownKeyException() {
    }

    public UnknownKeyException(String message) {
        super(message);
    }

    public UnknownKeyException(Throwable cause) {
        super(cause);
    }

    public UnknownKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
