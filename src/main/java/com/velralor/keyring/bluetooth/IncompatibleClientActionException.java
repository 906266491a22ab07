/*
 * Checked exception type in the keyring's Bluetooth package that adds nothing to KeyRingException;
 * its four constructors pass an optional message and cause straight to the superclass.
 */
package com.velralor.keyring.bluetooth;

import com.velralor.keyring.KeyRingException;

public class IncompatibleClientActionException extends KeyRingException {
	public IncompatibleClientActionException() {
		super();
	}

	public IncompatibleClientActionException(String detailMessage) {
		super(detailMessage);
	}

	public IncompatibleClientActionException(Throwable throwable) {
		super(throwable);
	}

	public IncompatibleClientActionException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}
}
