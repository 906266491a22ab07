package com.velralor.keyring;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.velralor.keyring.crypto.KeyManager;

/**
 * Keeps the passwords that unlocked a key, by master key id ("Nfc User" for the card PIN), in the
 * provider's password table through KeyManager. A kept password lasts as long as
 * pref.password.retention says, counted from when it was last kept (its lastModifed). An older
 * one is dropped when it is read, and all of them when KeyManager connects.
 */
public class PasswordCache extends BaseService
{
	public static final String TAG = PasswordCache.class.getName();

	// Indexed by Utils.PASSWORD_RETENTION_*. Permanent (0) never expires.
	private static final long[] RETENTION_MILLIS = {0, 15 * 60 * 1000L, 60 * 60 * 1000L,
			3 * 60 * 60 * 1000L, 6 * 60 * 60 * 1000L, 12 * 60 * 60 * 1000L};

	private KeyManager keyManager;
	private ServiceConnection keyManagerConn;
	private LocalBinder binder = new LocalBinder();

	/**
	 * Hands keyId and the password that just unlocked it to the service to keep.
	 */
	public static void startService(Context context, String keyId, String password)
	{
		Intent i = new Intent(context, PasswordCache.class);
		i.putExtra(KeyManager.EXTRAS_KEYID, keyId);
		i.putExtra(KeyManager.EXTRAS_PASSWORD, password);
		context.startService(i);
	}

	@Override
	public void onCreate()
	{
		Utils.v(TAG, "onCreate()");
		super.onCreate();

		// Until KeyManager connects nothing can be kept or read.
		keyManagerConn = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName component, IBinder binder)
			{
				Utils.d(TAG, "KeyManager (service) has been connected to");
				keyManager = ((KeyManager.LocalBinder)binder).getService();
				dropExpiredPasswords();
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				Utils.d(TAG, "Key manager (service) has been disconnected from");
				keyManager = null;
			}
		};

		bindService(new Intent(this, KeyManager.class), keyManagerConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Utils.v(TAG, "onStartCommand()");
		keepPassword(intent.getStringExtra(KeyManager.EXTRAS_KEYID), intent.getStringExtra(KeyManager.EXTRAS_PASSWORD));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		Utils.v(TAG, "onDestroy()");
		super.onDestroy();

		try
		{
			if(keyManagerConn != null)
				unbindService(keyManagerConn);
		}
		catch(Exception e)
		{
			Utils.w(TAG, "Unable to unbind from KeyManager service: " + e.getMessage());
		}
	}

	/**
	 * Hands in-process clients the service instance itself.
	 */
	public class LocalBinder extends Binder
	{
		public PasswordCache getService()
		{
			return PasswordCache.this;
		}
	}

	/**
	 * Returns the kept password for keyId, or null when none is kept or it has expired.
	 */
	public synchronized String getPassword(String keyId)
	{
		Utils.v(TAG, "getPassword()");
		if(keyManager == null)
			return null;

		ContentValues values = keyManager.getPassword(keyId);
		if(values == null)
			return null;

		if(isExpired(values))
		{
			Utils.d(TAG, "Password expired for: " + keyId);
			keyManager.deletePassword(keyId);
			return null;
		}
		return values.getAsString(KeyRingProvider.Passwords.PASSWORD);
	}

	public synchronized void removePassword(String keyId)
	{
		Utils.v(TAG, "removePassword()");
		if(keyManager != null)
			keyManager.deletePassword(keyId);
	}

	public void onKeyRingDeleted(String keyId)
	{
		Utils.v(TAG, "onKeyRingDeleted()");
		removePassword(keyId);
	}

	/**
	 * Replaces a kept password with the new one. keyId is null after a failed change.
	 */
	public synchronized void onPasswordChanged(String keyId, String newPassword)
	{
		Utils.v(TAG, "onPasswordChanged()");
		if(keyId == null || keyManager == null)
			return;

		ContentValues values = keyManager.getPassword(keyId);
		if(values != null)
		{
			values.put(KeyRingProvider.Passwords.PASSWORD, newPassword);
			keyManager.updatePassword(values);
		}
	}

	/**
	 * Inserts or updates the row for keyId; the provider stamps lastModifed, which restarts the
	 * retention time.
	 */
	private synchronized void keepPassword(String keyId, String password)
	{
		Utils.v(TAG, "keepPassword()");
		if(keyManager == null)
		{
			Utils.w(TAG, "KeyManager is not connected; password not kept for: " + keyId);
			return;
		}

		ContentValues values = keyManager.getPassword(keyId);
		if(values == null)
		{
			keyManager.insertPassword(keyId, password);
		}
		else
		{
			values.put(KeyRingProvider.Passwords.PASSWORD, password);
			keyManager.updatePassword(values);
		}
	}

	private synchronized void dropExpiredPasswords()
	{
		Utils.v(TAG, "dropExpiredPasswords()");
		for(ContentValues values : keyManager.getAllPasswords())
		{
			if(isExpired(values))
				keyManager.deletePassword(values.getAsString(KeyRingProvider.Passwords.KEYID));
		}
	}

	private boolean isExpired(ContentValues values)
	{
		int retention = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString(Utils.PREF_PASSWORD_RETENTION, String.valueOf(Utils.PREF_PASSWORD_RETENTION_DEFULT)));

		return retention != Utils.PASSWORD_RETENTION_PERMANENT
				&& values.getAsLong(KeyRingProvider.Passwords.LAST_MODIFIED) + RETENTION_MILLIS[retention] < System.currentTimeMillis();
	}
}
