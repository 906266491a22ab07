/*
 * Carries one encrypt or sign outcome across a Binder call as a Parcelable. Fields are written as
 * int, String, String, String, and CREATOR reads them back in that same order. Swapping two of the
 * strings would not fail; it would silently exchange their values.
 */
package com.velralor.keyring.remote;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Result of an encrypt or sign request to the remote crypto service.
 * Result codes: 1 = success, 2 = invalid password, 3 = unsuccessful, 4 = NFC failure.
 */
public final class EncryptResponse implements Parcelable {

	private int result;
	private String error;
	private String sigAlg;
	private String payload;

	public static final Parcelable.Creator<EncryptResponse> CREATOR = new Parcelable.Creator<EncryptResponse>()
	{
		@Override
		public EncryptResponse createFromParcel(final Parcel in)
		{
			final EncryptResponse response = new EncryptResponse();
			// This order must match writeToParcel exactly.
			response.result = in.readInt();
			response.error = in.readString();
			response.sigAlg = in.readString();
			response.payload = in.readString();
			return response;
		}

		@Override
		public EncryptResponse[] newArray(final int size)
		{
			return new EncryptResponse[size];
		}
	};

	public int getResult()
	{
		return result;
	}

	public void setResult(final int result)
	{
		this.result = result;
	}

	public String getError()
	{
		return error;
	}

	public void setError(final String error)
	{
		this.error = error;
	}

	public String getSigAlg()
	{
		return sigAlg;
	}

	public void setSigAlg(final String sigAlg)
	{
		this.sigAlg = sigAlg;
	}

	public String getPayload()
	{
		return payload;
	}

	public void setPayload(final String payload)
	{
		this.payload = payload;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		// Null strings survive the round trip as null.
		dest.writeInt(result);
		dest.writeString(error);
		dest.writeString(sigAlg);
		dest.writeString(payload);
	}
}
