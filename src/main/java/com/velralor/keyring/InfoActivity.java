/*
 * Shows a screen whose single text view holds the app name and version from Utils, set only after
 * the base activity is created and the layout is inflated.
 */
package com.velralor.keyring;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class InfoActivity extends BaseActivity
{
	public static final String TAG = InfoActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Utils.v(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		((TextView) findViewById(R.id.info)).setText(Utils.APP_NAME + " " + Utils.APP_VERSION);
	}
}
