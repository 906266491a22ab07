/*
 * Screen for choosing a key's expiration date and entering a password. It reads the key id and the
 * current expiration, in epoch milliseconds, from the launching intent and shows them in a
 * checkbox and a date picker. OK returns the key id, expiration and password as RESULT_OK extras,
 * and Cancel returns RESULT_CANCELED with no data.
 */
package com.velralor.keyring;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ChangeExpirationActivity extends Activity 
{
	public static final String EXTRAS_KEYID = "keyid";
	public static final String EXTRAS_PASSWORD = "password";
	public static final String EXTRAS_EXPIRATION_DATE = "exp.date";
	
	private static final String TAG = ChangeExpirationActivity.class.getName();
	
	private String keyId;
	private CheckBox keyExpires;
	private TextView password;
	private DatePicker keyExpiration;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.choose_key_expiration);
		keyExpires = (CheckBox) findViewById(R.id.key_expires);
		password = (TextView) findViewById(R.id.entered_password);
		keyExpiration = (DatePicker) findViewById(R.id.key_expiration);

		Button okButton = (Button) findViewById(R.id.ok_button);
		Button cancelButton = (Button) findViewById(R.id.cancel_button);

		okButton.setOnClickListener(new OkButtonOnClickListener());

		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Utils.v(getClass().getName(), "onClick()");
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		Intent i = getIntent();
		// A missing extra reads as 0, which the code treats the same as no expiration.
		long expiration = i.getLongExtra(EXTRAS_EXPIRATION_DATE, 0);
		keyId = i.getStringExtra(EXTRAS_KEYID);

		Utils.d(TAG, "Key: " + keyId + " currently has expiration value of: " + expiration);
		if (expiration > 0)
		{
			keyExpires.setChecked(true);
			keyExpires.setEnabled(true);
			keyExpiration.setEnabled(true);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new Date(expiration));
			// Calendar and DatePicker both use zero-based months, so the month passes through
			// unchanged. The null listener means picker changes are only read when OK is pressed.
			keyExpiration.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
		}
		else
		{
			// With no expiration, the checkbox starts unticked and the picker stays disabled until
			// the user ticks it.
			keyExpires.setChecked(false);
			keyExpiration.setEnabled(false);
		}

		keyExpires.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				Utils.v(getClass().getName(), "onCheckedChanged()");
				if (buttonView.isChecked()) 
				{
					keyExpiration.setEnabled(true);
				} 
				else 
				{
					keyExpiration.setEnabled(false);
				}
			}
		});

	}

	private class OkButtonOnClickListener implements android.view.View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			Utils.v(getClass().getName(), "onClick()");
			
			String enteredPassword = password.getText().toString();

			// Stays 0 when the box is unticked, so the result carries the same value this screen
			// reads as no expiration.
			long expiration = 0;
			if (keyExpires.isChecked()) 
			{
				Utils.d(TAG, "Key expires");
				int year = keyExpiration.getYear();
				int month = keyExpiration.getMonth();
				int day = keyExpiration.getDayOfMonth();
				GregorianCalendar cal = new GregorianCalendar();
				// set changes only the date fields, so the hour, minute, second and millisecond
				// stay those of the moment OK was pressed, in the device time zone.
				cal.set(year, month, day);
				expiration = cal.getTime().getTime();
			}

			Utils.d(TAG, "Chosen key expiration: " + expiration);
			Intent i = new Intent();
			i.putExtra(EXTRAS_KEYID, keyId);
			i.putExtra(EXTRAS_EXPIRATION_DATE, expiration);
			i.putExtra(EXTRAS_PASSWORD, enteredPassword);
			setResult(RESULT_OK, i);
			finish();
		}
	}

}
