/*
 * Base class for the app's screens. It routes the shared options menu to the other activities and
 * reads typed settings from the default shared preferences. onCreate fills two maps, one giving
 * each known preference key its storage type and one giving its default, and getFromPreferences
 * uses both, so it can only be called after onCreate has run. The other lifecycle overrides only
 * log and then pass through to the superclass.
 */
package com.velralor.keyring;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;

import com.velralor.keyring.keyserver.KeyserverActivity;

import java.util.HashMap;

public abstract class BaseActivity extends ActionBarActivity
{
	public static final String TAG = BaseActivity.class.getName();
	
	/**
	 * Maps each preference key to one of the Utils type constants. A key missing from this map
	 * makes getFromPreferences return null.
	 */
	private HashMap<String, Integer> prefTypes;
	/**
	 * Integer settings keep their defaults as strings here because they are stored as strings and
	 * parsed when read.
	 */
	private HashMap<String, Object> defaultValues;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Utils.v(TAG, "onOptionsItemSelected()");
		// Starts as true and is cleared only for an unrecognised item, so the ids handled below
		// report the click as consumed and any other id returns false.
		boolean handled = true;

		int itemId = item.getItemId();

		if (itemId == R.id.menu_prefs)
		{
			Intent i = new Intent(this, KeyRingPreferenceActivity.class);
			// REORDER_TO_FRONT brings an existing instance of the target activity to the top of
			// the task instead of stacking a new copy. Every in-app destination below uses the
			// same flag.
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		} 
		else if (itemId == R.id.menu_keyservers)
		{
			Intent i = new Intent(this, KeyserverActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
		else if (itemId == R.id.menu_encrypt)
		{
			Intent i = new Intent(this, EncryptionActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
		else if(itemId == R.id.menu_public_keys)
		{
	    	Intent i = new Intent(this, PublicKeysActivity.class);
	    	i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	startActivity(i);
		}
		else if(itemId == R.id.menu_secret_keys)
		{
	    	Intent i = new Intent(this, SecretKeysActivity.class);
	    	i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	startActivity(i);
		}
		else if(itemId == R.id.menu_help)
		{
			String url = "http://www.keyring-app.example/KeyRing/Help.html";
			// The help page opens in whatever app handles ACTION_VIEW for the URL, and unlike the
			// in-app screens it sets no reorder flag.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
		else if(itemId == R.id.menu_info)
		{
			Intent i = new Intent(this, InfoActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
		else
		{
			handled = false;
		}

		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Utils.v(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		// Types: 1 = int (stored as string), 2 = boolean, 3 = string
		prefTypes = new HashMap<String, Integer>();
		prefTypes.put("pref.keysize", Utils.TYPE_INTEGER);
		prefTypes.put("pref.compression", Utils.TYPE_INTEGER);
		prefTypes.put("pref.sig.algorithm", Utils.TYPE_INTEGER);
		prefTypes.put("pref.enc.algorithm", Utils.TYPE_INTEGER);
		prefTypes.put("pref.show.hidden", Utils.TYPE_BOOLEAN);
		prefTypes.put("pref.show.trust", Utils.TYPE_BOOLEAN);
		prefTypes.put("pref.armored.output", Utils.TYPE_BOOLEAN);
		prefTypes.put("pref.trust.marginal.threshhold", Utils.TYPE_INTEGER);
		prefTypes.put("pref.trust.complete.threshhold", Utils.TYPE_INTEGER);
		prefTypes.put("pref.password.retention", Utils.TYPE_INTEGER);
		
		defaultValues = new HashMap<String, Object>();
		defaultValues.put("pref.armored.output", true);
		defaultValues.put("pref.show.hidden", false);
		defaultValues.put("pref.show.trust", true);
		defaultValues.put("pref.keysize", "2048");
		defaultValues.put("pref.compression", "0");
		defaultValues.put("pref.sig.algorithm", "8");
		defaultValues.put("pref.enc.algorithm", "3");
		defaultValues.put("pref.trust.marginal.threshhold", "2");
		defaultValues.put("pref.trust.complete.threshhold", "1");
		defaultValues.put("pref.password.retention", "1");
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		} 
		else 
		{
			supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
		}
	}
	
	@Override
	protected void onStart()
	{
		Utils.v(TAG, "onStart()");
		super.onStart();
	}
	
	@Override
	protected void onRestart()
	{
		Utils.v(TAG, "onRestart()");
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{
		Utils.v(TAG, "onResume()");
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		Utils.v(TAG, "onPause()");
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		Utils.d(TAG, "onStop()");
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		Utils.v(TAG, "onDestroy()");
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		Utils.v(TAG, "onNewIntent()");
		super.onNewIntent(intent);
	}
	
	protected Object getFromPreferences(String preference)
	{
		Utils.v(TAG, "getFromPreferences()");
		Object defaultValue = defaultValues.get(preference);
		if(defaultValue == null)
		{
			Utils.w(TAG, "No default value provided for preference: " + preference);
			//This is simply a precaution. In case there is no default value known for 
			//some reason this will cause null pointer exceptions
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Object value = null;
		// A key with no registered type skips every branch, and the method returns null.
		Integer type = prefTypes.get(preference);
		if(type != null)
		{
			if(type == Utils.TYPE_STRING)
			{
				value = prefs.getString(preference, (String) defaultValue);
			}
			else if(type == Utils.TYPE_INTEGER)
			{
				// Integer settings are read as strings and then parsed. For example, an unset
				// pref.keysize falls back to the string default 2048 and yields Integer 2048. A
				// stored value that is not a decimal number makes Integer.valueOf throw
				// NumberFormatException.
				value = Integer.valueOf(prefs.getString(preference, (String) defaultValue));
			}
			else if(type == Utils.TYPE_BOOLEAN)
			{
				// The default is unboxed from Boolean, so an unset pref.show.hidden yields false.
				value = prefs.getBoolean(preference, ((Boolean) defaultValue));
			}
			else
			{
				// Reached for a type constant other than the three handled above, and it leaves
				// value null.
				Utils.w(TAG, "I don't know how to handle this type: " + type);
			}
		}
		return value;
	}
}
