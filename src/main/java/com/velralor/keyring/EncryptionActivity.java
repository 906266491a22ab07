package com.velralor.keyring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velralor.keyring.crypto.CryptoUtils;
import com.velralor.keyring.crypto.KeyManager;
import com.velralor.keyring.crypto.nfc.NfcService;
import com.velralor.keyring.keyserver.KeyserverManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Holds all UI state in fields rather than in a saved Bundle:
 * onRetainCustomNonConfigurationInstance hands the whole instance to its successor, which copies
 * views, lists and the password from it. The service references can be null at any time, and most
 * handlers call keyManager directly, so they are only reached after its connection has fired.
 */
public class EncryptionActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = EncryptionActivity.class.getName();

    /**
     * Extra keys shared with calling apps: doEncryptAndReturn and processRequest read them from
     * the launching intent, and the handle*Result methods write them into the intent passed to
     * setResult. EXTRAS_SIGNATURE_KEYID is both an input (the key to sign with) and an output (the
     * signer's key id as a long).
     */
    public static final String EXTRAS_DEST_FILENAME = "file.dest.name";

    public static final String EXTRAS_FILENAME = "file.name";

    public static final String EXTRAS_ENCRYPTION_KEYIDS = "keys.enc";

    public static final String EXTRAS_SIGNATURE_KEYID = "sig.key";

    public static final String EXTRAS_MSG = "msg";

    public static final String EXTRAS_CHARSET = "charset";

    public static final String EXTRAS_SIGNATURE = "sig";

    public static final String EXTRAS_SIGNATURE_IDENTITY = "sig.identity";

    public static final String EXTRAS_SIGNATURE_SUCCESS = "sig.success";

    public static final String EXTRAS_SIGNATURE_UNKNOWN = "sig.unknown";

    public static final String EXTRAS_SIGNATURE_ALGORITHM = "sig.algorithm";

    public static final String EXTRAS_SHOW_FILE = "file.show";

    /**
     * Request codes for startActivityForResult; FilenameOnClickListener stores one as its type,
     * and onActivityResult switches on it to decide whether the chosen URI fills the file field or
     * the signatures field.
     */
    private static final int CHOOSE_FILE = 1;

    private static final int CHOOSE_SIGS_FILE = 2;

    /**
     * Id of the managed password dialog, built once in onCreateDialog and refreshed in
     * onPrepareDialog on each showDialog call with this id.
     */
    private static final int DIALOG_ENTER_PASSWORD = 1;

    private Spinner identity;

    private Spinner selectedKey;

    private Spinner action;

    /**
     * Last action spinner position that ActionOnItemSelectedListener acted on; the listener
     * compares against it so a selection event for the position already in use does not wipe the
     * form.
     */
    private int actionSelection;

    /**
     * Identity spinner position whose subkeys were last requested; IdentityOnItemSelectedListener
     * ignores events for the same position, and a restarted activity passes the retained value
     * back into setIdentityAdapter to reselect it.
     */
    private int chosenIdentityPosition;

    private Spinner signingKey;

    private CheckBox sign;

    private CheckBox signOnly;

    private CheckBox integrityCheck;

    private TextView filename;

    private EditText textMsg;

    private TextView sigFilename;

    private EditText destFilename;

    private LinearLayout fileLine;
    
    private LinearLayout destFileLine;
    
    private LinearLayout sigLine;
    
    private LinearLayout sigFileLine;

    private TextView unverifiedSigsHeader;
    
    private TextView verifiedSigsHeader;
    
    private LinearLayout unverifiedSigsList;
    
    private LinearLayout verifiedSigsList;

    private EncryptionActivityResultReceiver resultReceiver;

    private Button goButton;
    
    /**
     * Usable subkeys of the chosen identity, in the same order as the entries handleSubkeysResult
     * puts into the selectedKey spinner; processRequest and handleNfcChallengeResult take
     * keys.get(selectedKey position), so the list and the adapter must be replaced together.
     */
    private List<ContentValues> keys;

    /**
     * Signing subkeys read by signingKey spinner position when a request is signed; filled by
     * setSigningKeysAdapter, or with the single caller-supplied key in doEncryptAndReturn.
     */
    private List<ContentValues> signingKeys;

    /**
     * Cursor adapter over the public master key rows delivered by the loader, showing the identity
     * column; it becomes the identity spinner adapter only for the two encrypt actions, and
     * getIdentityFromSpinner casts the spinner adapter back to it.
     */
    private SimpleCursorAdapter sca;

    /**
     * Charset supplied by the caller with DECRYPT_MSG_AND_RETURN; it stays null in interactive use
     * and is handed to both KeyManager and NfcService message decryption.
     */
    private String originalCharset;

    /**
     * True only for the six *_AND_RETURN actions. It moves service binding from onCreate to
     * onStart and cleanup from onDestroy to onStop, and makes the KeyManager connection run
     * doEncryptAndReturn instead of building the form.
     */
    private boolean actionReturnsImmediately;

    private KeyManager keyManager;
    
    private ServiceConnection keyManagerConn;

    private NfcService nfcService;

    private ServiceConnection nfcServiceConn;

    private ServiceConnection passwordCacheConn;

    private PasswordCache passwordCache;

    private KeyserverManager keyserverManager;

    private ServiceConnection keyserverManagerConn;

    /**
     * Password saved by doKeyLookup so that, once the lookups finish, processRequest can be
     * reissued with it; the receiver also passes it to the decrypt and verify handlers, and it is
     * copied across a configuration change.
     */
    private String password;
    
    /**
     * Number of IMPORT_PUBLIC_CERTIFICATE broadcasts still awaited; set to the number of key ids
     * in doKeyLookup and counted down in handleImportPublicCertificate, which retries the request
     * when it reaches zero.
     */
    private int pendingKeyLookups;

    /**
     * Recipient keys prepared by doEncryptAndReturn for the encrypt return actions, with
     * isSecretKeyRingMultEnc as a parallel array of the same length; the receiver reuses both,
     * together with signingKeyValuesMultEnc, to reopen the password dialog after an invalid
     * password.
     */
    private ContentValues[] keysMultEnc;

    private boolean[] isSecretKeyRingMultEnc;

    private ContentValues signingKeyValuesMultEnc;
    
    public static final int BUF_SIZE = 8192;

    /**
     * Click handler that ignores the tapped view; the chosen action position is only logged, and
     * doWarningCheck reads it again to choose between a warning dialog and an immediate
     * processRequest.
     */
    public void xact(View v) {
        Utils.v(TAG, "xact()");

        int position = action.getSelectedItemPosition();

        Utils.d(TAG, "selected action: " + position);

        doWarningCheck();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Utils.v(TAG, "onCreateOptionsMenu()");
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.encrypt_options, menu);
        return true;
    }

    // CursorLoader callbacks

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 is the only loader started, and id and args are ignored. The query targets
        // CONTENT_URI with the segments public and master appended, returns every column in
        // ALL_COLUMNS and sorts rows by identity ascending, which is the order the identity
        // spinner shows.
        Utils.v(TAG, "onCreateLoader()");

        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("public");
        builder.appendEncodedPath("master");

        Uri publicKeysUri = builder.build();

        return new CursorLoader(this, publicKeysUri,
                KeyRingProvider.Keys.ALL_COLUMNS, null, null,
                "identity ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        Utils.v(TAG, "onLoadFinished()");

        Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("public");
        builder.appendEncodedPath("master");

        Uri publicKeysUri = builder.build();

        // Registers the cursor for change notifications on the same public master key URI that
        // onCreateLoader queried, so provider updates reach the loader and this callback runs
        // again with fresh rows.
        c.setNotificationUri(getContentResolver(), publicKeysUri);

        sca.swapCursor(c);

        // KeyManager is bound only once identity rows are in sca, because its connection callback
        // builds the identity spinner from that cursor and may select its first row.
        bindService(new Intent(this, KeyManager.class), keyManagerConn,
                Context.BIND_AUTO_CREATE);
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Utils.v(TAG, "onLoaderReset()");

        // Drops the adapter's reference to the cursor the loader is about to close, so the spinner
        // stops reading it.
        sca.swapCursor(null);
    }

    // End CursorLoader callbacks
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the whole activity as the retained object; onCreate of the next instance reads
        // views, lists, password and positions from it.
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.encryption_activity);

        // Non-null only when this instance replaces one destroyed by a configuration change; it is
        // the previous activity, and the KeyManager connection below captures it to decide between
        // laying out the form afresh and restoring it.
        final EncryptionActivity state = (EncryptionActivity) getLastCustomNonConfigurationInstance();
        if (state != null) {
            Utils.i(TAG, "Restoring previous state");
        }

        // Notify user if upgrade of secure storage is required
        PGPKeyRing application = (PGPKeyRing) getApplication();
        if (application.isSqueakyUpgradeRequired()) {
            Utils.doToast(this, R.string.upgrade_squeaky_mail, Toast.LENGTH_LONG);
        }

        // Start with empty lists; a restored state swaps in the previous instance's lists so they
        // keep matching the spinner adapters copied along with them.
        this.keys = new ArrayList<ContentValues>();
        this.signingKeys = new ArrayList<ContentValues>();
        
        this.identity = (Spinner) findViewById(R.id.identity);
        this.selectedKey = (Spinner) findViewById(R.id.subkey);
        this.action = (Spinner) findViewById(R.id.action);
        this.signingKey = (Spinner) findViewById(R.id.signing_key);
        this.sign = (CheckBox) findViewById(R.id.should_sign);
        this.signOnly = (CheckBox) findViewById(R.id.sign_only);
        this.sigLine = (LinearLayout) findViewById(R.id.sign_line);
        this.integrityCheck = (CheckBox) findViewById(R.id.integrity_check);
        this.filename = (TextView) findViewById(R.id.filename);
        this.fileLine = (LinearLayout) findViewById(R.id.file_line);
        this.textMsg = (EditText) findViewById(R.id.msg);
        this.destFilename = (EditText) findViewById(R.id.dest_filename);
        this.sigFilename = (TextView) findViewById(R.id.sig_filename);
        this.verifiedSigsHeader = (TextView) findViewById(R.id.verified_sigs_header);
        this.unverifiedSigsHeader = (TextView) findViewById(R.id.unverified_sigs_header);
        this.destFileLine = (LinearLayout) findViewById(R.id.dest_file_line);
        this.sigFileLine = (LinearLayout) findViewById(R.id.sig_file_line);
        this.verifiedSigsList = (LinearLayout) findViewById(R.id.verified_sigs_list);
        this.unverifiedSigsList = (LinearLayout) findViewById(R.id.unverified_sigs_list);
        

        this.goButton = (Button) findViewById(R.id.go);
        // Disabled until the KeyManager connection runs checkEnabledGoButton, since every request
        // goes through keyManager.
        this.goButton.setEnabled(false);
        
        // The action spinner stays disabled and without a listener until KeyManager is connected,
        // so this default selection of encrypt message cannot trigger handleNewSelectedAction
        // before the service is bound.
        this.action.setEnabled(false);
        this.actionSelection = Utils.ENC_ACTION_ENCRYPT_MSG;
        ArrayAdapter<String> actionAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources()
                        .getStringArray(R.array.encryption_actions));
        actionAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.action.setAdapter(actionAdapter);
        this.action.setSelection(actionSelection);
        
        // Starts with no cursor; onLoadFinished swaps one in. The identity column is mapped to the
        // built-in text1 view of each spinner row.
        this.sca = new SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_item, null, new String[] { "identity" },
                new int[] { android.R.id.text1 }, 0);
        sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // tell the CursorLoader to initialize itself with the Loader from the compatibility package
        getSupportLoaderManager().initLoader(0, null, this); 

        // Copy the retained instance's content into the new views. Adapters are reused rather than
        // rebuilt, so keys and signingKeys copied here still line up with the selectedKey and
        // signingKey positions.
        if (state != null) {
            
            this.goButton.setText(state.goButton.getText());
            this.filename.setText(state.filename.getText());
            this.keys = state.keys;
            this.signingKeys = state.signingKeys;
            this.pendingKeyLookups = state.pendingKeyLookups;
            this.password = state.password;
            this.selectedKey.setAdapter(state.selectedKey.getAdapter());
            this.selectedKey.setSelection(state.selectedKey.getSelectedItemPosition());
            this.selectedKey.setEnabled(state.selectedKey.isEnabled());
            this.signingKey.setAdapter(state.signingKey.getAdapter());
            this.signingKey.setSelection(state.signingKey.getSelectedItemPosition());
            this.signingKey.setEnabled(state.signingKey.isEnabled());
            // actionSelection is taken from the old spinner, so ActionOnItemSelectedListener,
            // attached later, sees no change and keeps the restored form.
            this.actionSelection = state.action.getSelectedItemPosition();
            this.action.setSelection(this.actionSelection);
            
            this.sign.setChecked(state.sign.isChecked());
            this.sign.setEnabled(state.sign.isEnabled());
            this.signOnly.setChecked(state.signOnly.isChecked());
            this.signOnly.setEnabled(state.signOnly.isEnabled());
            this.integrityCheck.setChecked(state.integrityCheck.isChecked());
            this.integrityCheck.setEnabled(state.integrityCheck.isEnabled());

            this.filename.setText(state.filename.getText());
            this.textMsg.setText(state.textMsg.getText());
            this.destFilename.setText(state.destFilename.getText());
            this.sigFilename.setText(state.sigFilename.getText());
            // A view can belong to only one parent, so each signature row is detached from the old
            // list before it is added here; index 0 is read every time because removing the first
            // child shifts the rest down. With three rows the loop moves the old rows one by one
            // while the old list shrinks from 3 to 0.
            int count = state.verifiedSigsList.getChildCount();
            if (count > 0) {
                for (int i=0; i<count; i++) {
                    View v = state.verifiedSigsList.getChildAt(0);
                    state.verifiedSigsList.removeViewAt(0);
                    this.verifiedSigsList.addView(v);
                }
            }
            count = state.unverifiedSigsList.getChildCount();
            if (count > 0) {
                for (int i=0; i<count; i++) {
                    View v = state.unverifiedSigsList.getChildAt(0);
                    state.unverifiedSigsList.removeViewAt(0);
                    this.unverifiedSigsList.addView(v);
                }
            }

            this.sigFileLine.setVisibility(state.sigFileLine.getVisibility());
            this.destFileLine.setVisibility(state.destFileLine.getVisibility());
            this.fileLine.setVisibility(state.fileLine.getVisibility());
            this.signingKey.setVisibility(state.signingKey.getVisibility());
            this.signOnly.setVisibility(state.signOnly.getVisibility());
            this.textMsg.setVisibility(state.textMsg.getVisibility());
            this.integrityCheck.setVisibility(state.integrityCheck.getVisibility());
            this.sigLine.setVisibility(state.sigLine.getVisibility());
            this.verifiedSigsHeader.setVisibility(state.verifiedSigsHeader.getVisibility());
            this.unverifiedSigsHeader.setVisibility(state.unverifiedSigsHeader.getVisibility());
            this.verifiedSigsList.setVisibility(state.verifiedSigsList.getVisibility());
            this.unverifiedSigsList.setVisibility(state.unverifiedSigsList.getVisibility());
            
            // Checkbox listeners are not carried over with the checked state, so they are
            // reattached for the boxes that are on screen; attaching them after the setChecked
            // calls above keeps the restore from firing them.
            if (this.sign.getVisibility() == View.VISIBLE) {
                this.sign.setOnCheckedChangeListener(new SignOnCheckedChangedListener());
            }
            if (this.signOnly.getVisibility() == View.VISIBLE) {
                this.signOnly.setOnCheckedChangeListener(new SignOnlyOnCheckedChangedListener());
            }
            
        }

        // Any intent action locks the form: the fields are disabled, most optional rows hidden,
        // and the branches below show only what the given return action uses. The interactive
        // listeners are attached only when there is no action at all.
        String intentAction = getIntent().getAction();
        if (intentAction != null) {
            // Decides where services get bound and released, and whether the KeyManager connection
            // runs doEncryptAndReturn.
            this.actionReturnsImmediately = getActionReturnsImmediately(intentAction);

            this.filename.setText(getResources().getString(R.string.tap_to_select_file));
            this.sigFileLine.setVisibility(View.GONE);
            this.destFileLine.setVisibility(View.GONE);
            this.fileLine.setVisibility(View.GONE);
            this.verifiedSigsHeader.setVisibility(View.GONE);
            this.unverifiedSigsHeader.setVisibility(View.GONE);
            this.verifiedSigsList.setVisibility(View.GONE);
            this.unverifiedSigsList.setVisibility(View.GONE);
            
            this.sign.setChecked(false);
            this.signOnly.setChecked(false);
            this.integrityCheck.setChecked(true);
            this.identity.setEnabled(false);
            this.selectedKey.setEnabled(false); 
            this.textMsg.setEnabled(false);
            this.signingKey.setEnabled(false);
            this.signOnly.setEnabled(false);
            this.integrityCheck.setEnabled(false);
            this.signingKey.setEnabled(false);
            this.filename.setEnabled(false);
            this.sigFilename.setEnabled(false);
            this.destFilename.setEnabled(false);

            // Per-action layout; ENCRYPT_MSG_AND_RETURN has no branch and keeps the visibility set
            // above or by the layout for every view not hidden here.
            if (intentAction.equals("com.velralor.keyring.DECRYPT_MSG_AND_RETURN")) {
                this.signingKey.setVisibility(View.GONE);
                this.sign.setVisibility(View.GONE);
                this.signOnly.setVisibility(View.GONE);
                this.integrityCheck.setVisibility(View.GONE);
            }
            else if (intentAction.equals("com.velralor.keyring.DECRYPT_FILE_AND_RETURN")) {
                this.textMsg.setVisibility(View.GONE);
                this.signingKey.setVisibility(View.GONE);
                this.sign.setVisibility(View.GONE);
                this.signOnly.setVisibility(View.GONE);
                this.integrityCheck.setVisibility(View.GONE);
                this.fileLine.setVisibility(View.VISIBLE);
                this.destFileLine.setVisibility(View.VISIBLE);
            }
            else if (intentAction.equals("com.velralor.keyring.VERIFY_AND_RETURN")) {
                this.textMsg.setVisibility(View.GONE);
                this.signingKey.setVisibility(View.GONE);
                this.sign.setVisibility(View.GONE);
                this.signOnly.setVisibility(View.GONE);
                this.integrityCheck.setVisibility(View.GONE);
            }
            else if (intentAction.equals("com.velralor.keyring.ENCRYPT_FILE_AND_RETURN")) {
                this.fileLine.setVisibility(View.VISIBLE);
                this.textMsg.setVisibility(View.GONE);
                this.integrityCheck.setVisibility(View.GONE);
            }
            else if (intentAction.equals("com.velralor.keyring.SIGN_AND_RETURN")) {
                this.textMsg.setVisibility(View.GONE);
                this.signingKey.setVisibility(View.GONE);
                this.sign.setVisibility(View.GONE);
                this.signOnly.setVisibility(View.GONE);
                this.integrityCheck.setVisibility(View.GONE);
                this.fileLine.setVisibility(View.VISIBLE);
            }

        }
        else {
            // Interactive mode: tapping a file label opens the chooser with the matching request
            // code, and edits to the destination name or the message text re-run
            // checkEnabledGoButton.
            this.filename.setOnClickListener(new FilenameOnClickListener(CHOOSE_FILE));
            this.destFilename.addTextChangedListener(new DestFilenameChangedListener(false));
            this.sigFilename.setOnClickListener(new FilenameOnClickListener(CHOOSE_SIGS_FILE));
            this.textMsg.addTextChangedListener(new TextMessageChangedListener());
        }

        // Broadcast receiver
        this.resultReceiver = new EncryptionActivityResultReceiver();
        // Actions this screen reacts to; the filter is registered only when KeyManager connects,
        // together with a permission string, so only senders holding that permission are
        // delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velralor.keyring.ADD_SUBKEY");
        filter.addAction("com.velralor.keyring.DECRYPT_FILE");
        filter.addAction("com.velralor.keyring.DECRYPT_MSG");
        filter.addAction("com.velralor.keyring.DELETE_KEYRING");
        filter.addAction("com.velralor.keyring.ENCRYPT_FILE");
        filter.addAction("com.velralor.keyring.ENCRYPT_MSG");
        filter.addAction("com.velralor.keyring.GET_SUBKEYS");
        filter.addAction("com.velralor.keyring.IDENTITY_CHANGED");
        filter.addAction("com.velralor.keyring.IDENTITY_CREATED");
        filter.addAction("com.velralor.keyring.IMPORT_PRIVATE_CERTIFICATE");
        filter.addAction("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE");
        filter.addAction("com.velralor.keyring.NFC_CHALLENGE");
        filter.addAction("com.velralor.keyring.NFC_DISCONNECT");
        filter.addAction("com.velralor.keyring.NFC_OBTAIN_KEY_INFO");
        filter.addAction("com.velralor.keyring.LOOKUP_KEYSERVER");
        filter.addAction("com.velralor.keyring.REVOKE_SUBKEY");
        filter.addAction("com.iameses.keyring.SIGN");
        filter.addAction("com.velralor.keyring.VERIFY");

        // Bind to everything we need
        this.keyserverManagerConn = new ServiceConnection() {
            // The three connections below only publish or clear a service reference; a non-null
            // keyserverManager is what lets the result handlers start keyserver lookups, and
            // nfcService and passwordCache are used directly by the NFC code.
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                Utils.d(TAG, "Keyserver manager (service) has been connected to");
                keyserverManager = ((KeyserverManager.LocalBinder) service).getService();
            }

            public void onServiceDisconnected(ComponentName className) {
                Utils.d(TAG, "Keyserver manager (service) has been disconnected from");
                keyserverManager = null;
            }
        };

        this.passwordCacheConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                Utils.d(TAG, "Password cache (service) has been connected to");
                passwordCache = ((PasswordCache.LocalBinder) service).getService();
            }

            public void onServiceDisconnected(ComponentName className) {
                Utils.d(TAG, "PasswordCache (service) has been disconnected from");
                passwordCache = null;
            }
        };

        this.nfcServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                Utils.d(TAG, "NFC service has been connected to");
                nfcService = ((NfcService.LocalBinder) service).getService();
            }

            public void onServiceDisconnected(ComponentName className) {
                Utils.d(TAG, "NFC service has been disconnected from");
                nfcService = null;
            }
        };

        // This connection drives start-up. Registering the receiver here, after keyManager is set,
        // means no result broadcast can reach a handler that uses keyManager before the service
        // exists.
        this.keyManagerConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                keyManager = ((KeyManager.LocalBinder) service).getService();
                registerReceiver(resultReceiver, filter, "com.velralor.keyring.permission.RESULTS", null);

                // Return actions go straight into doEncryptAndReturn; the interactive form is
                // built only otherwise.
                if (actionReturnsImmediately) {
                    doEncryptAndReturn();
                } else {
                    // A fresh start lays out the form for the default action; a restored one only
                    // rebuilds the identity spinner, passing the saved identity position so no new
                    // subkey request is made and the copied key spinner stays valid.
                    if (state == null) {
                        handleNewSelectedAction();
                    } else {
                        setIdentityAdapter(Integer.valueOf(state.chosenIdentityPosition),
                                Utils.getNfcUserId(), Utils.getNfcSigningKeyId(), Utils.getNfcDecryptKeyId());
                    }

                    // rebind Spinner listener
                    int position = action.getSelectedItemPosition();
                    // The identity listener is attached unless a smartcard is connected and the
                    // action is not one of the encrypt actions; in that case setIdentityAdapter
                    // shows the card's user id and selecting it triggers nothing.
                    if (!Utils.isOpenPGPSmartcardConnected() || (position == Utils.ENC_ACTION_ENCRYPT_FILE || position == Utils.ENC_ACTION_ENCRYPT_MSG)) {
                        identity.setOnItemSelectedListener(new IdentityOnItemSelectedListener());
                    }
                    // Attached only now that the form matches the current selection, so later
                    // changes by the user go through handleNewSelectedAction.
                    action.setOnItemSelectedListener(new ActionOnItemSelectedListener());
                    action.setEnabled(true);

                    checkEnabledGoButton();
                }
                Utils.d(TAG, "Key manager (service) has been connected to");
            }

            // Losing KeyManager disables everything that would call it; the receiver stays
            // registered until cleanup.
            public void onServiceDisconnected(ComponentName className) {
                action.setEnabled(false);
                action.setOnItemSelectedListener(null);
                identity.setOnItemSelectedListener(null);
                goButton.setEnabled(false);
                keyManager = null;
                Utils.d(TAG, "Key manager (service) has been disconnected from");
            }
        };

        // Interactive use binds in onCreate and releases in onDestroy, so the services outlive
        // stop and start cycles; return actions bind in onStart and release in onStop instead.
        if (!this.actionReturnsImmediately) {
            // Bind to the services if they're not already bound
            bindToServices();
        }
    }

    @Override
    protected void onStart() {
        Utils.v(TAG, "onStart()");
        
        super.onStart();
        
        if (actionReturnsImmediately) {
            // Bind to the services if they're not already bound
            bindToServices();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Overrides without calling super, so the framework does not restore view state from the
        // Bundle; copying from the retained instance in onCreate is the only restore path.
        Utils.v(TAG, "onRestoreInstanceState()");
     }
    
    @Override
    protected void onStop() {
        Utils.v(TAG, "onStop()");

        super.onStop();

        // Return actions release the receiver and services as soon as the screen stops, since
        // onStart binds them again.
        if (this.actionReturnsImmediately) {
            cleanup();
        }
    }

    @Override
    protected void onDestroy() {
        Utils.v(TAG, "onDestroy()");

        super.onDestroy();

        // Interactive mode releases only at destruction, matching the binding done in onCreate.
        if (!this.actionReturnsImmediately) {
            cleanup();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.v(TAG, "onActivityResult()");

        // resultCode is not examined; a cancelled chooser gives a null data intent or URI, and the
        // NullPointerException this causes is caught below and logged as no file chosen.
        switch (requestCode) {
        case CHOOSE_FILE: {
            try {
                Uri chosenFile = data.getData();
                String chosenFilename = chosenFile.toString();
                this.filename.setText(chosenFilename);

                // auto-fill destination filename with current filename
                if (action.getSelectedItemPosition() == Utils.ENC_ACTION_DECRYPT_FILE) {
                    // For decrypt file, the destination defaults to the last path segment of the
                    // chosen URI, so a URI ending in /in/notes.gpg gives notes.gpg; a URI without
                    // any slash is used whole.
                    String baseFilename = chosenFile.toString();
                    int index = baseFilename.lastIndexOf("/");
                    if (index != -1) baseFilename = baseFilename.substring(index + 1);
                    destFilename.setText(baseFilename);
                }

                checkEnabledGoButton();
            } catch (NullPointerException e) {
                Utils.d(TAG, "No file was chosen");
            }

            break;
        }
        case CHOOSE_SIGS_FILE: {
            try {
                Uri chosenFile = data.getData();
                String chosenFilePath = chosenFile.toString();
                // Only names ending in .gpg, .pgp or .asc are accepted as a signatures file;
                // anything else is logged and the field keeps its previous text.
                if (chosenFilePath.endsWith(".gpg") || chosenFilePath.endsWith(".pgp") || chosenFilePath.endsWith(".asc")) {

                    this.sigFilename.setText(chosenFile.toString());

                    checkEnabledGoButton();
                }
                else {
                    Utils.d(TAG, "Chosen file was not a PGP file");
                }
            } catch (NullPointerException e) {
                Utils.d(TAG, "No file was chosen");
            }

            break;
        }
        default: {
            Utils.w(TAG, "Unknown requestcode: " + requestCode);
            // Unknown request codes are passed on to the superclass unchanged.
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
        }

    }

    @Override
    protected Dialog onCreateDialog(int dialogId, Bundle bundle) {
        Utils.v(TAG, "onCreateDialog()");

        // The superclass result is discarded; only DIALOG_ENTER_PASSWORD is built here, and any
        // other id yields null.
        super.onCreateDialog(dialogId, bundle);

        Dialog dialog = null;
        switch (dialogId) {
        case DIALOG_ENTER_PASSWORD: {
            dialog = createEnterPasswordDialog();
            break;
        }
        default: {
            break;
        }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog, Bundle bundle) {
        Utils.v(TAG, "onPrepareDialog()");

        super.onPrepareDialog(dialogId, dialog, bundle);

        // The managed dialog object is reused across showDialog calls, so per-request content such
        // as the key label and the password field is reset here rather than in onCreateDialog.
        switch (dialogId) {
        case DIALOG_ENTER_PASSWORD: {
            prepareEnterPasswordDialog(dialog, bundle);
            break;
        }
        default: {
            break;
        }
        }
    }

    private boolean getActionReturnsImmediately(String intentAction) {
        Utils.v(TAG, "isActionReturnsImmediately()");

        // The same six return actions that isFinishOnCancel checks; a null action yields false.
        return (intentAction != null) &&
                (
                     intentAction.equals("com.velralor.keyring.ENCRYPT_MSG_AND_RETURN") ||
                     intentAction.equals("com.velralor.keyring.ENCRYPT_FILE_AND_RETURN") ||
                     intentAction.equals("com.velralor.keyring.DECRYPT_MSG_AND_RETURN") ||
                     intentAction.equals("com.velralor.keyring.DECRYPT_FILE_AND_RETURN") ||
                     intentAction.equals("com.velralor.keyring.VERIFY_AND_RETURN") ||
                     intentAction.equals("com.velralor.keyring.SIGN_AND_RETURN")
                );
    }

    /**
     * Bind to all services this Activity is dependent on.
     */
    private void bindToServices() {
        // KeyManager is not bound here; onLoadFinished binds it once identity rows are available.
        Utils.v(TAG, "bindToServices()");
        
        bindService(new Intent(this, KeyserverManager.class), keyserverManagerConn, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, PasswordCache.class), passwordCacheConn, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, NfcService.class), nfcServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unregisters this Activity as being a receiver of broadcast messages and
     * unbinds the Activity from the relevant services. Called when the activity
     * is being stopped or destroyed.
     */
    private void cleanup() {
        // Each release sits in its own try, so one failure cannot skip the rest. KeyManager and
        // the keyserver manager are unbound only while their references are set, that is while
        // connected; the password cache and NFC connections are non-null after onCreate, so
        // unbinding them is attempted every time and any exception is logged.
        Utils.v(TAG, "cleanup()");
        
        // Unregister the broadcast receiver
        try {
            if (this.resultReceiver != null) {
                unregisterReceiver(this.resultReceiver);
            }
        } catch (Exception e) {
            Utils.w(TAG, "Receiver was not registered");
        }

        // Unbind keymanager service
        try {
            if (this.keyManager != null) {
                unbindService(this.keyManagerConn);
            }
        } catch (Exception e) {
            Utils.w(TAG, "Unable to unbind from KeyManager service: " + e.getMessage());
        }

        // Unbind keyserver manager service
        try {
            if (this.keyserverManager != null) {
                unbindService(this.keyserverManagerConn);
            }
        } catch (Exception e) {
            Utils.w(TAG, "Unable to unbind from KeyserverManager service: " + e.getMessage());
        }

        // Unbind password cache service
        try {
            if (passwordCacheConn != null) {
                unbindService(passwordCacheConn);
            }
        } catch (Exception e) {
            Utils.w(TAG, "Unable to unbind from PasswordCache service: " + e.getMessage());
        }

        // Unbind NFC service
        try {
            if (nfcServiceConn != null) {
                unbindService(nfcServiceConn);
            }
        } catch (Exception e) {
            Utils.w(TAG, "Unable to unbind from NFC service: " + e.getMessage());
        }
    }

    private void doEncryptAndReturn() {
        // Runs from the KeyManager connection for return actions only, so keyManager is set. Each
        // branch fills the locked form from the launching intent, selects the matching action
        // position, and either starts the request through doWarningCheck or finishes with
        // RESULT_CANCELED.
        Utils.v(TAG, "doEncryptAndReturn()");

        Intent intent = getIntent();
        String intentAction = intent.getAction();

        // Since we are returning to a third party app, make sure user doesn't need to setup a key
        if (
                !intentAction.equals("com.velralor.keyring.VERIFY_AND_RETURN")
                &&
                (
                    (!intentAction.equals("com.velralor.keyring.ENCRYPT_MSG_AND_RETURN") 
                            && !intentAction.equals("com.velralor.keyring.ENCRYPT_FILE_AND_RETURN"))
                        || 
                        (intent.getLongExtra(EXTRAS_SIGNATURE_KEYID, 0) != 0)
                )
           ) {
            // Reached for every return action except VERIFY_AND_RETURN and except the two encrypt
            // actions called without a signing key id; ENCRYPT_MSG_AND_RETURN with a non-zero
            // signing key id, for example, still needs an identity. Without one the caller gets
            // RESULT_CANCELED at once.
            Utils.getAndSetMyIdentity(getContentResolver());
            if (Utils.getMyIdentity() == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }

        if (intentAction.equals("com.velralor.keyring.DECRYPT_MSG_AND_RETURN")) {
            String message = intent.getStringExtra(EXTRAS_MSG);
            // The caller's text, charset and action are set before doWarningCheck, which for
            // decryption always goes straight to processRequest with no password.
            this.textMsg.setText(message);
            this.originalCharset = intent.getStringExtra(EXTRAS_CHARSET);
            this.action.setSelection(Utils.ENC_ACTION_DECRYPT_MSG);
            this.goButton.setText(R.string.go_button_decrypt);

            doWarningCheck();
        }
        else if (intentAction.equals("com.velralor.keyring.DECRYPT_FILE_AND_RETURN")) {
            String path = intent.getStringExtra(EXTRAS_FILENAME);
            this.filename.setText(path);
            this.action.setSelection(Utils.ENC_ACTION_DECRYPT_FILE);
            this.goButton.setText(R.string.go_button_decrypt);

            // With a destination supplied, decryption starts immediately; without one the
            // destination field is unlocked and DestFilenameChangedListener(true) enables go once
            // the typed name is acceptable.
            String destPath = intent.getStringExtra(EXTRAS_DEST_FILENAME);
            if (destPath != null) {
                this.destFilename.setText(destPath);
                doWarningCheck();
            }
            else {
                this.destFilename.setHint(getResources().getString(R.string.dest_file_hint));
                this.destFilename.addTextChangedListener(new DestFilenameChangedListener(true));
                this.destFilename.setEnabled(true);
            }
        }
        else if (intentAction.equals("com.velralor.keyring.VERIFY_AND_RETURN")) {
            this.goButton.setText(R.string.go_button_verify);

            this.action.setSelection(Utils.ENC_ACTION_VERIFY);

            // The file path is optional; processRequest reads the data from the EXTRAS_MSG bytes
            // first and falls back to this file only when those are absent.
            String path = intent.getStringExtra(EXTRAS_FILENAME);
            if (path != null) {
                this.filename.setVisibility(View.VISIBLE);
                this.filename.setText(path);
                
            }

            doWarningCheck();

        }
        else if (intentAction.equals("com.velralor.keyring.ENCRYPT_MSG_AND_RETURN") || 
                intentAction.equals("com.velralor.keyring.ENCRYPT_FILE_AND_RETURN")) {
            String data = intent.getStringExtra(EXTRAS_MSG);
            this.textMsg.setText(data);
            this.goButton.setText(R.string.go_button_encrypt);

            long[] encKeys = intent.getLongArrayExtra(EXTRAS_ENCRYPTION_KEYIDS);
            // A signing key id of 0 means no signature was asked for.
            long sigKey = intent.getLongExtra(EXTRAS_SIGNATURE_KEYID, 0);

            if (sigKey != 0) {
                // An unknown signing key ends the request: it is reported and the caller gets
                // RESULT_CANCELED.
                this.signingKeyValuesMultEnc = keyManager.getKey(sigKey, false);
                if (this.signingKeyValuesMultEnc == null) {
                    Utils.doToast(this, R.string.unknown_signing_key, Toast.LENGTH_LONG);
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                else {
                    // The signing key becomes the only entry of both signingKeys and the
                    // signingKey spinner, so position 0 selects it in the processing code.
                    this.signingKeys.add(this.signingKeyValuesMultEnc);
                    this.signingKey.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
                            new String[] { signingKeyValuesMultEnc.getAsString("keyid")}));
                    this.signingKey.setSelection(0);

                    // A key whose masterKeyId is null is treated as its own master key; otherwise
                    // its master is loaded, and that ring becomes the current identity.
                    ContentValues ring;
                    if (this.signingKeyValuesMultEnc.getAsString("masterKeyId") == null) {
                        ring = this.signingKeyValuesMultEnc;
                    }
                    else {
                        ring = keyManager.getKey(this.signingKeyValuesMultEnc.getAsString("masterKeyId"));
                    }
                    Utils.setMyIdentity(ring);

                    this.sign.setChecked(true);

                    // Sign only mode
                    if (encKeys == null || encKeys.length == 0) {
                        // A signing key with no encrypting keys turns the request into sign only.
                        Utils.w(TAG, "Sign only");
                        this.signOnly.setChecked(true);
                    }
                }
            }

            if (encKeys != null && encKeys.length > 0) {
                // we were given encrypting keys
                boolean areUnknownSubkeys = false;
                // The loop stops at the first unknown key, keeping only the keys found before it.
                // With ids A, B, C and B unknown, values holds just A and encryption continues for
                // A after the toast; if A itself is unknown, values is empty and the request is
                // cancelled unless a signing key was given.
                ArrayList<ContentValues> values = new ArrayList<ContentValues>();

                for (int i = 0; i < encKeys.length; i++) {
                    ContentValues encKey = keyManager.getKey(encKeys[i], true);
                    if (encKey == null) {
                        Utils.w(TAG, "I don't know this encrypting key: " + Long.toHexString(encKeys[i]));
                        areUnknownSubkeys = true;
                        break;
                    }
                    else {
                        // found this subkey in the key ring
                        Utils.v(TAG, "Encrypting key: " + encKey);
                        values.add(encKey);
                    }
                }

                if (areUnknownSubkeys){
                    Utils.doToast(this, R.string.unknown_enc_keys, Toast.LENGTH_LONG);
                    if (values.size() == 0) {
                        // there are no legitimate keys to encrypt with
                        if (this.signingKeyValuesMultEnc == null) {
                            // not in signOnly mode
                            setResult(RESULT_CANCELED);
                            finish();
                            return;
                        }
                    }
                }

                // Stays null when no encrypting keys were passed, and the multi-key doWarningCheck
                // then skips its checks.
                this.keysMultEnc = values.toArray(new ContentValues[] {});

                Utils.v(TAG, "There are " + this.keysMultEnc.length + " encrypting keys");

                // Check that each subkey is secret 
                this.isSecretKeyRingMultEnc = new boolean[this.keysMultEnc.length];
                // isSecretKeyRingMultEnc[i] tells whether keysMultEnc[i] belongs to a ring the
                // owner holds: its master, or the key itself when it has no masterKeyId, must have
                // trustLevel KEY_TRUST_OWNER.
                for (int i = 0; i < this.keysMultEnc.length; i++) {
                    ContentValues identity;
                    if (this.keysMultEnc[i].getAsString("masterKeyId") != null) {
                        identity = keyManager.getKey(this.keysMultEnc[i].getAsString("masterKeyId"));
                    }
                    else {
                        identity = this.keysMultEnc[i];
                    }
                    
                    if (identity.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
                        this.isSecretKeyRingMultEnc[i] = true;
                    }
                    else {
                        this.isSecretKeyRingMultEnc[i] = false;
                    }
                }
            }

            if (intentAction.equals("com.velralor.keyring.ENCRYPT_MSG_AND_RETURN")) {
                // Selecting the action position lets later code such as handleNfcChallengeResult
                // and checkEnabledGoButton treat the request like its interactive counterpart.
                this.action.setSelection(Utils.ENC_ACTION_ENCRYPT_MSG);
            }
            else {
                this.filename.setText(intent.getStringExtra(EXTRAS_FILENAME));
                this.action.setSelection(Utils.ENC_ACTION_ENCRYPT_FILE);
            }

            // Uses the multi-recipient path, which checks every recipient and keeps the prepared
            // arrays for the warning and password dialogs.
            doWarningCheck(this.keysMultEnc, this.isSecretKeyRingMultEnc, this.signingKeyValuesMultEnc);
        }
        else if (intentAction.equals("com.velralor.keyring.SIGN_AND_RETURN")) {
            String path = intent.getStringExtra(EXTRAS_FILENAME);
            this.filename.setText(path);
            this.goButton.setText(R.string.go_button_sign);
            
            long sigKey = intent.getLongExtra(EXTRAS_SIGNATURE_KEYID, 0);
            ContentValues key = null;
            // Unlike the encrypt branch, a missing or zero signing key id is an error here,
            // because the signature is the whole request.
            if (sigKey != 0) {
                key = keyManager.getKey(sigKey, false);
            }

            if (key == null) {
                Utils.doToast(this, R.string.unknown_signing_key, Toast.LENGTH_LONG);
                setResult(RESULT_CANCELED);
                finish();
            }
            else {
                ContentValues identity;
                if (key.getAsString("masterKeyId") == null) {
                    identity = key;
                }
                else {
                    identity = keyManager.getKey(key.getAsString("masterKeyId"));
                }
                Utils.setMyIdentity(identity);
                // The key is placed as the only entry of keys and of the selectedKey spinner,
                // since processRequest reads the signing key as keys.get(selectedKey position).
                this.keys.add(key);

                this.selectedKey.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
                        new String[] { key.getAsString("keyid") }));
                this.selectedKey.setSelection(0);

                this.action.setSelection(Utils.ENC_ACTION_SIGN);

                doWarningCheck();
            }
        }
        else {
            // Actions outside the six handled ones end with RESULT_CANCELED.
            Utils.w(TAG, "I cannot handle this return action: " + intentAction);

            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Warning for a single-key request. The message is formatted with an empty argument to fill
     * the slot that the keyed overload fills with a key id. OK hands over to WarningDialogListener
     * without prepared keys, which asks for a password or processes the request; Cancel gets no
     * activity to finish.
     */
    private void showWarningDialog(int warningDialogMsgId) {
        Utils.v(TAG, "showWarningDialog()");

        LayoutInflater layoutInflator = LayoutInflater.from(this);
        View v = layoutInflator.inflate(R.layout.warning_dialog, null);

        TextView reasonTextView = (TextView)v.findViewById(R.id.reason);
        String msg = getResources().getString(warningDialogMsgId);
        msg = String.format(msg, "");
        reasonTextView.setText(msg);

        Button okButton = (Button) v.findViewById(R.id.ok_button);
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        Dialog dialog = builder.create();

        cancelButton.setOnClickListener(new CancelDialogListener(dialog));
        View.OnClickListener listen = new WarningDialogListener(dialog);
        okButton.setOnClickListener(listen);

        dialog.show();
    }

    private void showEnterPasswordDialog() {
        // PIN prompt for an NFC challenge, since the listener is built with nfcOperation true.
        // Cancel receives this activity only when isFinishOnCancel is true, that is for return
        // actions; otherwise it receives null.
        Utils.v(TAG, "showEnterPasswordDialog()");

        LayoutInflater layoutInflator = LayoutInflater.from(this);
        View v = layoutInflator.inflate(R.layout.enter_password_dialog, null);

        Button okButton = (Button) v.findViewById(R.id.ok_button);
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        Dialog dialog = builder.create();

        Activity activity = null;
        boolean finish = isFinishOnCancel();
        if (finish) {
            activity = this;
        }

        cancelButton.setOnClickListener(new CancelDialogListener(dialog, activity));
        View.OnClickListener listen = new EnterPasswordDialogListener(dialog, true);
        okButton.setOnClickListener(listen);

        dialog.show();
    }

    /**
     * Same prompt as the next overload, without a key label.
     */
    private void showEnterPasswordDialog(ContentValues[] keysMultEnc, boolean[] isSecretKeyRingMultEnc, 
            ContentValues signingKeyMultEnc) {
        showEnterPasswordDialog(keysMultEnc, isSecretKeyRingMultEnc, signingKeyMultEnc, null);
    }

    private void showEnterPasswordDialog(ContentValues[] keysMultEnc, boolean[] isSecretKeyRingMultEnc, 
            ContentValues signingKeyMultEnc, String keyId) {
        // Password prompt for the multi-recipient encrypt path: OK passes the entered password
        // with the prepared arrays to processRequestEncMultipleRecipients. keyId, when given, is
        // shown upper-cased in the enter_password_for_key label.
        Utils.v(TAG, "showEnterPasswordDialog()");

        LayoutInflater layoutInflator = LayoutInflater.from(this);
        View v = layoutInflator.inflate(R.layout.enter_password_dialog, null);

        Button okButton = (Button) v.findViewById(R.id.ok_button);
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        if (keyId != null) {
            TextView enterPasswordForKey = (TextView) v.findViewById(R.id.enter_password_for_key);
            String msg = getResources().getString(R.string.enter_password_for_key);
            msg = String.format(msg, keyId.toUpperCase());
            enterPasswordForKey.setText(msg);
            enterPasswordForKey.setVisibility(View.VISIBLE);
        }
        
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        Dialog dialog = builder.create();

        Activity activity = null;
        boolean finish = isFinishOnCancel();
        if (finish) {
            activity = this;
        }

        cancelButton.setOnClickListener(new CancelDialogListener(dialog, activity));
        View.OnClickListener listen = new EnterPasswordDialogListener(dialog, keysMultEnc,
                isSecretKeyRingMultEnc, signingKeyMultEnc);
        okButton.setOnClickListener(listen);

        dialog.show();
    }

    private void showWarningDialog(int warningDialogMsgId, String keyId, ContentValues[] keysMultEnc, 
            boolean[] isSecretKeyRingMultEnc, ContentValues signingKeyMultEnc) {
        // Warning naming the recipient it concerns: keyId fills the message's format slot, and OK
        // continues through WarningDialogListener with the prepared recipients and signing key.
        Utils.v(TAG, "showWarningDialog()");

        LayoutInflater layoutInflator = LayoutInflater.from(this);
        View v = layoutInflator.inflate(R.layout.warning_dialog, null);

        TextView reasonTextView = (TextView)v.findViewById(R.id.reason);
        String msg = getResources().getString(warningDialogMsgId);
        msg = String.format(msg, keyId);
        reasonTextView.setText(msg);

        Button okButton = (Button) v.findViewById(R.id.ok_button);
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        Dialog dialog = builder.create();

        cancelButton.setOnClickListener(new CancelDialogListener(dialog));
        View.OnClickListener listen = new WarningDialogListener(dialog, keysMultEnc, isSecretKeyRingMultEnc, 
                signingKeyMultEnc);
        okButton.setOnClickListener(listen);

        dialog.show();
    }

    private Dialog createEnterPasswordDialog() {
        // Built once by the managed-dialog machinery for DIALOG_ENTER_PASSWORD; its listener has
        // no prepared keys and no NFC flag, so OK calls processRequest with the typed password.
        Utils.v(TAG, "createEnterPasswordDialog()");

        LayoutInflater layoutInflator = LayoutInflater.from(this);
        View v = layoutInflator.inflate(R.layout.enter_password_dialog, null);

        Button okButton = (Button) v.findViewById(R.id.ok_button);
        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        Dialog dialog = builder.create();

        Activity activity = null;
        boolean finish = isFinishOnCancel();
        if (finish) {
            activity = this;
        }

        cancelButton.setOnClickListener(new CancelDialogListener(dialog, activity));
        View.OnClickListener listen = new EnterPasswordDialogListener(dialog);
        okButton.setOnClickListener(listen);

        return dialog;
    }

    private void prepareEnterPasswordDialog(Dialog dialog, Bundle bundle) {
        Utils.v(TAG, "prepareEnterPasswordDialog()");

        // The bundle is the extras of the broadcast that reported an invalid password, so
        // keyid.password, if present, names the key whose password is wanted; without it the label
        // is cleared and hidden.
        TextView enterPasswordForKey = (TextView) dialog.findViewById(R.id.enter_password_for_key);
        String keyId = null;
        if (bundle != null) {
            keyId = bundle.getString("keyid.password");
        }
        if (keyId != null) {
            String msg = getResources().getString(R.string.enter_password_for_key);
            msg = String.format(msg, keyId.toUpperCase());
            enterPasswordForKey.setText(msg);
            enterPasswordForKey.setVisibility(View.VISIBLE);
        }
        else {
            enterPasswordForKey.setText("");
            enterPasswordForKey.setVisibility(View.GONE);
        }
        EditText passwordEditText = (EditText) dialog.findViewById(R.id.entered_password);
        // The dialog is reused, so the previous entry is cleared and focus returned to the field
        // each time.
        passwordEditText.setText("");
        passwordEditText.requestFocus();
    }

    private void doWarningCheck() {
        Utils.v(TAG, "doWarningCheck()");

        int actionPosition = this.action.getSelectedItemPosition();
        // Only encryption to a single recipient is checked for key problems: encrypt file, or
        // encrypt message unless sign only is checked. Every other action, and a key with no
        // warning, goes to processRequest with no password; if one is needed the receiver later
        // gets invalid_password and opens the password dialog.
        if (actionPosition == Utils.ENC_ACTION_ENCRYPT_FILE || (actionPosition == Utils.ENC_ACTION_ENCRYPT_MSG && !this.signOnly.isChecked())) {
            ContentValues chosenIdentity = getIdentityFromSpinner();
            int position = this.selectedKey.getSelectedItemPosition();
            // keys is indexed by the selectedKey spinner position, so this is the subkey picked
            // for the chosen identity.
            ContentValues chosenKey = this.keys.get(position);
            int warningDialogMsgId = getWarningDialogMsg(chosenIdentity, chosenKey);
            if (warningDialogMsgId != -1) {
                showWarningDialog(warningDialogMsgId);
            }
            else {
                processRequest(null);
            }
        }
        else {
            processRequest(null);
        }
    }

    private void doWarningCheck(ContentValues[] keysMultEnc, boolean[] isSecretKeyRingMultEnc, 
            ContentValues signingKeyMultEnc) {
        Utils.v(TAG, "doWarningCheck()");

        // A null array, as in sign-only return requests, skips the checks.
        if (keysMultEnc != null) {
            for (int i = 0; i < keysMultEnc.length; i++) {
                ContentValues identity;
                if (keysMultEnc[i].getAsString("masterKeyId") != null) {
                    // The master is loaded for keys that have one, with the second argument
                    // inverted from isSecretKeyRingMultEnc[i]; keys without masterKeyId are
                    // checked as their own master.
                    identity = keyManager.getKey(keysMultEnc[i].getAsString("masterKeyId"),
                            !isSecretKeyRingMultEnc[i]);
                }
                else {
                    identity = keysMultEnc[i];
                }
    
                int warningDialogMsgId = getWarningDialogMsg(identity, keysMultEnc[i]);
                // The first recipient that draws a warning opens the dialog and ends the method;
                // the request then continues only from WarningDialogListener.
                if (warningDialogMsgId != -1) {
                    showWarningDialog(warningDialogMsgId, keysMultEnc[i].getAsString("keyid"),
                            keysMultEnc, isSecretKeyRingMultEnc, signingKeyMultEnc);
                    return;
                }            
            }
        }

        processRequestEncMultipleRecipients(keysMultEnc, isSecretKeyRingMultEnc, signingKeyMultEnc, null);
    }

    /**
     * Returns a string resource id for the first problem found, or -1 when the key is usable. The
     * order is: identity validity not complete, master expired, master revoked, subkey expired,
     * subkey revoked. An expires of 0 means no expiry, and revoked is 1 when revoked. A complete,
     * unrevoked identity with expires 0 and a subkey whose expiry time is already past gives
     * warning_subkey_expired.
     */
    private int getWarningDialogMsg(ContentValues identity, ContentValues subkey) {
        Utils.v(TAG, "getWarningDialogMsg()");

        int warningDialogMsgId = -1;

        long now = System.currentTimeMillis();
        long identityExpires = identity.getAsLong("expires");
        long identityRevoked = identity.getAsInteger("revoked");
        long subkeyExpires = subkey.getAsLong("expires");
        long subkeyRevoked = subkey.getAsInteger("revoked");

        long validity = identity.getAsInteger("validity");

        Utils.v(TAG, "Identity: " + identity.getAsString("identity") + 
                ", validity: " + validity);

        if (validity != Utils.KEY_VALIDITY_COMPLETE) {
            Utils.w(TAG, "Key is not valid");

            warningDialogMsgId = R.string.warning_key_invalid;
        }
        else if (identityExpires != 0 && identityExpires < now) {
            Utils.w(TAG, "Master key expired");

            warningDialogMsgId = R.string.warning_master_key_expired;
        }
        else if (identityRevoked == 1) {
            Utils.w(TAG, "Master key revoked");

            warningDialogMsgId = R.string.warning_master_key_revoked;
        }
        else if (subkeyExpires != 0 && subkeyExpires < now) {
            Utils.w(TAG, "Subkey key expired");

            warningDialogMsgId = R.string.warning_subkey_expired;
        }
        else if (subkeyRevoked == 1) {
            Utils.w(TAG, "Subkey key revoked");

            warningDialogMsgId = R.string.warning_subkey_revoked;
        }

        return warningDialogMsgId;
    }

    private void processRequest(String password) {
        // First attempt: no password and no keyserver lookup done yet.
        processRequest(password, false);
    }

    private void processRequest(String password, boolean lookupPerformed) {
        // Builds a result intent, sets the action by which the receiver will route the service's
        // reply, and starts the operation for the selected action. lookupPerformed is true only
        // when re-run after keyserver lookups and is passed to the decrypt and verify calls. Any
        // exception is caught at the end.
        Utils.v(TAG, "processRequest()");

        Intent result = new Intent();

        int actionPosition = this.action.getSelectedItemPosition();
        Utils.v(TAG, "Action position: " + actionPosition);

        ContentValues chosenKey = null;
        // A key from the selectedKey spinner is needed only for encryption to a recipient and for
        // signing; verify, both decrypts and sign-only text skip it, since keys may be empty then.
        if (actionPosition != Utils.ENC_ACTION_VERIFY && actionPosition != Utils.ENC_ACTION_DECRYPT_FILE && actionPosition != Utils.ENC_ACTION_DECRYPT_MSG &&
                !(actionPosition == Utils.ENC_ACTION_ENCRYPT_MSG && this.signOnly.isChecked())) {
            int position = this.selectedKey.getSelectedItemPosition();
            chosenKey = this.keys.get(position);
        }

        try {
            if (actionPosition == Utils.ENC_ACTION_ENCRYPT_FILE) {
                // encrypt file
                String nfcSigningKey = Utils.getNfcSigningKeyId();
                // With signing requested and a smartcard signing key known, nothing is encrypted
                // yet: doNfcChallenge asks the card, and handleNfcChallengeResult performs the
                // encryption after a successful challenge.
                if (this.sign.isChecked() && nfcSigningKey != null) {
                    doNfcChallenge(null, nfcSigningKey, password);
                }
                else {
                    // Preferences come back as Object and are unboxed by cast, so each key must
                    // hold a Boolean or Integer of the expected type.
                    boolean armored = (Boolean) getFromPreferences("pref.armored.output");
                    int compression = (Integer) getFromPreferences("pref.compression");
                    int sigAlgorithm = (Integer) getFromPreferences("pref.sig.algorithm");
                    int encAlgorithm = (Integer) getFromPreferences("pref.enc.algorithm");

                    ContentValues chosenIdentity = getIdentityFromSpinner();
                    // isSecretKeyRing reflects the chosen identity's trustLevel, not the subkey's.
                    boolean isSecretKeyRing = false;
                    if (chosenIdentity.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
                        isSecretKeyRing = true;
                    }

                    ContentValues signingKeyValues = null;

                    if (this.sign.isChecked()) {
                        // signingKeys is read by the signingKey spinner position.
                        int signPos = this.signingKey.getSelectedItemPosition();
                        signingKeyValues = this.signingKeys.get(signPos);
                    }

                    // encrypt file
                    result.setAction("com.velralor.keyring.ENCRYPT_FILE");
                    // KeyManager receives the prepared result intent; its ENCRYPT_FILE action is
                    // what lets the receiver route the reply to handleEncryptFileResult.
                    this.keyManager.encryptFile(result, Uri.parse(this.filename.getText().toString()),
                            new ContentValues[] { chosenKey }, compression, signingKeyValues, sigAlgorithm,
                            encAlgorithm, password, this.integrityCheck.isChecked(), armored,
                            new boolean[] { isSecretKeyRing }, getApplicationContext(),
                            this.passwordCache);
                    // broadcast will call handleEncryptFileResult()
                }
            }
            else if (actionPosition == Utils.ENC_ACTION_ENCRYPT_MSG) {
                // encrypt message
                String nfcSigningKey = Utils.getNfcSigningKeyId();
                if (this.sign.isChecked() && nfcSigningKey != null) {
                    doNfcChallenge(null, nfcSigningKey, password);
                }
                else {               
                    int sigAlgorithm = (Integer) getFromPreferences("pref.sig.algorithm");
                    int encAlgorithm = (Integer) getFromPreferences("pref.enc.algorithm");

                    ContentValues[] encKeys = null;
                    boolean[] isSecretKeyRing = null;

                    ContentValues signingKeyValues = null;

                    if (this.sign.isChecked()) {
                        int signPos = this.signingKey.getSelectedItemPosition();
                        signingKeyValues =  this.signingKeys.get(signPos);                
                    }

                    // Sign only leaves encKeys and isSecretKeyRing null, so only a signature is
                    // requested; otherwise the one chosen recipient is used, and its own
                    // trustLevel sets the flag, which a new array leaves false.
                    if (!this.signOnly.isChecked()) {
                        encKeys = new ContentValues[1];
                        encKeys[0] = chosenKey;
                        
                        if (encKeys[0].getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
                            isSecretKeyRing = new boolean[1];
                            isSecretKeyRing[0] = true;
                        }
                        else {
                            isSecretKeyRing = new boolean[1];
                        }
                    }

                    // encrypt message
                    result.setAction("com.velralor.keyring.ENCRYPT_MSG");
                    this.keyManager.encryptMsg(result, this.textMsg.getText().toString(), encKeys, 
                            signingKeyValues, sigAlgorithm, encAlgorithm, password,
                            this.integrityCheck.isChecked(), isSecretKeyRing, getApplicationContext(),
                            this.passwordCache);
                    // broadcast will call handleEncryptMsgResult()
                }
            }
            else if (actionPosition == Utils.ENC_ACTION_DECRYPT_FILE) {
                // decrypt file
                this.verifiedSigsList.removeAllViews();
                // Signature rows from an earlier run are cleared before a new decryption so only
                // the new result is shown.
                this.verifiedSigsList.invalidate();
                this.unverifiedSigsList.removeAllViews();
                this.unverifiedSigsList.invalidate();
                result.setAction("com.velralor.keyring.DECRYPT_FILE");
                this.keyManager.decryptFile(result, Uri.parse(this.filename.getText().toString()),
                        this.destFilename.getText().toString(), password, lookupPerformed, getApplicationContext(),
                        this.passwordCache);
                // broadcast will call handleDecryptFileResult()
            }
            else if (actionPosition == Utils.ENC_ACTION_DECRYPT_MSG) {
                // decrypt message
                this.verifiedSigsList.removeAllViews();
                this.verifiedSigsList.invalidate();
                this.unverifiedSigsList.removeAllViews();
                this.unverifiedSigsList.invalidate();
                result.setAction("com.velralor.keyring.DECRYPT_MSG");
                this.keyManager.decryptMsg(result, this.textMsg.getText().toString(), 
                        this.originalCharset, password, lookupPerformed, getApplicationContext(),
                        this.passwordCache);
                // broadcast will call handleDecryptMsgResult()
            }
            else if (actionPosition == Utils.ENC_ACTION_SIGN) {
                // sign
                int sigAlgorithm = (Integer) getFromPreferences("pref.sig.algorithm");
                // Signing results use the SIGN action, which the receiver splits on the filename
                // extra: a file name goes to the file variant of handleSignResult, otherwise the
                // signature bytes go to the return variant.
                result.setAction("com.iameses.keyring.SIGN");

                Intent intent = getIntent();
                String actionIntent = intent.getAction();
                if (actionIntent != null && actionIntent.equals("com.velralor.keyring.SIGN_AND_RETURN")) {
                    // Return mode signs with the key placed in keys by doEncryptAndReturn, passing
                    // true, and handleSignResult delivers the signature bytes to the caller.
                    this.keyManager.sign(result, Uri.parse(this.filename.getText().toString()), chosenKey, 
                            sigAlgorithm, password, true,
                            getApplicationContext(), passwordCache);
                    // broadcast will call handleSignResult()
                }
                else {                    
                    boolean armored = (Boolean) getFromPreferences("pref.armored.output");

                    // only set when a signatures file has been chosen
                    String sigsPath = this.sigFilename.getText().toString();
                    // sigFilename still showing the hint means no signatures file was chosen, so
                    // sigsSourceUri stays null.
                    Uri sigsSourceUri = null;
                    if (!sigsPath.equals(getResources().getString(R.string.sig_file_hint))) {
                        sigsSourceUri = Uri.parse(sigsPath);
                    }

                    // use OpenPGP smartcard to sign
                    String nfcSigningKey = Utils.getNfcSigningKeyId();
                    // A smartcard signing key takes over; the signature is produced after the
                    // challenge in handleNfcChallengeResult.
                    if (nfcSigningKey != null) {
                        doNfcChallenge(null, nfcSigningKey, password);
                    }
                    else {
                        this.keyManager.signFile(result, Uri.parse(this.filename.getText().toString()),
                                sigsSourceUri, chosenKey, sigAlgorithm, password, armored,
                                getApplicationContext(), passwordCache);
                    }
                }

            }
            else if (actionPosition == Utils.ENC_ACTION_VERIFY) {
                // verify
                this.verifiedSigsList.removeAllViews();
                this.verifiedSigsList.invalidate();
                this.unverifiedSigsList.removeAllViews();
                this.unverifiedSigsList.invalidate();
                result.setAction("com.velralor.keyring.VERIFY");
                Intent intent = getIntent();
                String actionIntent = intent.getAction();
                if (actionIntent != null && actionIntent.equals("com.velralor.keyring.VERIFY_AND_RETURN")) {
                    // Return mode verifies in memory: data comes from the EXTRAS_MSG bytes or,
                    // when absent, the whole file at filename is copied into a byte array; the
                    // stream is closed in finally even if copying fails.
                    byte[] data = intent.getByteArrayExtra(EXTRAS_MSG);
                    if (data == null) {
                        InputStream is = getContentResolver().openInputStream(Uri.parse(this.filename.getText().toString()));
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            IOUtils.copy(is, baos);
                            data = baos.toByteArray();
                        }
                        finally {
                            is.close();
                        }
                    }
                    else {
                        Utils.w(TAG, "Received data to verify package directly in intent. " +
                            "This is a bad idea!");
                    }

                    // Absent data or an empty signature raises IllegalArgumentException, which the
                    // catch below reports as an unsuccessful operation.
                    String sig = intent.getStringExtra(EXTRAS_SIGNATURE);

                    if (data == null || sig == null || sig.length() == 0) {
                        throw new IllegalArgumentException("Either data to verify or signature was not provided");
                    }

                    this.keyManager.verify(result, data, sig, lookupPerformed);
                }
                else {
                    // Interactive verification passes both URIs; checkEnabledGoButton has already
                    // required a chosen signatures file.
                    this.keyManager.verify(result, Uri.parse(this.filename.getText().toString()),
                            Uri.parse(this.sigFilename.getText().toString()), lookupPerformed);
                }
                // broadcast will call handleVerifyResult()
            }
            else {
                Utils.w(TAG, "I don't know what to do with this action: " + actionPosition);
            }
        }
        catch (Exception e) {
            // Failures are toasted; the two decrypt return actions also cancel and finish, while
            // other return actions leave the activity open.
            Utils.e(TAG, e.getMessage(), e);
            Utils.doToast(this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
            // handle ending actions using this activity
            Intent intent = getIntent();
            if (intent != null && intent.getAction() != null && 
                    (intent.getAction().equals("com.velralor.keyring.DECRYPT_MSG_AND_RETURN") || 
                            intent.getAction().equals("com.velralor.keyring.DECRYPT_FILE_AND_RETURN"))) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void processRequestEncMultipleRecipients(ContentValues[] keysMultEnc, boolean[] isSecretKeyRingMultEnc, 
            ContentValues signingKeyMultEnc, String password) {
        // Encrypts to the prepared recipients for the two encrypt return actions. The file variant
        // always asks for armored output, ignoring the preference, and a KeyRingException cancels
        // the caller's request and finishes.
        Utils.v(TAG, "processRequestEncMultipleRecipients()");

        Intent result = new Intent();

        int sigAlgorithm = (Integer) getFromPreferences("pref.sig.algorithm");
        int encAlgorithm = (Integer) getFromPreferences("pref.enc.algorithm");
        try {
            Intent intent = getIntent();
            String actionIntent = intent.getAction();
            if (actionIntent != null && actionIntent.equals("com.velralor.keyring.ENCRYPT_FILE_AND_RETURN")) {
                // encrypt file
                int compression = (Integer) getFromPreferences("pref.compression");
                result.setAction("com.velralor.keyring.ENCRYPT_FILE");
                this.keyManager.encryptFile(result, Uri.parse(this.filename.getText().toString()),
                    keysMultEnc, compression, signingKeyMultEnc, sigAlgorithm, encAlgorithm, password,
                    this.integrityCheck.isChecked(), true, isSecretKeyRingMultEnc, 
                    getApplicationContext(),
                    this.passwordCache);
                // broadcast will call handleEncryptFileResult()
            }
            else {
                // encrypt message
                Utils.d(TAG, "Sign: " + this.sign.isChecked() + ", sign only: " + this.signOnly.isChecked());
                
                result.setAction("com.velralor.keyring.ENCRYPT_MSG");
                // keysMultEnc may be null here, which is how sign-only return requests are passed.
                this.keyManager.encryptMsg(result, this.textMsg.getText().toString(), keysMultEnc, 
                        signingKeyMultEnc, sigAlgorithm, encAlgorithm, password, 
                        this.integrityCheck.isChecked(), isSecretKeyRingMultEnc, 
                        getApplicationContext(), this.passwordCache);
                // broadcast will call handleEncryptMsgResult()
            }
        } catch (KeyRingException e) {
            Utils.e(TAG, e.getMessage(), e);
            Utils.doToast(this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void setSigningKeysAdapter() {
        // Uses the card's user id and key ids as Utils holds them, so a form without card data
        // goes down the identity path.
        setSigningKeysAdapter(Utils.getNfcUserId(), Utils.getNfcSigningKeyId(), Utils.getNfcDecryptKeyId());
    }

    private void setSigningKeysAdapter(String userId, String sigKeyId, String decKeyId) {
        // Refills signingKeys and the signingKey spinner. With a smartcard signing key id, that id
        // is the only choice; with neither card id, the current identity's signing subkeys are
        // listed, leaving out revoked and expired ones. When there is neither a card signing key
        // nor an identity, the spinner gets an empty adapter and the checkboxes keep their state.
        Utils.v(TAG, "setSigningKeysAdapter()");

        this.signingKey.setEnabled(false);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { });

        ContentValues myIdentity = null;
        // A card decrypt key alone also suppresses the identity, so with only decKeyId set the
        // method ends in the no-identity branch.
        if (sigKeyId == null && decKeyId == null) {
            myIdentity = Utils.getMyIdentity();
        }
        if (myIdentity == null && sigKeyId == null) {
            Utils.d(TAG, "No private identity chosen");
        }
        else {
            this.signingKeys.clear();
            ArrayList<String> keyIds = new ArrayList<String>();
            if (sigKeyId != null) {
                keyIds.add(sigKeyId.toUpperCase());
            }
            else {
                this.signingKeys = this.keyManager.getSigningKeys(myIdentity.getAsString("keyid"), false);
                if (this.signingKeys.size() > 0) {
                    int size = this.signingKeys.size();
                    Iterator<ContentValues> iter = this.signingKeys.iterator();
                    for (int i=0; i < size; i++) {
                        ContentValues subkey = iter.next();
                        // Kept when not revoked and either expires is 0 or the expiry is not yet
                        // past.
                        long expires = subkey.getAsLong("expires");
                        long now = System.currentTimeMillis();
                        if (subkey.getAsInteger("revoked") != 1 &&
                                (expires == 0 || expires >= now)) {
                            Utils.d(TAG, "Adding to spinner: " + subkey.getAsString("keyid").toUpperCase());
                            keyIds.add(subkey.getAsString("keyid").toUpperCase());
                        }
                        else {
                            Utils.d(TAG, "Subkey is expired or revoked: " + subkey.getAsString("keyid").toUpperCase());
                        }
                    }
                }
            }
            // At least one key: the sign box is enabled, and the sign-only box and key spinner
            // follow its checked state.
            if (keyIds.size() > 0) {
                spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, keyIds);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                
                this.sign.setEnabled(true);
                
                if (this.sign.isChecked()) {
                    this.signOnly.setEnabled(true);
                    this.signingKey.setEnabled(true);
                }
                else {
                    this.signOnly.setEnabled(false);
                    this.signingKey.setEnabled(false);
                }
            }
            else {
                // No usable signing key: all signing controls are unchecked and disabled.
                Utils.d(TAG, "No signing keys available");
                this.sign.setChecked(false);
                this.sign.setEnabled(false);
                this.signOnly.setChecked(false);
                this.signOnly.setEnabled(false);
                this.signingKey.setEnabled(false);
            }
        }

        this.signingKey.setAdapter(spinnerAdapter);

        // A disabled identity spinner means setIdentityAdapter found no identity to encrypt to, so
        // an encrypt action is turned into signing only.
        if (!this.identity.isEnabled()) {
            updateCheckboxesSignOnlyOnEncrypt(this.action.getSelectedItemPosition());
        }
    }

    private void setIdentityAdapter() {
        setIdentityAdapter(null, null, null, null);
    }

    private void setIdentityAdapter(Integer previouslySelectedIdentity, String userId, String sigKeyId, String decKeyId) {
        // Builds the identity spinner for the current action. Decrypt and verify get an empty
        // spinner and an empty keys list; encrypt uses sca and either loads the first identity's
        // subkeys or, when previouslySelectedIdentity is given, relies on the restored key
        // spinner; sign shows only the current identity or the smartcard's user id. Both spinners
        // stay disabled unless a branch enables them.
        Utils.v(TAG, "setIdentityAdapter()");

        this.selectedKey.setEnabled(false);
        this.identity.setEnabled(false);

        SpinnerAdapter spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { });

        ContentValues myIdentity = null;
        if (sigKeyId == null && decKeyId == null) {
            myIdentity = Utils.getMyIdentity();
        }
        int position = this.action.getSelectedItemPosition();
        Utils.v(TAG, "Action position: " + position);

        if (position == Utils.ENC_ACTION_VERIFY || position == Utils.ENC_ACTION_DECRYPT_FILE || position == Utils.ENC_ACTION_DECRYPT_MSG) {
            // verify, decrypt file and decrypt text have no applicable identity
            this.keys.clear();
            this.selectedKey.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { }));
        }
        else if (position == Utils.ENC_ACTION_ENCRYPT_MSG || position == Utils.ENC_ACTION_ENCRYPT_FILE) {
            // encrypt text and encrypt file have a dedicated spinner adapter
            spinnerAdapter = this.sca;
            // With no rows the identity spinner stays disabled, which setSigningKeysAdapter and
            // checkEnabledGoButton both read.
            Cursor c = this.sca.getCursor();
            if (c != null && c.getCount() > 0) {
                if (previouslySelectedIdentity == null) {
                    // The first identity's subkeys are requested; setSelectedKey answers by
                    // broadcast, so the key spinner is filled later by handleSubkeysResult.
                    c.moveToFirst();
                    ContentValues firstIdentity = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, firstIdentity);
                    setSelectedKey(firstIdentity);
                    this.chosenIdentityPosition = 0;
                }
                else {
                    // Restore the saved state of the selected identity spinner
                    Utils.d(TAG, "Using previously selected identity at index: " + previouslySelectedIdentity);
                    // The key spinner and keys list were copied in onCreate, so the spinner is
                    // enabled again without a new subkey request.
                    this.chosenIdentityPosition = previouslySelectedIdentity.intValue();
                    this.selectedKey.setEnabled(true);
                }
                this.identity.setEnabled(true);
            }
            else {
                this.identity.setEnabled(false);
            }
        }
        else {
            if (myIdentity != null) {
                spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
                        new String[] { myIdentity.getAsString("identity") });
                // The current identity is the only entry, and its subkeys are requested for the
                // key spinner.
                setSelectedKey(myIdentity);
            }
            else if (sigKeyId != null) {
                // A card without a user id is labelled with the anonymous string; the key spinner
                // lists the card signing key id, while keys is left unchanged.
                if (userId == null || userId.length() == 0) {
                    userId = getResources().getString(R.string.nfc_anonymous_user);
                }
                spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
                        new String[] { userId });
              this.selectedKey.setAdapter(new ArrayAdapter<String>(this, 
                      android.R.layout.simple_spinner_item, new String[] { sigKeyId }));              
            }
            else {
                Utils.d(TAG, "No private identity chosen; signing not possible");
                this.keys.clear();
                this.selectedKey.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { }));
            }
        }

        this.identity.setAdapter(spinnerAdapter);
        // Applied after setAdapter so the restored position refers to the new adapter's rows.
        if (previouslySelectedIdentity != null) {
            this.identity.setSelection(previouslySelectedIdentity);
        }
    }

    private void setSelectedKey(ContentValues identity) {
        // Requests the identity's subkeys; go and the key spinner are disabled until the
        // GET_SUBKEYS broadcast reaches handleSubkeysResult, and a null identity leaves both
        // disabled. The private flag is trustLevel equal to KEY_TRUST_OWNER, and a
        // KeyRingException is only logged and toasted.
        Utils.v(TAG, "setSelectedKey()");

        this.goButton.setEnabled(false);
        this.selectedKey.setEnabled(false);

        if (identity != null) {
            boolean isPrivateIdentity = false;
            if (identity.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
                isPrivateIdentity = true;
            }

            Intent result = new Intent();
            result.setAction("com.velralor.keyring.GET_SUBKEYS");

            try {
                this.keyManager.getAncillaryData(result, identity, isPrivateIdentity);
            } catch (KeyRingException e) {
                Utils.e(TAG, e.getMessage(), e);
                Utils.doToast(this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
            }
        }

    }

    private void handleVerifyResult(int resultCode, boolean unknownSigsPresent, String unknownSigKeyId,
            String[] verifiedSigs, String[] unverifiedSigs, String[] invalidSigs, long[] keys, String password) {
        // Handles a VERIFY broadcast. resultCode is a string resource id used both as the status
        // and as toast text.
        Utils.v(TAG, "handleVerifyResult()");

        // If the verifier listed unknown keys and the keyserver manager is connected, they are
        // looked up first and the request is re-run later from handleImportPublicCertificate or
        // handleKeyserverLookup; nothing else happens on this pass.
        if (this.keyserverManager != null && keys != null) {
            doKeyLookup(keys, password);
            return;
        }

        if (invalidSigs != null && invalidSigs.length > 0) {
            String msg = getResources().getString(R.string.invalid_sig);
            // Only the first invalid signature is named.
            msg = String.format(msg, invalidSigs[0]);
            Utils.doToast(this, msg, Toast.LENGTH_SHORT);
        }

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equals("com.velralor.keyring.VERIFY_AND_RETURN")) {
            intent = new Intent();
            // The result reports one signer: the first verified one if any, else the first
            // unverified one with success false, and an unknown signer overrides success and the
            // key id. Key ids are hex strings parsed with BigInteger and cut by longValue to their
            // low 64 bits, so 1A2B becomes 6699.
            if (verifiedSigs != null && verifiedSigs.length > 0) {
                intent.putExtra(EXTRAS_SIGNATURE_SUCCESS, true);
                ContentValues aSig = this.keyManager.getKey(verifiedSigs[0]);
                intent.putExtra(EXTRAS_SIGNATURE_IDENTITY, aSig.getAsString("identity"));
                intent.putExtra(EXTRAS_SIGNATURE_KEYID, new BigInteger(aSig.getAsString("keyid"), 16).longValue());
            }
            else if (unverifiedSigs != null && unverifiedSigs.length > 0) {
                intent.putExtra(EXTRAS_SIGNATURE_SUCCESS, false);
                ContentValues aSig = this.keyManager.getKey(unverifiedSigs[0]);
                intent.putExtra(EXTRAS_SIGNATURE_IDENTITY, aSig.getAsString("identity"));
                intent.putExtra(EXTRAS_SIGNATURE_KEYID, new BigInteger(aSig.getAsString("keyid"), 16).longValue());
            }

            if (unknownSigsPresent) {
                intent.putExtra(EXTRAS_SIGNATURE_SUCCESS, false);
                intent.putExtra(EXTRAS_SIGNATURE_UNKNOWN, true);
                intent.putExtra(EXTRAS_SIGNATURE_KEYID, new BigInteger(unknownSigKeyId, 16).longValue());
            }
            
            // Only file_verified_successfully counts as success; any other code is toasted and the
            // caller gets RESULT_CANCELED without extras.
            if (resultCode == R.string.file_verified_successfully) {
                setResult(RESULT_OK, intent);
            }
            else {
                Utils.doToast(this, resultCode, Toast.LENGTH_LONG);                            
                setResult(RESULT_CANCELED);
            }
            finish();
        }
        else {
            Utils.doToast(this, resultCode, Toast.LENGTH_LONG);                            
            // In the form, signer rows are shown only on success.
            if (resultCode == R.string.file_verified_successfully) {
                // in normal encryption mode, show any valid or invalid signatures
                showVerifiedSigs(verifiedSigs);
                showUnverifiedSigs(unverifiedSigs);
    
                if (unknownSigsPresent) {
                    Utils.doToast(this, R.string.sigs_unknown, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    private void handleDecryptFileResult(int resultCode, String file, String identity,
            boolean noIntegrityCheck, boolean unknownSigsPresent, String unknownSigKeyId,
            boolean keyExpired, boolean keyRevoked, String[] verifiedSigs, String[] unverifiedSigs, 
            String[] invalidSigs, long[] keys, long[] keyIds, String password) {
        // Handles a DECRYPT_FILE broadcast; keys lists ids to fetch from a keyserver, keyIds the
        // ids the data was encrypted to.
        Utils.v(TAG, "handleDecryptFileResult()");

        if (this.keyserverManager != null && keys != null) {
            doKeyLookup(keys, password);
            return;
        }

        // if an NFC decrypting key is present, try an NFC challenge
        if (resultCode == R.string.not_encrypting_key) {        
            // When no local key could decrypt, a smartcard decrypt key is tried: doNfcChallenge
            // returns true only if the card key is among keyIds, and then the result comes from
            // the NFC challenge instead.
            String decryptingKeyId = Utils.getNfcDecryptKeyId();
            if (decryptingKeyId != null && doNfcChallenge(keyIds, decryptingKeyId, password)) {
                return;
            }
        }

        if (invalidSigs != null && invalidSigs.length > 0) {
            String msg = getResources().getString(R.string.invalid_sig);
            msg = String.format(msg, invalidSigs[0]);
            Utils.doToast(this, msg, Toast.LENGTH_SHORT);
        }

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equals("com.velralor.keyring.DECRYPT_FILE_AND_RETURN")) {
            if (resultCode == R.string.file_decryption_successful) {
                intent = new Intent();

                String destPath = this.destFilename.getText().toString();
                if (destPath.startsWith("file:")) {
                    intent.putExtra(EXTRAS_FILENAME, Uri.parse(destPath).getPath());
                }
                else {
                    intent.putExtra(EXTRAS_FILENAME, 
                            Uri.fromFile(new File(Utils.MY_DIR.getAbsolutePath() + 
                                    File.separator + destPath)).toString());
                }
                // The caller's EXTRAS_SHOW_FILE flag is echoed back, defaulting to false.
                intent.putExtra(EXTRAS_SHOW_FILE, getIntent().getBooleanExtra(EXTRAS_SHOW_FILE, false));
                // Same signer reporting as handleVerifyResult: first verified, else first
                // unverified, with an unknown signer overriding both.
                if (verifiedSigs != null && verifiedSigs.length > 0) {
                    intent.putExtra(EXTRAS_SIGNATURE_SUCCESS, true);
                    ContentValues aSig = this.keyManager.getKey(verifiedSigs[0]);
                    intent.putExtra(EXTRAS_SIGNATURE_IDENTITY, aSig.getAsString("identity"));
                    intent.putExtra(EXTRAS_SIGNATURE_KEYID, new BigInteger(aSig.getAsString("keyid"), 16).longValue());
                }
                else if (unverifiedSigs != null && unverifiedSigs.length > 0) {
                    intent.putExtra(EXTRAS_SIGNATURE_SUCCESS, false);
                    ContentValues aSig = this.keyManager.getKey(unverifiedSigs[0]);
                    intent.putExtra(EXTRAS_SIGNATURE_IDENTITY, aSig.getAsString("identity"));
                    intent.putExtra(EXTRAS_SIGNATURE_KEYID, new BigInteger(aSig.getAsString("keyid"), 16).longValue());
                }

                if (unknownSigsPresent) {
                    intent.putExtra(EXTRAS_SIGNATURE_SUCCESS, false);
                    intent.putExtra(EXTRAS_SIGNATURE_UNKNOWN, true);
                    intent.putExtra(EXTRAS_SIGNATURE_KEYID, new BigInteger(unknownSigKeyId, 16).longValue());
                }

                setResult(RESULT_OK, intent);
            }
            else {
                Utils.doToast(this, resultCode, Toast.LENGTH_LONG);            
                setResult(RESULT_CANCELED);
            }

            finish();
        }
        else {
            if (resultCode == R.string.file_decryption_successful) {
                // The success string is formatted with the file name and signer identity when an
                // identity came back; otherwise a plain success toast is shown.
                if (identity != null) {
                    String msg = getResources().getString(R.string.file_decryption_successful);
                    msg = String.format(msg, file, identity);
                    Utils.doToast(this, msg, Toast.LENGTH_LONG);
                }
                else {
                    Utils.doToast(this, R.string.success, Toast.LENGTH_SHORT);
                }

                handleDecryptResult(noIntegrityCheck, unknownSigsPresent, keyExpired, keyRevoked, 
                        verifiedSigs, unverifiedSigs);
            }
            else {
                Utils.doToast(this, resultCode, Toast.LENGTH_LONG);
            }
        }
    }

    private void handleDecryptMsgResult(int resultCode, String decryptedMsg,
            String identity, boolean noIntegrityCheck, boolean unknownSigsPresent, String unknownSigKeyId,
            boolean keyExpired, boolean keyRevoked, String[] verifiedSigs, String[] unverifiedSigs, 
            String[] invalidSigs, long[] keys, long[] keyIds, String password) {
        // Handles a DECRYPT_MSG broadcast in the same order as the file variant: keyserver lookup,
        // smartcard fallback, then the result itself.
        Utils.v(TAG, "handleDecryptMsgResult()");

        if (this.keyserverManager != null && keys != null) {
            doKeyLookup(keys, password);
            return;
        }

        // if an NFC decrypting key is present, try an NFC challenge
        if (resultCode == R.string.not_encrypting_key) {        
            String decryptingKeyId = Utils.getNfcDecryptKeyId();
            if (decryptingKeyId != null && doNfcChallenge(keyIds, decryptingKeyId, password)) {
                return;
            }
        }

        // Only show the message if decryption did not fail
        if (resultCode != R.string.operation_unsuccessful && resultCode != R.string.invalid_password 
                && resultCode != R.string.not_encrypting_key) {
            // The text field is overwritten unless the code is one of the three failures, so a
            // verified or signature-failed message still shows its plain text.
            this.textMsg.setText(decryptedMsg);
        }

        if (invalidSigs != null && invalidSigs.length > 0) {
            String msg = getResources().getString(R.string.invalid_sig);
            msg = String.format(msg, invalidSigs[0]);
            Utils.doToast(this, msg, Toast.LENGTH_SHORT);
        }

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equals("com.velralor.keyring.DECRYPT_MSG_AND_RETURN")) {
            // For a caller, a failed signature check still returns the plain text with RESULT_OK,
            // after a toast; only other codes cancel.
            if (resultCode == R.string.msg_decryption_successful || resultCode == R.string.msg_verified_successfully
                    || resultCode == R.string.signature_checks_failed) {
                if (resultCode == R.string.signature_checks_failed) {
                    Utils.doToast(this, resultCode, Toast.LENGTH_LONG);            
                }
                intent = new Intent();
                intent.putExtra(EXTRAS_MSG, decryptedMsg);
                if (verifiedSigs != null && verifiedSigs.length > 0) {
                    intent.putExtra(EXTRAS_SIGNATURE_SUCCESS, true);
                    ContentValues aSig = this.keyManager.getKey(verifiedSigs[0]);
                    intent.putExtra(EXTRAS_SIGNATURE_IDENTITY, aSig.getAsString("identity"));
                    intent.putExtra(EXTRAS_SIGNATURE_KEYID, new BigInteger(aSig.getAsString("keyid"), 16).longValue());
                }
                else if (unverifiedSigs != null && unverifiedSigs.length > 0) {
                    intent.putExtra(EXTRAS_SIGNATURE_SUCCESS, false);
                    ContentValues aSig = this.keyManager.getKey(unverifiedSigs[0]);
                    intent.putExtra(EXTRAS_SIGNATURE_IDENTITY, aSig.getAsString("identity"));
                    intent.putExtra(EXTRAS_SIGNATURE_KEYID, new BigInteger(aSig.getAsString("keyid"), 16).longValue());
                }

                if (unknownSigsPresent) {
                    intent.putExtra(EXTRAS_SIGNATURE_SUCCESS, false);
                    intent.putExtra(EXTRAS_SIGNATURE_UNKNOWN, true);
                    intent.putExtra(EXTRAS_SIGNATURE_KEYID, new BigInteger(unknownSigKeyId, 16).longValue());
                }

                setResult(RESULT_OK, intent);
            }
            else {
                Utils.doToast(this, resultCode, Toast.LENGTH_LONG);            
                setResult(RESULT_CANCELED);
            }
            finish();
        }
        else {
            if (resultCode == R.string.msg_decryption_successful || resultCode == R.string.msg_verified_successfully) {
                // In the form, a verification-only result toasts its code, while decryption toasts
                // the formatted string only when an identity is known; in both cases the plain
                // text goes to the clipboard.
                if (resultCode == R.string.msg_decryption_successful) {
                    if (identity != null) {
                        String msg = getResources().getString(R.string.msg_decryption_successful);
                        msg = String.format(msg, identity);
                        Utils.doToast(this, msg, Toast.LENGTH_LONG);
                    }
                }
                else {
                    Utils.doToast(this, resultCode, Toast.LENGTH_LONG);
                }

                // copy the text to the clipboard
                ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cbm.setText(decryptedMsg);

                handleDecryptResult(noIntegrityCheck, unknownSigsPresent, keyExpired,
                        keyRevoked, verifiedSigs, unverifiedSigs);
            }
            else {
                Utils.doToast(this, resultCode, Toast.LENGTH_LONG);
            }
        }
    }

    private void handleDecryptResult(boolean noIntegrityCheck, boolean unknownSigsPresent, boolean keyExpired,
            boolean keyRevoked, String[] verifiedSigs, String[] unverifiedSigs) {
        // Shared tail for decryption in the form: notes about a missing integrity check and
        // unknown signers, signer rows, and a warning dialog when the decrypting key is expired
        // or, failing that, revoked.
        Utils.v(TAG, "handleDecryptResult()");

        if (noIntegrityCheck) {
            Utils.doToast(this, R.string.no_integrity_check, Toast.LENGTH_SHORT);
        }

        if (unknownSigsPresent) {
            Utils.doToast(this, R.string.sigs_unknown, Toast.LENGTH_SHORT);
        }

        // in normal encryption mode, show any valid or invalid signatures
        showVerifiedSigs(verifiedSigs);
        showUnverifiedSigs(unverifiedSigs);

        int warningDialogMsgId = -1;
        if (keyExpired) {
            warningDialogMsgId = R.string.warning_subkey_expired;
        }
        else if (keyRevoked) {
            warningDialogMsgId = R.string.warning_subkey_revoked;
        }

        if (warningDialogMsgId != -1) {
            showWarningDialog(warningDialogMsgId);
        }
    }

    private void handleEncryptFileResult(int resultCode, final String filename, String algorithm) {
        // Handles an ENCRYPT_FILE broadcast: return mode hands the output file name and optional
        // signature algorithm to the caller and finishes, while the form only toasts the outcome
        // with the file name.
        Utils.v(TAG, "handleEncryptFileResult()");

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equals("com.velralor.keyring.ENCRYPT_FILE_AND_RETURN")) {
            if (resultCode == R.string.file_encryption_successful) {
                Utils.v(TAG, "Sending to third party app:\n" + filename);

                intent = new Intent();
                intent.putExtra(EXTRAS_FILENAME, filename);
                if (algorithm != null) {
                    intent.putExtra(EXTRAS_SIGNATURE_ALGORITHM, algorithm);
                }
                setResult(RESULT_OK, intent);
            }
            else {
                Utils.doToast(this, resultCode, Toast.LENGTH_LONG);            
                setResult(RESULT_CANCELED);
            }
            finish();
        }
        else {
            if (resultCode == R.string.file_encryption_successful) {
                StringBuilder msg = new StringBuilder(getResources().getString(resultCode));
                msg.append(": ");
                msg.append(filename);
                Utils.doToast(this, msg.toString(), Toast.LENGTH_LONG);
            }
            else {
                Utils
                        .i(TAG, "Result code does not indicate success: "
                                + resultCode);
                Utils.doToast(this, resultCode, Toast.LENGTH_LONG);
            }
        }
    }

    private void handleEncryptMsgResult(int resultCode, String encryptedMsg, String algorithm) {
        // Handles an ENCRYPT_MSG broadcast. In the form, success puts the encrypted text on the
        // clipboard and into the message field, which also re-runs checkEnabledGoButton through
        // TextMessageChangedListener.
        Utils.v(TAG, "handleEncryptMsgResult()");

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equals("com.velralor.keyring.ENCRYPT_MSG_AND_RETURN")) {
            if (resultCode == R.string.msg_encryption_successful) {
                Utils.v(TAG, "Sending to third party app:\n" + encryptedMsg);

                intent = new Intent();
                intent.putExtra(EXTRAS_MSG, encryptedMsg);
                if (algorithm != null) {
                    intent.putExtra(EXTRAS_SIGNATURE_ALGORITHM, algorithm);
                }
                setResult(RESULT_OK, intent);
            }
            else {
                Utils.doToast(this, resultCode, Toast.LENGTH_LONG);            
                setResult(RESULT_CANCELED);
            }
            finish();
        }
        else if (resultCode == R.string.msg_encryption_successful) {
            ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cbm.setText(encryptedMsg);
            this.textMsg.setText(encryptedMsg);
        }
        else {
            Utils.doToast(this, resultCode, Toast.LENGTH_LONG);
        }
    }

    private void handleSignResult(int resultCode, String filename) {
        // File signing result for the form. The signature file name fills the signatures field
        // only while it still shows the hint, so a file chosen by the user is kept and a following
        // verify can use the new file directly.
        Utils.v(TAG, "handleSignResult()");
        
        if (resultCode == R.string.signed_successfully) {
            if (this.sigFilename.getText().toString().equals(getResources().getString(R.string.sig_file_hint))) {
                this.sigFilename.setText(Uri.fromFile(new File(filename)).toString());
            }
            Utils.doToast(this, R.string.signed_successfully, Toast.LENGTH_LONG);
        }
        else {
            Utils.i(TAG, "Result code does not indicate success: " + 
                    resultCode);
            Utils.doToast(this, resultCode, Toast.LENGTH_LONG);
        }
    }

    private void handleSignResult(int resultCode, byte[] sig, String algorithm) {
        // Return-mode signing result: the signature bytes are decoded as US-ASCII and returned
        // with the algorithm, and a decoding failure cancels. Outside SIGN_AND_RETURN nothing
        // happens.
        Utils.v(TAG, "handleSignResult()");

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equals("com.velralor.keyring.SIGN_AND_RETURN")) {
            if (resultCode == R.string.signed_successfully) {
                try {
                    String armored = new String(sig, "US-ASCII");

                    Utils.v(TAG, "Sending to third party app:\n" + armored);

                    intent = new Intent();
                    intent.putExtra(EXTRAS_SIGNATURE, armored);
                    intent.putExtra(EXTRAS_SIGNATURE_ALGORITHM, algorithm);
                    setResult(RESULT_OK, intent);
                } catch (Exception e) {
                    Utils.e(TAG, e.getMessage(), e);
                    setResult(RESULT_CANCELED);
                }
            }
            else {
                Utils.doToast(this, resultCode, Toast.LENGTH_LONG);            
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    private synchronized void handleSubkeysResult(AncillaryData data) {
        // Fills keys and the selectedKey spinner from a GET_SUBKEYS result.
        Utils.v(TAG, "handleSubkeys()");

        this.keys.clear();
        Collection<ContentValues> subkeyData = data.getSubkeys();
        // Adds the master key to the collection returned by getSubkeys, so the master is offered
        // alongside its subkeys.
        subkeyData.add(data.getMasterKey());

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[] { });

        int position = this.action.getSelectedItemPosition();

        if (subkeyData.size() > 0) {
            for (ContentValues values : subkeyData) {
                int keyAlg = values.getAsInteger("algorithm");
                int canEncrypt = values.getAsInteger("canEncrypt");
                int revoked = values.getAsInteger("revoked");
                long expires = values.getAsLong("expires");
                long now = System.currentTimeMillis();
                int canSign = values.getAsInteger("canSign");
                
                // Filter order: revoked or expired keys are dropped first; for the encrypt actions
                // DSA keys and keys with canEncrypt 0 are dropped; for sign, ElGamal keys and keys
                // with canSign 0. Decrypt and verify keep every unexpired, unrevoked key.
                if (revoked == 1 || (expires != 0 && expires < now)) {
                    Utils.d(TAG, "Key is expired or revoked: " + values.getAsString("keyid"));
                }
                else if ((position == Utils.ENC_ACTION_ENCRYPT_FILE || position == Utils.ENC_ACTION_ENCRYPT_MSG) && (CryptoUtils.isDSA(keyAlg) || canEncrypt == 0)) {
                    Utils.d(TAG, "Can't use key for encryption: " + values.getAsString("keyid"));
                }
                else if (position == Utils.ENC_ACTION_SIGN && (CryptoUtils.isElGamal(keyAlg) || canSign == 0)) {
                    Utils.d(TAG, "Can't use key for signing: " + values.getAsString("keyid"));
                }
                else {
                    this.keys.add(values);
                }

            }
            // keys and the spinner entries come from the same loop, so spinner position i is
            // keys.get(i); ids are shown upper-cased.
            if (this.keys.size() > 0) {
                int i = 0;
                String[] keyIds = new String[this.keys.size()];
                for (ContentValues key : this.keys) {
                    Utils.d(TAG, "Adding to spinner: " + key.getAsString("keyid").toUpperCase());
                    keyIds[i++] = key.getAsString("keyid").toUpperCase();
                }
                spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, keyIds);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                this.selectedKey.setEnabled(true);

                if (position == Utils.ENC_ACTION_ENCRYPT_FILE || position == Utils.ENC_ACTION_ENCRYPT_MSG) {
                    this.goButton.setText(R.string.go_button_encrypt);
                }
            }
            else {
                // No usable key: an encrypt action becomes sign only, and the key spinner stays
                // disabled as setSelectedKey left it.
                updateCheckboxesSignOnlyOnEncrypt(position);
            }
        }
        else {
            Utils.d(TAG, "No subkeys available");
        }

        this.selectedKey.setAdapter(spinnerAdapter);

        // Re-evaluated because the key spinner's enabled state may have changed.
        checkEnabledGoButton();
    }

    private void handleObtainKeyInfoResult(String userId, String sigFingerprint, String decFingerprint, int resultCode) {
        // Handles card data from NFC_OBTAIN_KEY_INFO. On success the form is rebuilt around the
        // card, using each fingerprint from index 24 on as the signing and decrypt key ids, and
        // the identity listener is kept only for the encrypt actions.
        Utils.v(TAG, "handleObtainKeyInfo()");
        
        if (resultCode == R.string.success) {
            handleNewSelectedAction(userId, sigFingerprint.substring(24), decFingerprint.substring(24));
            int position = this.action.getSelectedItemPosition();
            if (position == Utils.ENC_ACTION_ENCRYPT_FILE || position == Utils.ENC_ACTION_ENCRYPT_MSG) {
                this.identity.setOnItemSelectedListener(new IdentityOnItemSelectedListener());
            }
            else {
                this.identity.setOnItemSelectedListener(null);                
            }
        }
    }

    private void handleNfcChallengeResult(int resultCode) {
        // Runs after a challenge result. On success the operation that was waiting on the card is
        // carried out through NfcService for the current action, with a result intent whose action
        // routes the final answer to the usual handlers.
        Utils.v(TAG, "handleNfcChallengeResult()");
        
        if (resultCode == R.string.success) {
            Intent result = new Intent();
            boolean success = false;
            int actionPosition = this.action.getSelectedItemPosition();

            if (actionPosition == Utils.ENC_ACTION_ENCRYPT_MSG) {
                // handle post-NFC process for encrypt text
                int sigAlgorithm = (Integer) getFromPreferences("pref.sig.algorithm");
                result.setAction("com.velralor.keyring.ENCRYPT_MSG");
                // Sign only passes just the message and the card key; otherwise the chosen
                // recipient is included with its trust flag.
                if (!this.signOnly.isChecked()) {
                    int position = this.selectedKey.getSelectedItemPosition();
                    ContentValues chosenKey = this.keys.get(position);
    
                    boolean isSecretKeyRing = false;
                    if (chosenKey.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
                        isSecretKeyRing = true;
                    }
                    int encAlgorithm = (Integer) getFromPreferences("pref.enc.algorithm");
    
                    // The card key id is a hex string turned into a long by BigInteger.longValue.
                    success = this.nfcService.signMsg(result, this.textMsg.getText().toString(), sigAlgorithm,
                            encAlgorithm, new BigInteger(Utils.getNfcSigningKeyId(), 16).longValue(), 
                            new ContentValues[] { chosenKey }, new boolean[] { isSecretKeyRing });
                }
                else {
                    success = this.nfcService.signMsg(result, this.textMsg.getText().toString(),
                            sigAlgorithm, new BigInteger(Utils.getNfcSigningKeyId(), 16).longValue());
                }
            }
            else if (actionPosition == Utils.ENC_ACTION_ENCRYPT_FILE) {
                // handle post-NFC process for encrypt file
                boolean armored = (Boolean) getFromPreferences("pref.armored.output");
                int sigAlgorithm = (Integer) getFromPreferences("pref.sig.algorithm");
                int encAlgorithm = (Integer) getFromPreferences("pref.enc.algorithm");
                int compression = (Integer) getFromPreferences("pref.compression");
    
                // The recipient comes from keys by key spinner position, as in processRequest; a
                // file is always encrypted here as well as signed.
                int position = this.selectedKey.getSelectedItemPosition();
                ContentValues chosenKey = this.keys.get(position);
    
                boolean isSecretKeyRing = false;
                if (chosenKey.getAsInteger("trustLevel") == Utils.KEY_TRUST_OWNER) {
                    isSecretKeyRing = true;
                }
    
                result.setAction("com.velralor.keyring.ENCRYPT_FILE");
                success = this.nfcService.signFile(result, Uri.parse(this.filename.getText().toString()), 
                        new BigInteger(Utils.getNfcSigningKeyId(), 16).longValue(),
                        sigAlgorithm, encAlgorithm, armored,
                        new ContentValues[] { chosenKey }, new boolean[] { isSecretKeyRing }, compression);
            }
            else if (actionPosition == Utils.ENC_ACTION_SIGN) {
                // sign
                boolean armored = (Boolean) getFromPreferences("pref.armored.output");
                int sigAlgorithm = (Integer) getFromPreferences("pref.sig.algorithm");

                // only set when a signatures file has been chosen
                String sigsPath = this.sigFilename.getText().toString();
                Uri sigsSourceUri = null;
                if (!sigsPath.equals(getResources().getString(R.string.sig_file_hint))) {
                    sigsSourceUri = Uri.parse(sigsPath);
                }

                // use OpenPGP smartcard to sign 
                result.setAction("com.iameses.keyring.SIGN");
                success = this.nfcService.signFile(result, Uri.parse(this.filename.getText().toString()),
                        sigsSourceUri, new BigInteger(Utils.getNfcSigningKeyId(), 16).longValue(), sigAlgorithm,
                        armored);
            }
            else if (actionPosition == Utils.ENC_ACTION_DECRYPT_MSG) {
                result.setAction("com.velralor.keyring.DECRYPT_MSG");
                success = this.nfcService.decryptMsg(result, 
                        new BigInteger(Utils.getNfcDecryptKeyId(), 16).longValue(), 
                        this.textMsg.getText().toString(), this.originalCharset, false);
            }
            else if (actionPosition == Utils.ENC_ACTION_DECRYPT_FILE) {
                result.setAction("com.velralor.keyring.DECRYPT_FILE");
                success = this.nfcService.decryptFile(result,
                        new BigInteger(Utils.getNfcDecryptKeyId(), 16).longValue(), 
                        Uri.parse(this.filename.getText().toString()), this.destFilename.getText().toString(),
                        this.keyManager, false);
            }
            else {
                Utils.w(TAG, "Successful NFC challenge for an invalid action: " + actionPosition);
            }
            // A false return from NfcService ends a return-mode request.
            if (!success && this.isFinishOnCancel()) {
                Utils.i(TAG, "Cannot proceed");
                finish();
            }
        }
        else if (resultCode == R.string.invalid_password) {
            // A wrong PIN reopens the PIN prompt; other failures are toasted and an NFC_DISCONNECT
            // broadcast is sent, an action the receiver here routes to handleNfcDisconnect.
            showEnterPasswordDialog();
        }
        else {
            Utils.doToast(this, resultCode, Toast.LENGTH_LONG);
            // disconnect NFC
            broadcastNfcDisconnect();
        }
    }

    private void handleKeyserverLookup(int result) {
        // A failed keyserver lookup re-runs the request at once with the saved password and
        // lookupPerformed true; on success nothing happens here, because the request waits for the
        // import broadcasts counted in pendingKeyLookups.
        Utils.v(TAG, "handleKeyserverLookup()");

        if (result != R.string.success) {
            Utils.i(TAG, "Key lookup could not be performed");
            
            processRequest(this.password, true);
        }
    }

    private synchronized void handleImportPublicCertificate() {
        // Counts down one import; with three lookups pending, the third import re-runs the request
        // with the saved password and lookupPerformed true. A count below zero is only logged.
        Utils.v(TAG, "handleImportPublicCertificate()");
        
        this.pendingKeyLookups--;
        if (this.pendingKeyLookups == 0) {
            Utils.d(TAG, "All key lookups have completed");
            
            processRequest(this.password, true);
        }
        else if (this.pendingKeyLookups < 0) {
            Utils.w(TAG, "Something terribly wrong here. There are more key lookup results than were pending: " + 
                    this.pendingKeyLookups);
        }
        else {
            Utils.d(TAG, "There are still " + this.pendingKeyLookups + " pending key lookups");
        }
    }

    private void handleNfcDisconnect() {
        // After the card goes away, the form is rebuilt for the current action and the identity
        // listener is reattached whatever the action.
        Utils.v(TAG, "handleNfcDisconnect()");

        handleNewSelectedAction();
        this.identity.setOnItemSelectedListener(new IdentityOnItemSelectedListener());
    }

    private void handleIdentitiesUpdate() {
        // Reaction to identity changes made elsewhere: both spinners are rebuilt for the current
        // action.
        setIdentityAdapter();
        setSigningKeysAdapter();
        int action = this.action.getSelectedItemPosition();
        if (action == Utils.ENC_ACTION_ENCRYPT_FILE) {
            this.sigLine.setEnabled(true);
        }

    }

    // handlers and broadcast receivers
    private boolean doNfcChallenge(long[] keys, String nfcKey, String password) {
        // Starts a smartcard challenge and returns whether the card key was usable. With a keys
        // list (decryption) the card key, parsed from hex, must be in it; with null (signing) it
        // is always used. The password comes from the argument, else from the cache under the Nfc
        // User entry, else the PIN dialog opens. The challenge's fifth argument is keys == null,
        // true for signing, and a busy service ends return-mode requests.
        Utils.v(TAG, "doNfcChallenge()");

        Utils.d(TAG, "NFC key: " + nfcKey);
        boolean useNfc = true;
        if (keys != null) {
            Utils.d(TAG, "Looking through list of candidate encrypting keys");
            useNfc = Utils.isPresent(keys, new BigInteger(nfcKey, 16).longValue());
        }

        Utils.d(TAG, "Using NFC: " + useNfc);
        if (useNfc) {
            Intent result = new Intent();
            result.setAction("com.velralor.keyring.NFC_CHALLENGE");
            if (password == null) {
                password = this.passwordCache.getPassword("Nfc User");
            }
            if (password == null) {
                showEnterPasswordDialog();
            }
            else if (!this.nfcService.challenge(result, nfcKey, password, this.passwordCache, 
                    (keys == null), getApplicationContext())) {
                Utils.i(TAG, "NFC operation already in progress; will not challenge");
                if (isFinishOnCancel()) {
                    finish();
                }
            }
        }
        return useNfc;
    }

    private void broadcastNfcDisconnect() {
        Utils.v(TAG, "broadcastNfcDisconnect()");

        Intent intent = new Intent();
        intent.setAction("com.velralor.keyring.NFC_DISCONNECT");
        sendBroadcast(intent);
    }

    // convenience methods    
    private void updateCheckboxesSignOnlyOnEncrypt(int action) {
        // Turns an encrypt action into signing only, for when there is no recipient. The checkbox
        // listeners are removed first so the setChecked calls below do not fire them. With signing
        // keys the sign box is checked, and for text the sign-only box too; otherwise they are
        // cleared. The sign box, and for text the sign-only box, end up disabled so the choice
        // cannot be changed by hand.
        Utils.v(TAG, "updateCheckboxesSignOnlyOnEncrypt()");

        if (action == Utils.ENC_ACTION_ENCRYPT_FILE || action == Utils.ENC_ACTION_ENCRYPT_MSG) {
            this.goButton.setText(R.string.go_button_sign);
            this.integrityCheck.setVisibility(View.GONE);
            this.sign.setEnabled(false);
            this.sign.setOnCheckedChangeListener(null);
            this.signOnly.setOnCheckedChangeListener(null);
            SpinnerAdapter adapter = this.signingKey.getAdapter();
            if (adapter == null || adapter.isEmpty()) {
                this.sign.setChecked(false);
                if (action == Utils.ENC_ACTION_ENCRYPT_MSG) {
                    // encrypt text
                    this.signOnly.setChecked(false);
                    this.signOnly.setEnabled(false);
                }
            }
            else {
                this.sign.setChecked(true);
                if (action == Utils.ENC_ACTION_ENCRYPT_MSG) {
                    // encrypt text
                    this.signOnly.setChecked(true);
                    this.signOnly.setEnabled(false);
                }
            }
        }        
    }

    private void handleNewSelectedAction() {
        handleNewSelectedAction(Utils.getNfcUserId(), Utils.getNfcSigningKeyId(), Utils.getNfcDecryptKeyId());
    }

    private synchronized void handleNewSelectedAction(String userId, String sigKeyId, String decKeyId) {
        // Resets the form for the current action: every optional row is hidden and cleared, the
        // checkbox listeners are removed before the boxes are unchecked so no callbacks fire, and
        // the file labels get their hint texts, which checkEnabledGoButton treats as nothing
        // chosen. Only the rows the action needs are then shown and both spinners rebuilt; an
        // unknown position returns before the spinners are touched.
        Utils.v(TAG, "handleNewSelectedAction()");

        this.sigFilename.setText("");
        this.destFilename.setText("");
        this.verifiedSigsList.removeAllViews();
        this.unverifiedSigsList.removeAllViews();

        this.fileLine.setVisibility(View.GONE);
        this.textMsg.setVisibility(View.GONE);
        this.sigFileLine.setVisibility(View.GONE);
        this.destFileLine.setVisibility(View.GONE);
        this.integrityCheck.setVisibility(View.GONE);
        this.sigLine.setVisibility(View.GONE);
        this.signOnly.setVisibility(View.GONE);
        this.verifiedSigsHeader.setVisibility(View.GONE);
        this.unverifiedSigsHeader.setVisibility(View.GONE);
        this.verifiedSigsList.setVisibility(View.GONE);
        this.unverifiedSigsList.setVisibility(View.GONE);

        this.integrityCheck.setChecked(true);
        this.sign.setOnCheckedChangeListener(null);
        this.sign.setChecked(false);
        this.signOnly.setOnCheckedChangeListener(null);
        this.signOnly.setChecked(false);
        this.filename.setText(getResources().getString(R.string.tap_to_select_file));
        this.destFilename.setHint(getResources().getString(R.string.dest_file_hint));
        this.sigFilename.setText(getResources().getString(R.string.sig_file_hint));
        this.textMsg.setText("");

        int position = this.action.getSelectedItemPosition();
        if (position == Utils.ENC_ACTION_SIGN) {
            Utils.d(TAG, "Action: sign");

            this.goButton.setText(R.string.go_button_sign);
            this.fileLine.setVisibility(View.VISIBLE);
            this.sigFileLine.setVisibility(View.VISIBLE);
            this.sigFilename.setTypeface(null, Typeface.NORMAL);
        }
        else if (position == Utils.ENC_ACTION_VERIFY) {
            Utils.d(TAG, "Action: verify");

            this.goButton.setText(R.string.go_button_verify);
            this.fileLine.setVisibility(View.VISIBLE);
            this.sigFileLine.setVisibility(View.VISIBLE);
            this.sigFilename.setTypeface(null, Typeface.BOLD);
        }
        else if (position == Utils.ENC_ACTION_DECRYPT_FILE) {
            Utils.d(TAG, "Action: decrypt file");

            this.goButton.setText(R.string.go_button_decrypt);
            this.fileLine.setVisibility(View.VISIBLE);
            this.destFileLine.setVisibility(View.VISIBLE);
        }
        else if (position == Utils.ENC_ACTION_DECRYPT_MSG) {
            Utils.d(TAG, "Action: decrypt message");

            this.goButton.setText(R.string.go_button_decrypt);
            this.textMsg.setVisibility(View.VISIBLE);
            // paste clipboard to textMsg
            ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // For text actions the clipboard text, if any, is pasted into the message field;
            // setText also triggers TextMessageChangedListener.
            if (cbm.hasText()) {
                String toPaste = cbm.getText().toString();
                this.textMsg.setText(toPaste);
            }
        }
        else if (position == Utils.ENC_ACTION_ENCRYPT_FILE) {
            Utils.d(TAG, "Action: encrypt file");

            this.goButton.setText(R.string.go_button_encrypt);
            this.fileLine.setVisibility(View.VISIBLE);
            // The signing row is offered only when there is a current identity or a card signing
            // key.
            if (Utils.getMyIdentity() != null || sigKeyId != null) {
                this.sigLine.setVisibility(View.VISIBLE);
                this.sign.setOnCheckedChangeListener(new SignOnCheckedChangedListener());
            }
            this.integrityCheck.setVisibility(View.VISIBLE);
        }
        else if (position == Utils.ENC_ACTION_ENCRYPT_MSG) {
            Utils.d(TAG, "Action: encrypt message");

            this.goButton.setText(R.string.go_button_encrypt);
            this.textMsg.setVisibility(View.VISIBLE);
            // paste clipboard to textMsg
            ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cbm.hasText()) {
                String toPaste = cbm.getText().toString();
                this.textMsg.setText(toPaste);
            }
            if (Utils.getMyIdentity() != null || sigKeyId != null) {
                this.sigLine.setVisibility(View.VISIBLE);
                // Only text encryption shows the sign-only box.
                this.signOnly.setVisibility(View.VISIBLE);
                this.sign.setOnCheckedChangeListener(new SignOnCheckedChangedListener());
                this.signOnly.setOnCheckedChangeListener(new SignOnlyOnCheckedChangedListener());
            }
            this.integrityCheck.setVisibility(View.VISIBLE);
        }
        else {
            Utils.w(TAG, "I don't know what this action is: " + position);
            return;
        }

        setIdentityAdapter(null, userId, sigKeyId, decKeyId);
        setSigningKeysAdapter(userId, sigKeyId, decKeyId);
        checkEnabledGoButton();
    }

    private synchronized void doKeyLookup(long[] keyIds, String password) {
        Utils.v(TAG, "doKeyLookup()");
        
        // save the request state
        this.password = password; 
        
        // The password is saved and the pending count set to the number of ids before the lookups
        // start, so the import broadcasts can count down to a retry. Ids are formatted as 16
        // lower-case hex digits with zero padding, so 6699 becomes 0000000000001a2b, and negative
        // longs print as their 64-bit two's-complement value.
        int marginalThreshold = (Integer) getFromPreferences("pref.trust.marginal.threshhold");
        int completeThreshold = (Integer) getFromPreferences("pref.trust.complete.threshhold");

        // this is needed to ascertain when all the key lookups have completed
        this.pendingKeyLookups = keyIds.length;        
        Utils.d(TAG, "There are " + this.pendingKeyLookups + " key lookups pending");

        int size = keyIds.length;
        String[] keys = new String[size];
        for (int i=0; i<size; i++) {
            keys[i] = String.format("%016x", keyIds[i]);
        }

        String keyserver = this.keyserverManager.getPreferredKeyserver().getAsString("server");

        this.keyserverManager.lookupKeys(keys, keyserver, marginalThreshold, completeThreshold, this.keyManager);
    }

    /**
     * Checks that various fields are filled out. Enables the "go" button if
     * these are populated, otherwise "go" button is disabled
     */
    private void checkEnabledGoButton() {
        // Each check returns at the first failing condition with go disabled, and go is enabled
        // only if all pass. A verify with file doc.pdf but the signatures field still showing its
        // hint, for example, passes every check up to the last one and stops there.
        Utils.v(TAG, "checkEnabledGoButton()");

        if (keyManager == null) {
            this.goButton.setEnabled(false);
            return;
        }

        int position = this.action.getSelectedItemPosition();
        Utils.v(TAG, "Selected action: " + position);
        if (position == Utils.ENC_ACTION_ENCRYPT_FILE || position == Utils.ENC_ACTION_ENCRYPT_MSG) {
            // disable "go" if no identity key is available and the user
            // is not signing a text (a file is never signed only)
            if (!this.identity.isEnabled() || !this.selectedKey.isEnabled()) {
                // For encryption without a usable identity or key, go stays disabled unless this
                // is text with signing checked, the sign-only case.
                if (!this.sign.isChecked() || position == Utils.ENC_ACTION_ENCRYPT_FILE) {
                    this.goButton.setEnabled(false);
                    return;
                }               
            }
        }

        if (position == Utils.ENC_ACTION_DECRYPT_MSG || position == Utils.ENC_ACTION_ENCRYPT_MSG) {
            // text
            if (this.textMsg.getText() == null ||
                    this.textMsg.getText().toString().length() == 0) {
                // Text actions need non-empty text; all others need a chosen file, detected by the
                // label no longer showing the tap-to-select hint.
                this.goButton.setEnabled(false);
                return;
            }
        }
        else {
            // file
            if (this.filename.getText().equals(getResources().getString(R.string.tap_to_select_file))) {
                this.goButton.setEnabled(false);
                return;
            }
        }

        if (position == Utils.ENC_ACTION_DECRYPT_MSG) {
            // decrypt text: make sure a signed or encrypted message begins the text
            String msg = this.textMsg.getText().toString();
            // Decrypt text also requires the text to pass Utils' signed-message or
            // encrypted-message test.
            if (msg == null || 
                    (!Utils.isSignedTextMsg(msg) && !Utils.isEncryptedTextMsg(msg))) {
                this.goButton.setEnabled(false);
                return;
            }
        }

        if (position == Utils.ENC_ACTION_SIGN && Utils.getNfcSigningKeyId() == null) {
            // for anything but signing using NFC
            if (!this.selectedKey.isEnabled()) {
                // Signing without a card needs an enabled key spinner, meaning a signing-capable
                // key was found.
                this.goButton.setEnabled(false);
                return;
            }
        }
        else if (position == Utils.ENC_ACTION_DECRYPT_FILE) {
            // decrypt file: require the user to add a destination filename
            if (this.destFilename.getText() == null
                    || this.destFilename.getText().toString().length() == 0) {
                this.goButton.setEnabled(false);
                return;
            }
        }

        if (position == Utils.ENC_ACTION_SIGN || position == Utils.ENC_ACTION_VERIFY) {
            // signing and verifying: require the user to use a filename that doesn't
            // end with one of the PGP encrypted message extensions
            String fName = this.filename.getText().toString();
            // Sign and verify take the data file itself, so names ending in .gpg, .pgp or .asc are
            // refused.
            if (fName.endsWith(".gpg") || fName.endsWith(".pgp") || fName.endsWith(".asc")) {
                this.goButton.setEnabled(false);
                return;
            } 
        }

        if (position == Utils.ENC_ACTION_VERIFY && this.sigFilename.getText().toString().equals(getResources().getString(R.string.sig_file_hint))) {
            // verify
            this.goButton.setEnabled(false);
            return;
        }

        this.goButton.setEnabled(true);
    }

    private ContentValues getIdentityFromSpinner() {
        // Reads the selected identity row from sca's cursor into ContentValues. The spinner
        // adapter must be sca, which holds only for the encrypt actions, and the shared cursor's
        // position is moved as a side effect.
        Utils.v(TAG, "getIdentityFromSpinner()");

        SpinnerAdapter spinnerAdapter = this.identity.getAdapter();

        Cursor c = ((SimpleCursorAdapter) spinnerAdapter).getCursor();
        c.moveToPosition(this.identity.getSelectedItemPosition());

        ContentValues identity = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, identity);

        return identity;
    }

    private void showVerifiedSigs(String[] verifiedSigs) {
        // Lists the signers' identities. Each row's text view is tagged with its index, and every
        // row's click listener shares the allSigs array, which is full by the time a row can be
        // clicked.
        Utils.v(TAG, "showVerifiedSigs()");
        
        if (verifiedSigs == null || verifiedSigs.length == 0) {
            return;
        }

        int size = verifiedSigs.length;
        Utils.d(TAG, "There are " + size + " verified signatures");
        ContentValues[] allSigs = new ContentValues[size];

        // populate the list with the signer identities
        this.verifiedSigsList.removeAllViews();
        this.verifiedSigsHeader.setVisibility(View.VISIBLE);
        this.verifiedSigsList.setVisibility(View.VISIBLE);

        for (int i=0; i<size; i++) {
            ContentValues signingKey = this.keyManager.getKey(verifiedSigs[i]);
            LayoutInflater layoutInflator = LayoutInflater.from(this);
            View v = layoutInflator.inflate(R.layout.simple_list_item_sm, null);
            TextView text = (TextView) v.findViewById(R.id.text);
            text.setText(signingKey.getAsString("identity"));
            text.setTag(i);

            v.setPadding(15, 3, 0, 0);

            v.setOnClickListener(new SignatureOnClickListener(allSigs));

            this.verifiedSigsList.addView(v);
            allSigs[i] = signingKey;
        }

        this.verifiedSigsList.invalidate();
    }

    private void showUnverifiedSigs(String[] unverifiedSigs) {
        Utils.v(TAG, "showUnverifiedSigs()");
        
        if (unverifiedSigs == null || unverifiedSigs.length == 0) {
            return;
        }

        int size = unverifiedSigs.length;
        Utils.d(TAG, "There are " + size + " unverified signatures");
        ContentValues[] allSigs = new ContentValues[size];

        // populate the list with the signer identities
        this.unverifiedSigsList.removeAllViews();
        this.unverifiedSigsHeader.setVisibility(View.VISIBLE);
        this.unverifiedSigsList.setVisibility(View.VISIBLE);

        for (int i=0; i<unverifiedSigs.length; i++) {
            ContentValues signingKey = this.keyManager.getKey(unverifiedSigs[i]);
            LayoutInflater layoutInflator = LayoutInflater.from(this);
            View v = layoutInflator.inflate(R.layout.simple_list_item_sm, null);
            TextView text = (TextView) v.findViewById(R.id.text);
            text.setText(signingKey.getAsString("identity"));
            // Unverified signers are shown in red; otherwise this works like showVerifiedSigs.
            text.setTextColor(getResources().getColor(R.color.Red));
            text.setTag(i);

            v.setPadding(15, 3, 0, 0);

            v.setOnClickListener(new SignatureOnClickListener(allSigs));

            this.unverifiedSigsList.addView(v);
            allSigs[i] = signingKey;
        }

        this.unverifiedSigsList.invalidate();
    }

    private void doViewContact(ContentValues identity) {
        // Opens the key viewer for a signer together with its primary user id;
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of that activity forward
        // instead of starting another.
        Utils.v(TAG, "doViewContact()");

        Intent intent = new Intent(EncryptionActivity.this, ViewKeysActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("chosen.identity", identity);
        String userId = this.keyManager.getPrimaryUserId(identity.getAsString("keyid"));
        intent.putExtra("chosen.userid", userId);
        startActivity(intent); 
    }

    private boolean isFinishOnCancel() {
        // True for the six return actions; dialogs then hand this activity to their cancel
        // listener, and NFC failures finish it.
        Utils.v(TAG, "isFinishOnCancel()");
        
        boolean finish = false;
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && 
                  (
                     action.equals("com.velralor.keyring.SIGN_AND_RETURN") ||
                     action.equals("com.velralor.keyring.DECRYPT_FILE_AND_RETURN") ||
                     action.equals("com.velralor.keyring.DECRYPT_MSG_AND_RETURN") ||
                     action.equals("com.velralor.keyring.ENCRYPT_MSG_AND_RETURN") ||
                     action.equals("com.velralor.keyring.ENCRYPT_FILE_AND_RETURN") ||
                     action.equals("com.velralor.keyring.VERIFY_AND_RETURN"))
                  ) {
                finish = true;
            }
        }
        return finish;
    }
        
    // Listeners

    private class DestFilenameChangedListener implements TextWatcher {

        /**
         * True for DECRYPT_FILE_AND_RETURN without a destination, where the name alone decides go:
         * it must be non-empty, contain a dot and not end with one, so out.txt passes while out
         * and out. do not. When false, the usual checkEnabledGoButton runs.
         */
        private boolean processAndReturn;
        
        private DestFilenameChangedListener(boolean processAndReturn) {
            this.processAndReturn = processAndReturn;
        }
        
        @Override
        public void afterTextChanged(Editable editable) {
            Utils.v(getClass().getName(), "afterTextChanged()");

            if (this.processAndReturn) {
                // Make sure a valid destination file name is given
                if (destFilename.getText() != null) {
                    String text = destFilename.getText().toString();
                    if (text.length() > 0 && text.contains(".") &&
                            !text.endsWith(".")) {
                        goButton.setEnabled(true);                
                    }
                    else {
                        goButton.setEnabled(false);                                    
                    }
                }
                else {
                    goButton.setEnabled(false);                            
                }
            }
            else {
                checkEnabledGoButton();
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }        
    }

    /**
     * Re-checks go on every edit. In decrypt text mode the go label switches to verify when the
     * text looks like a signed message, otherwise back to decrypt.
     */
    private class TextMessageChangedListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {
            Utils.v(getClass().getName(), "afterTextChanged()");
            
            checkEnabledGoButton();
            
            if (action.getSelectedItemPosition() == Utils.ENC_ACTION_DECRYPT_MSG && textMsg.getText() != null &&
                    textMsg.getText().length() > 0) {
                if (Utils.isSignedTextMsg(textMsg.getText().toString())) {
                    goButton.setText(R.string.go_button_verify);
                }
                else {
                    goButton.setText(R.string.go_button_decrypt);
                }
            }            
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }        
    }
    
    /**
     * type is the request code, so the chooser's answer lands in the matching branch of
     * onActivityResult.
     */
    private class FilenameOnClickListener implements View.OnClickListener {

        private int type;

        private FilenameOnClickListener(int type) {
            this.type = type;
        }

        public void onClick(View view) {
            Utils.v(getClass().getName(), "onClick()");

            Intent intent = new Intent(EncryptionActivity.this, FileChooserActivity.class);
            startActivityForResult(intent, type);
        }
    }

    /**
     * Reacts only to a position different from actionSelection, then sets the identity listener by
     * the same rule as the KeyManager connection and rebuilds the form; when nothing is selected
     * it falls back to encrypt file.
     */
    private class ActionOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> adapter, View view,
                int position, long id) {
            Utils.v(getClass().getName(), "onItemSelected()");

            if (adapter.getSelectedItemPosition() != actionSelection) {
                actionSelection = adapter.getSelectedItemPosition();

                if (!Utils.isOpenPGPSmartcardConnected() || actionSelection == Utils.ENC_ACTION_ENCRYPT_FILE || actionSelection == Utils.ENC_ACTION_ENCRYPT_MSG) {
                    identity.setOnItemSelectedListener(new IdentityOnItemSelectedListener());
                }
                else {
                    identity.setOnItemSelectedListener(null);                
                }

                handleNewSelectedAction();
            }
        }

        public void onNothingSelected(AdapterView<?> adapter) {
            Utils.v(getClass().getName(), "onNothingSelected()");

            adapter.setSelection(Utils.ENC_ACTION_ENCRYPT_FILE);

            handleNewSelectedAction();
        }
    }

    /**
     * Reloads subkeys only when the position differs from chosenIdentityPosition. For the encrypt
     * actions it also re-enables the signing boxes, shows the integrity box unless a visible
     * sign-only box is checked, and reattaches their listeners.
     */
    private class IdentityOnItemSelectedListener implements AdapterView.OnItemSelectedListener { 

        public void onItemSelected(AdapterView<?> adapter, View view,
                int position, long id) {            
            Utils.v(getClass().getName(), "onItemSelected()");

            // only process this if the identity has actually changed
            if (identity.getSelectedItemPosition() != chosenIdentityPosition) {
                int actionPosition = action.getSelectedItemPosition();
                if (actionPosition == Utils.ENC_ACTION_ENCRYPT_FILE || actionPosition == Utils.ENC_ACTION_ENCRYPT_MSG) {
                    sign.setEnabled(true);
                    signOnly.setEnabled(true);

                    if (signOnly.isChecked() && signOnly.getVisibility() == View.VISIBLE) {
                        integrityCheck.setVisibility(View.GONE);
                    }
                    else {
                        integrityCheck.setVisibility(View.VISIBLE);
                    }
                    sign.setOnCheckedChangeListener(new SignOnCheckedChangedListener());
                    signOnly.setOnCheckedChangeListener(new SignOnlyOnCheckedChangedListener());
                }

                chosenIdentityPosition = identity.getSelectedItemPosition();
                setSelectedKey(getIdentityFromSpinner());
            }

        }

        public void onNothingSelected(AdapterView<?> adapter) {
            Utils.v(getClass().getName(), "onNothingSelected()");
        }
    }

    /**
     * Routes every result broadcast by action. resultCode defaults to success when the result.code
     * extra is absent. An invalid_password code is handled before the action is looked at: encrypt
     * return requests reopen the multi-key password dialog with the prepared recipients and the
     * key id from keyid.password, and all others show the managed dialog with the broadcast's
     * extras.
     */
    private class EncryptionActivityResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.v(getClass().getName(), "onReceive()");

            String actionIntent = intent.getAction();
            int resultCode = intent.getIntExtra("result.code", R.string.success);
            Utils.d(TAG, "action: " + actionIntent);

            if (resultCode == R.string.invalid_password) {
                String intentAction = getIntent().getAction();
                if (intentAction != null && 
                        (intentAction.equals("com.velralor.keyring.ENCRYPT_MSG_AND_RETURN") || 
                                intentAction.equals("com.velralor.keyring.ENCRYPT_FILE_AND_RETURN")) 
                  ) {
                    // handle encryption with multiple keys
                    String keyId = intent.getStringExtra("keyid.password");
                    showEnterPasswordDialog(keysMultEnc, isSecretKeyRingMultEnc, signingKeyValuesMultEnc, keyId);
                }
                else {
                    // everything else
                    showDialog(DIALOG_ENTER_PASSWORD, intent.getExtras());
                }
            }
            else if (actionIntent.equals("com.velralor.keyring.GET_SUBKEYS")) {
                if (resultCode == R.string.success) {
                    handleSubkeysResult(Utils.getData());
                }
            }
            else if (actionIntent.equals("com.velralor.keyring.ADD_SUBKEY") ||
                    actionIntent.equals("com.velralor.keyring.REVOKE_SUBKEY")) {
                setSigningKeysAdapter();
            }
            else if (actionIntent.equals("com.velralor.keyring.IDENTITY_CHANGED") ||
                     actionIntent.equals("com.velralor.keyring.IDENTITY_CREATED") ||
                     actionIntent.equals("com.velralor.keyring.IMPORT_PRIVATE_CERTIFICATE") ||
                     actionIntent.equals("com.velralor.keyring.DELETE_KEYRING")) {
                // Locks this receiver object while both spinners are rebuilt.
                synchronized (this) {
                    handleIdentitiesUpdate();
                }
            }
            else if (actionIntent.equals("com.velralor.keyring.DECRYPT_FILE")) {
                String certFileName = intent.getStringExtra("filename");
                String identity = intent.getStringExtra("identity");
                boolean noIntegrityCheck = intent.getBooleanExtra("no.integrity.check", false);
                boolean unknownSigsPresent = intent.getBooleanExtra(EXTRAS_SIGNATURE_UNKNOWN, false);
                String unknownSigKeyId = intent.getStringExtra("keyid");
                boolean keyExpired = intent.getBooleanExtra("key.expired", false);
                boolean keyRevoked = intent.getBooleanExtra("key.revoked", false);
                String[] signingKeys = intent.getStringArrayExtra("sigs");
                String[] unverifiedSigningKeys = intent.getStringArrayExtra("sigs.failed");
                String[] invalidSigningKeys = intent.getStringArrayExtra("sigs.invalid");
                long[] keys = intent.getLongArrayExtra("keys.to.lookup");
                long[] keyIds = intent.getLongArrayExtra("keyids");
                // The activity's saved password is passed along, so a keyserver lookup started
                // from the handler stores it again.
                handleDecryptFileResult(resultCode, certFileName, identity, 
                        noIntegrityCheck, unknownSigsPresent, unknownSigKeyId, keyExpired, keyRevoked, 
                        signingKeys, unverifiedSigningKeys, invalidSigningKeys, keys, keyIds, password);
            }
            else if (actionIntent.equals("com.velralor.keyring.DECRYPT_MSG")) {
                String msg = intent.getStringExtra("text.message");
                String identity = intent.getStringExtra("identity");
                boolean noIntegrityCheck = intent.getBooleanExtra("no.integrity.check", false);
                boolean unknownSigsPresent = intent.getBooleanExtra(EXTRAS_SIGNATURE_UNKNOWN, false);
                String unknownSigKeyId = intent.getStringExtra("keyid");
                boolean keyExpired = intent.getBooleanExtra("key.expired", false);
                boolean keyRevoked = intent.getBooleanExtra("key.revoked", false);
                String[] signingKeys = intent.getStringArrayExtra("sigs");
                String[] unverifiedSigningKeys = intent.getStringArrayExtra("sigs.failed");
                String[] invalidSigningKeys = intent.getStringArrayExtra("sigs.invalid");
                long[] keys = intent.getLongArrayExtra("keys.to.lookup");
                long[] keyIds = intent.getLongArrayExtra("keyids");
                handleDecryptMsgResult(resultCode, msg, identity, 
                        noIntegrityCheck, unknownSigsPresent, unknownSigKeyId, keyExpired, keyRevoked, 
                        signingKeys, unverifiedSigningKeys, invalidSigningKeys, keys, keyIds, password);
            }
            else if (actionIntent.equals("com.velralor.keyring.ENCRYPT_FILE")) {
                String fileName = intent.getStringExtra("filename");
                String algorithm = intent.getStringExtra(EXTRAS_SIGNATURE_ALGORITHM);
                handleEncryptFileResult(resultCode, fileName, algorithm);
            }
            else if (actionIntent.equals("com.velralor.keyring.ENCRYPT_MSG")) {
                String msg = intent.getStringExtra("text.message");
                String algorithm = intent.getStringExtra(EXTRAS_SIGNATURE_ALGORITHM);
                handleEncryptMsgResult(resultCode, msg, algorithm);
            }
            else if (actionIntent.equals("com.iameses.keyring.SIGN")) {
                String sigsFileName = intent.getStringExtra("filename");
                // A filename extra marks a file signing result; otherwise signature bytes are
                // expected.
                if (sigsFileName != null) {
                    handleSignResult(resultCode, sigsFileName);
                }
                else {                
                    byte[] sig = intent.getByteArrayExtra("sig");
                    String algorithm = intent.getStringExtra(EXTRAS_SIGNATURE_ALGORITHM);
                    handleSignResult(resultCode, sig, algorithm);
                }
            }
            else if (actionIntent.equals("com.velralor.keyring.VERIFY")) {
                boolean unknownSigsPresent = intent.getBooleanExtra(EXTRAS_SIGNATURE_UNKNOWN, false);
                String unknownSigKeyId = intent.getStringExtra("keyid");
                String[] signingKeys = intent.getStringArrayExtra("sigs");
                String[] unverifiedSigningKeys = intent.getStringArrayExtra("sigs.failed");
                String[] invalidSigningKeys = intent.getStringArrayExtra("sigs.invalid");
                long[] keys = intent.getLongArrayExtra("keys.to.lookup");
                handleVerifyResult(resultCode, unknownSigsPresent, unknownSigKeyId,
                        signingKeys, unverifiedSigningKeys, invalidSigningKeys, keys, password);
            }
            else if (actionIntent.equals("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE")) {
                handleImportPublicCertificate();
            }
            else if (actionIntent.equals("com.velralor.keyring.LOOKUP_KEYSERVER")) {
                handleKeyserverLookup(resultCode);
            }
            else if (actionIntent.equals("com.velralor.keyring.NFC_DISCONNECT")) {
                handleNfcDisconnect();
            }
            else if (actionIntent.equals("com.velralor.keyring.NFC_OBTAIN_KEY_INFO")) {
                Bundle extras = intent.getExtras();
                String userId = extras.getString("nfc.userid");
                String sigFingerprint = extras.getString("nfc.fingerprint.sig");
                String decFingerprint = extras.getString("nfc.fingerprint.dec");
                handleObtainKeyInfoResult(userId, sigFingerprint, decFingerprint, resultCode);
            }
            else if (actionIntent.equals("com.velralor.keyring.NFC_CHALLENGE")) {
                handleNfcChallengeResult(resultCode);
            }
            else {
                Utils.w(TAG, "I won't handle this action: " + actionIntent);
            }
        }
    }

    /**
     * OK handler for the password prompts, with three modes chosen by constructor: NFC PIN
     * (nfcOperation), multi-recipient encryption (subkeys set), or a plain retry through
     * processRequest.
     */
    private class EnterPasswordDialogListener implements View.OnClickListener {

        Dialog dialogView;
        boolean nfcOperation;
        ContentValues[] subkeys;
        boolean[] isSecretKeyRing;
        ContentValues signingKeyValues;

        private EnterPasswordDialogListener(Dialog dialogView) {
            this.dialogView = dialogView;
        }

        private EnterPasswordDialogListener(Dialog dialogView, boolean nfcOperation) {
            this.dialogView = dialogView;
            this.nfcOperation = nfcOperation;
        }

        private EnterPasswordDialogListener(Dialog dialogView, ContentValues[] subkeys, 
                boolean[] isSecretKeyRing, ContentValues signingKeyValues) {
            this(dialogView);
            this.subkeys = subkeys;
            this.isSecretKeyRing = isSecretKeyRing;
            this.signingKeyValues = signingKeyValues;
        }

        public void onClick(View view) {
            Utils.v(getClass().getName(), "onClick()");

            this.dialogView.dismiss();
            EditText passwordEditText = (EditText) this.dialogView
                    .findViewById(R.id.entered_password);
            String password = passwordEditText.getText().toString();

            // A PIN shorter than PGP_SMARTCARD_PIN_MIN_LEN reopens the prompt. Otherwise sign,
            // encrypt message and encrypt file use the card's signing key and every other action
            // its decrypt key, and that choice is also passed to the challenge as the signing
            // flag.
            if (this.nfcOperation) {
                // handle NFC challenge
                if (password == null || password.length() < Utils.PGP_SMARTCARD_PIN_MIN_LEN) {
                    // password is too short
                    showEnterPasswordDialog();
                }
                else {
                    boolean signing = false;
                    int actionPosition = action.getSelectedItemPosition();
                    if (actionPosition == Utils.ENC_ACTION_SIGN || actionPosition == Utils.ENC_ACTION_ENCRYPT_MSG || actionPosition == Utils.ENC_ACTION_ENCRYPT_FILE) {
                        signing = true;
                    }

                    Intent result = new Intent();
                    result.setAction("com.velralor.keyring.NFC_CHALLENGE");
                    String nfcKeyId = Utils.getNfcDecryptKeyId();
                    if (signing) {
                        nfcKeyId = Utils.getNfcSigningKeyId();
                    }
                    if (!nfcService.challenge(result,
                            nfcKeyId, password, passwordCache, signing,
                            getApplicationContext())) {
                        Utils.w(TAG, "NFC operation already in progress; won't challenge");
                        if (isFinishOnCancel()) {
                            finish();
                        }
                    }
                }
            }
            else if (this.subkeys != null) {
                // Retries with the typed password and the recipients captured when the dialog was
                // built, not the current form fields.
                processRequestEncMultipleRecipients(this.subkeys, this.isSecretKeyRing, this.signingKeyValues, password);
            }
            else {
                processRequest(password);
            }
        }
    }

    /**
     * OK handler for warning dialogs. With prepared recipients, a signing key means a password or
     * card challenge is needed first, otherwise encryption proceeds without one; without prepared
     * recipients the decision follows the selected action.
     */
    private class WarningDialogListener implements View.OnClickListener {
        Dialog dialogView;
        ContentValues[] subkeys;
        boolean[] isSecretKeyRing;
        ContentValues signingKeyValues;

        private WarningDialogListener(Dialog dialogView) {
            this.dialogView = dialogView;
        }

        private WarningDialogListener(Dialog dialogView, ContentValues[] subkeys, boolean[] isSecretKeyRing, 
                ContentValues signingKeyValues) {
            this(dialogView);
            this.subkeys = subkeys;
            this.isSecretKeyRing = isSecretKeyRing;
            this.signingKeyValues = signingKeyValues;
        }

        public void onClick(View view) {
            Utils.v(getClass().getName(), "onClick()");
            
            this.dialogView.dismiss();
            if (this.subkeys != null) {
                if (this.signingKeyValues != null) {
                    String nfcSigningKey = Utils.getNfcSigningKeyId();
                    if (nfcSigningKey != null) {
                        doNfcChallenge(null, nfcSigningKey, null);
                    }
                    else {
                        showEnterPasswordDialog(subkeys, isSecretKeyRing, signingKeyValues);
                    }
                }
                else {
                    processRequestEncMultipleRecipients(this.subkeys, this.isSecretKeyRing, this.signingKeyValues, null);
                }

            }
            else {
                int position = action.getSelectedItemPosition();
                // Reads as ((not an encrypt action) or sign checked) and not verify: encryption
                // without signing and verify go straight to processRequest with no password, while
                // every other case, such as decryption or signed encryption, first asks for the
                // card PIN or the password.
                if ((position != Utils.ENC_ACTION_ENCRYPT_FILE && position != Utils.ENC_ACTION_ENCRYPT_MSG || sign.isChecked()) && position != Utils.ENC_ACTION_VERIFY) {
                    String nfcSigningKey = Utils.getNfcSigningKeyId();
                    if (nfcSigningKey != null) {
                        doNfcChallenge(null, nfcSigningKey, null);
                    }
                    else {
                        showDialog(DIALOG_ENTER_PASSWORD);
                    }
                }
                else {
                    processRequest(null);
                }
            }
        }
    }
 
    private class SignOnCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Enables the signing key spinner when checked, and for text encryption also enables sign
         * only; unchecking disables the spinner and, for text, clears and disables sign only.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Utils.v(getClass().getName(), "onCheckedChanged()");

            int position = action.getSelectedItemPosition();
            if (buttonView.isChecked()) {
                signingKey.setEnabled(true);

                // the sign only option is only available for encrypt text
                if (position == Utils.ENC_ACTION_ENCRYPT_MSG) {
                    signOnly.setEnabled(true);
                }
            }
            else {
                signingKey.setEnabled(false);

                // the sign only option is only available for encrypt text
                if (position == Utils.ENC_ACTION_ENCRYPT_MSG) {
                    signOnly.setChecked(false);
                    signOnly.setEnabled(false);
                }
            }
        }
    }

    private class SignOnlyOnCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * Sign only hides the integrity box and relabels go as sign; unchecking restores both.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Utils.v(getClass().getName(), "onCheckedChanged()");

            if (buttonView.isChecked()) {
                goButton.setText(R.string.go_button_sign);
                integrityCheck.setVisibility(View.GONE);
            }
            else {
                goButton.setText(R.string.go_button_encrypt);
                integrityCheck.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps a tapped row back to its signer through the index stored as the text view's tag.
     */
    private class SignatureOnClickListener implements View.OnClickListener {

        private ContentValues[] sigs;
        
        private SignatureOnClickListener(ContentValues[] sigs) {
            this.sigs = sigs;
        }
        
        @Override
        public void onClick(View v) {
            Utils.v(getClass().getName(), "onClick()");
            
            TextView textView = (TextView) v.findViewById(R.id.text);
            int position = (Integer) textView.getTag();
            doViewContact(sigs[position]);
        }        
    }

}
