/*
 * A KeyRingException for an operation already in progress, so handlers that catch KeyRingException
 * also catch it.
 */
package com.velralor.keyring;

public class OperationInProgressException extends KeyRingException
{
	public OperationInProgressException()
	{
		super();
	}

	public OperationInProgressException(String detailMessage)
	{
		super(detailMessage);
	}

	public OperationInProgressException(Throwable throwable)
	{
		super(throwable);
	}

	public OperationInProgressException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
}
