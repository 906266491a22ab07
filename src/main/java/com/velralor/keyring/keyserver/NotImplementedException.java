package com.velralor.keyring.keyserver;

/**
 * The keyserver does not implement the requested operation.
 */
public class NotImplementedException extends KeyserverException {
    public NotImplementedException() {
    }
}
