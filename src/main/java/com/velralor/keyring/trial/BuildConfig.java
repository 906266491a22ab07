package com.velralor.keyring.trial;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
}
