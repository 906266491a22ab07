package com.velralor.keyring.remote;

parcelable ImportResponse;
