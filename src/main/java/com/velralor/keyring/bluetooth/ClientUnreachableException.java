package com.velralor.keyring.bluetooth;

import com.velralor.keyring.KeyRingException;

/**
 * Thrown when the chosen device cannot be connected to. Adds no state.
 */
public class ClientUnreachableException extends KeyRingException {
	public ClientUnreachableException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}
}
