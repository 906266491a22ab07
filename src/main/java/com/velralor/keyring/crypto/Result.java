package com.velralor.keyring.crypto;

import android.os.Bundle;

/**
 * A class that describes the result of an operation by a task. Containing an
 * alert message ID and extras, this class is mainly a vehicle for the result
 * information.
 */
public class Result {
	/**
	 * Package-visible, so classes in this package can read or set these fields without the
	 * accessors.
	 */
	Bundle extras;
	int alertMsgId;
	
	public Result(Bundle extras, int alertMsgId) {
		this.extras = extras;
		this.alertMsgId = alertMsgId;
	}
	
	public Bundle getExtras() {
		return this.extras;
	}
	
	public void setExtras(Bundle extras) {
		this.extras = extras;
	}
	
	public int getAlertMsgId() {
		return this.alertMsgId;
	}
	
	public void setAlertMsgId(int id) {
		this.alertMsgId = id;
	}
}
