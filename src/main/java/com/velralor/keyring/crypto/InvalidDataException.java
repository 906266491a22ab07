package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;

/**
 * Thrown when the data handed to an operation is not OpenPGP data of the kind it expects.
 */
public class InvalidDataException extends KeyRingException {
    public InvalidDataException() {
    }
}
