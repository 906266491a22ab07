/*
 * A KeyserverException subtype. lookupKey and lookupKeys catch it and broadcast too_many_lookups,
 * while lookupKeysSynchronous passes it to its caller.
 */
package com.velralor.keyring.keyserver;

public class TooManyLookupsException extends KeyserverException {
    public TooManyLookupsException() {
    }

    public TooManyLookupsException(String message) {
        super(message);
    }

    public TooManyLookupsException(Throwable cause) {
        super(cause);
    }

    public TooManyLookupsException(String message, Throwable cause) {
        super(message, cause);
    }
}
