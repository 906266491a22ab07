/*
 * A checked KeyserverException subtype that a catch of KeyserverException also handles. Its
 * constructors pass message and cause on unchanged.
 */
package com.velralor.keyring.keyserver;

public class TooManySearchResultsException extends KeyserverException {
    public TooManySearchResultsException() {
    }

    public TooManySearchResultsException(String message) {
        super(message);
    }

    public TooManySearchResultsException(Throwable cause) {
        super(cause);
    }

    public TooManySearchResultsException(String message, Throwable cause) {
        super(message, cause);
    }
}
