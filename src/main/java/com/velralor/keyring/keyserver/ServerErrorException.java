package com.velralor.keyring.keyserver;

/**
 * The keyserver answered with an error; the message is the server's.
 */
public class ServerErrorException extends KeyserverException {
    public ServerErrorException(String message) {
        super(message);
    }
}
