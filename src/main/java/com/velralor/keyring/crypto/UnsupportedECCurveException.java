package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;

/**
 * Indicates that the OpenPGP key/packet being processed utilizes a type of 
 * elliptic curve not supported by this application.
 */
public class UnsupportedECCurveException extends KeyRingException {

    /**
     * All four constructors forward message and cause unchanged; this type adds no state of its
     * own.
     */
    public UnsupportedECCurveException() {
        super();
    }

    public UnsupportedECCurveException(String msg) {
        super(msg);
    }

    public UnsupportedECCurveException(Throwable e) {
        super(e);
    }

    public UnsupportedECCurveException(String msg, Throwable e) {
        super(msg, e);
    }
}
