/*
 * Base checked exception for keyserver errors. Its four constructors pass message and cause
 * straight to Exception, and each keyserver exception type extends it.
 */
package com.velralor.keyring.keyserver;

public class KeyserverException extends Exception {

    public KeyserverException() {
        super();
    }

    public KeyserverException(String message) {
        super(message);
    }

    public KeyserverException(Throwable cause) {
        super(cause);
    }

    public KeyserverException(String message, Throwable cause) {
        super(message, cause);
    }

}
