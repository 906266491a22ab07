/*
 * Shows one key ring, taken from the "chosen.identity" and "chosen.userid" intent extras, as a
 * header of primary-key details plus four collapsible lists: subkeys, secondary user ids,
 * certifications made of this key and certifications this key made. Each operation the user starts
 * from the menu or a dialog calls the bound KeyManager with an Intent whose action names the
 * operation, and the outcome returns as a broadcast on the same action to
 * ViewContactActivityBroadcastReceiver, which hands it to the matching handle...Result method to
 * update the lists, the header and the menu. The menu can only be enabled once two things have
 * happened, in either order: onCreateOptionsMenu has stored the menu and the KeyManager connection
 * has arrived. setup() fills the header, and a GET_ANCILLARY_DATA request fills the lists. List
 * views are built only when a header is tapped, and the fields listPosition and the *Hidden flags
 * carry state between click listeners, password dialogs and result handlers.
 */
package com.velralor.keyring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velralor.keyring.bluetooth.BluetoothDeviceLocator;
import com.velralor.keyring.crypto.CryptoUtils;
import com.velralor.keyring.crypto.KeyManager;
import com.velralor.keyring.keyserver.KeyserverActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewKeysActivity extends BaseActivity {

	private static final String TAG = ViewKeysActivity.class.getName();

	/**
	 * Dialog ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them, and the
	 * six ENTER_PASSWORD ids share one dialog builder that uses the id as the operation to run
	 * when OK is tapped.
	 */
	private static final int DIALOG_EDIT_PROPERTIES = 1;
	private static final int DIALOG_ENTER_PASSWORD_CERTIFY_CONTACT = 2;
	private static final int DIALOG_CHOOSE_DEVICE = 3;
	private static final int DIALOG_ENTER_PASSWORD_REVOKE_CONTACT = 4;
	private static final int DIALOG_ENTER_PASSWORD_REVOKE_SUBKEY = 5;
	private static final int DIALOG_ENTER_PASSWORD_REVOKE_CERTIFICATION = 6;
	private static final int DIALOG_ENTER_PASSWORD_ADD_SUBKEY = 7;
	private static final int DIALOG_ADD_USERID = 8;
	private static final int DIALOG_DELETE_KEYRING = 9;
	private static final int DIALOG_CHANGE_PASSWORD = 10;
	private static final int DIALOG_ENTER_PASSWORD_CHANGE_PRIMARY_USERID = 11;

	/**
	 * Keys inside each subkey row map. They hold the raw created and expiration values as decimal
	 * strings, while the "created" and "expires" keys hold the formatted display text. The raw
	 * values are compared and subtracted when an expiration changes.
	 */
	private static final String CREATION_SECS = "created.secs";
	private static final String EXPIRATION_SECS = "expiration.secs";

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. They are a
	 * separate number space from the dialog ids above, so the overlapping values 1 to 5 do not
	 * clash.
	 */
	private static final int ENABLE_BLUETOOTH = 1;
	private static final int CHOOSE_FILE = 2;
	private static final int CHOOSE_PRIVATE_IDENTITY = 3;
	private static final int CHOOSE_KEY_EXPIRATION = 4;
	private static final int CHOOSE_USERID = 5;

	/**
	 * chosenActive means the shown key is neither revoked nor past its expiration. amViewingMyself
	 * means its identity text equals my identity's. isPrivateIdentity means its trust level is
	 * owner. amActive is set true by setup for a non-revoked, non-expired key of mine and set
	 * false after a successful revocation.
	 */
	private boolean chosenActive, amViewingMyself = false, isPrivateIdentity, amActive = false;

	/**
	 * myIdentity comes from Utils.getMyIdentity and may be null when no own key is set.
	 * chosenPrimaryUserId holds the user id row picked for "change primary" between the picker
	 * result, the password dialog and the result broadcast, and is cleared on success.
	 */
	private ContentValues myIdentity, chosenIdentity, chosenPrimaryUserId;

	/**
	 * Index into subkeys or certificationsFor, or certificationsOf for its own click listener,
	 * written by a list click listener and read later by EnterPasswordDialogListener. This tells
	 * the password dialog which list entry the operation applies to.
	 */
	private int listPosition;

	private TextView identityTextView, masterAlgorithmTextView,
	masterBitStrengthTextView, masterCreatedTextView,
	masterExpiresTextView, masterFingerprintTextView,
	masterUseTextView, masterRevokedTextView,
	certificationsForHeader, certificationsOfHeader,
	subkeysHeader, secondaryUserIdsHeader,
	masterEcCurveTextView, masterPrimaryUserIdTextView;

	private LinearLayout secondaryUserIdsView, subkeysView,
	certificationsForView, certificationsOfView;

	/**
	 * Locator for nearby devices. Its lifecycle calls are forwarded from onResume, onPause and
	 * onDestroy, and it supplies the adapter and the device chosen in the device dialog.
	 */
	protected BluetoothDeviceLocator bdl;

	/**
	 * Each *Hidden flag set to true means the matching LinearLayout holds no child views and is
	 * rebuilt from its backing list on the next header tap. includeSecretKeys is set by the chosen
	 * export menu item before the file chooser starts and is read when CHOOSE_FILE returns.
	 */
	private boolean isCertifiedByMe = false, 
	certificationsForHidden, certificationsOfHidden,
	subkeysHidden, userIdsHidden,
	includeSecretKeys;

	/**
	 * The user id shown as primary. When it differs from the identity text it gets its own text
	 * view. It is replaced after a successful primary-user-id change.
	 */
	private String chosenUserId;

	/**
	 * Row maps built by getAdapterDataForSubkey. While the list is expanded, child i of
	 * subkeysView shows row i, and the revoke handlers rely on this when they call getChildAt.
	 */
	private List<Map<String, String>> subkeys;

	/**
	 * certificationsFor holds certifications this key made, matched by "certifiedKeyId" and
	 * revocable when viewing myself. certificationsOf holds certifications made of this key,
	 * opened by "certifierKeyId". secondaryUserIds holds user id rows.
	 */
	private List<ContentValues> certificationsFor, certificationsOf, secondaryUserIds;

	private PreferencesOnChangeListener prefsListener;

	private ViewContactActivityBroadcastReceiver resultReceiver;

	private KeyManager keyManager;
	private ServiceConnection keyManagerConn;

	/**
	 * The options menu saved by onCreateOptionsMenu. It stays null until the system asks for the
	 * menu, which is why setEnabledCertifyRevokeMenuItems returns early without it.
	 */
	private Menu options;

	private PasswordCache passwordCache;
	private ServiceConnection passwordCacheConn;

	/**
	 * Attachment files written for mail export. They are deleted in onDestroy, because the mail
	 * client may still be reading them while this activity is alive.
	 */
	private List<File> tempFiles;

	/**
	 * Synchronized on the activity, as is setEnabledCertifyRevokeMenuItems and the block in the
	 * KeyManager connection callback. A rebuild of the menu and its enabling therefore never
	 * interleave.
	 */
	@Override
	public synchronized boolean onCreateOptionsMenu(Menu menu) {
		Utils.v(TAG, "onCreateOptionsMenu()");

		options = menu;
		MenuInflater inflater = getMenuInflater();

		// Own keys get the menu with manage and revoke items; other keys get the menu with
		// certify. The items that depend on state start disabled here.
		if (amViewingMyself) {

			inflater.inflate(R.menu.view_keys_self_options, menu);
			menu.findItem(R.id.menu_manage).getSubMenu().setGroupEnabled(R.id.submenu_manage, false);
			menu.findItem(R.id.menu_revoke).setEnabled(false);

		} else {

			inflater.inflate(R.menu.view_keys_others_options, menu);
			menu.findItem(R.id.menu_certify).setEnabled(false);
		}

		/** Export and delete have the same default */
		menu.findItem(R.id.menu_export).getSubMenu().setGroupEnabled(R.id.submenu_export, false);
		menu.findItem(R.id.menu_delete).setEnabled(false);

		// Enables what the current state allows. If KeyManager is not bound yet this returns
		// early, and the service connection callback calls it again once the binding arrives.
		setEnabledCertifyRevokeMenuItems();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Utils.v(TAG, "onOptionsItemSelected()");

		boolean returned = true;

		int itemId = item.getItemId();
		// When an adapter exists but is off, the system is asked to make the device discoverable,
		// and the export continues in handleEnableBluetoothResult once the ENABLE_BLUETOOTH result
		// arrives.
		if (itemId == R.id.menu_export_bluetooth) {

			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			if (ba == null) {
				Utils.w(TAG, "Option to import from bluetooth is available to " +
						"the user, but bluetooth is not supported on this device!");
				return returned;
			}

			if (!ba.isEnabled()) {
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				startActivityForResult(i, ENABLE_BLUETOOTH);
			}

			else {
				exportCertificateByBluetooth(); 
			}
		}

		else if (itemId == R.id.menu_export_email) {
			exportCertificateByMail();
		}

		else if (itemId == R.id.menu_export_file) {
			// The flag must be set before the chooser starts, because exportCertificateToFile
			// reads it only after CHOOSE_FILE returns. Both export-to-file items ask the chooser
			// for a directory through "want.dir".
			includeSecretKeys = false;
			Intent i = new Intent(this, FileChooserActivity.class);
			i.putExtra("want.dir", true);
			startActivityForResult(i, CHOOSE_FILE);
		}

		else if (itemId == R.id.menu_export_file_with_secret_keys) {
			includeSecretKeys = true;
			Intent i = new Intent(this, FileChooserActivity.class);
			i.putExtra("want.dir", true);
			startActivityForResult(i, CHOOSE_FILE);
		}

		else if (itemId == R.id.menu_export_keyserver) {
			exportCertificateToKeyserver();
		}

		else if (itemId == R.id.menu_delete) {
			// These items only open a dialog. The real work starts in that dialog's OK listener,
			// which calls KeyManager.
			showDialog(DIALOG_DELETE_KEYRING);
		}

		else if (itemId == R.id.menu_certify) {
			showDialog(DIALOG_ENTER_PASSWORD_CERTIFY_CONTACT);
		}

		else if (itemId == R.id.menu_revoke) {
			showDialog(DIALOG_ENTER_PASSWORD_REVOKE_CONTACT);
		}

		else if (itemId == R.id.menu_add_subkey) {
			showDialog(DIALOG_ENTER_PASSWORD_ADD_SUBKEY);
		}

		else if (itemId == R.id.menu_add_userid) {
			showDialog(DIALOG_ADD_USERID);
		}

		else if (itemId == R.id.menu_change_password) {
			showDialog(DIALOG_CHANGE_PASSWORD);
		}

		else if (itemId == R.id.menu_change_primary) {
			// Lets the user pick from the chosen key's non-revoked user ids through a provider URI
			// of the form .../nonrevoked/keyid/<keyid>. The pick returns under CHOOSE_USERID, and
			// onActivityResult then asks for the password.
			Intent i = new Intent(Intent.ACTION_PICK);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			Uri.Builder builder = KeyRingProvider.UserIds.CONTENT_URI.buildUpon();
			builder.appendEncodedPath("nonrevoked");
			builder.appendEncodedPath("keyid");
			builder.appendEncodedPath(chosenIdentity.getAsString("keyid"));
			i.setData(builder.build());
			startActivityForResult(i, CHOOSE_USERID);
		}

		else {
			// Items this activity does not handle go to the superclass, whose return value is
			// passed on.
			returned = super.onOptionsItemSelected(item);
		}

		return returned;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_keys_activity);

		// The backing lists exist before setup runs and before any result broadcast can add to
		// them. The handlers only add to, clear or remove from these lists and never check them
		// for null.
		certificationsFor = new ArrayList<ContentValues>();
		certificationsOf = new ArrayList<ContentValues>();
		secondaryUserIds = new ArrayList<ContentValues>();
		subkeys = new ArrayList<Map<String, String>>();

		Intent i = this.getIntent();

		/** Get a hold of the shared UI elements */

		identityTextView = (TextView) findViewById(R.id.identity);
		masterAlgorithmTextView = (TextView) findViewById(R.id.master_algorithm);
		masterBitStrengthTextView = (TextView) findViewById(R.id.master_bit_strength);
		masterUseTextView = (TextView) findViewById(R.id.master_use);
		masterEcCurveTextView = (TextView) findViewById(R.id.master_curve);
		masterPrimaryUserIdTextView = (TextView) findViewById(R.id.primary_user_id);
		masterCreatedTextView = (TextView) findViewById(R.id.master_created);
		masterExpiresTextView = (TextView) findViewById(R.id.master_expires);
		masterRevokedTextView = (TextView) findViewById(R.id.master_revoked);
		masterFingerprintTextView = (TextView) findViewById(R.id.master_fingerprint);
		subkeysHeader = (TextView) findViewById(R.id.subkeys_header);
		subkeysView = (LinearLayout) findViewById(R.id.subkeys_list);
		secondaryUserIdsHeader = (TextView) findViewById(R.id.secondary_userids_header);
		secondaryUserIdsView = (LinearLayout) findViewById(R.id.secondary_userids_list);
		certificationsOfHeader = (TextView) findViewById(R.id.certificationsof_header);
		certificationsOfView = (LinearLayout) findViewById(R.id.certifications_of_list);
		certificationsForHeader = (TextView) findViewById(R.id.certificationsfor_header);
		certificationsForView = (LinearLayout) findViewById(R.id.certifications_for_list);

		// The "revoked" label text is fixed here once. setup and the revoke handler only switch
		// its visibility.
		masterRevokedTextView.setText(R.string.revoked);

		identityTextView.setOnClickListener(new ViewContactActivityOnClickListener());

		setHeaderOnClickListeners();

		bdl = new BluetoothDeviceLocator(this);

		/** Register the preference manager */
		prefsListener = new PreferencesOnChangeListener();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The listener reacts to show-hidden, show-trust and threshold changes. It is unregistered
		// in onDestroy so the preference store does not keep calling a dead activity.
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

		tempFiles = new ArrayList<File>();

		// setup runs before the services are bound, so chosenIdentity and isPrivateIdentity are
		// set when the KeyManager callback requests ancillary data.
		setup(i);

		/** Get the key manager */
		keyManagerConn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Utils.d(TAG, "Key manager (service) has been connected to");
				// The LocalBinder returns the in-process service object, so KeyManager methods are
				// called directly and their results come back later as broadcasts.
				keyManager = ((KeyManager.LocalBinder)service).getService();

				/** Broadcast receiver for operation results */
				resultReceiver = new ViewContactActivityBroadcastReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.velralor.keyring.ADD_SUBKEY");
				filter.addAction("com.velralor.keyring.ADD_USERID");
				filter.addAction("com.velralor.keyring.GET_ARMORED_CERTIFICATE_KEYSERVER");
				filter.addAction("com.velralor.keyring.GET_ARMORED_CERTIFICATE_MAIL");
				filter.addAction("com.velralor.keyring.IDENTITY_CREATED");
				filter.addAction("com.velralor.keyring.CERTIFY_CONTACT");
				filter.addAction("com.velralor.keyring.CHANGE_KEY_EXPIRATION");
				filter.addAction("com.velralor.keyring.CHANGE_PASSWORD");
				filter.addAction("com.velralor.keyring.CHANGE_PRIMARY_USERID");
				filter.addAction("com.velralor.keyring.DELETE_KEYRING");
				filter.addAction("com.velralor.keyring.EDIT_KEY_PROPERTIES");
				filter.addAction("com.velralor.keyring.EXPORT_CERTIFICATE_BY_BLUETOOTH");
				filter.addAction("com.velralor.keyring.EXPORT_CERTIFICATE_TO_FILE");
				filter.addAction("com.velralor.keyring.GET_ANCILLARY_DATA");
				filter.addAction("com.velralor.keyring.REVOKE_CERTIFICATION");
				filter.addAction("com.velralor.keyring.REVOKE_CONTACT");
				filter.addAction("com.velralor.keyring.REVOKE_SUBKEY");
				registerReceiver(resultReceiver, filter, "com.velralor.keyring.permission.RESULTS", null);

				synchronized (ViewKeysActivity.this) {
					/** The menu items can only be enabled once the key manager
					 * is available */
					setEnabledCertifyRevokeMenuItems();
				}

				/** Request the ancillary data */
				Intent result = new Intent();
				result.setAction("com.velralor.keyring.GET_ANCILLARY_DATA");
				try {
					keyManager.getAncillaryData(result, chosenIdentity, isPrivateIdentity);
				} catch (KeyRingException e) {
					Utils.e(TAG, e.getMessage(), e);
					Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Utils.d(TAG, "Key manager (service) has been disconnected from");
				// Cleared so that setEnabledCertifyRevokeMenuItems, which checks for null, leaves
				// the menu as it is while the service is gone.
				keyManager = null;
			}

		};
		// BIND_AUTO_CREATE starts the service if it is not running. The binding is released in
		// onDestroy.
		bindService(new Intent(this, KeyManager.class), keyManagerConn, Context.BIND_AUTO_CREATE);

		passwordCacheConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Utils.d(TAG, "Password cache (service) has been connected to");
				// The password cache is used only by handleChangePasswordResult, which skips it
				// while it is null.
				passwordCache = ((PasswordCache.LocalBinder) service).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Utils.d(TAG, "PasswordCache (service) has been disconnected from");
				passwordCache = null;
			}
		};
		bindService(new Intent(this, PasswordCache.class), passwordCacheConn, Context.BIND_AUTO_CREATE);

	}

	/**
	 * The new intent may refer to a different key than the one currently
	 * shown, so refresh the displayed data and the menu
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Utils.v(TAG, "onNewIntent()");

		// setIntent is needed because handleAncillaryData and handleChangeKeyExpirationResult read
		// getIntent() later, and they must see the newly shown key.
		setIntent(intent);
		setup(intent);
		if (options != null) {
			// The menu is cleared and inflated again because own keys and other keys use different
			// menu resources. Switching from another contact to my own key, for example, must show
			// manage and revoke instead of certify.
			options.clear();
			onCreateOptionsMenu(options);
		}
		setEnabledCertifyRevokeMenuItems();

		Intent result = new Intent();
		result.setAction("com.velralor.keyring.GET_ANCILLARY_DATA");
		// If KeyManager has not connected yet, there is nothing to do here: the connection
		// callback requests the ancillary data for whatever chosenIdentity holds at that moment.
		if (keyManager != null) {
			try {
				keyManager.getAncillaryData(result, this.chosenIdentity, this.isPrivateIdentity);
			} catch (KeyRingException e) {
				Utils.e(TAG, e.getMessage(), e);
				Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The locator's lifecycle follows the activity's, so it can start or stop its own work
		// with the screen.
		bdl.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		bdl.onPause();
	}

	/** Delete the temporary files that were saved as mail attachments, and
	 * release the receiver and the services
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		bdl.onDestroy();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

		// Removes every mail attachment written during this activity's life. The boolean returned
		// by delete is ignored.
		for (File f : tempFiles) {
			Utils.d(TAG, "Deleting: " + f.getAbsolutePath());
			f.delete();
		}

		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered. That happens when KeyManager never connected.
		try {
			unregisterReceiver(resultReceiver);
		} catch (IllegalArgumentException e) {
			Utils.w(TAG, "Receiver was not registered");
		}

		try {
			if (passwordCacheConn != null) {
				// Each unbind sits in its own try, so a failure unbinding one service does not
				// skip the other.
				unbindService(passwordCacheConn);
			}
		} catch (Exception e) {
			Utils.w(TAG, "Unable to unbind from PasswordCache service: " + e.getMessage());
		}

		try {
			if (keyManagerConn != null) {
				unbindService(keyManagerConn);
			}
		} catch (Exception e) {
			Utils.w(TAG, "Unable to unbind from KeyManager service: " + e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		Utils.v(TAG, "onActivityResult()");

		switch(requestCode) {

		case ENABLE_BLUETOOTH:
			handleEnableBluetoothResult(resultCode);
			break;

		case CHOOSE_FILE:
			// The chooser can return with no intent, for example when cancelled. Nothing is
			// exported then.
			if (i == null) {
				Utils.d(TAG, "No result");
				break;
			}
			Uri data = i.getData();
			if (data != null) {
				// Only file: URIs are accepted, because the export takes a filesystem path from
				// getPath().
				if (data.toString().startsWith("file:")) {
					String chosenFile = data.getPath();
					exportCertificateToFile(chosenFile);
				}
				else {
					Utils.doToast(this, R.string.inappropriate_file_type, Toast.LENGTH_SHORT);
				}
			}
			else {
				Utils.d(TAG, "Nothing selected");
			}
			break;

		case CHOOSE_PRIVATE_IDENTITY:
			try {
				// After a cancel the intent can be null, and the resulting NullPointerException is
				// caught as "nothing chosen". finish() runs either way, because this request is
				// made only after my own key was revoked.
				ContentValues identity = i.getParcelableExtra("chosen.identity");
				handleChoosePrivateIdentityResult(resultCode, identity);
			} catch (NullPointerException e) {
				Utils.d(TAG, "No identity was chosen");
			}
			finish();
			break;

		case CHOOSE_KEY_EXPIRATION:
			try {
				String keyId = i.getStringExtra("keyid");
				// A missing "exp.date" reads as 0, which the expiration code treats as "never
				// expires". A null intent again falls into the NullPointerException catch.
				long expiration = i.getLongExtra("exp.date", 0);
				String password = i.getStringExtra("password");
				handleChooseKeyExpirationResult(resultCode, keyId, expiration, password);
			} catch (NullPointerException e) {
				Utils.d(TAG, "No key expiration was chosen");
			}
			break;

		case CHOOSE_USERID:
			if (i == null) {
				Utils.d(TAG, "No result");
				break;
			}
			// The picked user id row is kept in the field because the password dialog listener and
			// handleChangePrimaryUserIdResult read it later.
			chosenPrimaryUserId = (ContentValues) i.getParcelableExtra("chosen.userid");
			String userId = chosenPrimaryUserId.getAsString("userid");
			// A row that is already primary, or revoked, is ignored without a message. Only
			// another live user id leads on to the password dialog.
			if (chosenPrimaryUserId.getAsInteger("isprimary") == 1) {
				Utils.d(TAG, "UserId: " + userId + " is already the primary user id; ignoring");
			} else if (chosenPrimaryUserId.getAsInteger("revoked") == 1) {
				Utils.d(TAG, "UserId: " + userId + " has been revoked; ignoring");
			} else {
				showDialog(DIALOG_ENTER_PASSWORD_CHANGE_PRIMARY_USERID);
			}
			break; 

		default:
			Utils.w(TAG, "Unknown requestcode: " + requestCode);
			super.onActivityResult(requestCode, resultCode, i);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Utils.v(TAG, "onCreateDialog()");

		// Returns null for an id not listed below. DIALOG_CHOOSE_DEVICE is shown by the locator's
		// showDeviceDialog call, but it is built here.
		Dialog dialog = null;
		switch (dialogId) {

		case DIALOG_DELETE_KEYRING:
			dialog = createDialogDeleteKeyRing();
			break;

		case DIALOG_ADD_USERID:
			dialog = createDialogAddUserId();
			break;

		case DIALOG_CHANGE_PASSWORD:
			dialog = createDialogChangePassword();
			break;

		case DIALOG_CHOOSE_DEVICE:
			dialog = createDialogChooseDevice();
			break;

		case DIALOG_EDIT_PROPERTIES:
			dialog = createEditPropertiesDialog();
			break;

		case DIALOG_ENTER_PASSWORD_CERTIFY_CONTACT:
		case DIALOG_ENTER_PASSWORD_REVOKE_CONTACT:
		case DIALOG_ENTER_PASSWORD_REVOKE_SUBKEY:
		case DIALOG_ENTER_PASSWORD_REVOKE_CERTIFICATION:
		case DIALOG_ENTER_PASSWORD_ADD_SUBKEY:
		case DIALOG_ENTER_PASSWORD_CHANGE_PRIMARY_USERID:
			// One builder serves all six password dialogs. The dialog id becomes the "reason" that
			// chooses the layout and the operation run on OK.
			dialog = createEnterPasswordDialog(dialogId);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog, Bundle bundle) {
		Utils.v(TAG, "onPrepareDialog()");
		// The platform creates each dialog once and reuses it. Everything that depends on current
		// state or earlier input is therefore reset here rather than in the create methods.
		super.onPrepareDialog(dialogId, dialog, bundle);

		switch(dialogId) {

		case DIALOG_ADD_USERID:
			prepareAddUserIdDialog(dialog);
			break;

		case DIALOG_CHANGE_PASSWORD:
			prepareChangePasswordDialog(dialog);
			break;

		case DIALOG_EDIT_PROPERTIES:
			prepareEditPropertiesDialog(dialog);
			break;

		// The confirmation text is formatted again on each showing, because the shown key can
		// change through onNewIntent after the dialog was first created.
		case DIALOG_DELETE_KEYRING:
			((TextView) dialog.findViewById(R.id.delete_confirm)).setText(String.format(
					getResources().getString(R.string.delete_are_you_sure), chosenIdentity.getAsString("identity")));
			break;

		case DIALOG_ENTER_PASSWORD_CERTIFY_CONTACT:
		case DIALOG_ENTER_PASSWORD_REVOKE_CONTACT:
		case DIALOG_ENTER_PASSWORD_REVOKE_SUBKEY:
		case DIALOG_ENTER_PASSWORD_CHANGE_PRIMARY_USERID:
		case DIALOG_ENTER_PASSWORD_REVOKE_CERTIFICATION:
		case DIALOG_ENTER_PASSWORD_ADD_SUBKEY:
			prepareEnterPasswordDialog(dialog);
			break;
		}
	}

	private void setup(Intent i) {
		Utils.v(TAG, "setup()");

		/** Convenience */
		long now = System.currentTimeMillis();

		// My identity is re-read on each setup, since another screen may have chosen a different
		// own key in the meantime.
		myIdentity = Utils.getMyIdentity();
		chosenIdentity = i.getParcelableExtra("chosen.identity");
		chosenUserId = i.getStringExtra("chosen.userid");

		// Without a chosen identity nothing can be shown, so the activity finishes. The rest of
		// setup is skipped.
		if (chosenIdentity == null) {
			Utils.w(TAG, "New intent received, but no chosen identity!");
			finish();
			return;
		}

		// chosenActive starts from the revoked flag. Further down, an expiration date already in
		// the past clears it as well.
		if (chosenIdentity.getAsInteger("revoked") == 1) {
			chosenActive = false;
		} else {
			chosenActive = true;
		}

		/** Is this one of our private identities? */
		if (chosenIdentity.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
			Utils.i(TAG, "This is a secret key ring");
			isPrivateIdentity = true;
		} else {
			isPrivateIdentity = false;
		}

		/** Determine if this is me and I am to be considered active */
		if (myIdentity != null) {
			long iExpire = myIdentity.getAsLong("expires");
			// Example: with now at 1,700,000,000,000 ms, an expiration of 0 or of
			// 1,800,000,000,000 makes me active, while 1,600,000,000,000 does not. A revoked key
			// is never active.
			if (myIdentity.getAsInteger("revoked") != 1) {
				/**
				 * Only a non revoked, non expired key of mine counts as active.
				 * A key that never expires shows an expiration of zero
				 */
				if (iExpire <= 0 || iExpire >= now) {
					amActive = true;
				}
			}
			/** This is me? */
			if (myIdentity.getAsString("identity").equals(chosenIdentity.getAsString("identity"))) {
				amViewingMyself = true;
			}
			else {
				/** If not me, have I certified this contact? */
				amViewingMyself = false;
				// Called for its side effect. It sets the isCertifiedByMe field that
				// setEnabledCertifyRevokeMenuItems reads, and the returned value is not used here.
				isCertifiedByMe();
			}
		} else {
			amViewingMyself = false;
		}

		identityTextView.setText(chosenIdentity.getAsString("identity"));
		// The stored bit strength is shown with " bit" appended, for example "2048 bit".
		masterBitStrengthTextView.setText(chosenIdentity.getAsString("bitStrength") + " bit");
		masterAlgorithmTextView.setText(CryptoUtils.getKeyAlgorithmString(chosenIdentity.getAsInteger("algorithm")));
		// The three capability flags are 1 or 0. getUseString joins the names of the set ones into
		// one label.
		masterUseTextView.setText(getUseString(chosenIdentity.getAsInteger("canCertify"),
				chosenIdentity.getAsInteger("canEncrypt"),
				chosenIdentity.getAsInteger("canSign")));

		// Only keys with a stored curve show the curve line. Otherwise the view is removed from
		// layout.
		String curve = chosenIdentity.getAsString("eccurve");
		if (curve != null) {
			masterEcCurveTextView.setText(curve);
		} else {
			masterEcCurveTextView.setVisibility(View.GONE);
		}

		/** If the displayed identity differs from the chosen user id, display
		 * the user id separately
		 */
		if (! chosenIdentity.getAsString("identity").equals(chosenUserId)) {
			masterPrimaryUserIdTextView.setVisibility(View.VISIBLE);
			masterPrimaryUserIdTextView.setText(chosenUserId);
		} else {
			masterPrimaryUserIdTextView.setVisibility(View.GONE);
		}

		// The stored creation value is used as milliseconds by Date and shown as a long date in
		// the default locale.
		long created = chosenIdentity.getAsLong("created");
		Date d = new Date(created);
		masterCreatedTextView.setText(getResources().getString(R.string.created)
				+ ": " + DateFormat.getDateInstance(DateFormat.LONG).format(d));

		long expires = chosenIdentity.getAsLong("expires");
		/** Display the expiration date anyway, even if gone by */
		if (expires != 0) {
			Date expiresDate = new Date(expires);
			masterExpiresTextView.setText(getResources().getString(R.string.expires)
					+ ": " + DateFormat.getDateInstance(DateFormat.LONG).format(expiresDate));
			if (expires < now) {
				chosenActive = false;
			}
		} else {
			masterExpiresTextView.setText(getResources().getString(R.string.expires)
					+ ": " + getResources().getString(R.string.never));
		}

		String fingerprint = chosenIdentity.getAsString("fingerprint");
		if (fingerprint == null) {
			// When no fingerprint is stored, the upper-cased key id is shown in the fingerprint
			// field instead.
			fingerprint = chosenIdentity.getAsString("keyid").toUpperCase();
		}
		masterFingerprintTextView.setText(fingerprint);

		int trustLevel = chosenIdentity.getAsInteger("trustLevel");
		int validity = chosenIdentity.getAsInteger("validity");
		int revoked = chosenIdentity.getAsInteger("revoked");

		boolean isRevoked = false;
		if (revoked == 1) {
			isRevoked = true;
			masterRevokedTextView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the label's space in the layout, so the header does not shift when a
			// key is later marked revoked.
			masterRevokedTextView.setVisibility(View.INVISIBLE);
		}

		boolean isExpired = false;
		if (expires != 0 && expires < now) {
			isExpired = true;
		}

		/** Revoked or expired keys are shown greyed out */
		if (isRevoked || isExpired) {
			identityTextView.setTextColor(getResources().getColor(R.color.LightGrey));
			masterAlgorithmTextView.setTextColor(getResources().getColor(R.color.LightGrey));
			masterBitStrengthTextView.setTextColor(getResources().getColor(R.color.LightGrey));
			masterCreatedTextView.setTextColor(getResources().getColor(R.color.LightGrey));
			masterExpiresTextView.setTextColor(getResources().getColor(R.color.LightGrey));
			masterFingerprintTextView.setTextColor(getResources().getColor(R.color.LightGrey));
			masterUseTextView.setTextColor(getResources().getColor(R.color.LightGrey));
			masterEcCurveTextView.setTextColor(getResources().getColor(R.color.LightGrey));
			masterPrimaryUserIdTextView.setTextColor(getResources().getColor(R.color.LightGrey));
			// The expiration date of a revoked or expired key cannot be clicked, so its expiration
			// cannot be changed from here.
			masterExpiresTextView.setOnClickListener(null);
		} else {
			/** Let me change the expiration date of my own key */
			if (amViewingMyself) {
				// Tapping my own key's expiration opens ChangeExpirationActivity with the key id
				// and current expiration. Its answer returns under CHOOSE_KEY_EXPIRATION.
				masterExpiresTextView.setOnClickListener(new ChangeExpirationOnClickListener(
						chosenIdentity.getAsString("keyid"),
						expires));
			} else {
				masterExpiresTextView.setOnClickListener(null);
			}
			identityTextView.setTextColor(getResources().getColor(R.color.Golden));
			masterAlgorithmTextView.setTextColor(getResources().getColor(R.color.Golden));
			masterBitStrengthTextView.setTextColor(getResources().getColor(R.color.Golden));
			masterCreatedTextView.setTextColor(getResources().getColor(R.color.Golden));
			masterExpiresTextView.setTextColor(getResources().getColor(R.color.Golden));
			masterFingerprintTextView.setTextColor(getResources().getColor(R.color.Golden));
			masterUseTextView.setTextColor(getResources().getColor(R.color.Golden));
			masterEcCurveTextView.setTextColor(getResources().getColor(R.color.Golden));
			masterPrimaryUserIdTextView.setTextColor(getResources().getColor(R.color.Golden));			
		}

		// Utils.setIcons decorates the identity view according to expiration, revocation, trust
		// and validity. The trust part depends on the show-trust preference.
		boolean showTrust = (Boolean) getFromPreferences("pref.show.trust");
		Utils.setIcons(this, identityTextView, expires, isRevoked, trustLevel, validity, false, showTrust);
	}

	private void setHeaderOnClickListeners() {
		Utils.v(TAG, "setHeaderOnClickListeners()");

		// Each header toggles its list. Expanding inflates one view per backing element and
		// inserts it at the same index, so child i always shows element i; collapsing removes
		// every child.
		subkeysHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (subkeysHidden) {

					subkeysHidden = false;

					// The views are built from the list's size at tap time, so rows added or
					// removed while the list was collapsed appear on the next expand.
					int size = subkeys.size();
					for (int i = 0; i < size; i++) {
						subkeysView.addView(getSubkeyView(i), i);
					}

				} else {

					subkeysHidden = true;
					subkeysView.removeAllViews();

				}

				subkeysView.invalidate();

			}

		});

		// Same toggle for secondary user ids. A revoked user id is drawn in red by getUserIdView.
		secondaryUserIdsHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (userIdsHidden) {

					userIdsHidden = false;

					int size = secondaryUserIds.size();
					for (int i = 0; i < size; i++) {
						secondaryUserIdsView.addView(getUserIdView(i), i);
					}

				} else {

					userIdsHidden = true;
					secondaryUserIdsView.removeAllViews();

				}

				secondaryUserIdsView.invalidate();
			}
		});

		// Same toggle for certifications of this key. Each row opens the certifier's key when
		// tapped.
		certificationsOfHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (certificationsOfHidden) {

					certificationsOfHidden = false;

					int size = certificationsOf.size();
					for (int i = 0; i < size; i++) {
						certificationsOfView.addView(getCertificationsOfView(i), i);
					}

				} else {

					certificationsOfHidden = true;
					certificationsOfView.removeAllViews();

				}

				certificationsOfView.invalidate();
			}
		});

		// Same toggle for certifications this key made. Each row carries its own revoke button,
		// whose listener finds the row again by index through getChildAt.
		certificationsForHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (certificationsForHidden) {

					certificationsForHidden = false;

					int size = certificationsFor.size();
					for (int i = 0; i < size; i++) {
						certificationsForView.addView(getCertificationsForView(i), i);
					}

				} else {

					certificationsForHidden = true;
					certificationsForView.removeAllViews();

				}

				certificationsForView.invalidate();
			}
		});

	}

	/**
	 * Synchronized together with onCreateOptionsMenu, because this is also called from the
	 * KeyManager connection callback. It needs both the stored menu and a bound KeyManager.
	 */
	private synchronized void setEnabledCertifyRevokeMenuItems() {
		Utils.v(TAG, "setEnabledCertifyRevokeMenuItems()");
		Utils.v(TAG, "amActive: " + amActive + ", amViewingMyself: " 
				+ amViewingMyself + ", isCertifiedByMe: " + isCertifiedByMe
				+ ", chosenActive: " + chosenActive);

		if (options == null) {
			/** We haven't called onCreateOptionsMenu yet */
			return;
		}

		/** Without the key manager none of these operations can be performed */
		if (keyManager == null) {
			return;
		}

		// Export is possible for any key once KeyManager is bound. The Bluetooth item is then
		// disabled again below when the device has no adapter.
		options.findItem(R.id.menu_export).getSubMenu().setGroupEnabled(R.id.submenu_export, true);

		MenuItem item = options.findItem(R.id.menu_export_bluetooth);
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba == null) {
			Utils.d(TAG, "Bluetooth not supported on this device");
			item.setEnabled(false);
		} else {
			item.setEnabled(true);
		}

		/** Of course, we can always remove our keys even if revoked */
		options.findItem(R.id.menu_delete).setEnabled(true);

		// Without an own identity, manage, revoke and certify stay disabled, as
		// onCreateOptionsMenu left them.
		if (myIdentity != null) {

			/** This is my own key: managing and revoking it requires it to be active */

			if (amViewingMyself) {

				if (amActive) {
					options.findItem(R.id.menu_manage).getSubMenu().setGroupEnabled(R.id.submenu_manage, true);
					options.findItem(R.id.menu_revoke).setEnabled(true);
				} else {
					options.findItem(R.id.menu_manage).getSubMenu().setGroupEnabled(R.id.submenu_manage, false);
					options.findItem(R.id.menu_revoke).setEnabled(false);
				}

			} else {

				/** Certifying requires an active key of mine, an active chosen key
				 * with a user id, and no earlier certification by me
				 */
				item = options.findItem(R.id.menu_certify);
				if ( ! isCertifiedByMe &&
						amActive && 
						chosenActive &&
						! chosenUserId.startsWith("No User") ) {
					item.setEnabled(true);
				} else {
					item.setEnabled(false);
				}

			}
		}

	}

	private void exportCertificateByMail() {
		Utils.v(TAG, "exportCertificateByMail()");

		// Asks KeyManager for the armored certificate. The GET_ARMORED_CERTIFICATE_MAIL reply
		// carries a file name, which handleExportCertificateByMailResult attaches to a mail.
		Intent result = new Intent();
		result.setAction("com.velralor.keyring.GET_ARMORED_CERTIFICATE_MAIL");
		try {
			keyManager.getArmoredCertificate(result,
					chosenIdentity.getAsString("identity"),
					chosenIdentity.getAsString("keyid"),
					isPrivateIdentity, false);
		} catch (KeyRingException e) {
			Utils.e(TAG, e.getMessage(), e);
			Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
		}
	}

	private void exportCertificateByBluetooth() {
		Utils.v(TAG, "importCertificateFromBluetooth()");
		// Only opens the device list. The export starts when a device is tapped in the dialog
		// built by createDialogChooseDevice.
		bdl.showDeviceDialog(DIALOG_CHOOSE_DEVICE);
	}

	private void exportCertificateToFile(String chosenFile) {
		Utils.v(TAG, "exportCertificateToFile()");
		// The armored-output preference decides the file format. includeSecretKeys reflects which
		// export-to-file item was chosen.
		boolean armored = (Boolean) getFromPreferences("pref.armored.output");
		Intent result = new Intent();
		result.setAction("com.velralor.keyring.EXPORT_CERTIFICATE_TO_FILE");
		try {
			keyManager.exportCertificateToFile(result,
					chosenIdentity.getAsString("identity"),
					chosenIdentity.getAsString("keyid"),
					chosenFile,
					isPrivateIdentity,
					includeSecretKeys,
					armored);
		} catch (KeyRingException e) {
			Utils.e(TAG, e.getMessage(), e);
			Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
		}
	}

	private void exportCertificateToKeyserver() {
		Utils.v(TAG, "exportCertificateToKeyserver()");

		// Same request as the mail export but under a different action, so its reply opens
		// KeyserverActivity instead of a mail chooser.
		Intent result = new Intent();
		result.setAction("com.velralor.keyring.GET_ARMORED_CERTIFICATE_KEYSERVER");
		try {
			keyManager.getArmoredCertificate(result,
					chosenIdentity.getAsString("identity"), 
					chosenIdentity.getAsString("keyid"),
					isPrivateIdentity, false);
		} catch (KeyRingException e) {
			Utils.e(TAG, e.getMessage(), e);
			Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
		}
	}

	private void deleteKeyRing(String identity, String keyId) {
		Utils.v(TAG, "deleteKeyRing()");
		// Both trust thresholds are read from preferences and passed along. The DELETE_KEYRING
		// reply is handled by handleDeleteKeyRingResult.
		int marginalThreshhold = (Integer) getFromPreferences("pref.trust.marginal.threshhold");
		int completeThreshhold = (Integer) getFromPreferences("pref.trust.complete.threshhold");
		Intent result = new Intent();
		result.setAction("com.velralor.keyring.DELETE_KEYRING");
		try {
			keyManager.deleteKeyRing(result,
					identity,
					keyId,
					isPrivateIdentity,
					marginalThreshhold,
					completeThreshhold);
		} catch (KeyRingException e) {
			Utils.e(TAG, e.getMessage(), e);
			Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
		}
	}

	private boolean isCertifiedByMe() {
		Utils.v(TAG, "isCertifiedByMe()");

		// Reset first, so that with no own identity, or with no matching row, a true value left
		// over from a previous key does not remain.
		isCertifiedByMe = false;

		if (myIdentity == null) {
			Utils.d(TAG, "No personal identity available, so I can't certify anything");
		} else {

			String[] projection = new String[] {
					"certifiedKeyId"
			};

			// The URI has the form .../keys/<my key id>/<chosen key id>. Any returned row counts
			// as my certification of the shown key.
			Uri.Builder builder = KeyRingProvider.Certifications.CONTENT_URI.buildUpon();
			builder.appendEncodedPath("keys");
			builder.appendEncodedPath(myIdentity.getAsString("keyid"));
			builder.appendEncodedPath(chosenIdentity.getAsString("keyid"));
			Uri uri = builder.build();

			Utils.d(TAG, "Querying with URI: " + uri.toString());

			/** Any row returned means I have certified this key */
			Cursor c = null;
			try {
				c = getContentResolver().query(uri, projection, null, null, null);
				if (c != null && c.moveToFirst()) {
					Utils.d(TAG, "I have certified this identity");
					isCertifiedByMe = true;
				}
			} finally {
				// The cursor is closed in finally, so it is released even if reading it throws.
				if (c != null) { c.close(); }
			}

		}

		return isCertifiedByMe;
	}

	private void handleCertifyContactResult(int resultCode, ContentValues newCertification) {
		Utils.v(TAG, "handleCertifyContactResult()");

		// The certify item is enabled first and disabled again only on success. A failed
		// certification therefore leaves it available for another try.
		MenuItem item = options.findItem(R.id.menu_certify);
		item.setEnabled(true);

		if (resultCode == R.string.contact_certified_successfully) {

			isCertifiedByMe = true;
			item.setEnabled(false);

			int trustLevel = chosenIdentity.getAsInteger("trustLevel");
			long expires = chosenIdentity.getAsLong("expires");
			int validity = chosenIdentity.getAsInteger("validity");
			boolean showTrust = (Boolean) getFromPreferences("pref.show.trust");
			// The icons are redrawn with revoked passed as false, because certify is enabled only
			// for an active shown key.
			Utils.setIcons(this, identityTextView, expires, false, trustLevel, validity, false, showTrust);

			// The new certification is appended. If the list is expanded, its view is inserted at
			// the same index so child order keeps matching the list.
			certificationsOf.add(newCertification);

			if (! certificationsOfHidden) {

				int pos = certificationsOf.indexOf(newCertification);
				View v = getCertificationsOfView(pos);
				certificationsOfView.addView(v, pos);
				certificationsOfView.invalidate();

			}

		}

		else {
			Utils.i(TAG, "Result code does not indicate success: " + resultCode);
		}

		Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);

	}

	private void handleRevokeCertificationResult(int resultCode, String certifiedKeyId) {
		Utils.v(TAG, "handleRevokeCertificationResult()");

		View listItemView = null;
		ContentValues certification = null;

		/** Retrieve the certificationsFor ContentValues for this certification */
		Iterator<ContentValues> iter = certificationsFor.iterator();
		int size = certificationsFor.size();
		for (int i = 0; i < size; i++) {
			ContentValues aCertification = iter.next();
			if (aCertification.getAsString("certifiedKeyId").equals(certifiedKeyId)) {
				listItemView = certificationsForView.getChildAt(i);
				certification = aCertification;
			}
		}

		// A result for a certification no longer in the list is logged and dropped without a
		// toast.
		if (certification == null) {
			Utils.w(TAG, "I couldn't find list view displaying certification for: " + certifiedKeyId);
			return;
		}

		if (resultCode == R.string.certification_revoked_successfully) {

			boolean showHidden = (Boolean) getFromPreferences("pref.show.hidden");

			/** Collapse the list so it is rebuilt when shown again */
			certificationsForHidden = true;
			// The list is collapsed rather than edited in place, so the next expand rebuilds every
			// row with indexes and tags that match the changed list.
			certificationsForView.removeAllViews();
			certificationsForView.invalidate();

			/** Either mark this as revoked or remove it now from the list of things this
			 * user has certified */
			if (showHidden) {
				// The revoked flag is stored as the string "1". getAsInteger converts it when the
				// row is drawn in red.
				certification.put("revoked", Integer.toString(1));
			} else {
				certificationsFor.remove(certification);
			}

		} else {
			// On failure the revoke button, hidden when the password dialog's OK was tapped, is
			// shown again so the user can retry.
			Button b = (Button) listItemView.findViewById(R.id.certification_revoke);
			b.setVisibility(View.VISIBLE);
		}

		Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);

	}

	private void handleAddSubkeyResult(int resultCode, ContentValues subkey) {
		Utils.v(TAG, "handleAddSubkeyResult()");

		// The manage group was disabled when the add-subkey request was sent, and is enabled again
		// whatever the result.
		options.setGroupEnabled(R.id.menu_manage, true);

		if (resultCode == R.string.subkey_added_successfully) {
			// The new subkey is converted to a display row and the list collapsed, so the next
			// expand includes it at the end.
			subkeys.add(getAdapterDataForSubkey(subkey));
			subkeysHidden = true;
			subkeysView.removeAllViews();
			subkeysView.invalidate();
		}

		Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);

	}

	private void handleRevokeSubkeyResult(int resultCode, String keyId) {
		Utils.v(TAG, "handleRevokeSubkeyResult()");

		View listItemView = null;
		Map<String, String> subkey = null;

		Iterator<Map<String, String>> iter = subkeys.iterator();
		int size = subkeys.size();
		for (int i = 0; i < size; i++) {
			Map<String, String> key = iter.next();
			// Row key ids are stored upper-case, so the broadcast key id is upper-cased before
			// comparing. The loop stops at the first match.
			if (key.get("keyid").equals(keyId.toUpperCase())) {
				listItemView = subkeysView.getChildAt(i);
				subkey = key;
				break;
			}
		}

		if (subkey == null) {
			Utils.w(TAG, "I couldn't find list view displaying subkey: " + keyId);
			return;
		}

		if (resultCode == R.string.subkey_revoked_successfully) {

			boolean showHidden = (Boolean) getFromPreferences("pref.show.hidden");

			/** Collapse the list so it is rebuilt when shown again */
			subkeysHidden = true;
			// Collapsing before removing or marking the row keeps view indexes from going out of
			// step with the list.
			subkeysView.removeAllViews();
			subkeysView.invalidate();

			/** Either mark this subkey as revoked or remove it from the list */
			if (showHidden) {
				subkey.put("revoked", Integer.toString(1));
			} else {
				subkeys.remove(subkey);
			}

		} else {
			// On failure the revoke button hidden by the password dialog listener is shown again.
			Button b = (Button) listItemView.findViewById(R.id.subkey_revoke);
			b.setVisibility(View.VISIBLE);
		}

		Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);

	}

	private void handleRevokeContactResult(int resultCode, boolean isCompromised) {
		Utils.v(TAG, "handleRevokeContactResult()");

		// The revoke item is enabled first and disabled again on success, so a failed revocation
		// can be retried.
		MenuItem item = options.findItem(R.id.menu_revoke);
		item.setEnabled(true);

		if (resultCode == R.string.contact_revoked_successfully) {

			// After revocation my key is no longer active, so the manage items and revoke are
			// disabled, and the header is greyed just as setup would grey it.
			amActive = false;
			item.setEnabled(false);
			options.findItem(R.id.menu_manage).getSubMenu().setGroupEnabled(R.id.submenu_manage, false);

			/** Show this key as revoked */
			masterRevokedTextView.setVisibility(View.VISIBLE);
			int grey = getResources().getColor(R.color.LightGrey);
			identityTextView.setTextColor(grey);
			masterAlgorithmTextView.setTextColor(grey);
			masterBitStrengthTextView.setTextColor(grey);
			masterPrimaryUserIdTextView.setTextColor(grey);
			masterCreatedTextView.setTextColor(grey);
			masterExpiresTextView.setTextColor(grey);
			masterFingerprintTextView.setTextColor(grey);
			masterUseTextView.setTextColor(grey);
			masterEcCurveTextView.setTextColor(grey);

			// The cached identity is marked revoked, so later icon updates, such as one after a
			// show-trust change, draw it as revoked.
			chosenIdentity.put("revoked", 1);

			boolean showHidden = (Boolean) getFromPreferences("pref.show.hidden");

			/** A compromised key also loses its subkeys and certifications */
			if (isCompromised) {

				// Both lists are collapsed before their contents are changed, so any rows they
				// show are rebuilt from the updated data.
				subkeysHidden = true;
				subkeysView.removeAllViews();
				subkeysView.invalidate();

				certificationsForHidden = true;
				certificationsForView.removeAllViews();
				certificationsForView.invalidate();

				if (showHidden) {
					for (Map<String, String> subkey : subkeys) {
						subkey.put("revoked", Integer.toString(1));
					}
					for (ContentValues certification : certificationsFor) {
						// Unlike the subkey rows, which hold strings, certifications are
						// ContentValues, so the integer 1 is stored here.
						certification.put("revoked", 1);
					}
				} else {
					subkeys.clear();
					certificationsFor.clear();
				}

			}

			/** If revoked keys are hidden, let the user choose another private identity */
			if (! showHidden) {
				Intent i = new Intent(Intent.ACTION_PICK);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
				builder.appendEncodedPath("private");
				builder.appendEncodedPath("master");
				Uri uri = builder.build();
				i.setData(uri);
				// The picker result returns as CHOOSE_PRIVATE_IDENTITY. onActivityResult then
				// stores any new choice and finishes this activity. The success toast is shown
				// only when show-hidden is on.
				startActivityForResult(i, CHOOSE_PRIVATE_IDENTITY);
			} else {
				Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);
			}

		}

		else {
			Utils.i(TAG, "Result code does not indicate success: " + resultCode);
			Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);
		}

	}

	private void handleEditPropertiesResult(int newTrust, String newIdentity) {
		Utils.v(TAG, "handleEditPropertiesResult()");

		// newIdentity is null when only the trust changed. The identity texts are then left as
		// they are.
		if (newIdentity != null) {
			if (amViewingMyself) {
				// When the edited key is my own, the stored own identity is updated too, so other
				// screens reading Utils.getMyIdentity see the new text.
				myIdentity.put("identity", newIdentity);
				Utils.setMyIdentity(myIdentity);
			}

			chosenIdentity.put("identity", newIdentity);

			identityTextView.setText(newIdentity);

			/** If the displayed identity differs from the chosen user id, display
			 * the user id separately
			 */
			if (! newIdentity.equals(chosenUserId)) {
				masterPrimaryUserIdTextView.setVisibility(View.VISIBLE);
				masterPrimaryUserIdTextView.setText(chosenUserId);
			} else {
				masterPrimaryUserIdTextView.setVisibility(View.GONE);
			}

		}

		/** Update the presence and trust icons */
		long expires = chosenIdentity.getAsLong("expires");
		int validity = chosenIdentity.getAsInteger("validity");
		int revoked = chosenIdentity.getAsInteger("revoked");
		boolean isRevoked = false;
		if (revoked == 1) { isRevoked = true; }
		boolean showTrust = (Boolean) getFromPreferences("pref.show.trust");
		// newTrust comes from the broadcast, which falls back to the current trust level when the
		// extra is missing.
		Utils.setIcons(this, identityTextView, expires, isRevoked, newTrust, validity, false, showTrust);

	}

	private void handleExportCertificateToFileResult(int resultCode, String publicFileName) {
		Utils.v(TAG, "handleExportCertificateToFileResult()");

		if (resultCode == R.string.certificate_exported_successfully) {
			// On success the toast shows the message followed by ": " and the file name the key
			// manager reports.
			StringBuilder msg = new StringBuilder(getResources().getString(R.string.certificate_exported_successfully));
			msg.append(": ");
			msg.append(publicFileName);
			Utils.doToast(ViewKeysActivity.this, msg.toString(), Toast.LENGTH_LONG);
		}

		else {
			Utils.i(TAG, "Result code does not indicate success: " + resultCode);
			Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);
		}

	}

	private void handleEnableBluetoothResult(int resultCode) {
		Utils.v(TAG, "handleEnableBluetoothResult()");
		// The discoverable request returns RESULT_CANCELED when the user declines and another code
		// when the user accepts. Any other code continues with the device dialog.
		if (resultCode == Activity.RESULT_CANCELED) {
			Utils.d(TAG, "Bluetooth has not been enabled");
		}

		else {
			Utils.d(TAG, "Bluetooth has been enabled");
			exportCertificateByBluetooth();
		}
	}

	private void handleExportCertificateByBluetoothResult(int resultCode) {
		Utils.v(TAG, "handleExportCertificateByBluetoothResult()");
		Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);
		// The device dialog disabled the menu before sending, so the items are enabled again here
		// whatever the result.
		setEnabledCertifyRevokeMenuItems();
	}

	private void handleExportCertificateByMailResult(int resultCode, String fileName) {
		Utils.v(TAG, "handleExportCertificateByMailResult()");

		// A null file name means no certificate was produced. Nothing is shown in that case, not
		// even a toast.
		if (fileName != null) {

			File temp = new File(fileName);

			/** The file will be deleted when this Activity ends */
			tempFiles.add(temp);

			String subject = getResources().getString(R.string.certificate_for) 
			+ ": "
			+ chosenIdentity.getAsString("identity");

			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("application/pgp-keys");
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.here_is_certificate));
			// The certificate file is attached by its file URI, under the type
			// "application/pgp-keys". The chooser lets the user pick the sending app.
			email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp));

			startActivity(Intent.createChooser(email, getResources().getString(R.string.choose_email_client)));
		}

	}

	private void handleExportCertificateToKeyserverResult(int resultCode, String fileName) {
		Utils.v(TAG, "handleExportCertificateToKeyserverResult()");

		if (fileName != null) {
			Intent i = new Intent(this, KeyserverActivity.class);
			// REORDER_TO_FRONT brings an existing KeyserverActivity forward instead of stacking a
			// new one. The file to upload is passed under "cert.pub.export".
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("cert.pub.export", fileName);
			startActivity(i);
		}

	}

	private void handleChoosePrivateIdentityResult(int resultCode, ContentValues identity) {
		Utils.v(TAG, "handleChoosePrivateIdentityResult()");

		if (resultCode == Activity.RESULT_OK) {
			Utils.d(TAG, "Chosen identity: " + identity.getAsString("identity"));
			ContentValues iWas = Utils.getMyIdentity();
			// IDENTITY_CHANGED is broadcast only when there was no own identity before or its
			// identity text differs from the chosen one.
			if (iWas == null || ! iWas.getAsString("identity").equals(identity.getAsString("identity"))) {
				Utils.setMyIdentity(identity);
				Intent i = new Intent();
				i.setAction("com.velralor.keyring.IDENTITY_CHANGED");
				sendBroadcast(i);
			}
		}

		else {
			Utils.i(TAG, "Operation to choose a private identity was not successful");
		}

	}

	private synchronized void handleAncillaryData(AncillaryData data) {
		Utils.v(TAG, "handleAncillaryData()");

		// When ensureDbV4Data returns false, the header is rebuilt from the current intent before
		// the lists are replaced.
		if (! keyManager.ensureDbV4Data(chosenIdentity, isPrivateIdentity)) {
			/** Reload the key details from the intent */
			setup(getIntent());
		}

		// Each section is collapsed and its backing list replaced. The new rows are drawn only
		// when the user expands a header.
		userIdsHidden = true;
		secondaryUserIdsView.removeAllViews();
		secondaryUserIdsView.invalidate();
		secondaryUserIds.clear();
		for (ContentValues values : data.getSecondaryUserIds()) {
			secondaryUserIds.add(values);
		}

		subkeysHidden = true;
		subkeysView.removeAllViews();
		subkeysView.invalidate();
		subkeys.clear();
		// The subkeys field is replaced with a new list rather than refilled. The clear above only
		// empties the old list.
		subkeys = getAdapterDataForSubkeys(data.getSubkeys());

		certificationsOfHidden = true;
		certificationsOfView.removeAllViews();
		certificationsOfView.invalidate();
		certificationsOf.clear();
		for (ContentValues values : data.getCertificationsOf()) {
			certificationsOf.add(values);
		}

		certificationsForHidden = true;
		certificationsForView.removeAllViews();
		certificationsForView.invalidate();
		certificationsFor.clear();
		for (ContentValues values : data.getCertificationsFor()) {
			certificationsFor.add(values);
		}

	}

	private void handleAddUserIdResult(int resultCode, ContentValues userId) {
		Utils.v(TAG, "handleAddUserIdResult()");

		// Re-enables the manage group disabled by AddUserIdDialogListener, whatever the result.
		options.setGroupEnabled(R.id.menu_manage, true);

		if (resultCode == R.string.user_id_added_successfully) {
			secondaryUserIds.add(userId);
			// The new user id's view is inserted at its list index only while the list is
			// expanded. Otherwise it appears on the next expand.
			if (! userIdsHidden) {
				int position = secondaryUserIds.indexOf(userId);
				secondaryUserIdsView.addView(getUserIdView(position), position);
			}
		}

		Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);

	}

	private void handleChangePasswordResult(int resultCode, String keyId, String password) {
		Utils.v(TAG, "handleChangePasswordResult()");

		options.setGroupEnabled(R.id.menu_manage, true);

		// The cache is told the key id and the new password carried by the broadcast, so cached
		// entries can follow the change. It is skipped when the cache service is not bound.
		if (passwordCache != null) {
			passwordCache.onPasswordChanged(keyId, password);
		}

		Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);

	}

	private void handleChangePrimaryUserIdResult(int resultCode, ContentValues oldPrimaryUserIdValues) {
		Utils.v(TAG, "handleChangePrimaryUserIdResult()");

		options.setGroupEnabled(R.id.menu_manage, true);

		if (resultCode == R.string.primary_userid_changed_successfully) {

			// The new primary comes from chosenPrimaryUserId, saved when the user id was picked.
			// It is cleared so a later result cannot reuse it.
			chosenUserId = chosenPrimaryUserId.getAsString("userid");
			chosenPrimaryUserId = null;

			// The primary user id appears either in its own view, when that view is visible, or
			// only through the identity text. The matching view is updated.
			if (masterPrimaryUserIdTextView.getVisibility() == View.VISIBLE) {
				masterPrimaryUserIdTextView.setText(chosenUserId);
			} else {
				identityTextView.setText(chosenIdentity.getAsString("identity"));
			}

			/** The new primary used to be a secondary... */
			for (ContentValues values : secondaryUserIds) {
				if (values.getAsString("userid").equals(chosenUserId)) {
					// Removing inside the for-each is followed at once by break, so the iterator
					// is not advanced after the change.
					secondaryUserIds.remove(values);
					break;
				}
			}

			/** ...and the old primary is now a secondary */
			secondaryUserIds.add(oldPrimaryUserIdValues);
			// The list is collapsed so the next expand draws the removed and added rows at the
			// right indexes.
			userIdsHidden = true;
			secondaryUserIdsView.removeAllViews();
			secondaryUserIdsView.invalidate();

			/** If this is me, update my identity */
			if (Utils.getMyIdentity().getAsString("keyid").equals(chosenIdentity.getAsString("keyid"))) {
				Utils.d(TAG, "My identity has changed");
				Utils.setMyIdentity(chosenIdentity);
				Intent i = new Intent();
				i.setAction("com.velralor.keyring.IDENTITY_CHANGED");
				sendBroadcast(i);
			}
		}

		Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);

	}

	private void handleChooseKeyExpirationResult(int resultCode, String keyId, long expiration, String password) {
		Utils.v(TAG, "handleChooseKeyExpirationResult()");

		long creation = 0;

		if (resultCode == Activity.RESULT_OK) {

			// A key id other than my master key's is treated as a subkey. Its current expiration
			// and creation time are then looked up in the subkey rows.
			if (! myIdentity.getAsString("keyid").equals(keyId)) {

				/** For a subkey, check if the expiration actually changed */
				Iterator<Map<String, String>> iter = subkeys.iterator();
				int size = subkeys.size();
				for (int i = 0; i < size; i++) {
					Map<String, String> key = iter.next();
					if (key.get("keyid").equals(keyId.toUpperCase())) {
						// The raw expiration string is compared with the new value as a string. An
						// unchanged expiration ends here without any request.
						if (key.get(EXPIRATION_SECS).equals(Long.toString(expiration))) {
							Utils.d(TAG, "Expiration of key: " + keyId + " did not change");
							return;
						}
						creation = Long.parseLong(key.get(CREATION_SECS));
						break;
					}
				}

			} else {

				/** For the primary key, check if the expiration actually changed */
				if (myIdentity.getAsLong("expires") == expiration) {
					Utils.d(TAG, "Expiration of master key did not change");
					return;
				}
				creation = myIdentity.getAsLong("created");
			}

			long expInSecs = 0;
			// Example: creation 1,000,000,000,000 ms and expiration 1,000,086,400,000 ms give
			// (86,400,000) / 1000 = 86,400 seconds. An expiration at or before creation gives 0 or
			// less and is rejected, while an expiration of 0 sends 0 to mean never.
			if (expiration > 0) {
				expInSecs = (expiration - creation) / 1000;
				if (expInSecs <= 0) {
					Utils.doToast(ViewKeysActivity.this, R.string.key_expiration_before_creation, Toast.LENGTH_LONG);
					return;
				}
			}

			Intent toSend = new Intent();
			toSend.setAction("com.velralor.keyring.CHANGE_KEY_EXPIRATION");
			try {
				keyManager.changeKeyExpiration(toSend, myIdentity, keyId, expInSecs, password);
			} catch (OperationInProgressException e) {
				Utils.doToast(ViewKeysActivity.this, R.string.operation_in_progress, Toast.LENGTH_SHORT);
			} catch (KeyRingException e) {
				Utils.e(TAG, e.getMessage(), e);
				Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
			}

		}

	}

	private void handleChangeKeyExpirationResult(int resultCode, String keyId, long expiration) {
		Utils.v(TAG, "handleChangeKeyExpirationResult()");
		Utils.v(TAG, "KeyId: " + keyId + ", expiration: " + expiration);

		if (resultCode == R.string.key_expiration_changed_successfully) {

			// A key id different from the shown key's is treated as a subkey. Its row gets the new
			// raw value, the display text and, for a past date, the expired flag.
			if (! keyId.equals(chosenIdentity.getAsString("keyid"))) {

				Iterator<Map<String, String>> iter = subkeys.iterator();
				int size = subkeys.size();
				for (int i = 0; i < size; i++) {
					Map<String, String> key = iter.next();
					if (key.get("keyid").equals(keyId.toUpperCase())) {
						key.put(EXPIRATION_SECS, Long.toString(expiration));
						String exp;
						if (expiration != 0) {
							Date d = new Date(expiration);
							exp = getResources().getString(R.string.expires)
							+ ": " + DateFormat.getDateInstance(DateFormat.LONG).format(d);
							long now = System.currentTimeMillis();
							if (expiration < now) {
								key.put("isExpired", Integer.toString(1));
							}
						} else {
							exp = getResources().getString(R.string.expires)
							+ ": " + getResources().getString(R.string.never);
						}
						key.put("expires", exp);
						// The subkeys list is collapsed so the row is drawn again with its new
						// expiration the next time it is expanded.
						subkeysHidden = true;
						subkeysView.removeAllViews();
						subkeysView.invalidate();
						break;
					}
				}

			} else {

				Utils.v(TAG, "New expiration: " + expiration);
				// For the master key, both cached identities get the new expiration. They are
				// written back into the intent, and setup redraws the header, colours and click
				// listeners from it.
				myIdentity.put("expires", expiration);
				chosenIdentity.put("expires", expiration);
				Intent i = getIntent();
				i.putExtra("chosen.identity", chosenIdentity);
				i.putExtra("chosen.userid", chosenUserId);
				setup(i);

			}
		}

		Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);

	}

	private void handleDeleteKeyRingResult(int resultCode, String keyId) {
		Utils.v(TAG, "handleDeleteKeyRingResult()");

		/** Only handle results for the key shown here */
		if (keyId.equals(chosenIdentity.getAsString("keyid"))) {

			if (resultCode == R.string.keyring_deleted_successfully) {

				finish();

			} else {

				// On failure the delete item, disabled by the confirmation dialog, is enabled
				// again and the reason is toasted.
				MenuItem item = options.findItem(R.id.menu_delete);
				item.setEnabled(true);
				Utils.doToast(ViewKeysActivity.this, resultCode, Toast.LENGTH_LONG);

			}

		}
	}

	private List<Map<String, String>> getAdapterDataForSubkeys(Collection<ContentValues> subkeys) {
		Utils.v(TAG, "getAdapterDataForSubkeys()");
		// Builds a new list with one display row per ContentValues, in iteration order.
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		ContentValues values;
		Iterator<ContentValues> i = subkeys.iterator();
		int size = subkeys.size();
		Utils.v(TAG, "There are " + size + " subkeys");
		for (int j = 0; j < size; j++) {

			values = i.next();

			data.add(getAdapterDataForSubkey(values));

		}

		return data;
	}

	private Map<String, String> getAdapterDataForSubkey(ContentValues values) {
		Utils.v(TAG, "getAdapterDataForSubkey()");

		HashMap<String, String> row = new HashMap<String, String>();
		// The key id is stored upper-case, and callers upper-case an incoming id before matching
		// it. The created value is used as milliseconds by Date.
		row.put("keyid", values.getAsString("keyid").toUpperCase());

		long createdSecs = values.getAsLong("created");
		row.put(CREATION_SECS, Long.toString(createdSecs));
		Date d = new Date(createdSecs);
		String created = getResources().getString(R.string.created)
		+ ": " + DateFormat.getDateInstance(DateFormat.LONG).format(d);
		row.put("created", created);

		// isExpired starts as "0" and becomes "1" only for a nonzero expiration earlier than now.
		// An expiration of 0 is shown with the "never" text.
		row.put("isExpired", Integer.toString(0));
		long expires = values.getAsLong("expires");
		row.put(EXPIRATION_SECS, Long.toString(expires));
		String exp;
		if (expires != 0) {
			Date expiresDate = new Date(expires);
			exp = getResources().getString(R.string.expires)
			+ ": " + DateFormat.getDateInstance(DateFormat.LONG).format(expiresDate);
			long now = System.currentTimeMillis();
			if (expires < now) {
				row.put("isExpired", Integer.toString(1));
			}
		} else {
			exp = getResources().getString(R.string.expires) + ": " + getResources().getString(R.string.never);
		}
		row.put("expires", exp);

		// The remaining columns are stored as strings. getSubkeyView parses algorithm, capability,
		// revoked and isExpired back with Integer.parseInt.
		row.put("algorithm", values.getAsString("algorithm"));
		row.put("bitStrength", values.getAsString("bitStrength") + " bit");
		row.put("revoked", values.getAsString("revoked"));
		row.put("canCertify", values.getAsString("canCertify"));
		row.put("canEncrypt", values.getAsString("canEncrypt"));
		row.put("canSign", values.getAsString("canSign"));
		row.put("fingerprint", values.getAsString("fingerprint"));
		row.put("eccurve", values.getAsString("eccurve"));

		return row;
	}

	private Dialog createDialogChooseDevice() {
		Utils.v(TAG, "createDialogChooseDevice()");

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.v(this.getClass().getName(), "onClick()");

				// While a certificate is being sent, export, delete and the state-dependent items
				// are disabled. They are enabled again by
				// handleExportCertificateByBluetoothResult, or below if the request fails at once.
				options.findItem(R.id.menu_export).getSubMenu().setGroupEnabled(R.id.submenu_export, false);
				MenuItem item = options.findItem(R.id.menu_delete);
				item.setEnabled(false);
				if (amViewingMyself) {
					options.findItem(R.id.menu_manage).getSubMenu().setGroupEnabled(R.id.submenu_manage, false);
					options.findItem(R.id.menu_revoke).setEnabled(false);
				} else {
					options.findItem(R.id.menu_certify).setEnabled(false);
				}

				/** Cancel discovery before connecting to the device */
				bdl.cancelDiscovery();

				/** Send the certificate to another device */
				BluetoothDevice device = bdl.getItem(which);

				Intent result = new Intent();
				result.setAction("com.velralor.keyring.EXPORT_CERTIFICATE_BY_BLUETOOTH");
				try {
					keyManager.exportCertificateByBluetooth(result,
							chosenIdentity.getAsString("identity"),
							chosenIdentity.getAsString("keyid"),
							device,
							isPrivateIdentity);
				} catch (KeyRingException e) {
					Utils.e(TAG, e.getMessage(), e);
					Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
					setEnabledCertifyRevokeMenuItems();
				}
			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_device);
		// The list shows the locator's adapter, and "which" is the tapped position in it, used
		// with bdl.getItem.
		builder.setAdapter(bdl.getAdapter(), listener);
		return builder.create();
	}

	private Dialog createEditPropertiesDialog() {
		Utils.v(TAG, "createChooseTrustDialog()");

		/** Create the dialog */
		LayoutInflater layoutInflator = LayoutInflater.from(this);
		View v = layoutInflator.inflate(R.layout.edit_key_properties, null);

		/** Get the OK and cancel buttons */
		Button okButton = (Button) v.findViewById(R.id.ok_button);
		Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

		/** Retrieve the identity edit view */
		EditText identityEditView = (EditText) v.findViewById(R.id.identity);

		/** Retrieve the radio button views */
		LinearLayout chooseTrustSection = (LinearLayout) v.findViewById(R.id.choose_trust_section);
		RadioButton trustNoneButton = (RadioButton) v.findViewById(R.id.trust_none);
		RadioButton trustMarginalButton = (RadioButton) v.findViewById(R.id.trust_marginal);
		RadioButton trustCompleteButton = (RadioButton) v.findViewById(R.id.trust_complete);

		/** Initialize the view */
		identityEditView.setText(chosenIdentity.getAsString("identity"));
		// Own keys have no trust choice. For other keys, the stored trust level checks the
		// matching radio button, and any level other than complete or marginal checks none.
		if (isPrivateIdentity) {
			chooseTrustSection.setVisibility(View.GONE);
		} else {
			int trust = chosenIdentity.getAsInteger("trustLevel");
			if (trust == Utils.KEY_TRUST_COMPLETE) {
				trustCompleteButton.setChecked(true);
			} else if (trust == Utils.KEY_TRUST_MARGINAL) {
				trustMarginalButton.setChecked(true);
			} else {
				trustNoneButton.setChecked(true);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		Dialog dialog = builder.create();

		/** Set on click listeners */
		cancelButton.setOnClickListener(new CancelDialogListener(dialog));
		EditPropertiesDialogListener listener = new EditPropertiesDialogListener(dialog);
		okButton.setOnClickListener(listener);

		return dialog;
	}

	private Dialog createEnterPasswordDialog(int reason) {
		Utils.v(TAG, "createEnterPasswordDialog()");

		/** Create the dialog */
		LayoutInflater layoutInflator = LayoutInflater.from(this);
		View v;

		// Revoking my key uses a layout that adds the "compromised" checkbox, and a listener that
		// reads it. Every other reason uses the plain password layout.
		if (reason == DIALOG_ENTER_PASSWORD_REVOKE_CONTACT) {
			v = layoutInflator.inflate(R.layout.enter_password_revoke_contact_dialog, null);
		}

		else {
			v = layoutInflator.inflate(R.layout.enter_password_dialog, null);
		}

		/** Get the OK and cancel buttons */
		Button okButton = (Button) v.findViewById(R.id.ok_button);
		Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		Dialog d = builder.create();

		/** Set on click listeners */
		cancelButton.setOnClickListener(new CancelDialogListener(d));
		View.OnClickListener listener;
		if (reason == DIALOG_ENTER_PASSWORD_REVOKE_CONTACT) {
			listener = new RevokeContactEnterPasswordDialogListener(d); 
		}
		else {
			// The listener keeps the reason, so one listener class can run five different
			// operations.
			listener = new EnterPasswordDialogListener(d, reason);
		}
		okButton.setOnClickListener(listener);

		return d;
	}

	private Dialog createDialogAddUserId() {
		Utils.v(TAG, "createDialogAddUserId()");

		/** Create the dialog */
		LayoutInflater layoutInflator = LayoutInflater.from(this);
		View v = layoutInflator.inflate(R.layout.add_user_id_dialog, null);

		/** Get the OK and cancel buttons */
		Button okButton = (Button) v.findViewById(R.id.ok_button);
		Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		Dialog d = builder.create();

		/** Set on click listeners */
		cancelButton.setOnClickListener(new CancelDialogListener(d));
		// The OK listener checks the e-mail and identity and sends the add-user-id request.
		View.OnClickListener listener = new AddUserIdDialogListener(d);
		okButton.setOnClickListener(listener);

		return d;
	}

	private Dialog createDialogChangePassword() {
		Utils.v(TAG, "createDialogChangePassword()");

		/** Create the dialog */
		LayoutInflater layoutInflator = LayoutInflater.from(this);
		View v = layoutInflator.inflate(R.layout.change_password_dialog, null);

		/** Get the OK and cancel buttons */
		Button okButton = (Button) v.findViewById(R.id.ok_button);
		Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		Dialog d = builder.create();

		/** Set on click listeners */
		cancelButton.setOnClickListener(new CancelDialogListener(d));
		// The OK listener checks that the new and confirmation passwords match before sending the
		// change.
		View.OnClickListener listener = new ChangePasswordDialogListener(d);
		okButton.setOnClickListener(listener);

		return d;
	}

	private Dialog createDialogDeleteKeyRing() {
		Utils.v(TAG, "createDialogDeleteKeyRing()");

		/** Create the dialog */
		LayoutInflater layoutInflator = LayoutInflater.from(this);
		View v = layoutInflator.inflate(R.layout.delete_keyring_dialog, null);

		TextView confirm = (TextView) v.findViewById(R.id.delete_confirm);

		/** Get the OK and cancel buttons */
		Button okButton = (Button) v.findViewById(R.id.ok_button);
		Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(v);
		Dialog dialog = builder.create();

		// The confirmation text names the shown identity. onPrepareDialog formats it again on
		// later showings.
		String msg = getResources().getString(R.string.delete_are_you_sure);
		msg = String.format(msg, chosenIdentity.getAsString("identity"));

		confirm.setText(msg);

		/** Set on click listeners */
		cancelButton.setOnClickListener(new CancelDialogListener(dialog));
		View.OnClickListener listener = new DeleteKeyRingDialogListener(dialog);
		okButton.setOnClickListener(listener);

		return dialog;
	}

	private void prepareEnterPasswordDialog(Dialog d) {
		Utils.v(TAG, "prepareEnterPasswordDialog()");

		EditText passwordEditText = (EditText) d.findViewById(R.id.entered_password);

		// Clears any earlier entry, so a password typed for one operation is not offered again for
		// the next.
		passwordEditText.setText("");
		passwordEditText.requestFocus();
	}

	private void prepareAddUserIdDialog(Dialog d) {
		Utils.v(TAG, "prepareAddUserIdDialog()");

		EditText passwordEditText = (EditText) d.findViewById(R.id.password);
		EditText emailEditText = (EditText) d.findViewById(R.id.email);
		EditText identityEditText = (EditText) d.findViewById(R.id.identity);

		// All three fields are emptied each time the reused dialog is shown, and focus starts on
		// the identity field.
		passwordEditText.setText("");
		emailEditText.setText("");
		identityEditText.setText("");

		identityEditText.requestFocus();
	}

	private void prepareChangePasswordDialog(Dialog d) {
		Utils.v(TAG, "prepareChangePasswordDialog()");

		EditText oldPasswordEditText = (EditText) d.findViewById(R.id.old_password);
		EditText newPasswordEditText = (EditText) d.findViewById(R.id.new_password);
		EditText confirmPasswordEditText = (EditText) d.findViewById(R.id.confirm_password);

		oldPasswordEditText.setText("");
		newPasswordEditText.setText("");
		confirmPasswordEditText.setText("");

		oldPasswordEditText.requestFocus();
	}

	private void prepareEditPropertiesDialog(Dialog d) {
		Utils.v(TAG, "prepareEditPropertiesDialog()");

		/** Reset the identity edit view */
		EditText identityEditView = (EditText) d.findViewById(R.id.identity);
		identityEditView.setText(chosenIdentity.getAsString("identity"));

		/** Reset the radio button views, shown for contacts only */
		d.findViewById(R.id.choose_trust_section).setVisibility(isPrivateIdentity ? View.GONE : View.VISIBLE);
		RadioButton trustNoneButton = (RadioButton) d.findViewById(R.id.trust_none);
		RadioButton trustMarginalButton = (RadioButton) d.findViewById(R.id.trust_marginal);
		RadioButton trustCompleteButton = (RadioButton) d.findViewById(R.id.trust_complete);

		if (chosenIdentity.getAsInteger("trustLevel") == Utils.KEY_TRUST_MARGINAL) {
			trustMarginalButton.setChecked(true);
		} else if (chosenIdentity.getAsInteger("trustLevel") == Utils.KEY_TRUST_COMPLETE) {
			trustCompleteButton.setChecked(true);
		} else {
			trustNoneButton.setChecked(true);
		}

		identityEditView.requestFocus();
	}

	private String getUseString(int canCertify, int canEncrypt, int canSign) {

		StringBuilder builder = new StringBuilder();

		int count = 0;

		// Example: certify 1, encrypt 0, sign 1 builds "Certify " + ", " + "Sign ", and trim gives
		// "Certify , Sign". All flags 0 give an empty string.
		if (canCertify == 1) {
			builder.append("Certify ");
			count++;
		}

		if (canEncrypt == 1) {
			if (count > 0) {
				builder.append(", ");
			}
			builder.append("Encrypt ");
			count++;
		}

		if (canSign == 1) {
			if (count > 0) {
				builder.append(", ");
			}
			builder.append("Sign ");
			count++;
		}

		return builder.toString().trim();
	}

	/**
	 * Shows this activity again with a different key in focus
	 * @param keyId
	 */
	private void doViewContact(String keyId) {
		Utils.v(this.getClass().getName(), "doViewContact()");

		String userId = keyManager.getPrimaryUserId(keyId);

		/** Try this first */
		ContentValues newChosenIdentity = keyManager.getKey(keyId, false);
		if (newChosenIdentity == null) {
			/** The chosen identity is not a private one */
			Utils.v(TAG, "Chosen identity is not a private one");
			newChosenIdentity = keyManager.getKey(keyId);
		}

		Intent i = new Intent(this, ViewKeysActivity.class);
		// With REORDER_TO_FRONT, an existing instance of this activity is brought forward and gets
		// the key through onNewIntent, instead of a second copy being started.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra("chosen.identity", newChosenIdentity);
		i.putExtra("chosen.userid", userId);

		startActivity(i);

	}

	private View getUserIdView(int position) {
		Utils.v(this.getClass().getName(), "getUserIdView: " + position);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.simple_list_item_sm, null);
		TextView userIdText = (TextView) v.findViewById(R.id.text);
		ContentValues values = secondaryUserIds.get(position);
		// Revoked user ids are drawn in red. Others keep the layout's default colour.
		if (values.getAsInteger("revoked") == 1) {
			userIdText.setTextColor(getResources().getColor(R.color.Red));
		}
		userIdText.setText(values.getAsString("userid"));
		return v;
	}

	private View getSubkeyView(int position) {
		Utils.v(this.getClass().getName(), "getSubkeyView: " + position);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.subkey_list_item, null);

		TextView fingerprint = (TextView) v.findViewById(R.id.subkey_fingerprint);
		TextView created = (TextView) v.findViewById(R.id.subkey_created);
		TextView expires = (TextView) v.findViewById(R.id.subkey_expires);
		TextView subkeyAlgorithm = (TextView) v.findViewById(R.id.subkey_algorithm);
		TextView subkeyBitStrength = (TextView) v.findViewById(R.id.subkey_bit_strength);
		TextView subkeyUse = (TextView) v.findViewById(R.id.subkey_use);
		TextView subkeyCurve = (TextView) v.findViewById(R.id.subkey_curve);
		TextView subkeyRevoked = (TextView) v.findViewById(R.id.subkey_revoked);
		Button revokeSubkey = (Button) v.findViewById(R.id.subkey_revoke);

		// The tag holds the row index. SubkeyOnClickListener copies it to listPosition before
		// asking for the password.
		revokeSubkey.setTag(Integer.valueOf(position));

		revokeSubkey.setOnClickListener(new SubkeyOnClickListener());

		subkeyRevoked.setText(R.string.revoked);

		Map<String,String> subkey = subkeys.get(position);

		fingerprint.setText(subkey.get("fingerprint"));
		created.setText(subkey.get("created"));
		expires.setText(subkey.get("expires"));

		subkeyBitStrength.setText(subkey.get("bitStrength"));
		subkeyAlgorithm.setText(CryptoUtils.getKeyAlgorithmString(Integer.parseInt(subkey.get("algorithm"))));

		subkeyUse.setText(getUseString(
				Integer.parseInt(subkey.get("canCertify")), 
				Integer.parseInt(subkey.get("canEncrypt")), 
				Integer.parseInt(subkey.get("canSign"))));

		String curve = subkey.get("eccurve");
		if (curve != null) {
			subkeyCurve.setText(curve);
		} else {
			subkeyCurve.setVisibility(View.GONE);
		}

		boolean isExpired = false;
		if (Integer.parseInt(subkey.get("isExpired")) == 1) {
			isExpired = true;
		}

		boolean isRevoked = false;
		if (Integer.parseInt(subkey.get("revoked")) == 1) {

			isRevoked = true;

			subkeyRevoked.setVisibility(View.VISIBLE);
			revokeSubkey.setVisibility(View.GONE);

		} else {

			subkeyRevoked.setVisibility(View.GONE);

			// The revoke button appears only on my own key's non-revoked subkeys. A revoked subkey
			// shows the revoked label instead.
			if (amViewingMyself) {
				revokeSubkey.setVisibility(View.VISIBLE);
			} else {
				revokeSubkey.setVisibility(View.GONE);				
			}

		}

		if (isExpired || isRevoked) {

			fingerprint.setTextColor(getResources().getColor(R.color.LightGrey));
			created.setTextColor(getResources().getColor(R.color.LightGrey));
			expires.setTextColor(getResources().getColor(R.color.LightGrey));
			subkeyBitStrength.setTextColor(getResources().getColor(R.color.LightGrey));
			subkeyAlgorithm.setTextColor(getResources().getColor(R.color.LightGrey));
			subkeyUse.setTextColor(getResources().getColor(R.color.LightGrey));
			subkeyCurve.setTextColor(getResources().getColor(R.color.LightGrey));
			expires.setOnClickListener(null);

		} else {

			/** Let me change the expiration date of my own subkeys */
			if (amViewingMyself) {
				// Rows store key ids upper-case, so the id is lower-cased before it goes to
				// ChangeExpirationActivity, together with the raw expiration.
				expires.setOnClickListener(new ChangeExpirationOnClickListener(
						subkey.get("keyid").toLowerCase(),
						Long.parseLong(subkey.get(EXPIRATION_SECS))));
			} else {
				expires.setOnClickListener(null);
			}
			fingerprint.setTextColor(getResources().getColor(R.color.Golden));
			created.setTextColor(getResources().getColor(R.color.Golden));
			expires.setTextColor(getResources().getColor(R.color.Golden));
			subkeyBitStrength.setTextColor(getResources().getColor(R.color.Golden));
			subkeyAlgorithm.setTextColor(getResources().getColor(R.color.Golden));
			subkeyUse.setTextColor(getResources().getColor(R.color.Golden));
			subkeyCurve.setTextColor(getResources().getColor(R.color.Golden));
		}


		return v;
	}

	private View getCertificationsForView(int position) {
		Utils.v(this.getClass().getName(), "getCertificationsForView: " + position);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.certification_list_item, null);
		ContentValues values = certificationsFor.get(position);
		TextView text = (TextView) v.findViewById(R.id.identity);
		text.setText(values.getAsString("identity"));
		// Text and button get the same index tag and the same listener class, which tells them
		// apart by view id: the button revokes, the text opens the certified key.
		text.setTag(Integer.valueOf(position));

		text.setOnClickListener(new CertificationsForOnClickListener());

		Button revokeCertificationButton = (Button) v.findViewById(R.id.certification_revoke);
		revokeCertificationButton.setTag(Integer.valueOf(position));

		revokeCertificationButton.setOnClickListener(new CertificationsForOnClickListener());
		if (amViewingMyself) {
			revokeCertificationButton.setVisibility(View.VISIBLE);
		} else {
			revokeCertificationButton.setVisibility(View.GONE);
		}

		int trust = values.getAsInteger("trustLevel");
		int revoked = values.getAsInteger("revoked");
		int keyRevoked = values.getAsInteger("keyRevoked");
		long expires = values.getAsLong("expires");
		long now = System.currentTimeMillis();

		boolean showTrust = (Boolean) getFromPreferences("pref.show.trust");

		text.setTextColor(getResources().getColor(R.color.Golden));
		// Colours by priority: a revoked certification is red, a revoked or expired key grey, and
		// otherwise, when show-trust is on, a shade picked by trust level. The revoke button
		// disappears in the first two cases.
		if (revoked == 1) {
			text.setTextColor(getResources().getColor(R.color.Red));
			revokeCertificationButton.setVisibility(View.GONE);
		} else if (keyRevoked == 1 || (expires != 0 && expires < now)) {
			text.setTextColor(getResources().getColor(R.color.LightGrey));
			revokeCertificationButton.setVisibility(View.GONE);
		} else if (showTrust) {
			if (trust == Utils.KEY_TRUST_OWNER) {
				text.setTextColor(getResources().getColor(R.color.LightGolden));
			} else if (trust == Utils.KEY_TRUST_MARGINAL) {
				text.setTextColor(getResources().getColor(R.color.MediumGolden));
			} else if (trust == Utils.KEY_TRUST_UNDEFINED || trust == Utils.KEY_TRUST_NONE) {
				text.setTextColor(getResources().getColor(R.color.DarkGolden));
			}
		}

		return v;
	}

	private View getCertificationsOfView(int position) {
		Utils.v(this.getClass().getName(), "getCertificationsOfView: " + position);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.certification_list_item_no_revoke, null);

		// The whole row is clickable, and its tag gives the index CertificationsOfOnClickListener
		// uses to find the certifier's key id.
		v.setOnClickListener(new CertificationsOfOnClickListener());
		v.setTag(Integer.valueOf(position));

		ContentValues values = certificationsOf.get(position);
		TextView text = (TextView) v.findViewById(R.id.identity);
		text.setText(values.getAsString("identity"));
		int trust = values.getAsInteger("trustLevel");
		int revoked = values.getAsInteger("revoked");
		int keyRevoked = values.getAsInteger("keyRevoked");
		long expires = values.getAsLong("expires");
		long now = System.currentTimeMillis();

		boolean showTrust = (Boolean) getFromPreferences("pref.show.trust");

		text.setTextColor(getResources().getColor(R.color.Golden));
		// Same colour priority as for certifications made by this key. These rows have no revoke
		// button.
		if (revoked == 1) {
			text.setTextColor(getResources().getColor(R.color.Red));
		} else if (keyRevoked == 1 || (expires != 0 && expires < now)) {
			text.setTextColor(getResources().getColor(R.color.LightGrey));
		} else if (showTrust) {
			if (trust == Utils.KEY_TRUST_OWNER) {
				text.setTextColor(getResources().getColor(R.color.LightGolden));
			} else if (trust == Utils.KEY_TRUST_MARGINAL) {
				text.setTextColor(getResources().getColor(R.color.MediumGolden));
			} else if (trust == Utils.KEY_TRUST_UNDEFINED || trust == Utils.KEY_TRUST_NONE) {
				text.setTextColor(getResources().getColor(R.color.DarkGolden));
			}
		}

		return v;
	}

	private class AddUserIdDialogListener implements View.OnClickListener {
		Dialog dialogView;

		private AddUserIdDialogListener(Dialog dialogView) {
			this.dialogView = dialogView;
		}

		@Override
		public void onClick(View v) {
			Utils.v(this.getClass().getName(), "onClick()");

			EditText passwordEditText = (EditText) dialogView.findViewById(R.id.password);
			EditText emailEditText = (EditText) dialogView.findViewById(R.id.email);
			EditText identityEditText = (EditText) dialogView.findViewById(R.id.identity);

			// The dialog is dismissed before validation, so invalid input closes it with a toast
			// and the user reopens it from the menu.
			dialogView.dismiss();

			String email = emailEditText.getText().toString();

			/** Only a rough check of the e-mail address */
			if (! email.matches("^.+@.+\\..+$") || email.contains(" ")) {
				Utils.doToast(ViewKeysActivity.this, R.string.invalid_email, Toast.LENGTH_SHORT);
				return;
			}

			String identity = identityEditText.getText().toString();
			String password = passwordEditText.getText().toString();

			// An empty identity is dropped without a message. The request is sent with my
			// identity, not necessarily the shown key.
			if (identity != null && identity.length() > 0) {

				Utils.i(this.getClass().getName(), "Identity: " + identity + ", email: " + email);

				// The manage group stays disabled until handleAddUserIdResult re-enables it, or
				// until the request fails here.
				options.setGroupEnabled(R.id.menu_manage, false);

				Intent toSend = new Intent();
				toSend.setAction("com.velralor.keyring.ADD_USERID");
				try {
					keyManager.addUserId(toSend, myIdentity, identity, email, password);
				} catch (KeyRingException e) {
					Utils.e(TAG, e.getMessage(), e);
					Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
					options.setGroupEnabled(R.id.menu_manage, true);
				}
			}

		}
	}

	private class CertificationsForOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.v(this.getClass().getName(), "onClick()");

			// The tag was set to the row index when the view was built, and is stored for the
			// password dialog that may follow.
			listPosition = ((Integer)v.getTag()).intValue();

			/** The revoke button */
			if (v.getId() == R.id.certification_revoke) {
				/** Ask for the password before revoking the certification */
				showDialog(DIALOG_ENTER_PASSWORD_REVOKE_CERTIFICATION);
			} else {
				/** The identity: Allow the user to view this contact */
				String keyId = certificationsFor.get(listPosition).getAsString("certifiedKeyId");
				doViewContact(keyId);
			}
		}
	}

	private class CertificationsOfOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Utils.v(this.getClass().getName(), "onClick()");
			listPosition = ((Integer)v.getTag()).intValue();
			// Opens the key that made this certification, taken from "certifierKeyId".
			String keyId = certificationsOf.get(listPosition).getAsString("certifierKeyId");
			doViewContact(keyId);
		}

	}

	private class ChangeExpirationOnClickListener implements View.OnClickListener {

		private String keyId;
		private long expiration;

		private ChangeExpirationOnClickListener(String keyId, long expiration) {
			this.keyId = keyId;
			this.expiration = expiration;
		}

		@Override
		public void onClick(View v) {
			Utils.v(this.getClass().getName(), "onClick()");
			/** The chosen expiration and the password come back in the activity result */
			Intent i = new Intent(ViewKeysActivity.this, ChangeExpirationActivity.class);
			i.putExtra("keyid", keyId);
			i.putExtra("exp.date", expiration);
			startActivityForResult(i, CHOOSE_KEY_EXPIRATION);
		}

	}

	private class ChangePasswordDialogListener implements View.OnClickListener {
		Dialog dialog = null;
		private ChangePasswordDialogListener(Dialog d) {
			this.dialog = d;
		}

		@Override
		public void onClick(View v) {
			Utils.v(this.getClass().getName(), "onClick()");

			EditText oldPasswordEditText = (EditText) dialog.findViewById(R.id.old_password);
			EditText newPasswordEditText = (EditText) dialog.findViewById(R.id.new_password);
			EditText confirmPasswordEditText = (EditText) dialog.findViewById(R.id.confirm_password);

			String oldPassword = oldPasswordEditText.getText().toString();
			String newPassword = newPasswordEditText.getText().toString();
			String confirmPassword = confirmPasswordEditText.getText().toString();

			dialog.dismiss();

			// Mismatched passwords get a toast. An empty new password, or one equal to the old,
			// ends without a request or message.
			if (! newPassword.equals(confirmPassword)) {
				Utils.doToast(ViewKeysActivity.this, R.string.passwords_dont_match, Toast.LENGTH_SHORT);
				return;
			}

			else if (newPassword.length() <= 0 || newPassword.equals(oldPassword)) {
				/** Nothing to change */
				return;
			}

			// The manage group stays disabled until handleChangePasswordResult re-enables it, or
			// until the request fails here.
			options.setGroupEnabled(R.id.menu_manage, false);

			Intent toSend = new Intent();
			toSend.setAction("com.velralor.keyring.CHANGE_PASSWORD");
			try {
				keyManager.changePassword(toSend, myIdentity, oldPassword, newPassword);
			} catch (KeyRingException e) {
				Utils.e(TAG, e.getMessage(), e);
				Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
				options.setGroupEnabled(R.id.menu_manage, true);
			}

		}
	}

	/**
	 * Deletes the chosen key ring once confirmed
	 */
	private class DeleteKeyRingDialogListener implements View.OnClickListener {

		private Dialog dialogView;

		private DeleteKeyRingDialogListener(Dialog d) {
			dialogView = d;
		}

		@Override
		public void onClick(View v) {
			Utils.v(this.getClass().getName(), "onClick()");
			dialogView.dismiss();

			// Delete stays disabled until the result arrives. A failure re-enables it, and success
			// finishes the activity.
			options.findItem(R.id.menu_delete).setEnabled(false);

			String identity = chosenIdentity.getAsString("identity");
			String keyId = chosenIdentity.getAsString("keyid");
			deleteKeyRing(identity, keyId);
		}
	}

	/**
	 * Saves changes to the identity and the trust of the key
	 */
	private class EditPropertiesDialogListener implements View.OnClickListener {
		Dialog dialogView;

		private EditPropertiesDialogListener(Dialog dialogView) {
			this.dialogView = dialogView;
		}

		@Override
		public void onClick(View v) {
			Utils.v(this.getClass().getName(), "onClick()");
			dialogView.dismiss();

			EditText identityEditView = (EditText) dialogView.findViewById(R.id.identity);
			RadioButton trustMarginalButton = (RadioButton) dialogView.findViewById(R.id.trust_marginal);
			RadioButton trustCompleteButton = (RadioButton) dialogView.findViewById(R.id.trust_complete);

			String newIdentity = identityEditView.getText().toString();

			/** A blank identity is ignored */
			if (newIdentity == null || newIdentity.length() == 0) {
				Utils.i(TAG, "User left identity blank; ignoring");
				return;
			}

			boolean identityChanged = false;
			String oldIdentity = chosenIdentity.getAsString("identity");
			if (! newIdentity.equals(oldIdentity)) {
				Utils.d(TAG, "User has changed the identity of this contact. Previously: " + oldIdentity
						+ ", and is now: " + newIdentity);
				identityChanged = true;
			}

			/** Trust is only set for keys other than my own */
			boolean trustChanged = false;
			// newTrust stays 0 when neither marginal nor complete is checked. Example: a contact
			// at marginal trust set to none gives 0, which differs from the stored level and
			// counts as a change.
			int newTrust = 0;

			if (! isPrivateIdentity) {
				if (trustMarginalButton.isChecked()) {
					newTrust = Utils.KEY_TRUST_MARGINAL;
				} else if (trustCompleteButton.isChecked()) {
					newTrust = Utils.KEY_TRUST_COMPLETE;
				}

				if (newTrust != chosenIdentity.getAsInteger("trustLevel")) {
					Utils.d(TAG, "User has changed the trust of this contact. Previously: "
							+ chosenIdentity.getAsInteger("trustLevel") + ", and is now: " + newTrust);
					trustChanged = true;
				}
			}

			/** If the trust was not changed, tell KeyManager not to change it */
			if (! trustChanged) {
				// -1 tells KeyManager to leave trust unchanged. For own keys trust is never
				// examined, so it is always -1 there.
				newTrust = -1;
			}

			/** Save the changes */
			if (identityChanged || trustChanged) {
				try {
					int marginalThreshhold = (Integer) getFromPreferences("pref.trust.marginal.threshhold");
					int completeThreshhold = (Integer) getFromPreferences("pref.trust.complete.threshhold");
					Intent result = new Intent();
					result.setAction("com.velralor.keyring.EDIT_KEY_PROPERTIES");
					// The new identity is passed only when it changed. Otherwise null is sent, and
					// the result handler then leaves the identity text alone.
					if (identityChanged) {
						keyManager.updateProperties(result,
								chosenIdentity,
								newIdentity,
								newTrust,
								isPrivateIdentity,
								marginalThreshhold,
								completeThreshhold);
					} else {
						keyManager.updateProperties(result,
								chosenIdentity,
								null,
								newTrust,
								isPrivateIdentity,
								marginalThreshhold,
								completeThreshhold);
					}
				} catch (KeyRingException e) {
					Utils.e(TAG, e.getMessage(), e);
					Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
				}
			}

		}
	}

	/**
	 * Listener for a generic enter password dialog. Does some basic operation with
	 * the entered password. Failure is possible if the password is incorrect.
	 */
	private class EnterPasswordDialogListener implements View.OnClickListener {
		Dialog dialogView;
		int reason;

		private EnterPasswordDialogListener(Dialog dialogView, int reason) {
			this.dialogView = dialogView;
			this.reason = reason;
		}

		@Override
		public void onClick(View v) {
			Utils.v(EnterPasswordDialogListener.class.getName(), "onClick()");

			dialogView.dismiss();

			// The views are still readable after dismiss, because the dialog keeps its content for
			// reuse.
			EditText passwordEditText = (EditText) dialogView.findViewById(R.id.entered_password);

			String password = passwordEditText.getText().toString();
			Intent result = new Intent();

			if (reason == DIALOG_ENTER_PASSWORD_CERTIFY_CONTACT) {

				// Certify is disabled while the request runs. handleCertifyContactResult decides
				// its final state, and a failure here enables it again.
				MenuItem item = options.findItem(R.id.menu_certify);
				item.setEnabled(false);

				result.setAction("com.velralor.keyring.CERTIFY_CONTACT");
				try {
					keyManager.certifyKeyRing(result,
							chosenIdentity,
							isPrivateIdentity,
							myIdentity.getAsString("identity"),
							myIdentity.getAsString("keyid"),
							password);
				} catch (KeyRingException e) {
					Utils.e(TAG, e.getMessage(), e);
					Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
					item.setEnabled(true);
				}
			}

			else if (reason == DIALOG_ENTER_PASSWORD_REVOKE_SUBKEY) {

				result.setAction("com.velralor.keyring.REVOKE_SUBKEY");

				/** Prevent multiple taps -- re-enable if failure */
				View subkeyView = subkeysView.getChildAt(listPosition);
				Button revokeSubkeyButton = (Button) subkeyView.findViewById(R.id.subkey_revoke);
				revokeSubkeyButton.setVisibility(View.GONE);

				Map<String, String> subkey = subkeys.get(listPosition);
				// Row key ids are upper-case, so the id is lower-cased before it goes to
				// KeyManager.
				String keyId = subkey.get("keyid");
				try {
					/** The result is broadcast back to this activity */
					keyManager.revokeSubkey(result,
							myIdentity, 
							keyId.toLowerCase(), 
							password);
				} catch (KeyRingException e) {
					Utils.e(TAG, e.getMessage(), e);
					Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
					revokeSubkeyButton.setVisibility(View.VISIBLE);
				}
			}

			else if (reason == DIALOG_ENTER_PASSWORD_REVOKE_CERTIFICATION) {

				result.setAction("com.velralor.keyring.REVOKE_CERTIFICATION");

				/** Prevent multiple taps -- re-enable if failure */
				View certificationView = certificationsForView.getChildAt(listPosition);
				Button revokeCertificationButton = (Button) certificationView.findViewById(R.id.certification_revoke);
				revokeCertificationButton.setVisibility(View.GONE);

				ContentValues certification = certificationsFor.get(listPosition);

				int marginalThreshhold = (Integer) getFromPreferences("pref.trust.marginal.threshhold");
				int completeThreshhold = (Integer) getFromPreferences("pref.trust.complete.threshhold");

				try {
					/** The result is broadcast back to this activity */
					keyManager.revokeCertification(result,
							myIdentity,
							certification,
							password,
							marginalThreshhold,
							completeThreshhold);
				} catch (KeyRingException e) {
					Utils.e(TAG, e.getMessage(), e);
					Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
					revokeCertificationButton.setVisibility(View.VISIBLE);
				}

			}

			else if (reason == DIALOG_ENTER_PASSWORD_ADD_SUBKEY) {

				options.setGroupEnabled(R.id.menu_manage, false);
				result.setAction("com.velralor.keyring.ADD_SUBKEY");
				// The new subkey's size comes from the key-size preference. The result returns as
				// ADD_SUBKEY.
				int keysize = (Integer) getFromPreferences("pref.keysize");
				try {
					keyManager.addSubkey(result, 
							myIdentity.getAsString("identity"),
							myIdentity.getAsString("keyid"),
							keysize,
							password);
				} catch (KeyRingException e) {
					Utils.e(TAG, e.getMessage(), e);
					Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
					options.setGroupEnabled(R.id.menu_manage, true);
				}
			}

			else if (reason == DIALOG_ENTER_PASSWORD_CHANGE_PRIMARY_USERID) {

				options.setGroupEnabled(R.id.menu_manage, false);
				result.setAction("com.velralor.keyring.CHANGE_PRIMARY_USERID");
				try {
					// Uses the user id row saved from the CHOOSE_USERID result. The manage group
					// is re-enabled by the result handler or on failure here.
					keyManager.changePrimaryUserId(result, chosenIdentity, chosenPrimaryUserId, password);
				} catch (KeyRingException e) {
					Utils.e(TAG, e.getMessage(), e);
					Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
					options.setGroupEnabled(R.id.menu_manage, true);
				}
			}

		}
	}

	/**
	 * Listens for changes to the preferences that affect this screen
	 */
	private class PreferencesOnChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
			Utils.v(this.getClass().getName(), "onSharedPreferencesChanged()");

			// Show-hidden changes which rows the key manager returns, so the ancillary data is
			// requested again and the lists are replaced.
			if (key.equals("pref.show.hidden")) {

				Utils.d(TAG, "Show hidden preference has changed; reloading my data");

				Intent result = new Intent();
				result.setAction("com.velralor.keyring.GET_ANCILLARY_DATA");
				try {
					keyManager.getAncillaryData(result, chosenIdentity, isPrivateIdentity);
				} catch (KeyRingException e) {
					Utils.e(TAG, e.getMessage(), e);
				}

			} else if (key.equals("pref.show.trust")) {

				Utils.d(TAG, "Show trust changed");

				int trustLevel = chosenIdentity.getAsInteger("trustLevel");
				long expires = chosenIdentity.getAsLong("expires");
				int validity = chosenIdentity.getAsInteger("validity");
				boolean isRevoked = false;
				if (chosenIdentity.getAsInteger("revoked") == 1) { isRevoked = true; }
				boolean showTrust = (Boolean) getFromPreferences("pref.show.trust");
				Utils.setIcons(ViewKeysActivity.this, identityTextView, expires, isRevoked,  trustLevel, validity, false, showTrust);

				// After a show-trust change, the icons are redrawn and both certification lists
				// collapsed, so their rows are recoloured on the next expand.
				certificationsOfHidden = true;
				certificationsOfView.removeAllViews();
				certificationsOfView.invalidate();

				certificationsForHidden = true;
				certificationsForView.removeAllViews();
				certificationsForView.invalidate();

			} else if (key.equals("pref.trust.complete.threshhold") ||
					key.equals("pref.trust.marginal.threshhold")) {
				// A change to either trust threshold closes this screen instead of updating it.
				finish();
				return;
			}

		}

	}

	/** Listener for the "are you sure you want to revoke your key ring"  dialog */
	private class RevokeContactEnterPasswordDialogListener implements View.OnClickListener {
		Dialog dialogView;

		private RevokeContactEnterPasswordDialogListener(Dialog dialogView) {
			this.dialogView = dialogView;
		}

		@Override
		public void onClick(View v) {
			Utils.v(RevokeContactEnterPasswordDialogListener.class.getName(), "onClick()");

			dialogView.dismiss();

			// Revoke stays disabled until handleRevokeContactResult. The compromised checkbox
			// decides whether subkeys and certifications are treated as revoked too.
			CheckBox isCompromisedCheckBox = (CheckBox) dialogView.findViewById(R.id.key_compromised);

			MenuItem item = options.findItem(R.id.menu_revoke);
			item.setEnabled(false);

			EditText passwordEditText = (EditText) dialogView.findViewById(R.id.entered_password);

			String password = passwordEditText.getText().toString();
			Intent result = new Intent();

			result.setAction("com.velralor.keyring.REVOKE_CONTACT");

			int marginalThreshhold = (Integer) getFromPreferences("pref.trust.marginal.threshhold");
			int completeThreshhold = (Integer) getFromPreferences("pref.trust.complete.threshhold");
			try {
				keyManager.revokeKeyRing(result,
						myIdentity,
						isCompromisedCheckBox.isChecked(), 
						password,
						marginalThreshhold,
						completeThreshhold);
			} catch (KeyRingException e) {
				Utils.e(TAG, e.getMessage(), e);
				Utils.doToast(ViewKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
				item.setEnabled(true);
			}
		}
	}

	/**
	 * Listener for the revoke button of a subkey. Asks for the password first.
	 */
	private class SubkeyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Utils.v(this.getClass().getName(), "onClick()");

			/** Remember which subkey to revoke once the password is entered */
			listPosition = ((Integer) v.getTag()).intValue();
			showDialog(DIALOG_ENTER_PASSWORD_REVOKE_SUBKEY);

		}
	}

	/**
	 * Broadcast receiver for operation results
	 */
	private class ViewContactActivityBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent i) {
			Utils.v(this.getClass().getName(), "onReceive()");

			String action = i.getAction();
			// Result codes are string resource ids, used both to test for success and as the toast
			// text. A missing code reads as R.string.success.
			int resultCode = i.getIntExtra("result.code", R.string.success);

			Utils.d(TAG, "action: " + action);

			if (action.equals("com.velralor.keyring.IDENTITY_CREATED")) {

				myIdentity = Utils.getMyIdentity();
				isCertifiedByMe();
				setEnabledCertifyRevokeMenuItems();

			} else if (action.equals("com.velralor.keyring.ADD_SUBKEY")) {

				ContentValues subkey = i.getParcelableExtra("subkey");

				handleAddSubkeyResult(resultCode, subkey);

			} else if (action.equals("com.velralor.keyring.REVOKE_CONTACT")) {

				boolean isCompromised = i.getBooleanExtra("key.compromised", false);

				handleRevokeContactResult(resultCode, isCompromised);

			} else if (action.equals("com.velralor.keyring.REVOKE_SUBKEY")) {

				String keyId = i.getStringExtra("subkey");

				handleRevokeSubkeyResult(resultCode, keyId);

			} else if (action.equals("com.velralor.keyring.REVOKE_CERTIFICATION")) {

				String certifiedKeyId = i.getStringExtra("certification");

				handleRevokeCertificationResult(resultCode, certifiedKeyId);

			} else if (action.equals("com.velralor.keyring.CERTIFY_CONTACT")) {

				ContentValues newCertification = i.getParcelableExtra("new.certification");

				handleCertifyContactResult(resultCode, newCertification);

			} else if (action.equals("com.velralor.keyring.DELETE_KEYRING")) {

				String keyId = i.getStringExtra("keyid");

				handleDeleteKeyRingResult(resultCode, keyId);

			} else if (action.equals("com.velralor.keyring.EDIT_KEY_PROPERTIES")) {

				// A missing "new.trust" falls back to the current trust level, so the icons stay
				// as they are.
				Integer newTrust = i.getIntExtra("new.trust", chosenIdentity.getAsInteger("trustLevel"));
				String newIdentity = i.getStringExtra("new.identity");

				handleEditPropertiesResult(newTrust, newIdentity);

			} else if (action.equals("com.velralor.keyring.GET_ANCILLARY_DATA")) {

				if (resultCode == R.string.success) {

					// The data itself is read from Utils.getData rather than from the intent, and
					// only when the result code is success.
					AncillaryData data = Utils.getData();

					handleAncillaryData(data);

				}

			} else if (action.equals("com.velralor.keyring.EXPORT_CERTIFICATE_BY_BLUETOOTH")) {

				handleExportCertificateByBluetoothResult(resultCode);

			} else if (action.equals("com.velralor.keyring.GET_ARMORED_CERTIFICATE_MAIL")) {

				// The "cert.contents.armored" extra holds the name of a file, which the handler
				// attaches or passes on.
				String fileName = i.getStringExtra("cert.contents.armored");

				handleExportCertificateByMailResult(resultCode, fileName);

			} else if (action.equals("com.velralor.keyring.GET_ARMORED_CERTIFICATE_KEYSERVER")) {

				String fileName = i.getStringExtra("cert.contents.armored");

				handleExportCertificateToKeyserverResult(resultCode, fileName);

			} else if (action.equals("com.velralor.keyring.EXPORT_CERTIFICATE_TO_FILE")) {

				String certFileName = i.getStringExtra("cert.filename");

				handleExportCertificateToFileResult(resultCode, certFileName);

			} else if (action.equals("com.velralor.keyring.ADD_USERID")) {

				ContentValues newUserId = i.getParcelableExtra("userid");

				handleAddUserIdResult(resultCode, newUserId);

			} else if (action.equals("com.velralor.keyring.CHANGE_KEY_EXPIRATION")) {

				long expiration = i.getLongExtra("key.expiration", 0);
				String keyId = i.getStringExtra("keyid");

				handleChangeKeyExpirationResult(resultCode, keyId, expiration);

			} else if (action.equals("com.velralor.keyring.CHANGE_PASSWORD")) {

				String keyId = i.getStringExtra("keyid");
				// The new password arrives under "key.num" and is handed to the password cache.
				String password = i.getStringExtra("key.num");

				handleChangePasswordResult(resultCode, keyId, password);

			} else if (action.equals("com.velralor.keyring.CHANGE_PRIMARY_USERID")) {

				ContentValues oldPrimaryUserId = i.getParcelableExtra("userid");

				handleChangePrimaryUserIdResult(resultCode, oldPrimaryUserId);

			} else {
				Utils.w(TAG, "I won't handle this action: " + action);
			}

		}

	}

	/**
	 * Shows the edit properties dialog when the identity text view is clicked
	 */
	private class ViewContactActivityOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Utils.v(ViewContactActivityOnClickListener.class.getName(), "onClick()");

			// Only the identity text opens the properties dialog. Any other view using this
			// listener does nothing.
			if (view.getId() == identityTextView.getId()) {
				showDialog(DIALOG_EDIT_PROPERTIES);
			}
		}
	}

}
