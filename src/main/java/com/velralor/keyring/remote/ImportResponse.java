package com.velralor.keyring.remote;

import android.os.Parcel;
import android.os.Parcelable;

/*
 * Result of an import or key generation request to the remote crypto service.
 * CryptoServiceImpl does not implement those requests yet, so it carries no data.
 */
public final class ImportResponse implements Parcelable {

	public static final Parcelable.Creator<ImportResponse> CREATOR = new Parcelable.Creator<ImportResponse>()
	{
		@Override
		public ImportResponse createFromParcel(final Parcel in)
		{
			return new ImportResponse();
		}

		@Override
		public ImportResponse[] newArray(final int size)
		{
			return new ImportResponse[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
	}
}
