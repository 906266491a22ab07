package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;

/**
 * Indicates that while encrypting or signing the sender requested that we use 
 * a hashing algorithm not suitable for use with OpenPGP.
 */
public class UnsupportedHashAlgorithmException extends KeyRingException {

    /**
     * Constructors forward message and cause unchanged to KeyRingException, so callers tell this
     * failure apart by its type alone.
     */
    public UnsupportedHashAlgorithmException() {
        super();
    }

    public UnsupportedHashAlgorithmException(String msg) {
        super(msg);
    }

    public UnsupportedHashAlgorithmException(Throwable e) {
        super(e);
    }

    public UnsupportedHashAlgorithmException(String msg, Throwable e) {
        super(msg, e);
    }
}
