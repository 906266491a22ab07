/*
 * Creates and migrates the SQLite database "keyring.db", whose version number comes from
 * KeyRingProvider.DB_VERSION. SQLiteOpenHelper calls onCreate for a new database and onUpgrade
 * when the stored version is lower, running each inside its own transaction. onCreate writes the
 * keys, certifications and userids tables in their latest shape, then adds the tables from the
 * version 2 and 5 steps. onUpgrade applies each later step in ascending order, so an old database
 * ends up with the same tables and columns as a new one.
 */
package com.velralor.keyring;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class KeyRingDBHelper extends SQLiteOpenHelper
{
    public static final String TAG = KeyRingDBHelper.class.getName();

    public KeyRingDBHelper(Context context)
    {
        super(context, "keyring.db", null, KeyRingProvider.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Utils.v(TAG, "onCreate()");
        // The keys table already holds the columns the version 3 and 4 steps add (canCertify
        // through keyFlags, plus fingerprint and eccurve), and the three can-flags get the same -1
        // default those steps use.
        StringBuffer buf = new StringBuffer("CREATE TABLE ");

        buf.append("keys");

        buf.append(" (");
        buf.append("_id");
        buf.append(" INTEGER PRIMARY KEY, ");
        buf.append("identity");
        buf.append(" TEXT,");
        buf.append("keyid");
        buf.append(" TEXT,");
        buf.append("masterKeyId");
        buf.append(" TEXT,");
        buf.append("type");
        buf.append(" INTEGER,");
        buf.append("algorithm");
        buf.append(" INTEGER,");
        buf.append("bitStrength");
        buf.append(" INTEGER,");
        buf.append("trustLevel");
        buf.append(" INTEGER,");
        buf.append("validity");
        buf.append(" INTEGER,");
        buf.append("revoked");
        buf.append(" INTEGER,");
        buf.append("expires");
        buf.append(" INTEGER,");
        buf.append("created");
        buf.append(" INTEGER,");
        buf.append("lastModifed");
        buf.append(" INTEGER, ");
        buf.append("lastAccessed");
        buf.append(" INTEGER, ");
        buf.append("canCertify");
        buf.append(" INTEGER DEFAULT -1, ");
        buf.append("canSign");
        buf.append(" INTEGER DEFAULT -1, ");
        buf.append("canEncrypt");
        buf.append(" INTEGER DEFAULT -1, ");
        buf.append("keyFlags");
        buf.append(" INTEGER, ");
        buf.append("fingerprint");
        buf.append(" TEXT, ");
        buf.append("eccurve");
        buf.append(" TEXT ");
        buf.append(");");

        String sql = buf.toString();
        Utils.i(TAG, sql);
        db.execSQL(sql);

        StringBuffer certBuf = new StringBuffer("CREATE TABLE ");

        certBuf.append("certifications");

        certBuf.append(" (");
        certBuf.append("_id");
        certBuf.append(" INTEGER PRIMARY KEY, ");
        certBuf.append("certifierKeyId");
        certBuf.append(" TEXT,");
        certBuf.append("certifiedKeyId");
        certBuf.append(" TEXT,");
        certBuf.append("type");
        certBuf.append(" INTEGER,");
        certBuf.append("verified");
        certBuf.append(" INTEGER,");
        certBuf.append("revoked");
        certBuf.append(" INTEGER,");
        certBuf.append("expires");
        certBuf.append(" INTEGER,");
        certBuf.append("created");
        certBuf.append(" INTEGER, ");
        certBuf.append("lastModifed");
        certBuf.append(" INTEGER );");

        sql = certBuf.toString();
        Utils.i(TAG, sql);
        db.execSQL(sql);

        StringBuffer userIdBuf = new StringBuffer("CREATE TABLE ");

        userIdBuf.append("userids");

        userIdBuf.append(" (");
        userIdBuf.append("_id");
        userIdBuf.append(" INTEGER PRIMARY KEY, ");
        userIdBuf.append("userid");
        userIdBuf.append(" TEXT,");
        userIdBuf.append("keyid");
        userIdBuf.append(" TEXT,");
        userIdBuf.append("isprimary");
        userIdBuf.append(" INTEGER,");
        userIdBuf.append("revoked");
        userIdBuf.append(" INTEGER,");
        userIdBuf.append("lastModifed");
        userIdBuf.append(" INTEGER );");

        sql = userIdBuf.toString();
        Utils.i(TAG, sql);
        db.execSQL(sql);

        // Lookup indexes on each table's key id columns and on identity; keys_ident is the same
        // index the version 3 step creates.
        String index = "create index userIds_keyid on userids (keyid);";
        Utils.i(TAG, index);
        db.execSQL(index);

        index = "create index cert_ier on certifications (certifierKeyId);";
        Utils.i(TAG, index);
        db.execSQL(index);

        index = "create index cert_ied on certifications (certifiedKeyId);";
        Utils.i(TAG, index);
        db.execSQL(index);

        index = "create index keys_keyid on keys (keyid);";
        Utils.i(TAG, index);
        db.execSQL(index);

        index = "create index keys_mkeyid on keys (masterKeyId);";
        Utils.i(TAG, index);
        db.execSQL(index);

        index = "create index keys_ident on keys (identity);";
        Utils.i(TAG, index);
        db.execSQL(index);

        // Only steps 2 and 5 run here because they add whole tables, while steps 3 and 4 add
        // columns and an index already made above, and adding an existing column fails. Step 6 is
        // not needed because step 2 already inserts the server name that step 6 renames to.
        upgradeToVersion2(db);
        upgradeToVersion5(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Utils.v(TAG, "onUpgrade()");

        // Each step runs when the stored version is below its number and the target is at or above
        // it. For example, going from 3 to 6 runs steps 4, 5 and 6, and going from 1 to 6 runs all
        // five. Because versions start at 1, oldVersion == 1 here means the same as oldVersion <
        // 2.
        if (oldVersion == 1 && newVersion > 1)
        {
            Utils.i(TAG, "Upgrading keyring.db to new version: 2");
            upgradeToVersion2(db);
        }

        if (oldVersion < 3 && newVersion >= 3)
        {
            // add new flags to keys table
            Utils.i(TAG, "Upgrading keyring.db to new version 3");
            upgradeToVersion3(db);
        }

        if(oldVersion < 4 && newVersion >= 4)
        {
            Utils.i(TAG, "Upgrading keyring.db to new version 4");
            upgradeToVersion4(db);
        }

        if(oldVersion < 5 && newVersion >= 5) {
            Utils.i(TAG, "Upgrading keyring.db to new version 5");
            upgradeToVersion5(db);
        }

        if(oldVersion < 6 && newVersion >= 6) {
            Utils.i(TAG, "Upgrading keyring.db to new version 6");
            upgradeToVersion6(db);
        }
    }

    /**
     * Adds the keyservers table; the unique index on server allows each name at most once, and
     * lastAccessed holds milliseconds since the epoch from Date.getTime().
     */
    private void upgradeToVersion2(SQLiteDatabase db)
    {
        // upgrade to version 2: add keyserver table
        Utils.v(TAG, "Adding keyserver table");
        StringBuffer buf = new StringBuffer("CREATE TABLE IF NOT EXISTS ");

        buf.append("keyservers");

        buf.append(" (");
        buf.append("_id");
        buf.append(" INTEGER PRIMARY KEY, ");
        buf.append("server");
        buf.append(" TEXT,");
        buf.append("lastAccessed");
        buf.append(" INTEGER );");

        String sql = buf.toString();
        Utils.i(TAG, sql);
        db.execSQL(sql);

        String index = "create unique index keyservers_server on keyservers (server);";
        Utils.i(TAG, index);
        db.execSQL(index);

        index = "create index keyservers_lastacc on keyservers (lastAccessed);";
        Utils.i(TAG, index);
        db.execSQL(index);

        // Seeds one default server stamped with the current time; SQLiteDatabase.insert returns -1
        // on a conflict instead of throwing.
        ContentValues values = new ContentValues();
        values.put("server", "wwwkeys.pgp.net");
        values.put("lastAccessed", new Date().getTime());
        db.insert("keyservers", null, values);
    }

    /**
     * Adds the capability columns to a keys table built by an older onCreate; existing rows get -1
     * in the three can-flags and 0 in keyFlags.
     */
    private void upgradeToVersion3(SQLiteDatabase db)
    {
        Utils.v(TAG, "Adding key flags to Keys table");
        String sql = "ALTER TABLE keys ADD COLUMN canCertify INTEGER DEFAULT -1";
        Utils.i(TAG, sql);
        db.execSQL(sql);

        sql = "ALTER TABLE keys ADD COLUMN canSign INTEGER DEFAULT -1";
        Utils.i(TAG, sql);
        db.execSQL(sql);

        sql = "ALTER TABLE keys ADD COLUMN canEncrypt INTEGER DEFAULT -1";
        Utils.i(TAG, sql);
        db.execSQL(sql);

        sql = "ALTER TABLE keys ADD COLUMN keyFlags INTEGER DEFAULT 0";
        Utils.i(TAG, sql);
        db.execSQL(sql);

        sql = "create index keys_ident on keys (identity);";
        Utils.i(TAG, sql);
        db.execSQL(sql);
    }

    /**
     * Adds the fingerprint and eccurve text columns, which hold NULL for existing rows.
     */
    private void upgradeToVersion4(SQLiteDatabase db)
    {
        Utils.v(TAG, "Adding fingerprint and ECCurve fields to Keys table");
        String sql = "ALTER TABLE keys ADD COLUMN fingerprint TEXT";
        Utils.i(TAG, sql);
        db.execSQL(sql);

        sql = "ALTER TABLE keys ADD COLUMN eccurve TEXT";
        Utils.i(TAG, sql);
        db.execSQL(sql);
    }

    /**
     * Adds the passwords table; the unique index on keyid allows at most one password row per key
     * id.
     */
    private void upgradeToVersion5(SQLiteDatabase db)
    {
        // upgrade to version 5: add passwords table
        Utils.v(TAG, "Adding passwords table");
        StringBuffer buf = new StringBuffer("CREATE TABLE IF NOT EXISTS ");

        buf.append("passwords");

        buf.append(" (");
        buf.append("_id");
        buf.append(" INTEGER PRIMARY KEY, ");
        buf.append("keyid");
        buf.append(" TEXT, ");
        buf.append("password");
        buf.append(" TEXT, ");
        buf.append("lastModifed");
        buf.append(" INTEGER );");

        String sql = buf.toString();
        Utils.i(TAG, sql);
        db.execSQL(sql);

        String index = "create unique index passwords_keyid on passwords (keyid);";
        Utils.i(TAG, index);
        db.execSQL(index);
    }

    private void upgradeToVersion6(SQLiteDatabase db)
    {
        Utils.v(TAG, "Updating default keyserver");

        // Only rows holding exactly the old name change; other servers are left as they are. A row
        // that already holds the new name (the unique index allows one) gives way to the renamed one.
        String sql = "UPDATE OR REPLACE keyservers" +
                " SET server = 'wwwkeys.pgp.net'" +
                " WHERE server = 'subkeys.pgp.net'";
        Utils.i(TAG, sql);
        db.execSQL(sql);
    }
}
