/*
 * Shows the keyring settings from R.xml.keyring_options without the password retention entry.
 * While the screen is visible it binds to the KeyManager service. Once connected, it registers a
 * listener that asks KeyManager to recalculate key validity with both trust thresholds whenever
 * either one changes. onStop unregisters the listener and unbinds, so changes are acted on only
 * between a connection and the next stop.
 */
package com.velralor.keyring;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.velralor.keyring.crypto.KeyManager;

public class KeyRingPreferenceActivity extends PreferenceActivity
{
	private static final String TAG = KeyRingPreferenceActivity.class.getName();
	private ServiceConnection keyManagerConn;
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	private KeyManager keyManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The listener is created and registered only after the service connects, so changes made
		// before then are not acted on.
		this.keyManagerConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder boundService)
			{
				Utils.d(TAG, name.getClassName() + " (service) has been connected to");
				// This cast works only with a service in this process whose binder is a
				// KeyManager.LocalBinder.
				keyManager = ((KeyManager.LocalBinder) boundService).getService();

				KeyRingPreferenceActivity.this.listener = new KeyRingPreferencesOnChangeListener();
				getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				Utils.d(TAG, name.getClassName() + " (service) has been disconnected from");
				getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
				keyManager = null;
			}
		};

		addPreferencesFromResource(R.xml.keyring_options);

		//the password retention option is not offered
		Utils.d(TAG, "Removing password retention option");
		PreferenceCategory cat = (PreferenceCategory) getPreferenceScreen().findPreference("pref.cat.general");
		Preference pref = cat.findPreference("pref.password.retention");
		cat.removePreference(pref);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// BIND_AUTO_CREATE starts KeyManager if it is not running, and the binding lasts until
		// onStop.
		bindService(new Intent(this, KeyManager.class), keyManagerConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Unbinding calls no onServiceDisconnected; the next connection registers a new listener.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
		unbindService(this.keyManagerConn);
	}

	private class KeyRingPreferencesOnChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			Utils.v(this.getClass().getName(), "onSharedPreferencesChanged()");

			if (key.equals("pref.trust.marginal.threshhold") || key.equals("pref.trust.complete.threshhold"))
			{
				// user updated trust threshhold levels, so recalculate key validity based on the new levels
				final int marginalThreshhold = Integer.parseInt(sharedPreferences.getString("pref.trust.marginal.threshhold", "-1"));
				final int completeThreshhold = Integer.parseInt(sharedPreferences.getString("pref.trust.complete.threshhold", "-1"));

				if (marginalThreshhold != -1 && completeThreshhold != -1)
				{
					Utils.v(TAG, "User set trust threshhold levels: marginal: " + marginalThreshhold + ", complete: " + completeThreshhold);
					try
					{
						// keyManager is null after a disconnect, and the change is then skipped.
						if (keyManager != null)
						{
							keyManager.recalculateValidity(marginalThreshhold, completeThreshhold);
						}
					}
					catch (Exception e)
					{
						// Errors from the recalculation are logged and go no further.
						Utils.e(TAG, e.getMessage(), e);
					}
				}
				else
				{
					Utils.w(TAG, "Something is very wrong here, as I am lacking one or both of the trust threshhold settings");
				}
			}
		}
	}

}
