/*
 * A checked KeyserverException subtype, so a catch of KeyserverException also handles it. The
 * constructors pass message and cause on unchanged.
 */
package com.velralor.keyring.keyserver;

public class NoSearchResultsException extends KeyserverException {
    public NoSearchResultsException() {
    }

    public NoSearchResultsException(String message) {
        super(message);
    }

    public NoSearchResultsException(Throwable cause) {
        super(cause);
    }

    public NoSearchResultsException(String message, Throwable cause) {
        super(message, cause);
    }
}
