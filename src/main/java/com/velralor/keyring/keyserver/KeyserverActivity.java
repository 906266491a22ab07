/*
 * Lets the user search keyservers, import keys from the results, edit the stored list of
 * keyservers, and export a certificate named in the starting intent. A CursorLoader fills the
 * keyserver spinner from the content provider. Two bound services do the work: queries, lookups,
 * exports and list edits go to KeyserverManager, and imports go to KeyManager. Results come back
 * as broadcasts to a receiver that is registered once the keyserver manager connects, and each
 * carries a string resource id as its result code. An export starts only when the spinner cursor
 * has loaded and both services are connected, in whatever order those three arrive, and exportDone
 * limits it to one run per intent.
 */
package com.velralor.keyring.keyserver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velralor.keyring.BaseActivity;
import com.velralor.keyring.CancelDialogListener;
import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.KeyRingProvider;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.crypto.KeyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity's own monitor guards the connection flags, the options menu and the cursor swap,
 * because loader callbacks, service callbacks and onNewIntent all test them together before
 * calling doExport.
 */
public class KeyserverActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    public final static String TAG = KeyserverActivity.class.getName();

    /**
     * Intent extra holding the path of a certificate file; when it is present, doExport sends that
     * file to the chosen keyserver.
     */
    public final static String EXTRAS_CERTIFICATE_FOR_EXPORT = "cert.pub.export";

    private static final Pattern USER_ID_PATTERN = Pattern.compile("^(.+) ?(<.+>)$");

    /**
     * Id passed to showDialog, onCreateDialog and onPrepareDialog for the keyserver management
     * dialog.
     */
    private final static int DIALOG_MANAGE_KEYSERVERS = 1;

    private Spinner keyservers;
    private EditText searchString;
    private ListView keys;

    private Button searchButton;
    private SimpleCursorAdapter sca;

    /**
     * Kept so that onRetainCustomNonConfigurationInstance can dismiss the dialog if it is showing.
     */
    private Dialog manageKeyserversDialog;
    /**
     * Null until onCreateOptionsMenu runs, so the loader callbacks and checkEnabledActions test it
     * before touching the manage item.
     */
    private Menu options;

    /**
     * Created and registered in the keyserver manager's onServiceConnected, so it stays null until
     * that connection is made.
     */
    private KeyServerActivityBroadcastReceiver resultReceiver;

    private ServiceConnection keyManagerConn;
    /**
     * Set under the activity's lock when the service connects. Together with
     * keyserverManagerConnected and a loaded cursor, it decides whether doExport may run.
     */
    private boolean keyManagerConnected;

    private ServiceConnection keyserverManagerConn;
    private boolean keyserverManagerConnected;

    private KeyManager keyManager;
    private KeyserverManager keyserverManager;

    /**
     * True once doExport has run for the current intent. onNewIntent clears it, and SavedState
     * carries it across configuration changes, so a rotation does not export the same certificate
     * again.
     */
    private boolean exportDone;

    /**
     * Keeps the menu in options so later callbacks can toggle the manage item. The method is
     * synchronized because the loader callbacks read options under the same lock.
     */
    public synchronized boolean onCreateOptionsMenu(Menu menu) {
        Utils.v(TAG, "onCreateOptionsMenu()");

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.keyservers_options, menu);
        options = menu;
        // Manage keyservers option should be initially disabled until
        // the cursor loader (for keyservers in the database) is
        // triggered.
        menu.findItem(R.id.menu_manage).setEnabled(false);
        // Re-enables the manage item at once if the cursor and the keyserver manager are already
        // present, which overrides the disable above when the menu is built after the load has
        // finished.
        checkEnabledActions();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Utils.v(TAG, "onOptionsItemSelected()");
        boolean result = true;
        int itemId = item.getItemId();

        if (itemId == R.id.menu_manage) {
            // onCreateDialog builds the dialog only once; onPrepareDialog refreshes its list every
            // time it is shown.
            showDialog(DIALOG_MANAGE_KEYSERVERS);

        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Reads the server name from the spinner cursor row at the selected position and hands the
     * query text and server to the keyserver manager. The results arrive later as a
     * QUERY_KEYSERVER broadcast, which handleQueryResults handles. The View argument is not used.
     */
    public void queryKeyserver(View v) {
        Utils.v(TAG, "queryKeyserver()");
        String queryString = searchString.getText().toString();
        Cursor c = ((SimpleCursorAdapter) keyservers.getAdapter()).getCursor();
        // Spinner positions map one-to-one to cursor rows, because the spinner's adapter is backed
        // by this cursor.
        c.moveToPosition(keyservers.getSelectedItemPosition());
        String keyserver = c.getString(c.getColumnIndex("server"));
        keyserverManager.queryKeyserver(queryString, keyserver);
		Utils.doToast(this, R.string.executing_query, Toast.LENGTH_SHORT);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Utils.v(TAG, "onCreateLoader()");
        // The manage item and the spinner are switched off while the keyserver list loads;
        // onLoadFinished and checkEnabledActions turn them back on.
        synchronized (this) {
            if (options != null) {
                options.findItem(R.id.menu_manage).setEnabled(false);
            }
        }
        keyservers.setEnabled(false);
        Uri.Builder builder = KeyRingProvider.Keyservers.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("all");
        Uri keyserversUri = builder.build();
        // Rows are sorted ascending by server name, the same order the manage dialog's list keeps
        // when it sorts with StringComparator.
        return new CursorLoader(this, keyserversUri, KeyRingProvider.Keyservers.ALL_COLUMNS, null, null, "server ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        Utils.v(TAG, "onLoadFinished()");
        Uri.Builder builder = KeyRingProvider.Keyservers.CONTENT_URI.buildUpon();
        builder.appendEncodedPath("all");
        Uri keyserversUri = builder.build();
        // Registering the notification URI lets the loader reload when the provider signals a
        // change there, so keyservers added or removed through the keyserver manager show up in
        // the spinner.
        c.setNotificationUri(getContentResolver(), keyserversUri);
        // An empty list keeps the spinner disabled, which also keeps the search button off in
        // checkEnabledActions.
        if (c.getCount() > 0) {
            keyservers.setEnabled(true);
        }
        else {
            keyservers.setEnabled(false);
        }
        synchronized (this) {
            // The cursor is swapped under the lock, so the service callbacks, which test
            // sca.getCursor() under the same lock, see either no cursor or the loaded one.
            sca.swapCursor(c);
            // When the results are returned, this activity may have been started
            // with the purpose of exporting to a keyserver.
            if (keyManagerConnected && keyserverManagerConnected && !exportDone) {
                doExport(getIntent());
            }
            checkEnabledActions();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Monitors are reentrant, so the inner synchronized block on the same object does not
        // block. swapCursor(null) leaves the spinner empty until the next load delivers rows.
        synchronized (this) {
            Utils.v(TAG, "onLoaderReset()");
            synchronized (this) {
                if (options != null) {
                    options.findItem(R.id.menu_manage).setEnabled(false);
                }
            }
            keyservers.setEnabled(false);
            sca.swapCursor(null);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the current results, search text and export flag to the next instance after a
        // configuration change; onCreate reads them back with
        // getLastCustomNonConfigurationInstance.
        SavedState state = new SavedState();
        state.setQueryResults(((QueryResultsListAdapter) keys.getAdapter()).getResults());
        state.setSearchString(searchString.getText().toString());
        state.setExportDone(exportDone);

        // The dialog belongs to this instance's window, so a showing dialog is dismissed before
        // the instance goes away. The new instance can open its own dialog from the menu.
        if (manageKeyserversDialog != null && manageKeyserversDialog.isShowing()) {
            manageKeyserversDialog.dismiss();
        }

        return state;
    }

    /**
     * Holder for the state carried across a configuration change. The results field is the
     * adapter's own list reference, taken from getResults.
     */
    private static final class SavedState {
        String searchString;
        List<SearchResult> queryResults;
        boolean exportDone;

        public SavedState() {
        }

        public void setSearchString(String searchString) {
            this.searchString = searchString;
        }

        /**
         * A null string becomes an empty string, so onCreate always passes a String to setText.
         */
        public String getSearchString() {
            return (searchString == null ? "" : searchString);
        }

        public void setQueryResults(List<SearchResult> queryResults) {
            this.queryResults = queryResults;
        }

        public List<SearchResult> getQueryResults() {
            return queryResults;
        }

        public void setExportDone(boolean exportDone) {
            this.exportDone = exportDone;
        }

        public boolean getExportDone() {
            return exportDone;
        }
    }

    /**
     * Wires up the views, restores retained state, starts the keyserver loader and binds both
     * services. The search button starts disabled; checkEnabledActions turns it on once the
     * services, the spinner and the text allow it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.keyserver_activity);

        keyservers = (Spinner) findViewById(R.id.keyservers);
        searchString = (EditText) findViewById(R.id.search_string);
        keys = (ListView) findViewById(R.id.keys_list);
        searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setEnabled(false);

        // Every edit re-runs checkEnabledActions, so the search button follows whether the text is
        // empty.
        searchString.addTextChangedListener(new SearchStringOnTextChangedListener());

        QueryResultsListAdapter queryAdapter = new QueryResultsListAdapter(this);
        keys.setAdapter(queryAdapter);

        // Non-null only when the activity is recreated after a configuration change. The adapter
        // is attached before this point so that setResults shows the restored results straight
        // away.
        Object savedState = getLastCustomNonConfigurationInstance();
        if (savedState != null) {
            SavedState state = (SavedState) savedState;

            Utils.d(TAG, "Obtaining saved state from non-configuration change");
            queryAdapter.setResults(state.getQueryResults());
            searchString.setText(state.getSearchString());
            exportDone = state.getExportDone();
        }

        // this is to prepare the cursor adapter that will be used (when the
        // cursor finally loads data from the database) to display the keyserver to submit
        // queries to
        sca = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null,
                new String[]{"server"}, new int[]{android.R.id.text1}, 0);
        sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        keyservers.setAdapter(sca);
        // The spinner stays disabled until the loader delivers rows.
        keyservers.setEnabled(false);
        // Loader id 0 is the only loader here. After a configuration change, initLoader reuses the
        // existing loader instead of starting a new query.
        getSupportLoaderManager().initLoader(0, null, this);

        keyManagerConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                Utils.d(TAG, "Key manager (service) has been connected to");
                KeyManager.LocalBinder keyManagerBinder = (KeyManager.LocalBinder) binder;
                keyManager = keyManagerBinder.getService();

                // This is the same three-way check as in onLoadFinished and the keyserver manager
                // callback: whichever of the cursor and the two services arrives last starts the
                // export.
                synchronized (KeyserverActivity.this) {
                    keyManagerConnected = true;
                    checkEnabledActions();
                    if (sca.getCursor() != null && keyserverManagerConnected && !exportDone) {
                        doExport(getIntent());
                    }
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                Utils.d(TAG, "Key manager (service) has been disconnected from");
                // On disconnect the flag and reference are cleared, and the search button is
                // switched off directly rather than through checkEnabledActions.
                keyManagerConnected = false;
                keyManager = null;
                searchButton.setEnabled(false);
            }
        };

        keyserverManagerConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName classname, IBinder binder) {
                Utils.d(TAG, "Keyserver manager (service) has been connected to");
                KeyserverManager.LocalBinder keyserverManagerBinder = (KeyserverManager.LocalBinder) binder;
                keyserverManager = keyserverManagerBinder.getService();

                // The listeners are attached only now because both of them call into
                // keyserverManager.
                keyservers.setOnItemSelectedListener(new KeyserversOnItemSelectedListener());
                // Result rows become clickable for import only when Utils.trialCheck(keyManager,
                // false) returns true. onStart and the IMPORT_PUBLIC_CERTIFICATE broadcast
                // evaluate this again later.
                if (Utils.trialCheck(keyManager, false)) {
                    keys.setOnItemClickListener(new KeysOnItemClickListener());
                }
                checkEnabledActions();

                // The receiver is created only once this service connects. onDestroy therefore has
                // to cope with it never having been registered.
                resultReceiver = new KeyServerActivityBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.velralor.keyring.QUERY_KEYSERVER");
                filter.addAction("com.velralor.keyring.LOOKUP_KEYSERVER");
                filter.addAction("com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
                filter.addAction("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE");
                // Only senders holding the app's signature permission (the app itself) reach it
                registerReceiver(resultReceiver, filter, "com.velralor.keyring.permission.RESULTS", null);

                synchronized (KeyserverActivity.this) {
                    keyserverManagerConnected = true;
                    // When we've reached here & we've just connected to the
                    // keyserver manager, this activity may have been started
                    // with the purpose of exporting to a keyserver.
                    if (sca.getCursor() != null && keyManagerConnected && !exportDone) {
                        doExport(getIntent());
                    }
                }
            }

            public void onServiceDisconnected(ComponentName classname) {
                Utils.d(TAG, "Keyserver manager (service) has been disconnected from");
                keyserverManagerConnected = false;
                keyserverManager = null;
                searchButton.setEnabled(false);
                MenuItem item = options.findItem(R.id.menu_manage);
                item.setEnabled(false);
            }
        };

        // Binding is asynchronous and the two connections can complete in either order, which is
        // why both callbacks repeat the export check.
        bindService(new Intent(this, KeyManager.class), keyManagerConn, BIND_AUTO_CREATE);
        bindService(new Intent(this, KeyserverManager.class), keyserverManagerConn, BIND_AUTO_CREATE);
    }

    /**
     * A new intent may carry a new certificate, so exportDone is reset. The export runs at once if
     * the cursor and both services are already present; otherwise the last callback to arrive runs
     * it. The method shares the activity lock with those callbacks.
     */
    protected synchronized void onNewIntent(Intent intent) {
        Utils.v(TAG, "onNewIntent()");
        setIntent(intent);
        exportDone = false;
        if (keyserverManagerConnected && keyManagerConnected) {
            if (sca.getCursor() != null) {
                doExport(intent);
            }
        }
    }

    /**
     * Unregisters the receiver, lets the keyserver manager clean up, then unbinds both services.
     * Each step is guarded so that one failure does not skip the rest.
     */
    protected void onDestroy() {
        Utils.v(TAG, "onDestroy()");
        super.onDestroy();

        try {
            // The receiver is registered only after the keyserver manager connects, so an
            // IllegalArgumentException for an unregistered receiver is caught and logged here.
            unregisterReceiver(resultReceiver);
        } catch (IllegalArgumentException e) {
            Utils.w(TAG, "Receiver was not registered");
        }

        if (keyserverManager != null) {
            // cleanup is called before unbinding, while the service reference is still held.
            keyserverManager.cleanup();
        }

        try {
            if (keyManagerConn != null) {
                unbindService(keyManagerConn);
            }
        } catch (Exception e) {
            Utils.w(TAG, "Unable to unbind from KeyManager service: " + e.getMessage());
        }

        try {
            if (keyserverManagerConn != null) {
                unbindService(keyserverManagerConn);
            }
        } catch (Exception e) {
            Utils.w(TAG, "Unable to unbind from KeyserverManager service: " + e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        Utils.v(TAG, "onStart()");
        super.onStart();

        // Re-check the trial each time the activity starts, to decide whether
        // search results may be imported.
        if (keyManager != null) {
            // This runs only after the key manager has connected. Before that, the block is
            // skipped and the keyserver manager's connection callback decides whether rows are
            // clickable.
            if (Utils.trialCheck(keyManager, false)) {
                keys.setOnItemClickListener(new KeysOnItemClickListener());
            } else {
                keys.setOnItemClickListener(null);
            }
        }
    }

    /**
     * Only DIALOG_MANAGE_KEYSERVERS is known; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Utils.v(TAG, "onCreateDialog()");
        Dialog dialog = null;
        switch (id) {
            case DIALOG_MANAGE_KEYSERVERS:
                dialog = createManageKeyserversDialog();
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Runs every time the dialog is shown, so its list is rebuilt from the current cursor even
     * when the dialog object is reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        Utils.v(TAG, "onPrepareDialog()");
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            case DIALOG_MANAGE_KEYSERVERS:
                prepareManageKeyserversDialog(dialog);
                break;

            default:
                break;
        }
    }

    /**
     * Marks the export as done before checking the extra, so an intent without a certificate also
     * ends export attempts for that intent. It uses the spinner's selected row, or row 0 when
     * nothing is selected (position -1), and sends the file path and server to the keyserver
     * manager. The outcome comes back as an EXPORT_CERTIFICATE_TO_KEYSERVER broadcast. With an
     * empty cursor nothing is sent.
     */
    private void doExport(Intent intent) {
        Utils.v(TAG, "doExport()");
        exportDone = true;
        String certFile = intent.getStringExtra(EXTRAS_CERTIFICATE_FOR_EXPORT);
        if (certFile != null) {
            Utils.d(TAG, "Exporting to keyserver: " + certFile);
            Cursor c = sca.getCursor();
            if (c.getCount() > 0) {
                int index = keyservers.getSelectedItemPosition();
                if (index == -1) {
                    index = 0;
                }
                c.moveToPosition(index);
                String keyserver = c.getString(c.getColumnIndex("server"));
                Utils.d(TAG, "Keyserver: " + keyserver);
                keyserverManager.exportToKeyserver(certFile, keyserver);
            }
        }
    }

    /**
     * Inflates the dialog layout and hooks up its three buttons: done cancels the dialog, remove
     * purges the ticked entries, and add inserts a typed name. The list itself is filled later in
     * prepareManageKeyserversDialog.
     */
    private Dialog createManageKeyserversDialog() {
        Utils.v(TAG, "createManageKeyserversDialog()");
        LayoutInflater layoutInflator = LayoutInflater.from(this);
        View v = layoutInflator.inflate(R.layout.manage_keyservers_dialog, null);

        Button remove = (Button) v.findViewById(R.id.remove);
        Button add = (Button) v.findViewById(R.id.add);
        Button done = (Button) v.findViewById(R.id.done);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        Dialog dialog = builder.create();

        done.setOnClickListener(new CancelDialogListener(dialog));
        remove.setOnClickListener(new RemoveKeyserversOnClickListener(dialog));
        add.setOnClickListener(new AddKeyserverOnClickListener(dialog));
        // Remembered so that the retain callback can dismiss the dialog.
        manageKeyserversDialog = dialog;
        return dialog;
    }

    /**
     * Copies every server name from the spinner cursor into a fresh KeyserversListAdapter, so
     * ticks from an earlier showing are dropped.
     */
    private void prepareManageKeyserversDialog(Dialog dialog) {
        Utils.v(TAG, "prepareManageKeyserversDialog()");
        EditText newKeyserver = (EditText) dialog.findViewById(R.id.new_keyserver);
        // Clears any text left from the last time the dialog was shown.
        newKeyserver.setText("");

        List<String> serverNames = new ArrayList<String>();
        SimpleCursorAdapter keyserversAdapter = (SimpleCursorAdapter) keyservers.getAdapter();
        Cursor c = keyserversAdapter.getCursor();
        if (c.getCount() > 0) {
            // Walking the rows moves the shared cursor that the spinner reads. The old position is
            // saved and restored afterwards; a cursor that was before the first row is left on the
            // first row instead.
            int currPos = -1;
            boolean wasBeforeFirst = false;
            if (c.isBeforeFirst()) {
                wasBeforeFirst = true;
            } else {
                currPos = c.getPosition();
            }
            c.moveToFirst();
            do {
                serverNames.add(c.getString(c.getColumnIndex("server")));
            } while (c.moveToNext());
            if (wasBeforeFirst) {
                c.moveToFirst();
            } else {
                c.moveToPosition(currPos);
            }
        }
        ListView lView = (ListView) dialog.findViewById(R.id.keyservers_list);
        lView.setAdapter(new KeyserversListAdapter(KeyserverActivity.this, serverNames));
    }

    /**
     * A success code replaces the list with the results from Utils.getKeyserverSearchResults. Any
     * other code is itself a string resource id and is shown as a toast.
     */
    @SuppressWarnings("unchecked")
    private void handleQueryResults(int resultCode) {
        Utils.v(TAG, "handleQueryResults()");
        if (resultCode == R.string.success) {
            List<SearchResult> results = Utils.getKeyserverSearchResults();
            QueryResultsListAdapter adapter = (QueryResultsListAdapter) keys.getAdapter();
            adapter.setResults(results);
        } else {
            Utils.doToast(this, resultCode, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The result code is a string resource id and is shown as it is, for success and failure
     * alike.
     */
    private void handleExportToKeyserverResult(int resultCode) {
        Utils.v(TAG, "handleExportToKeyserverResult()");

        Utils.doToast(this, resultCode, Toast.LENGTH_LONG);
    }

    /**
     * On success with a file, the file is imported through the key manager using the marginal and
     * complete trust thresholds read from preferences. The result intent given to
     * importCertificateFromFile carries the IMPORT_PUBLIC_CERTIFICATE action, which this
     * activity's receiver also listens for. Success without a file does nothing, and any failure
     * code is shown as a toast.
     */
    private void handleKeyserverLookupResult(int resultCode, String filename, boolean isSecretKeyRing) {
        Utils.v(TAG, "handleKeyserverLookup()");
        // a lookup without a file is another screen's automatic lookup, which imports by itself
        if (resultCode == R.string.success && filename != null) {
            // getFromPreferences returns an Object, which is cast to Integer for both thresholds.
            int marginalThreshhold = (Integer) getFromPreferences("pref.trust.marginal.threshhold");
            int completeThreshhold = (Integer) getFromPreferences("pref.trust.complete.threshhold");

            Intent result = new Intent();
            result.setAction("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE");
            try {
                keyManager.importCertificateFromFile(result, new File(filename), isSecretKeyRing,
                        marginalThreshhold, completeThreshhold);
            } catch (KeyRingException ex) {
                Utils.e(TAG, ex.getMessage(), ex);
                Utils.doToast(this, R.string.operation_unsuccessful, Toast.LENGTH_LONG);
            }
        } else if (resultCode != R.string.success) {
            Utils.doToast(this, resultCode, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The single place that decides the state of the search button and the manage item. Search
     * needs both services, an enabled spinner and non-empty text. For example, with both services
     * bound and two keyservers loaded, typing one character enables the button and deleting it
     * disables it again. Manage needs a cursor, even an empty one, plus the keyserver manager.
     */
    private synchronized void checkEnabledActions() {
        Utils.v(TAG, "checkEnabledActions()");

        if (keyManager != null && keyserverManager != null
                && keyservers.isEnabled() && searchString.getText() != null &&
                searchString.getText().length() != 0) {
            searchButton.setEnabled(true);
        }
        else {
            searchButton.setEnabled(false);
        }
        if (options != null) {
            MenuItem item = options.findItem(R.id.menu_manage);
            if (sca != null
                    && sca.getCursor() != null
                    && keyserverManager!= null) {
                item.setEnabled(true);
            }
            else {
                item.setEnabled(false);
            }
        }
    }

    /**
     * Dispatches on the broadcast action. A missing "result.code" extra counts as
     * R.string.success.
     */
    private class KeyServerActivityBroadcastReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            Utils.v(getClass().getName(), "onReceive()");
            String action = intent.getAction();
            int resultCode = intent.getIntExtra("result.code", R.string.success);
            Utils.d(TAG, "action: " + action);
            if (action.equals("com.velralor.keyring.QUERY_KEYSERVER")) {
                handleQueryResults(resultCode);
            } else if (action.equals("com.velralor.keyring.LOOKUP_KEYSERVER")) {
                // The "cert.contents.armored" extra is read as the file name that
                // handleKeyserverLookupResult imports from.
                String fileName = intent.getStringExtra("cert.contents.armored");
                boolean isSecretKeyRing = intent.getBooleanExtra("is.secret.keyring", false);
                handleKeyserverLookupResult(resultCode, fileName, isSecretKeyRing);
            } else if (action.equals("com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER")) {
                handleExportToKeyserverResult(resultCode);
            } else if (action.equals("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE")) {
                // After a successful import, Utils.trialCheck is asked again; when it returns
                // false, result rows stop responding to clicks.
                if (resultCode == R.string.certificate_imported_successfully) {
                    if (!Utils.trialCheck(keyManager, false)) {
                        keys.setOnItemClickListener(null);
                    }
                }
            } else {
                Utils.w(TAG, "I won't handle this action: " + action);
            }
        }
    }

    /**
     * Stores the chosen server as the preferred keyserver through the keyserver manager. The name
     * is read from the row's text1 view, the same view the spinner adapter binds the server column
     * to.
     */
    private class KeyserversOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            Utils.v(getClass().getName(), "onItemSelected()");
            if (v != null) {
                TextView textView = (TextView) v.findViewById(android.R.id.text1);
                String selectedKeyserver = textView.getText().toString();
                Utils.d(TAG, "Selected keyserver: " + selectedKeyserver);

                keyserverManager.setPreferredKeyserver(selectedKeyserver);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Utils.v(getClass().getName(), "onNothingSelected()");
        }

    }

    /**
     * Starts an import of the clicked search result. It reads the selected server from the spinner
     * cursor and the result's long key id, then asks the keyserver manager to look the key up. The
     * fetched file arrives as a LOOKUP_KEYSERVER broadcast, and handleKeyserverLookupResult
     * imports it.
     */
    private class KeysOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            Utils.v(getClass().getName(), "onItemClick()");
            Utils.doToast(KeyserverActivity.this, R.string.importing_certificate, Toast.LENGTH_SHORT);

            Cursor c = ((SimpleCursorAdapter) keyservers.getAdapter()).getCursor();

            c.moveToPosition(keyservers.getSelectedItemPosition());
            String keyserver = c.getString(c.getColumnIndex("server"));

            QueryResultsListAdapter adapter = (QueryResultsListAdapter) keys.getAdapter();
            SearchResult result = adapter.getItem(pos);
            String keyId = result.getLongKeyId();

            boolean isSecretKeyRing = false;
            // The id is lowercased for keyManager.getKey. A non-null answer sets the
            // secret-keyring flag, which is passed with the lookup.
            if (keyManager.getKey(keyId.toLowerCase(), false) != null) {
                isSecretKeyRing = true;
            }

            keyserverManager.lookupKey(keyId, keyserver, isSecretKeyRing);
        }
    }

    /**
     * Only afterTextChanged does any work; the other two callbacks are required by TextWatcher.
     */
    private class SearchStringOnTextChangedListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            Utils.v(getClass().getName(), "afterTextChanged()");
            checkEnabledActions();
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
     * Removes every ticked server, both from the dialog's list and, through purge, from the
     * keyserver manager.
     */
    private class RemoveKeyserversOnClickListener implements View.OnClickListener {
        Dialog dialog;

        private RemoveKeyserversOnClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        public void onClick(View v) {
            Utils.v(getClass().getName(), "onClick()");
            ListView lView = (ListView) dialog.findViewById(R.id.keyservers_list);
            KeyserversListAdapter adapter = (KeyserversListAdapter) lView.getAdapter();
            adapter.purge();
        }
    }

    /**
     * Lowercases the typed name and compares it case-insensitively with every spinner cursor row.
     * For example, "ServerA" becomes "servera" and is rejected if "SERVERA" already exists. A new
     * name goes to the keyserver manager and to the dialog list, and an empty field does nothing.
     */
    private class AddKeyserverOnClickListener implements View.OnClickListener {
        Dialog dialog;

        private AddKeyserverOnClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        public void onClick(View v) {
            Utils.v(getClass().getName(), "onClick()");
            EditText newKeyserver = (EditText) dialog.findViewById(R.id.new_keyserver);
            Editable editable = newKeyserver.getText();
            if (editable != null && editable.length() > 0) {
                String newKeyserverName = editable.toString().toLowerCase();

                SimpleCursorAdapter keyserversAdapter = (SimpleCursorAdapter) keyservers.getAdapter();
                Cursor c = keyserversAdapter.getCursor();
                boolean isDuplicate = false;
                if (c.getCount() > 0) {
                    // Uses the same save-and-restore of the shared cursor position as
                    // prepareManageKeyserversDialog, since the spinner reads this cursor.
                    int currPos = -1;
                    boolean wasBeforeFirst = false;
                    if (c.isBeforeFirst()) {
                        wasBeforeFirst = true;
                    } else {
                        currPos = c.getPosition();
                    }
                    c.moveToFirst();
                    do {
                        String keyserver = c.getString(c.getColumnIndex("server"));
                        if (keyserver.equalsIgnoreCase(newKeyserverName)) {
                            Utils.i(TAG, "Keyserver already exists: " + newKeyserverName);
                            isDuplicate = true;
                            break;
                        }
                    } while (c.moveToNext());
                    if (wasBeforeFirst) {
                        c.moveToFirst();
                    } else {
                        c.moveToPosition(currPos);
                    }
                }
                if (!isDuplicate) {
                    keyserverManager.addKeyserver(newKeyserverName);
                    ListView lView = (ListView) dialog.findViewById(R.id.keyservers_list);
                    KeyserversListAdapter adapter = (KeyserversListAdapter) lView.getAdapter();
                    adapter.addKeyserver(newKeyserverName);
                    // The spinner is enabled at once, before the loader reloads, because the list
                    // now holds at least one server.
                    keyservers.setEnabled(true);
                }
                // The field is cleared for duplicate and new names alike.
                newKeyserver.setText("");
            }
        }
    }

    /**
     * Backs the dialog's list. ArrayAdapter keeps the given list as its own, so add, remove and
     * sort change serverList, which getView reads by position.
     */
    private class KeyserversListAdapter extends ArrayAdapter<String> {

        // sorted by keyserver name (in ascending order)
        private List<String> serverList;
        /**
         * Tick state for each server name, false until the box is ticked; purge removes the ticked
         * names. Duplicate names would share a single entry.
         */
        private Map<String, Boolean> toDelete;

        private KeyserversListAdapter(Context context, List<String> serverList) {
            super(context, R.layout.manage_keyserver_list_item, serverList);
            this.serverList = serverList;
            toDelete = new HashMap<String, Boolean>();
            for (String keyserver : serverList) {
                toDelete.put(keyserver, Boolean.valueOf(false));
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Utils.v(getClass().getName(), "getView(): position: " + position);
            View v = convertView;
            if (v == null) {
                LayoutInflater layoutInflator = LayoutInflater.from(KeyserverActivity.this);
                v = layoutInflator.inflate(R.layout.manage_keyserver_list_item, null);
            }

            String keyserver = serverList.get(position);
            TextView tView = (TextView) v.findViewById(R.id.keyserver);
            tView.setText(keyserver);
            CheckBox checkbox = (CheckBox) v.findViewById(R.id.should_remove);
            // The tag is set before setChecked, so a listener left on a recycled row records the
            // change under this row's server name.
            checkbox.setTag(keyserver);
            // wwwkeys.pgp.net cannot be removed.
            if (keyserver.equals("wwwkeys.pgp.net")) {
                checkbox.setChecked(false);
                checkbox.setEnabled(false);
            }
            else {
                checkbox.setEnabled(true);
                // Restores the tick from toDelete, because a recycled row would otherwise show
                // another server's checkbox state.
                checkbox.setChecked(toDelete.get(keyserver).booleanValue());
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton
                                                         buttonView, boolean isChecked) {
                        Utils.v(getClass().getName(), "onCheckedChanged()");
                        String keyserver = (String) buttonView.getTag();
                        toDelete.put(keyserver, Boolean.valueOf(buttonView.isChecked()));
                    }
                });
            }

            return v;
        }

        /**
         * The new name enters toDelete unticked before it enters the list, so getView can look it
         * up.
         */
        public void addKeyserver(String newKeyserver) {
            Utils.v(getClass().getName(), "addKeyserver()");
            toDelete.put(newKeyserver, Boolean.valueOf(false));
            add(newKeyserver);
            // maintain sort order of keyservers
            sort(new StringComparator());
            keyservers.setEnabled(true);
        }

        public void removeKeyserver(String keyserver) {
            Utils.v(getClass().getName(), "removeKeyserver()");
            remove(keyserver);
            toDelete.remove(keyserver);
            // An empty list disables the spinner, which also turns the search button off at the
            // next checkEnabledActions.
            if (getCount() == 0) {
                keyservers.setEnabled(false);
            }
        }

        public void purge() {
            Utils.v(getClass().getName(), "purge()");
            // Names are collected first because removing entries from toDelete while iterating its
            // keySet would throw ConcurrentModificationException.
            List<String> forDeletion = new ArrayList<String>();
            for (String keyserver : toDelete.keySet()) {
                if (toDelete.get(keyserver).booleanValue()) {
                    forDeletion.add(keyserver);
                }
            }
            for (String keyserver : forDeletion) {
                Utils.i(TAG, "Removing keyserver: " + keyserver);
                keyserverManager.removeKeyserver(keyserver);
                removeKeyserver(keyserver);
                toDelete.remove(keyserver);
            }
        }
    }

    /**
     * Natural String order, which is case-sensitive: "Z" sorts before "a". Names added through the
     * add button are already lowercased.
     */
    private class StringComparator implements Comparator<String> {

        @Override
        public int compare(String first, String second) {
            return first.compareTo(second);
        }
    }

    /**
     * Shows the search results. setResults fills the adapter and keeps the same list in results,
     * which getView reads by position and getResults hands to SavedState.
     */
    private class QueryResultsListAdapter extends ArrayAdapter<SearchResult> {

        private List<SearchResult> results;

        private QueryResultsListAdapter(Context context) {
            super(context, R.layout.keyserver_result_list_item);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Utils.v(getClass().getName(), "getView(): position: " + position);
            LayoutInflater layoutInflator = LayoutInflater.from(KeyserverActivity.this);
            View v = convertView;
            if (v == null) {
                v = layoutInflator.inflate(R.layout.keyserver_result_list_item, null);
            }

            SearchResult result = results.get(position);
            List<String> userIds = result.getUserids();
            boolean isRevoked = result.isRevoked();

            TextView userId = (TextView) v.findViewById(R.id.user_id);
            TextView keyId = (TextView) v.findViewById(R.id.short_keyid);
            TextView email = (TextView) v.findViewById(R.id.email);
            TextView bitStrength = (TextView) v.findViewById(R.id.bit_strength);
            LinearLayout secondaryUserIds = (LinearLayout) v.findViewById(R.id.secondary_userids);
            // A recycled row still holds the previous result's secondary ids, so they are removed
            // before new ones are added.
            secondaryUserIds.removeAllViews();


            String primaryUserId;
            String primaryEmail;
            Utils.v(TAG, "\"" + userIds.get(0).trim() + "\"");
            // Only the first user id is split into name and email. If the pattern does not match,
            // group() throws IllegalStateException, and the whole trimmed id is shown as the name
            // with an empty email.
            Matcher matcher = USER_ID_PATTERN.matcher(userIds.get(0).trim());
            matcher.find();
            try {
                primaryUserId = matcher.group(1);
                primaryEmail = matcher.group(2);
            } catch (IllegalStateException ex) {
                Utils.w(TAG, "Cannot separate userid from email: " + userIds.get(0).trim());
                primaryUserId = userIds.get(0).trim();
                primaryEmail = "";
            }
            userId.setText(primaryUserId);
            // substring(8) drops the first eight characters of the long key id, so a 16-character
            // id shows its last eight.
            keyId.setText(result.getLongKeyId().substring(8));
            email.setText(primaryEmail);
            bitStrength.setText(String.valueOf(result.getKeysize()) + " " + result.getAlgorithm());
            // Revoked keys show all four fields in red and others in golden. Secondary ids are
            // coloured only when the key is revoked.
            if (isRevoked) {
                userId.setTextColor(getResources().getColor(R.color.Red));
                keyId.setTextColor(getResources().getColor(R.color.Red));
                email.setTextColor(getResources().getColor(R.color.Red));
                bitStrength.setTextColor(getResources().getColor(R.color.Red));
            } else {
                userId.setTextColor(getResources().getColor(R.color.Golden));
                keyId.setTextColor(getResources().getColor(R.color.Golden));
                email.setTextColor(getResources().getColor(R.color.Golden));
                bitStrength.setTextColor(getResources().getColor(R.color.Golden));
            }
            int numUserIds = userIds.size();
            // Starts at 1 because index 0 is the primary id shown above. Each further id gets its
            // own inflated row with a left margin of 20 and a right margin of 10.
            for (int i = 1; i < numUserIds; i++) {
                String secondaryUserId = userIds.get(i);
                LinearLayout linearLayout = (LinearLayout) layoutInflator.inflate(R.layout.simple_list_item_sm, null);
                TextView secondaryUserIdView = (TextView) linearLayout.findViewById(R.id.text);
                secondaryUserIdView.setText(secondaryUserId);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                params.setMargins(20, 0, 10, 0);
                linearLayout.setLayoutParams(params);
                if (isRevoked) {
                    secondaryUserIdView.setTextColor(getResources().getColor(R.color.Red));
                }
                secondaryUserIds.addView(linearLayout);
            }

            return v;
        }

        /**
         * Clears the adapter, then adds each result. Null leaves the adapter empty and results
         * null, so getView is not asked for any row.
         */
        private void setResults(List<SearchResult> results) {
            Utils.v(getClass().getName(), "setResults()");
            clear();
            if (results != null) {
                for (SearchResult result : results) {
                    add(result);
                }
            }
            // Stores the caller's list reference itself, not a copy.
            this.results = results;
        }

        private List<SearchResult> getResults() {
            return results;
        }
    }


}
