package com.velralor.keyring.crypto;

import android.net.Uri;

import com.velralor.keyring.KeyRingProvider;
import com.velralor.keyring.Utils;

/**
 * A task that recomputes the validity of every master key, then notifies observers of the public
 * master key URI.
 */
public class RecalculateValidityTask extends Task {
	private static final String TAG = RecalculateValidityTask.class.getName();
	
	/**
	 * Both thresholds are 0 unless their setters are called before run.
	 */
	private int marginalThreshhold;
	private int completeThreshhold;
	
	RecalculateValidityTask(KeyManager keyManager) {
		super(keyManager);
	}
	
	/**
	 * Sets the threshold for a master key to be considered marginally valid.
	 * @param marginalThreshhold The threshold for a master key to be considered marginally valid
	 */
	void setMarginalThreshhold(int marginalThreshhold) {
		this.marginalThreshhold = marginalThreshhold;
	}
	
	/**
	 * Sets the threshold for a master key to be considered fully valid.
	 * @param completeThreshhold The threshold for a master key to be considered fully valid
	 */
	void setCompleteThreshhold(int completeThreshhold) {
		this.completeThreshhold = completeThreshhold;
	}

	/**
	 * Recalculates the validity of all master keys.
	 */
	public void run() {
		Utils.v(TAG, "run()");
		try {
			// Recalculation must finish before notifyChange, so observers that requery see the new
			// values.
			keyManager.recalculateAll(this.marginalThreshhold, this.completeThreshhold);
			final Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
			builder.appendEncodedPath("public");
			builder.appendEncodedPath("master");
			Uri uri = builder.build();
			Utils.d(TAG, "Notifying change to URI: " + uri);
			keyManager.getContentResolver().notifyChange(uri, null);
		} catch(Exception ex) {
			Utils.e(TAG, ex.getMessage(), ex);
		}
	}
}
