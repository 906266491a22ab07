/*
 * An Android bound service that fronts keyserver operations and the stored list of keyservers.
 * Clients bind through LocalBinder to get the instance, then call query, export and lookup methods
 * that delegate to the HKPKeyserver singleton and hand its result to register. The checked
 * exceptions those calls throw become broadcasts through notifyUser. Keyserver rows live behind
 * KeyRingProvider.Keyservers. Adding, removing and setting the preferred keyserver wrap provider
 * writes in a Runnable on a new Thread handed to register, while the get methods query the
 * provider on the calling thread.
 */
package com.velralor.keyring.keyserver;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.velralor.keyring.BaseService;
import com.velralor.keyring.KeyRingProvider;
import com.velralor.keyring.OperationInProgressException;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;
import com.velralor.keyring.crypto.KeyManager;

import java.util.Date;

public class KeyserverManager extends BaseService {
    public static final String TAG = KeyserverManager.class.getName();
    /**
     * Extra that carries the string resource id sent by notifyUser.
     */
    public static final String EXTRAS_RESULT_CODE = "result.code";
    public static final String EXTRAS_SECRET_KEYRING = "is.secret.keyring";
    public static final String EXTRAS_ARMORED_CERTIFICATE = "cert.contents.armored";

    /**
     * One binder per service instance. Every onBind returns it, so all bound clients reach this
     * same service.
     */
    private LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public KeyserverManager getService() {
            return KeyserverManager.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void queryKeyserver(String query, String preferredKeyserver) {
        Utils.v(TAG, "queryKeyserver()");
        try {
            register(HKPKeyserver.getInstance().query(query, preferredKeyserver, this));
        } catch (QueryTooShortException e) {
            // The failure leaves only as a broadcast with this action, so callers see it only
            // through a receiver.
            notifyUser(R.string.query_too_short, "com.velralor.keyring.QUERY_KEYSERVER");
        }
    }

    public void exportToKeyserver(String certFile, String preferredKeyserver) {
        Utils.v(TAG, "exportToKeyserver()");

        try {
            register(HKPKeyserver.getInstance().export(certFile, preferredKeyserver, this));
        } catch (OperationInProgressException e) {
            notifyUser(R.string.operation_in_progress,
                    "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER");
        }
    }

    public void lookupKey(String id, String preferredKeyserver, boolean isSecretKeyRing) {
        Utils.v(TAG, "lookupKey()");
        try {
            register(HKPKeyserver.getInstance().lookup(id, preferredKeyserver, isSecretKeyRing,
                    this));
        } catch (TooManyLookupsException e) {
            notifyUser(R.string.too_many_lookups, "com.velralor.keyring.LOOKUP_KEYSERVER");
        }
    }

    public void lookupKeys(String[] ids, String preferredKeyserver, int marginalThreshold,
            int completeThreshold, KeyManager keyManager) {
        Utils.v(TAG, "lookupKeys()");
        try {
            register(HKPKeyserver.getInstance().lookup(ids, preferredKeyserver, marginalThreshold,
                    completeThreshold, keyManager, this));
        } catch (TooManyLookupsException e) {
            notifyUser(R.string.too_many_lookups, "com.velralor.keyring.LOOKUP_KEYSERVER");
        }
    }

    /**
     * Unlike lookupKeys, nothing is passed to register here, and TooManyLookupsException reaches
     * the caller instead of becoming a broadcast.
     */
    public void lookupKeysSynchronous(String[] ids, String preferredKeyserver, int marginalThreshold,
            int completeThreshold, KeyManager keyManager) throws TooManyLookupsException {
        Utils.v(TAG, "lookupKeysSynchronous()");

        HKPKeyserver.getInstance().lookupSynchronous(ids, preferredKeyserver, marginalThreshold,
                completeThreshold, keyManager, this);
    }

    public void addKeyserver(String keyserver) {
        Utils.v(TAG, "addKeyserver()");
        Utils.d(TAG, "Adding keyserver: " + keyserver);
            // The provider insert runs inside the Runnable, and any exception is only logged, so
            // the caller gets no success or failure signal. This method does not start the thread
            // itself; it hands it to register.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        insertKeyserver(keyserver);
                    } catch (Exception e) {
                        Utils.e(TAG, e.getMessage(), e);
                    }
                }
            };
            register(new Thread(r));
    }

    public void removeKeyserver(String keyserver) {
        Utils.v(TAG, "removeKeyserver()");
        Utils.d(TAG, "Removing keyserver: " + keyserver);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        deleteKeyserver(keyserver);
                    } catch (Exception e) {
                        Utils.e(TAG, e.getMessage(), e);
                    }
                }
            };
            register(new Thread(r));
    }

    public void setPreferredKeyserver(String keyserver) {
        Utils.v(TAG, "setPreferredKeyserver()");
        Utils.d(TAG, "Setting preferred keyserver to: " + keyserver);
            // Reads the row by name, stamps lastAccessed with the current time in milliseconds and
            // writes the whole row back. An unknown name only logs a warning.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        ContentValues cv = getKeyserver(keyserver);

                        if (cv != null) {
                            cv.put("lastAccessed", new Date().getTime());
                            updateKeyserver(cv);
                        } else {
                            Utils.w(TAG, "No such keyserver: " + keyserver);
                        }
                    } catch (Exception e) {
                        Utils.e(TAG, e.getMessage(), e);
                    }
                }
            };
            register(new Thread(r));
    }

    public ContentValues getPreferredKeyserver() {
        Utils.v(TAG, "getPreferredKeyserver()");

        // Only the server column is read, so the returned ContentValues hold just that one key.
        String[] projection = new String[]{
                "server"
        };

        Uri uri = KeyRingProvider.Keyservers.CONTENT_URI;

        Uri.Builder builder = uri.buildUpon();
        // The preferred path segment asks the provider for the preferred row. The provider decides
        // which row that is, since no selection is passed.
        builder.appendEncodedPath("preferred");
        uri = builder.build();
        Utils.d(TAG, "Querying with URI: " + uri.toString());

        ContentValues cv = null;
        Cursor c = null;

        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            // Null is returned when the resolver gives no cursor or the cursor has no rows. Only
            // the first row is copied.
            if (c != null && c.moveToFirst()) {
                cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                StringBuilder sb = new StringBuilder();
                DatabaseUtils.dumpCursor(c, sb);
                Utils.v(TAG, sb.toString());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cv;
    }

    void cleanup() {
        Utils.v(TAG, "cleanup()");
        HKPKeyserver.getInstance().cleanup();
    }

    /**
     * Shortcut that sends no extra data.
     */
    void notifyUser(int msg, String action) {
        notifyUser(msg, action, null);
    }

    /**
     * Broadcasts the message resource id under EXTRAS_RESULT_CODE with the given action. Extras in
     * data, when present, are added to the same intent.
     */
    void notifyUser(int msg, String action, Bundle data) {
        Utils.v(TAG, "notifyUser()");
        Intent i = new Intent();
        i.setAction(action);
        i.putExtra(EXTRAS_RESULT_CODE, msg);

        if (data != null) {
            i.putExtras(data);
        }

        sendBroadcast(i);
    }

    void insertKeyserver(String keyserver) {
        Utils.v(TAG, "insertKeyserver()");
        ContentValues cv = new ContentValues();
        cv.put("server", keyserver);
        // lastAccessed is set to the insert time in milliseconds since the epoch.
        cv.put("lastAccessed", new Date().getTime());

        Uri uri = KeyRingProvider.Keyservers.CONTENT_URI;
        Uri.Builder builder = uri.buildUpon();

        builder.appendEncodedPath("name");
        // appendPath percent-encodes the name into one segment, so a keyserver containing ':' or
        // '/' does not split the path. The literal "name" segment is appended already encoded.
        builder.appendPath(keyserver);
        uri = builder.build();
        Utils.d(TAG, "Uri for creating keyserver: " + uri);

        getContentResolver().insert(uri, cv);
    }

    void deleteKeyserver(String keyserver) {
        Utils.v(TAG, "deleteKeyserver()");
        Uri uri = KeyRingProvider.Keyservers.CONTENT_URI;

        Uri.Builder builder = uri.buildUpon();
        builder.appendEncodedPath("name");
        builder.appendPath(keyserver);
        uri = builder.build();

        // count differs from 1 when no row matched or when several did. Either case is only
        // logged.
        int count = getContentResolver().delete(uri, null, null);
        if (count != 1) {
            Utils.w(TAG, "Unable to delete keyserver: " + keyserver);
        }
    }

    ContentValues getKeyserver(String keyserver) {
        Utils.v(TAG, "getKeyserver()");
        // All columns are read, so the result can be passed back whole to updateKeyserver.
        String[] projection = KeyRingProvider.Keyservers.ALL_COLUMNS;
        Uri uri = KeyRingProvider.Keyservers.CONTENT_URI;

        Uri.Builder builder = uri.buildUpon();
        builder.appendEncodedPath("name");
        builder.appendPath(keyserver);
        uri = builder.build();

        Utils.d(TAG, "Querying with URI: " + uri.toString());

        ContentValues cv = null;
        Cursor c = null;

        try {
            c = getContentResolver().query(uri, projection, null, null, null);
            if (c != null && c.moveToFirst()) {
                cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                StringBuilder sb = new StringBuilder();
                DatabaseUtils.dumpCursor(c, sb);
                Utils.v(TAG, sb.toString());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return cv;
    }

    void updateKeyserver(ContentValues cv) {
        Utils.v(TAG, "setPreferredKeyserver()");
        Uri uri = KeyRingProvider.Keyservers.CONTENT_URI;
        Uri.Builder builder = uri.buildUpon();
        // The row's _id becomes the last path segment. cv must contain _id, and that entry is also
        // sent among the updated values.
        builder.appendEncodedPath(cv.getAsString("_id"));
        uri = builder.build();

        int count = getContentResolver().update(uri, cv, null, null);
        if (count != 1) {
            Utils.w(TAG, "I updated keyserver: " + cv.getAsString("server")
                    + " and expected only one updated entry, but got: " + count);
        }
    }
}
