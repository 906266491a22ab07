/*
 * A KeyserverException subtype that queryKeyserver catches from HKPKeyserver.query and turns into
 * a query_too_short broadcast.
 */
package com.velralor.keyring.keyserver;

public class QueryTooShortException extends KeyserverException {
    public QueryTooShortException() {
    }

    public QueryTooShortException(String message) {
        super(message);
    }

    public QueryTooShortException(Throwable cause) {
        super(cause);
    }

    public QueryTooShortException(String message, Throwable cause) {
        super(message, cause);
    }
}
