/*
 * Shows the current private identity as a greeting and lets the user choose another identity,
 * create one, import a certificate over Bluetooth, from a file or from a keyserver, and use an
 * OpenPGP smartcard over NFC. onCreate binds three services; once the KeyManager connects, the
 * activity enables the menu, registers a receiver for its ten broadcast actions and handles the
 * launching intent. Long operations go to a service together with an Intent whose action comes
 * back as a broadcast carrying "result.code", and the receiver routes it to the matching
 * handle...Result method. The smartcard path runs as a chain: the tag goes to processTag, then
 * NFC_VERIFY_OPENPGP, then NFC_OBTAIN_KEY_INFO, then the card view; a failure or a disconnect
 * returns to the identity view through onDisconnectNfc. Shared state (tag, options, service
 * references) is read under the activity's own lock, and a non-null tag makes most handlers leave
 * the greeting alone.
 */
package com.velralor.keyring;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velralor.keyring.crypto.KeyManager;
import com.velralor.keyring.crypto.nfc.NfcService;
import com.velralor.keyring.keyserver.KeyserverActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/*
 * Shows the private identity that is now in effect and allows the user to switch to a different one. We also
 * listen for updates, and we refer to the KeyManager (service).
 */
public class SecretKeysActivity extends BaseActivity {
    public static final String TAG = SecretKeysActivity.class.getName();

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     * DIALOG_CREATE_IDENTITY is a showDialog id, which is a separate namespace, so it does not
     * clash with CHOOSE_PRIVATE_IDENTITY even though both equal 1.
     */
    private static final int CHOOSE_FILE = 2;
    private static final int CHOOSE_PRIVATE_IDENTITY = 1;
    private static final int DIALOG_CREATE_IDENTITY = 1;
    private static final int ENABLE_BLUETOOTH = 3;

    /**
     * Root layout. Tapping it opens the identity picker. setOpenpgpSmartcardView removes that
     * listener while a card is in use, and onDisconnectNfc puts it back.
     */
    private RelativeLayout background;
    private TextView greetings;
    /**
     * Becomes visible only when setGreeting finds no private identity.
     */
    private TextView msgBox;
    /**
     * Holds the smartcard fingerprint views. Shown by setOpenpgpSmartcardView and hidden again by
     * onDisconnectNfc.
     */
    private LinearLayout nfc;
    private Button nfcDisconnect;
    private TextView nfcSigningKeyFingerprint;
    private TextView nfcDecryptingKeyFingerprint;
    // Activity lifecycle
    private boolean isInForeground;

    /**
     * keyManager is null until onServiceConnected runs and again after the service disconnects.
     * Menu items that need it stay disabled during those periods.
     */
    private ServiceConnection keyManagerConn;
    private KeyManager keyManager;

    /**
     * Null on devices without NFC, so every use of it checks for null first.
     */
    private NfcAdapter nfcAdapter;
    // This is our connection to service specializing in NFC comms
    private ServiceConnection nfcServiceConn;
    private NfcService nfcService;

    /**
     * Non-null while a smartcard is connected or being checked. Identity changes then leave the
     * greeting alone, because the greeting belongs to the card. It is handed across configuration
     * changes by onRetainCustomNonConfigurationInstance.
     */
    private Tag tag;

    // This is our connection to the key caching service
    private ServiceConnection passwordCacheConn;
    private PasswordCache passwordCache;

    /**
     * Menu captured in onCreateOptionsMenu and null until then. Several handlers toggle its import
     * group and its New item.
     */
    private Menu options;
    /**
     * Kept in a field so that onDestroy can unregister the same instance it registered.
     */
    private PreferencesOnChangeListener prefsListener;
    // broadcast receiver for this activity
    private SecretKeysActivityBroadcastReceiver resultReceiver;

    /**
     * Receives the completion broadcasts whose actions the activity hands to its services, as well
     * as identity and NFC events sent elsewhere in the app, and routes each action to its handler.
     */
    private class SecretKeysActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            Utils.v(getClass().getName(), "onReceive()");

            String action = i.getAction();
            // The result code is a string resource id that is compared against R.string constants.
            // It defaults to R.string.success when the extra is missing.
            int resultCode = i.getIntExtra("result.code", R.string.success);

            Utils.d(TAG, "action: " + action);

            // The new identity arrives as ContentValues. handleGenerateKeyRingsResult decides,
            // from the result code, whether it becomes current.
            if (action.equals("com.velralor.keyring.IDENTITY_CREATED")) {
                ContentValues identity = i.getParcelableExtra("identity");
                handleGenerateKeyRingsResult(resultCode, identity);

            } else if (action.equals("com.velralor.keyring.IDENTITY_CHANGED")) {
                // The last-accessed time of the newly current key is stamped before the greeting
                // is redrawn. This branch redraws even while a card is connected.
                updateLastAccessed();

                setGreeting();

            } else if (action.equals("com.velralor.keyring.DELETE_KEYRING")) {
                // When the deleted key is the current identity, the identity is cleared and the
                // greeting redrawn, unless a smartcard view is showing.
                String keyId = i.getStringExtra("keyid");

                ContentValues myIdentity = Utils.getMyIdentity();
                if (myIdentity != null) {
                    String myKeyId = myIdentity.getAsString("keyid");

                    if (keyId.equals(myKeyId)) {
                        if (tag == null) {
                            Utils.setMyIdentity(null);
                            setGreeting();
                        }
                    }
                }

                // The password cache is notified only once it is bound.
                if (passwordCache != null)
                    passwordCache.onKeyRingDeleted(keyId);

                // trialCheck is checked again after a deletion. When it passes, the import group
                // and New are re-enabled. The public-import branch below does the reverse and
                // disables them when the check fails.
                if (Utils.trialCheck(keyManager, true)) {
                    options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, true);
                    MenuItem item = options.findItem(R.id.menu_new);
                    item.setEnabled(true);
                }
            } else if (action.equals("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE")) {
                if (!Utils.trialCheck(keyManager, true)) {
                    options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
                    MenuItem item = options.findItem(R.id.menu_new);
                    item.setEnabled(false);
                }
            } else if (action.equals("com.velralor.keyring.EDIT_KEY_PROPERTIES")) {
                // Changes the displayed name in place, without querying again. This happens only
                // when the edited key is the current identity, a new name was sent and no card is
                // in use.
                ContentValues myIdentity = Utils.getMyIdentity();
                if (myIdentity != null) {
                    String keyId = i.getStringExtra("keyid");

                    String myKeyId = myIdentity.getAsString("keyid");

                    if (keyId.equals(myKeyId)) {
                        String newIdentity = i.getStringExtra("new.identity");
                        if (newIdentity != null && tag == null) {
                            myIdentity.put("identity", newIdentity);

                            String hello = getResources().getString(R.string.hello);
                            String greeting = new StringBuilder(hello).append(", ").append(newIdentity).toString();

                            greetings.setText(greeting);
                        }
                    }

                }

            } else if (action.equals("com.velralor.keyring.IMPORT_PRIVATE_CERTIFICATE")) {
                // The list of revoked master key ids travels as a Serializable extra. Its size
                // drives the toast in handleImportCertificateResult.
                Bundle extras = i.getExtras();
                @SuppressWarnings("unchecked")
                List<String> masterKeysRevoked = (List<String>) extras.getSerializable("keys.master.revoked");
                handleImportCertificateResult(resultCode, masterKeysRevoked);

            } else if (action.equals("com.velralor.keyring.REVOKE_CONTACT")) {
                // Revocation can change the greeting colour, so the greeting is redrawn when no
                // card is in use.
                if (tag == null) {
                    setGreeting();
                }

            } else if (action.equals("com.velralor.keyring.NFC_DISCONNECT")) {
                // Passes false so that reacting to another component's NFC_DISCONNECT does not
                // send the same broadcast again and loop back here.
                onDisconnectNfc(false);

            } else if (action.equals("com.velralor.keyring.NFC_VERIFY_OPENPGP")) {
                Bundle extras = i.getExtras();
                boolean isOpenPGPCard = extras.getBoolean("nfc.is.openpgp.card");

                // Only a successful check moves the NFC chain on. Any other result code stops it
                // here and leaves the current view unchanged.
                if (resultCode == R.string.success)
                    handleVerifyOpenPGPCardResult(isOpenPGPCard);

            } else if (action.equals("com.velralor.keyring.NFC_OBTAIN_KEY_INFO")) {
                Bundle extras = i.getExtras();
                String userId = extras.getString("nfc.userid");
                String sigFingerprint = extras.getString("nfc.fingerprint.sig");
                String decFingerprint = extras.getString("nfc.fingerprint.dec");

                // The handler itself falls back to onDisconnectNfc when the result code is not
                // success.
                handleObtainKeyInfoResult(userId, sigFingerprint, decFingerprint, resultCode);
            } else
                Utils.w(TAG, "I won't handle this action: " + action);
        }
    }

    // preferences listener for this activity
    private class PreferencesOnChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Utils.v(getClass().getName(), "onSharedPreferencesChanged()");

            // Only the trust-display preference affects this screen, because it selects the
            // greeting and message colours.
            if (key.equals("pref.show.trust"))
                setGreeting();

        }
    }

    /**
     * Handles the OK button of the create-identity dialog. It keeps the dialog so it can read the
     * four input fields.
     */
    private class CreateIdentityDialogListener implements View.OnClickListener {
        Dialog dialog = null;

        private CreateIdentityDialogListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            Utils.v(getClass().getName(), "onClick()");

            // The cast assumes getFromPreferences returns an Integer for "pref.keysize".
            int keysize = (Integer) getFromPreferences("pref.keysize");

            EditText passwordEditText = (EditText) dialog.findViewById(R.id.password);
            EditText confirmPasswordEditText = (EditText) dialog.findViewById(R.id.confirm_password);
            EditText emailEditText = (EditText) dialog.findViewById(R.id.email);
            EditText identityEditText = (EditText) dialog.findViewById(R.id.identity);

            String password = passwordEditText.getText().toString();
            String confirmPassword = confirmPasswordEditText.getText().toString();

            // The dialog is dismissed before validation, so after an error the user must reopen
            // it. onPrepareDialog clears the fields on each reopening.
            dialog.dismiss();

            if (!password.equals(confirmPassword)) {
                Utils.doToast(SecretKeysActivity.this, R.string.passwords_dont_match, Toast.LENGTH_SHORT);
            } else {
                String email = emailEditText.getText().toString();
                if (email.matches("^.+@.+\\..+$") && !email.contains(" ")) {
                    String identity = identityEditText.getText().toString();
                    // When the identity field is empty, nothing happens and no toast is shown.
                    if (identity != null && identity.length() > 0) {
                        Utils.i(getClass().getName(), "Identity: " + identity + ", email: " + email);

                        // New stays disabled while keys are generated. It is re-enabled by
                        // handleGenerateKeyRingsResult, or in the catch block below.
                        MenuItem item = options.findItem(R.id.menu_new);
                        item.setEnabled(false);

                        // Completion intent for the KeyManager. Its action matches the receiver's
                        // IDENTITY_CREATED branch.
                        Intent toSend = new Intent();
                        toSend.setAction("com.velralor.keyring.IDENTITY_CREATED");

                        try {
                            keyManager.generateKeyRings(toSend, SecretKeysActivity.class, identity, email, password, keysize);

                            // With no current identity yet, the toast tells the user where the new
                            // one will appear.
                            if (Utils.getMyIdentity() == null)
                                Utils.doToast(SecretKeysActivity.this, R.string.your_identity_will_appear_here, Toast.LENGTH_SHORT);

                        } catch (KeyRingException e) {
                            Utils.e(TAG, e.getMessage(), e);
                            Utils.doToast(SecretKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);

                            // New is re-enabled after a failure only when trialCheck still passes.
                            if (Utils.trialCheck(keyManager, true))
                                item.setEnabled(true);

                        }
                    }

                } else {
                    Utils.doToast(SecretKeysActivity.this, R.string.invalid_email, Toast.LENGTH_SHORT);
                }
            }

        }
    }

    /**
     * Opens a picker over the private master keys, using CONTENT_URI/private/master. The chosen
     * row returns through onActivityResult as CHOOSE_PRIVATE_IDENTITY.
     */
    private class KeyRingActivityClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Utils.v(getClass().getName(), "onClick()");

            Intent i = new Intent(Intent.ACTION_PICK);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
            builder.appendEncodedPath("private");
            builder.appendEncodedPath("master");
            Uri uri = builder.build();
            i.setData(uri);

            startActivityForResult(i, CHOOSE_PRIVATE_IDENTITY);
        }
    }

    /**
     * Opens ViewKeysActivity for the current identity, passing its ContentValues and the primary
     * user id that keyManager looks up by keyid. REORDER_TO_FRONT brings an existing instance
     * forward instead of stacking a new one.
     */
    private class PrivateIdentityOnItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Utils.v(getClass().getName(), "onClick()");

            ContentValues myIdentity = Utils.getMyIdentity();

            String userId = keyManager.getPrimaryUserId(myIdentity.getAsString("keyid"));

            Intent i = new Intent(SecretKeysActivity.this, ViewKeysActivity.class);

            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("chosen.identity", myIdentity);
            i.putExtra("chosen.userid", userId);

            startActivity(i);
        }
    }

    /**
     * Synchronized on the activity, the same lock that keyManagerConn takes. Whichever comes
     * second, menu creation or service connection, therefore sees the other and enables the items.
     * The items start disabled and are enabled only when keyManager is bound and trialCheck
     * passes.
     */
    @Override
    public synchronized boolean onCreateOptionsMenu(Menu menu) {
        Utils.v(TAG, "onCreateOptionsMenu()");

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.secret_keys_options, menu);

        options = menu;

        menu.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
        menu.findItem(R.id.menu_new).setEnabled(false);

        if (keyManager != null && Utils.trialCheck(keyManager, true)) {
            menu.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, true);
            menu.findItem(R.id.menu_new).setEnabled(true);
        }

        // A null default adapter means the device has no Bluetooth, so the Bluetooth import item
        // is disabled.
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();

        if (ba == null) {
            Utils.d(TAG, "Bluetooth not supported on this device");
            menu.findItem(R.id.menu_import_bluetooth).setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Utils.v(TAG, "onOptionsItemSelected()");
        boolean returnCode = true;
        int id = item.getItemId();

        // This only logs. A disabled item that is selected still runs the branches below.
        if (!item.isEnabled())
            Utils.w(TAG, "HEY!!! DISABLED MENU ITEM!!!");

        if (id == R.id.menu_import_bluetooth) {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (ba == null) {
                Utils.w(TAG, "Option to import from bluetooth is available to the user, but bluetooth is not supported on this device!");
                return returnCode;
            }

            // ACTION_REQUEST_DISCOVERABLE also switches Bluetooth on. Its answer arrives as
            // ENABLE_BLUETOOTH and is handled in handleEnableBluetoothResult, which starts the
            // import.
            if (!ba.isEnabled()) {
                Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                startActivityForResult(i, ENABLE_BLUETOOTH);
            } else
                importCertificateFromBluetooth();
        } else if (id == R.id.menu_new) {
            // A managed dialog: onCreateDialog builds it once and onPrepareDialog resets it before
            // every showing.
            showDialog(DIALOG_CREATE_IDENTITY);
        } else if (id == R.id.menu_import_file) {
            importCertificateFromFile();
        } else if (id == R.id.menu_import_keyserver) {
            importCertificateFromKeyserver();
        } else
            returnCode = super.onOptionsItemSelected(item);

        return returnCode;
    }

    /**
     * The signature of a public method with a View parameter is what android:onClick handlers
     * need. It calls the variant that also broadcasts NFC_DISCONNECT.
     */
    public void onDisconnectNfc(View v) {
        onDisconnectNfc();
    }

    /**
     * Hands the current smartcard tag to the framework so it survives a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* Set external components and services */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secret_keys_activity);

        isInForeground = false;

        msgBox = (TextView) findViewById(R.id.msg_box);
        // Hidden until setGreeting finds no identity.
        msgBox.setVisibility(View.GONE);

        greetings = (TextView) findViewById(R.id.greetings);
        greetings.setOnClickListener(new PrivateIdentityOnItemClickListener());

        background = (RelativeLayout) findViewById(R.id.keyring_activity_root);
        background.setOnClickListener(new KeyRingActivityClickListener());

        // The NFC view stays hidden until an OpenPGP smartcard has been read
        nfc = (LinearLayout) findViewById(R.id.nfc);

        nfcSigningKeyFingerprint = (TextView) findViewById(R.id.nfc_signing_key_fingerprint);
        nfcDecryptingKeyFingerprint = (TextView) findViewById(R.id.nfc_decrypting_key_fingerprint);
        nfcDisconnect = (Button) findViewById(R.id.disconnect);

        nfc.setVisibility(View.GONE);
        nfcDisconnect.setVisibility(View.GONE);
        // The adapter is fetched once here and reused by onPause and enableNfcForegroundDispatch.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // initialize global preferences
        prefsListener = new PreferencesOnChangeListener();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // set preferences for this activity
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        /*
         * Connect to service that manages keys. The user cannot take any action until we confirm that this
         * is ready.
         */
        keyManagerConn = new ServiceConnection() {
            // Everything that needs keys waits for this callback. That includes menu enabling,
            // receiver registration and handling of the launch intent, such as a file import.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Utils.d(TAG, "Key manager (service) has been connected to");

                // from here on, use the service
                keyManager = ((KeyManager.LocalBinder) service).getService();

                // Uses the same lock as onCreateOptionsMenu. options may still be null here, in
                // which case the menu callback does the enabling.
                synchronized (SecretKeysActivity.this) {
                    if (options != null && Utils.trialCheck(keyManager, true)) {
                        options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, true);
                        options.findItem(R.id.menu_new).setEnabled(true);
                    }
                }

                // intents that we listen for
                resultReceiver = new SecretKeysActivityBroadcastReceiver();
                // The receiver is registered only after keyManager exists, because its handlers
                // call it. Broadcasts sent before this point are not received.
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.velralor.keyring.DELETE_KEYRING");
                filter.addAction("com.velralor.keyring.IDENTITY_CREATED");
                filter.addAction("com.velralor.keyring.IDENTITY_CHANGED");
                filter.addAction("com.velralor.keyring.EDIT_KEY_PROPERTIES");
                filter.addAction("com.velralor.keyring.IMPORT_PRIVATE_CERTIFICATE");
                filter.addAction("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE");
                filter.addAction("com.velralor.keyring.NFC_DISCONNECT");
                filter.addAction("com.velralor.keyring.NFC_OBTAIN_KEY_INFO");
                filter.addAction("com.velralor.keyring.NFC_VERIFY_OPENPGP");
                filter.addAction("com.velralor.keyring.REVOKE_CONTACT");
                // The flags argument exists from API 33 (TIRAMISU). RECEIVER_NOT_EXPORTED stops
                // other apps from delivering these actions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else
                    registerReceiver(resultReceiver, filter);

                /* Handle Intents */
                Intent i = getIntent();
                // The launch intent is handled here rather than in onCreate because importing a
                // file from its data needs the KeyManager.
                Uri data = i.getData();
                String action = i.getAction();

                // On launch by an NDEF tag, the tag is stored. It is processed now only if the
                // activity is in the foreground and the NFC and password services are already
                // bound. Otherwise onResume processes it once all three services are present.
                if (action != null && action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    synchronized (SecretKeysActivity.this) {
                        tag = i.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                        if (isInForeground && nfcService != null && passwordCache != null) {
                            enableNfcForegroundDispatch();
                            processTag();
                        }
                    }
                }

                else if (data != null) {
                    // SecretKeysActivity was opened as a result of the user
                    // importing a keyring from file

                    String path = data.getPath();
                    // The data URI holds the path of a file to import.
                    if (path != null) {
                        Utils.i(TAG, "User selected a file to import");
                        doImportFromFile(data.getPath());
                    }

                    // null it out, otherwise if the user rotates, we may try to import the file again
                    i.setData(null);
                } else
                    setGreeting();
            }

            // With the service gone, import and New are disabled until it reconnects.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Utils.d(TAG, "Key manager (service) has been disconnected from");

                keyManager = null;

                if (options != null) {
                    options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
                    MenuItem item = options.findItem(R.id.menu_new);
                    item.setEnabled(false);
                }
            }

        };

        // Shows a long toast when the application reports that isSqueakyUpgradeRequired is true.
        PGPKeyRing app = (PGPKeyRing) getApplication();
        if (app.isSqueakyUpgradeRequired())
            Utils.doToast(this, R.string.upgrade_squeaky_mail, Toast.LENGTH_LONG);

        // start keymanager
        bindService(new Intent(this, KeyManager.class), keyManagerConn, Context.BIND_AUTO_CREATE);

        // The three services are bound independently and may connect in any order. For this reason
        // onResume and the NDEF branch check each reference before processing a tag.
        passwordCacheConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Utils.d(TAG, "Password cache (service) has been connected to");
                passwordCache = ((PasswordCache.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Utils.d(TAG, "PasswordCache (service) has been disconnected from");
                passwordCache = null;
            }
        };
        bindService(new Intent(this, PasswordCache.class), passwordCacheConn, Context.BIND_AUTO_CREATE);

        nfcServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Utils.d(TAG, "NFC service has been connected to");
                nfcService = ((NfcService.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Utils.d(TAG, "NFC service has been disconnected from");
                nfcService = null;
            }
        };
        bindService(new Intent(this, NfcService.class), nfcServiceConn, Context.BIND_AUTO_CREATE);
        
    }

    /**
     * Foreground dispatch must be disabled before the activity leaves the foreground.
     * isInForeground then tells the KeyManager callback not to process tags.
     */
    @Override
    protected synchronized void onPause() {
        Utils.v(TAG, "onPause()");
        super.onPause();

        if (nfcAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            nfcAdapter.disableForegroundDispatch(this);

        isInForeground = false;
    }

    /**
     * Re-enables dispatch and processes a retained or newly delivered tag, but only once all three
     * services are bound. A tag from onNewIntent is handled here, because Android resumes the
     * activity after delivering it.
     */
    @Override
    protected synchronized void onResume() {
        Utils.v(TAG, "onResume()");
        super.onResume();

        isInForeground = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            if (keyManager != null && passwordCache != null && nfcService != null) {
                enableNfcForegroundDispatch();
                processTag();
            }

    }

    /**
     * Each release step has its own try block, so one failure does not skip the rest.
     * resultReceiver is null when the KeyManager never connected, and unregisterReceiver throws
     * IllegalArgumentException for a receiver that was not registered.
     */
    @Override
    protected void onDestroy() {
        Utils.v(TAG, "onDestroy()");
        super.onDestroy();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

        try {
            if (resultReceiver != null)
                unregisterReceiver(resultReceiver);
        } catch (IllegalArgumentException e) {
            Utils.w(TAG, "Receiver was not registered");
        }
        try {
            if (passwordCacheConn != null)
                unbindService(passwordCacheConn);
        } catch (Exception e) {
            Utils.w(TAG, "Unable to unbind from PasswordCache service: " + e.getMessage());
        }

        try {
            if (nfcServiceConn != null)
                unbindService(nfcServiceConn);
        } catch (Exception e) {
            Utils.w(TAG, "Unable to unbind from NFC service: " + e.getMessage());
        }

        try {
            if (keyManagerConn != null)
                unbindService(keyManagerConn);

        } catch (Exception e) {
            Utils.w(TAG, "Unable to unbind from KeyManager service: " + e.getMessage());
        }

    }

    /**
     * Tag discoveries arrive here through the SINGLE_TOP pending intent that foreground dispatch
     * uses. This method only stores the tag; onResume, which follows, does the processing.
     */
    @Override
    protected synchronized void onNewIntent(Intent i) {
        Utils.v(TAG, "onNewIntent()");

        String action = i.getAction();

        /*
         * User has connected to a smartcard. Obtain a reference to the "tag".
         */
        if (action != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || action.equals(NfcAdapter.ACTION_TECH_DISCOVERED) || action
                        .equals(NfcAdapter.ACTION_TAG_DISCOVERED)))
            tag = i.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        else {
            Utils.i(TAG, "New intent, but I don't know what to do with it: action: " + i.getAction());
            Set<String> categories = i.getCategories();
            if (categories != null)
                for (String category : categories)
                    Utils.d(TAG, "Action category: " + category);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        Utils.v(TAG, "onActivityResult()");

        // Handle the result
        switch (requestCode) {
        case ENABLE_BLUETOOTH:
            handleEnableBluetoothResult(resultCode);

            break;

        case CHOOSE_PRIVATE_IDENTITY:
            // A cancelled picker can return a null intent. The resulting NullPointerException is
            // caught and treated as no choice.
            try {
                ContentValues chosenIdentity = i.getParcelableExtra("chosen.identity");
                handleChoosePrivateIdentityResult(resultCode, chosenIdentity);

            } catch (NullPointerException e) {// operation was canceled
                Utils.d(TAG, "No identity was chosen");
            }

            break;

        case CHOOSE_FILE:
            if (i == null)
                Utils.d(TAG, "No result");
            else {
                Uri data = i.getData();
                if (data != null) {
                    if (data.toString().startsWith("file:")) {
                        String chosenFile = data.getPath();
                        doImportFromFile(chosenFile);
                    } else {
                        Utils.doToast(SecretKeysActivity.this, R.string.inappropriate_file_type, Toast.LENGTH_SHORT);
                    }
                } else {
                    Utils.d(TAG, "Nothing selected");
                }
            }
            break;

        default:
            Utils.w(TAG, "Unknown requestcode: " + requestCode);
            super.onActivityResult(requestCode, resultCode, i);
            break;
        }
    }

    /**
     * Only DIALOG_CREATE_IDENTITY is known. Any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Utils.v(TAG, "onCreateDialog()");
        Dialog dialog = null;
        switch (id) {
        case DIALOG_CREATE_IDENTITY:
            dialog = createCreateIdentityDialog();
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        Utils.v(TAG, "onPrepareDialog()");
        super.onPrepareDialog(id, dialog, args);

        switch (id) {
        case DIALOG_CREATE_IDENTITY:
            // Every time this is shown, clear the fields
            prepareCreateIdentityDialog(dialog);
            break;
        }
    }

    /**
     * Runs under the activity lock. Connecting and closing IsoDep confirms that the card is
     * reachable. NfcService then checks it asynchronously and answers with NFC_VERIFY_OPENPGP. A
     * false return means another NFC operation is running, and the tag is left as it is.
     */
    @TargetApi(14) synchronized private void processTag() {
        if (tag != null) {
            Utils.v(TAG, "processTag()");

            IsoDep card = IsoDep.get(tag);
            try {
                card.connect();
                card.close();

                Intent toSend = new Intent();
                toSend.setAction("com.velralor.keyring.NFC_VERIFY_OPENPGP");
                if (!nfcService.verifyOpenPGPCard(toSend, tag))
                    Utils.i(TAG, "NFC operation in progress; won't verify OpenPGP smartcard");

            } catch (IOException e) {
                // An unreachable card resets the view and broadcasts NFC_DISCONNECT.
                Utils.w(TAG, "Unable to process NFC tag", e);
                onDisconnectNfc();

            }

        }
    }

    /**
     * The default variant tells other components about the disconnect.
     */
    private void onDisconnectNfc() {
        onDisconnectNfc(true);
    }

    /**
     * Returns to the identity view. It clears the tag, reloads the current identity through the
     * content resolver, redraws the greeting, restores the two click listeners removed by
     * setOpenpgpSmartcardView, hides the NFC views and empties the fingerprints. Pass false when
     * reacting to someone else's NFC_DISCONNECT.
     */
    synchronized private void onDisconnectNfc(boolean sendNfcDisconnectBroadcast) {
        Utils.v(TAG, "onDisconnectNfc()");

        tag = null;

        Utils.getAndSetMyIdentity(getContentResolver());

        setGreeting();

        background.setOnClickListener(new KeyRingActivityClickListener());
        greetings.setOnClickListener(new PrivateIdentityOnItemClickListener());

        nfc.setVisibility(View.GONE);
        nfcDisconnect.setVisibility(View.GONE);

        nfcSigningKeyFingerprint.setText("");
        nfcDecryptingKeyFingerprint.setText("");

        if (sendNfcDisconnectBroadcast) {
            Intent i = new Intent();
            i.setAction("com.velralor.keyring.NFC_DISCONNECT");
            sendBroadcast(i);
        }

    }

    /**
     * Runs only when an adapter exists and NFC is switched on. The pending intent targets this
     * class with SINGLE_TOP, so discoveries reach onNewIntent of this instance.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent.
     */
    @TargetApi(14) private void enableNfcForegroundDispatch() {
        Utils.v(TAG, "enableNfcForegroundDispatch()");

        if (nfcAdapter != null && nfcAdapter.isEnabled()) {

            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent nfcPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // TECH_DISCOVERED matches tags whose technologies appear in techList, which here
            // contains only IsoDep. The NDEF and TAG filters catch the other discovery actions
            // that onNewIntent accepts.
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

            IntentFilter tagDiscovered = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

            IntentFilter[] nfcFilters = { tech, ndef, tagDiscovered };

            // Set up arrays of supported NFC Tags
            String[][] techList = { new String[] { IsoDep.class.getName() } };

            // Enable foreground dispatch
            nfcAdapter.enableForegroundDispatch(this, // Activity
                    nfcPendingIntent, // PendingIntent
                    nfcFilters, // IntentFilter[]
                    techList); // String[][]

        }
    }

    /**
     * The discoverable request returns the discoverable duration as its result code rather than
     * RESULT_OK. For this reason any code other than RESULT_CANCELED counts as enabled.
     */
    private void handleEnableBluetoothResult(int resultCode) {
        Utils.v(TAG, "handleEnableBluetoothResult()");
        // bluetooth has been enabled or not?
        if (resultCode != RESULT_CANCELED) {
            Utils.d(TAG, "Bluetooth has been enabled");
            importCertificateFromBluetooth();
        } else {
            Utils.d(TAG, "Bluetooth has not been enabled");
        }
    }

    /**
     * Success is R.string.identity_created_successfully, not the receiver's default
     * R.string.success. On success the new identity becomes current, and the greeting is redrawn
     * only when no card is in use. New is re-enabled after any outcome if trialCheck passes.
     */
    private void handleGenerateKeyRingsResult(int resultCode, ContentValues identity) {
        Utils.v(TAG, "handleGenerateKeyRingResult()");

        if (resultCode != R.string.identity_created_successfully)
            Utils.i(TAG, "Result code does not indicate success: " + resultCode);
        else {
            Utils.d(TAG, "Operation (generate key pair) completed successfully!");
            Utils.setMyIdentity(identity);

            if (tag == null)
                setGreeting();
        }

        if (Utils.trialCheck(keyManager, true)) {
            MenuItem item = options.findItem(R.id.menu_new);
            item.setEnabled(true);
        }
    }

    /**
     * The chosen identity is stored and IDENTITY_CHANGED broadcast only when its keyid differs
     * from the current one. Picking the current identity again, or cancelling, does nothing. The
     * receiver then stamps last-accessed and redraws.
     */
    private void handleChoosePrivateIdentityResult(int resultCode, ContentValues chosenIdentity) {
        Utils.v(TAG, "handleChoosePrivateIdentityResult()");

        // operation was successful?
        if (resultCode == RESULT_OK) {
            ContentValues iWas = Utils.getMyIdentity();

            if (iWas == null || !iWas.getAsString("keyid").equals(chosenIdentity.getAsString("keyid"))) {
                Utils.setMyIdentity(chosenIdentity);

                Intent i = new Intent();
                i.setAction("com.velralor.keyring.IDENTITY_CHANGED");

                sendBroadcast(i);
            }

        } else {
            Utils.i(TAG, "Operation to choose a private identity was not successful");
        }
    }

    /**
     * On a failed trialCheck, New is disabled. Otherwise the import group, which was disabled when
     * the import started, is enabled again. On success, a count of revoked keys is shown: two
     * revoked ids format the message with "2". The cached identity is cleared so that setGreeting
     * reloads it, unless a card is in use. On failure, the result's message is shown in a warning
     * dialog.
     */
    private void handleImportCertificateResult(int resultCode, List<String> masterKeysRevoked) {
        Utils.v(TAG, "handleImportCertificateResult()");

        if (options != null) {
            if (!Utils.trialCheck(keyManager, true)) {
                MenuItem item = options.findItem(R.id.menu_new);
                item.setEnabled(false);
            } else
                options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, true);
        }

        if (resultCode == R.string.certificate_imported_successfully) {
            if (masterKeysRevoked.size() > 0) {
                String msg = getResources().getString(R.string.found_revoked_keys);
                msg = String.format(msg, Integer.toString(masterKeysRevoked.size()));

                Utils.doToast(this, msg, Toast.LENGTH_LONG);
            }

            if (tag == null) {
                Utils.setMyIdentity(null);
                setGreeting();
            }

            Utils.doToast(this, resultCode, Toast.LENGTH_LONG);
        } else
            showWarningDialog(resultCode);
    }

    /**
     * Second step of the NFC chain. For an OpenPGP card, NfcService is asked for its key info,
     * which comes back as NFC_OBTAIN_KEY_INFO. Any other card resets the view.
     */
    private void handleVerifyOpenPGPCardResult(boolean isOpenPGPCard) {
        Utils.v(TAG, "handleVerifyOpenPGPCard()");
        if (isOpenPGPCard) {
            Intent toSend = new Intent();
            toSend.setAction("com.velralor.keyring.NFC_OBTAIN_KEY_INFO");
            if (!nfcService.obtainKeyInfo(toSend, tag))
                Utils.i(TAG, "NFC operation already in progress; will not obtain key info from card");

        } else
            onDisconnectNfc();

    }

    /**
     * Last step of the NFC chain. On success, the card view is shown with both fingerprints. On
     * any other result, the view resets.
     */
    private void handleObtainKeyInfoResult(String userId, String sigFingerprint, String decFingerprint, int resultCode) {
        Utils.v(TAG, "handleObtainKeyInfo()");

        if (resultCode == R.string.success) {
            setOpenpgpSmartcardView(sigFingerprint, decFingerprint);

            /* determine master keyId's */
            String sigKeyId = null;

            // substring(24) keeps the last 16 hex digits, the long key id, and upper-cases it. A
            // non-empty fingerprint shorter than 24 characters throws
            // StringIndexOutOfBoundsException, and one of exactly 24 gives an empty key id.
            if (sigFingerprint != null && sigFingerprint.length() > 0)
                sigKeyId = sigFingerprint.substring(24).toUpperCase();

            String decKeyId = null;

            if (decFingerprint != null && decFingerprint.length() > 0)
                decKeyId = decFingerprint.substring(24).toUpperCase();

            // Records the card's user id and key ids against the tag. Either key id stays null
            // when the card gave no fingerprint for it.
            Utils.setNfcUser(tag, userId, sigKeyId, decKeyId);

        } else
            onDisconnectNfc();

    }

    /**
     * The managed dialog is reused, so each showing empties all four fields and puts focus on the
     * identity field.
     */
    private void prepareCreateIdentityDialog(Dialog dialog) {
        Utils.v(TAG, "prepareCreateIdentityDialog()");

        EditText passwordEditText = (EditText) dialog.findViewById(R.id.password);
        EditText confirmPasswordEditText = (EditText) dialog.findViewById(R.id.confirm_password);
        EditText emailEditText = (EditText) dialog.findViewById(R.id.email);
        EditText identityEditText = (EditText) dialog.findViewById(R.id.identity);

        identityEditText.setText("");
        emailEditText.setText("");
        passwordEditText.setText("");
        confirmPasswordEditText.setText("");
        identityEditText.requestFocus();
    }

    /**
     * Builds the dialog from a custom layout. The button listeners are attached after create()
     * because each listener needs the Dialog itself.
     */
    private Dialog createCreateIdentityDialog() {
        Utils.v(TAG, "createCreateIdentityDialog()");

        LayoutInflater layoutInflator = LayoutInflater.from(this);
        View v = layoutInflator.inflate(R.layout.create_keyring_dialog, null);

        Button okButton = (Button) v.findViewById(R.id.ok_button);
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        Dialog dialog = builder.create();

        okButton.setOnClickListener(new CreateIdentityDialogListener(dialog));
        cancelButton.setOnClickListener(new CancelDialogListener(dialog));

        return dialog;
    }

    /**
     * Replaces the identity view with the anonymous card view. It removes both click listeners so
     * the picker and key viewer cannot open while the card is in use. Each fingerprint is
     * formatted only when it is non-empty.
     */
    private void setOpenpgpSmartcardView(String sigFingerprint, String decFingerprint) {
        Utils.v(TAG, "setNfcView()");
        msgBox.setVisibility(View.GONE);
        background.setOnClickListener(null);
        greetings.setOnClickListener(null);

        String greeting = getResources().getString(R.string.nfc_anonymous_user);

        greetings.setText(greeting);

        nfc.setVisibility(View.VISIBLE);
        nfcDisconnect.setVisibility(View.VISIBLE);

        if (sigFingerprint != null && sigFingerprint.length() > 0)
            nfcSigningKeyFingerprint.setText(Utils.formatFingerprint(sigFingerprint.toCharArray()));

        if (decFingerprint != null && decFingerprint.length() > 0)
            nfcDecryptingKeyFingerprint.setText(Utils.formatFingerprint(decFingerprint.toCharArray()));

    }

    /**
     * Reloads the current identity and redraws. A revoked or expired key shows grey; otherwise the
     * colour is light golden when trust display is on and golden when it is off. With no identity,
     * the greeting is emptied and the message box shown.
     */
    private void setGreeting() {
        Utils.v(TAG, "setGreeting()");

        ContentValues myIdentity = Utils.getAndSetMyIdentity(getContentResolver());
        if (myIdentity != null) {
            String hello = getResources().getString(R.string.hello);
            String greeting = new StringBuilder(hello).append(", ").append(myIdentity.getAsString("identity")).toString();

            greetings.setText(greeting);

            long now = System.currentTimeMillis();
            // An expires value of 0 means no expiry. For example, an expires of 1000 with now far
            // above it is expired, which makes the greeting grey.
            long expires = myIdentity.getAsLong("expires");
            int revoked = myIdentity.getAsInteger("revoked");
            boolean showTrust = (Boolean) getFromPreferences("pref.show.trust");

            if (revoked == 1 || (expires != 0 && expires < now))
                greetings.setTextColor(getResources().getColor(R.color.LightGrey));
            else if (showTrust)
                greetings.setTextColor(getResources().getColor(R.color.LightGolden));
            else
                greetings.setTextColor(getResources().getColor(R.color.Golden));

            msgBox.setVisibility(View.GONE);
            if (showTrust)
                msgBox.setTextColor(getResources().getColor(R.color.LightGolden));
            else
                msgBox.setTextColor(getResources().getColor(R.color.Golden));

            // A canCertify value of -1 marks key flags that were never computed. setAllKeyFlags is
            // asked to fill them in, and a failure is only logged.
            int canCertify = myIdentity.getAsInteger("canCertify");
            if (canCertify == -1) {
                // key flags have not been set for this identity
                try {
                    keyManager.setAllKeyFlags();
                } catch (KeyRingException e) {
                    Utils.e(TAG, "Unable to set key flags", e);
                }
            }

        } else {
            Utils.i(TAG, "No private identities available");
            greetings.setText("");
            msgBox.setVisibility(View.VISIBLE);
        }
    }

    // sets the last accessed date
    private void updateLastAccessed() {
        // Builds CONTENT_URI/keyid/private/<keyid>. appendPath encodes the key id, while the fixed
        // segments are appended as already encoded. The whole row is read, lastAccessed is set to
        // now, the row is written back, and the updated row becomes the current identity. The
        // cursor is closed in finally on every path.
        Utils.v(TAG, "updateLastAccessed()");

        String myKeyId = Utils.getMyIdentity().getAsString("keyid");

        // Define a projection that specifies which columns to return
        String[] projection = KeyRingProvider.Keys.ALL_COLUMNS;

        // Define a Uri which represents the private key with this key id
        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("keyid");
        builder.appendEncodedPath("private");
        builder.appendPath(myKeyId);

        Uri uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());

        // perform query
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            if (c != null && c.moveToFirst()) {
                ContentValues values = new ContentValues();

                DatabaseUtils.cursorRowToContentValues(c, values);
                StringBuilder sb = new StringBuilder();
                DatabaseUtils.dumpCursor(c, sb);
                Utils.v(TAG, sb.toString());

                // update last accessed
                values.put("lastAccessed", System.currentTimeMillis());

                Utils.d(TAG, "Updating last accessed of key: " + myKeyId);

                int num = getContentResolver().update(uri, values, null, null);
                // The URI names a single key, so any count other than 1 is only logged.
                if (num != 1)
                    Utils.w(TAG, "I updated last accessed for this URI and expected only one updated entry, but got: " + num);

                Utils.setMyIdentity(values);

            } else {
                Utils.w(TAG, "No such key: " + myKeyId);
            }

        } finally {
            if (c != null)
                c.close();
        }
    }

    // asynchronous import of a certificate via bluetooth
    private void importCertificateFromBluetooth() {
        // The import group stays disabled until the IMPORT_PRIVATE_CERTIFICATE result reaches
        // handleImportCertificateResult, or is re-enabled at once in the catch block.
        Utils.v(TAG, "importCertificateFromBluetooth()");
        options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);

        try {
            Intent toSend = new Intent();
            toSend.setAction("com.velralor.keyring.IMPORT_PRIVATE_CERTIFICATE");

            keyManager.importCertificateByBluetooth(toSend, true, 0, 0);
        } catch (KeyRingException e) {
            Utils.e(TAG, e.getMessage(), e);
            Utils.doToast(SecretKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);

            options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, true);

        }

    }

    private void importCertificateFromFile() {
        Utils.v(TAG, "importCertificateFromFile()");
        // The chosen file returns through onActivityResult as CHOOSE_FILE.
        Intent i = new Intent(this, FileChooserActivity.class);
        startActivityForResult(i, CHOOSE_FILE);

    }

    private void importCertificateFromKeyserver() {
        Utils.v(TAG, "importCertificateFromKeyserver()");
        Intent i = new Intent(this, KeyserverActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /**
     * Reached from a CHOOSE_FILE result and from a launch intent carrying file data. A null or
     * empty path is ignored. The trust thresholds come from preferences. The import group is
     * disabled only after the call returns without an exception; on an exception the method
     * returns early and the menu stays as it was.
     */
    private void doImportFromFile(String chosenFile) {
        if (chosenFile != null && chosenFile.length() != 0) {
            Utils.v(TAG, "doImportFromFile()");

            int marginalThreshhold = (Integer) getFromPreferences("pref.trust.marginal.threshhold");
            int completeThreshhold = (Integer) getFromPreferences("pref.trust.complete.threshhold");

            Intent toSend = new Intent();
            toSend.setAction("com.velralor.keyring.IMPORT_PRIVATE_CERTIFICATE");
            
            try {
                keyManager.importCertificateFromFile(toSend, new File(chosenFile), true, marginalThreshhold, completeThreshhold);

            } catch (KeyRingException e) {
                Utils.e(TAG, e.getMessage(), e);
                Utils.doToast(SecretKeysActivity.this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
                return;
            }

            if (options != null)
                options.findItem(R.id.menu_import).getSubMenu().setGroupEnabled(R.id.submenu_import, false);
                
        }
    }

    /**
     * Created fresh on each call, not managed. The cancel button is hidden so OK is the only
     * choice, and OK closes the dialog through CancelDialogListener.
     */
    private void showWarningDialog(int warningDialogMsgId) {
        Utils.v(TAG, "showWarningDialog()");

        /*
         * Set dialog text.
         */
        LayoutInflater layoutInflator = LayoutInflater.from(this);
        View v = layoutInflator.inflate(R.layout.warning_dialog, null);

        TextView reasonTextView = (TextView) v.findViewById(R.id.reason);
        String msg = getResources().getString(warningDialogMsgId);
        reasonTextView.setText(msg);

        /*
         * Set event listeners.
         */
        Button okButton = (Button) v.findViewById(R.id.ok_button);
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

        cancelButton.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        Dialog d = builder.create();

        okButton.setOnClickListener(new CancelDialogListener(d));

        d.show();

    }

}
