/*
 * Carries one decrypt or verify outcome across a Binder call as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must use the same field order: int, int, String, String, long, String.
 * A mismatch shifts every later field. The setters fill a response on the sending side, and
 * CREATOR rebuilds it from the parcel on the receiving side.
 */
package com.velralor.keyring.remote;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Result of a decrypt or verify request to the remote crypto service.
 * Decryption results: 1 = success, 2 = invalid password, 3 = unsuccessful, 4 = NFC failure,
 * 5 = decryption key not present. Verification results: 1 = verified, 2 = unknown key, 3 = invalid.
 */
public final class DecryptResponse implements Parcelable {

	private int decryptionResult;
	private int verificationResult;
	private String error;
	private String payload;
	/**
	 * Written and read as a full 64-bit long, so no part of the key id is lost in transit.
	 */
	private long keyId;
	private String userId;

	/**
	 * Fields are read back in exactly the order writeToParcel writes them; a new field must be
	 * added at the same position in both.
	 */
	public static final Parcelable.Creator<DecryptResponse> CREATOR = new Parcelable.Creator<DecryptResponse>()
	{
		@Override
		public DecryptResponse createFromParcel(final Parcel in)
		{
			final DecryptResponse response = new DecryptResponse();
			response.decryptionResult = in.readInt();
			response.verificationResult = in.readInt();
			response.error = in.readString();
			response.payload = in.readString();
			response.keyId = in.readLong();
			response.userId = in.readString();
			return response;
		}

		@Override
		public DecryptResponse[] newArray(final int size)
		{
			return new DecryptResponse[size];
		}
	};

	public int getDecryptionResult()
	{
		return decryptionResult;
	}

	public void setDecryptionResult(final int decryptionResult)
	{
		this.decryptionResult = decryptionResult;
	}

	public int getVerificationResult()
	{
		return verificationResult;
	}

	public void setVerificationResult(final int verificationResult)
	{
		this.verificationResult = verificationResult;
	}

	public String getError()
	{
		return error;
	}

	public void setError(final String error)
	{
		this.error = error;
	}

	public String getPayload()
	{
		return payload;
	}

	public void setPayload(final String payload)
	{
		this.payload = payload;
	}

	public long getKeyId()
	{
		return keyId;
	}

	public void setKeyId(final long keyId)
	{
		this.keyId = keyId;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(final String userId)
	{
		this.userId = userId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeInt(decryptionResult);
		dest.writeInt(verificationResult);
		// writeString accepts null, so an unset error or payload comes back as null.
		dest.writeString(error);
		dest.writeString(payload);
		dest.writeLong(keyId);
		dest.writeString(userId);
	}
}
