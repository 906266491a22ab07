/*
 * Defines a KeyRingException subtype whose four constructors each pass an optional message and
 * cause unchanged to the matching superclass constructor.
 */
package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;

public class SignatureAlteredException extends KeyRingException {

    public SignatureAlteredException() {
        super();
    }

    public SignatureAlteredException(String msg) {
        super(msg);
    }

    public SignatureAlteredException(Throwable e) {
        super(e);
    }

    public SignatureAlteredException(String msg, Throwable e) {
        super(msg, e);
    }
}
