/*
 * Checked exception for keyring operations; its four constructors pass the message and cause
 * straight to Exception.
 */
package com.velralor.keyring;

public class KeyRingException extends Exception
{
	public KeyRingException()
	{
		super();
	}

	public KeyRingException(String detailMessage)
	{
		super(detailMessage);
	}

	public KeyRingException(Throwable throwable)
	{
		super(throwable);
	}

	public KeyRingException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
