package com.velralor.keyring.remote;

parcelable EncryptResponse;
