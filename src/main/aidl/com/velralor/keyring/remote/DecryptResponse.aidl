package com.velralor.keyring.remote;

parcelable DecryptResponse;
