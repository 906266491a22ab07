/*
 * KeyRingException that carries a string resource ID, which the import tasks resolve through
 * getMsgId to log the reason a certificate was rejected.
 */
package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.R;

/**
 * Thrown when a certificate is invalid.
 */
public class InvalidCertificateException extends KeyRingException {
	/**
	 * Both constructors overwrite this initial value with the ID they are given.
	 */
	private int msgId = R.string.invalid_certificate;
	
	public InvalidCertificateException(int msgId) {
		super();
		this.msgId = msgId;
	}

	public InvalidCertificateException(int msgId, String msg) {
		super(msg);
		this.msgId = msgId;
	}
	
	public int getMsgId() {
		return this.msgId;
	}

}
