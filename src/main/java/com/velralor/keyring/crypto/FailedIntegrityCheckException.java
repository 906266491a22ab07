/*
 * A distinct KeyRingException subtype that callers can catch on its own; its four constructors
 * pass an optional message and optional cause straight to the parent.
 */
package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;

public class FailedIntegrityCheckException extends KeyRingException {
    public FailedIntegrityCheckException() {
    }

    public FailedIntegrityCheckException(String detailMessage) {
        super(detailMessage);
    }

    public FailedIntegrityCheckException(Throwable throwable) {
        super(throwable);
    }

    public FailedIntegrityCheckException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
