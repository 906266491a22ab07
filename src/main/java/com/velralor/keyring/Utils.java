/*
 * Holds the app's shared constants and static helpers: preference keys, algorithm names, trust and
 * validity levels, intent action strings, PGP armor patterns and fixed big-integer group values.
 * It also keeps process-wide state in static fields: the cached private identity, an NFC smartcard
 * user, ancillary data and keyserver search results. A non-null identity and a connected smartcard
 * displace each other, so at most one is normally active. Helpers format user IDs and
 * fingerprints, color and decorate key rows, copy key updates onto the other half of a secret key
 * ring, and apply the trial limits on stored key rings. Logging goes through wrappers gated by
 * LOG_LEVEL, and the static initializer creates a working directory on external storage when the
 * class loads.
 */
package com.velralor.keyring;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velralor.keyring.crypto.KeyManager;
import com.velralor.keyring.keyserver.SearchResult;

import java.io.File;
import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongycastle.util.encoders.Hex;

/**
 * Every member shown is static, including both nested classes, so callers use it without creating
 * an instance.
 */
public class Utils {
    /**
     * Set by setApplicationContext. getExternalCacheDir dereferences it, so it must be set before
     * that call or a NullPointerException follows.
     */
    private static Context appContext;
    
    /**
     * The fully qualified class name, used as the log tag by every log call in this class.
     */
    public static final String TAG = Utils.class.getName();
    
    public static final String AUTHORITY = "com.velralor.trial.KeyRing";
    
    public static final int TRUE = 1;
    public static final int FALSE = 0;
    
    public static final String IS_EXPIRED = "isExpired";
    
    public static final String APP_NAME_PAID    = "KeyRing";
    public static final String APP_NAME_TRIAL    = "KeyRing (Trial)";
    /**
     * Fixed to the trial name, which matches getAvailableSlots always applying the trial limits.
     */
    public static final String APP_NAME = APP_NAME_TRIAL;
    
    public static final String APP_VERSION = "2.2.5";
    
    public static final int TRIAL_VERSION = 1;
    /**
     * Caps read by getAvailableSlots: three public master keys and one private master key;
     * trialCheck turns them into a yes or no.
     */
    public static final int TRIAL_MAX_PUBLIC_KEYRINGS = 3;
    public static final int TRIAL_MAX_PRIVATE_KEYRINGS = 1;
    

    public static final int[] DEFAULT_PREF_HASH_ALGS = {10};
    public static final int[] DEFAULT_PREF_SYM_ALGS = {7, 10, 3, 2};
    public static final int[] DEFAULT_PREF_COMPRESSION = {1, 3, 2};
    
    public static final int KEYRING_SYM_ALG = 3; // Default
    public static final int KEYRING_HASH_ALG = 10; // Default
    
    // error logging priorities
    public static final int LOG_LEVEL_VERBOSE   = 1;
    public static final int LOG_LEVEL_DEBUG     = 2;
    public static final int LOG_LEVEL_INFO      = 3;
    public static final int LOG_LEVEL_WARN      = 4;
    public static final int LOG_LEVEL_ERROR     = 5;
    /**
     * With WARN (4), the checks in v, d and i (4 <= 1, 4 <= 2, 4 <= 3) all fail, so only w and e
     * reach the system log.
     */
    public static final int LOG_LEVEL           = LOG_LEVEL_WARN;
    
    // shared preference settings
    public static final String PREF_CAT_GENERAL         = "pref.cat.general";
    /**
     * Keys under which settings are stored in shared preferences; renaming a string leaves values
     * already saved under the old key unreachable.
     */
    public static final String PREF_TRUST_THRESHHOLD_COMPLETE   = "pref.trust.complete.threshhold";
    public static final String PREF_TRUST_THRESHHOLD_MARGINAL   = "pref.trust.marginal.threshhold";
    public static final String PREF_PASSWORD_RETENTION          = "pref.password.retention";
    public static final String PREF_SIG_ALGORITHM               = "pref.sig.algorithm";
    public static final String PREF_ENC_ALGORITHM               = "pref.enc.algorithm";
    public static final String PREF_COMPRESSION                 = "pref.compression";
    public static final String PREF_ARMORED_OUTPUT              = "pref.armored.output";
    public static final String PREF_KEYSERVER                   = "pref.keyserver";
    public static final String PREF_SHOW_TRUST                  = "pref.show.trust";
    public static final String PREF_SHOW_HIDDEN                 = "pref.show.hidden";
    public static final String PREF_KEYSIZE                     = "pref.keysize";
    
    // other pref settings
    public static final String DEFAULT_PGP_SERVER               = "wwwkeys.pgp.net";
    
    public static final String PREF_TRUST_THRESHHOLD_COMPLETE_DEFAULT  = "1";
    public static final String PREF_TRUST_THRESHHOLD_MARGINAL_DEFAULT  = "2";
    /**
     * Its value 1 equals PASSWORD_RETENTION_15_MINUTES below.
     */
    public static final int PREF_PASSWORD_RETENTION_DEFULT          = 1;
    /**
     * Retention codes run 0 to 5; 0 means permanent, so it is not the shortest period even though
     * it is the smallest code.
     */
    public static final int PASSWORD_RETENTION_PERMANENT = 0;
    public static final int PASSWORD_RETENTION_15_MINUTES = 1;
    public static final int PASSWORD_RETENTION_1_HOUR = 2;
    public static final int PASSWORD_RETENTION_3_HOURS = 3;
    public static final int PASSWORD_RETENTION_6_HOURS = 4;
    public static final int PASSWORD_RETENTION_12_HOURS = 5;
    
    /**
     * Cipher names as lowercase strings, kept apart from the numeric ID lists above.
     */
    public static final String ENC_ALG_BLOWFISH = "blowfish";
    public static final String ENC_ALG_DES = "des";
    public static final String ENC_ALG_TRIPLE_DES = "3des";
    public static final String ENC_ALG_IDEA = "idea";
    public static final String ENC_ALG_CAST5 = "cast5";
    public static final String ENC_ALG_AES128 = "aes128";
    public static final String ENC_ALG_AES192 = "aes192";
    public static final String ENC_ALG_AES256 = "aes256";
    public static final String ENC_ALG_TWOFISH = "twofish";
    public static final String ENC_ALG_CAMELLIA128 = "camellia128";
    public static final String ENC_ALG_CAMELLIA192 = "camellia192";
    public static final String ENC_ALG_CAMELLIA256 = "camellia256";
    public static final String ENC_ALG_SAFER = "safer";
    
    
    /**
     * Hash names as lowercase strings; the hyphenated one keeps its hyphen as written.
     */
    public static final String SIG_ALG_MD5 = "md5";
    public static final String SIG_ALG_SHA1 = "sha1";
    public static final String SIG_ALG_RIPEMD160 = "ripemd160";
    public static final String SIG_ALG_MD2 = "md2";
    public static final String SIG_ALG_TIGER192 = "tiger192";
    public static final String SIG_ALG_HAVAL_5_160 = "haval-5-160";
    public static final String SIG_ALG_DOUBLE_SHA = "doublesha";
    public static final String SIG_ALG_SHA256 = "sha256";
    public static final String SIG_ALG_SHA384 = "sha384";
    public static final String SIG_ALG_SHA512 = "sha512";
    public static final String SIG_ALG_SHA224 = "sha224";

    public static final String USERID_NONE = "No User";
    
    // Help stuff
    public static final String HELPPAGE = "http://www.keyring-help.example/KeyRing/Help.html";
    
    
    /**
     * Trust levels in rising order from -1 to 3; setIcons compares against these to pick a text
     * color.
     */
    public static final int KEY_TRUST_NONE      = -1;
    public static final int KEY_TRUST_UNDEFINED = 0;
    public static final int KEY_TRUST_MARGINAL  = 1;
    public static final int KEY_TRUST_COMPLETE  = 2;
    public static final int KEY_TRUST_OWNER     = 3;

    /**
     * Validity levels; setIcons draws a key icon only for MARGINAL and COMPLETE.
     */
    public static final int KEY_VALIDITY_NONE       = -1;
    public static final int KEY_VALIDITY_UNDEFINED  = 0;
    public static final int KEY_VALIDITY_MARGINAL   = 1;
    public static final int KEY_VALIDITY_COMPLETE   = 2;
    
    
    /**
     * The action codes are consecutive 0 to 5, all offsets from this base, so changing it shifts
     * every one of them.
     */
    public static final int ENC_ACTION_ENCRYPT_MSG  = 0;
    public static final int ENC_ACTION_DECRYPT_MSG  = ENC_ACTION_ENCRYPT_MSG + 1;
    public static final int ENC_ACTION_ENCRYPT_FILE = ENC_ACTION_ENCRYPT_MSG + 2;
    public static final int ENC_ACTION_DECRYPT_FILE = ENC_ACTION_ENCRYPT_MSG + 3;
    public static final int ENC_ACTION_SIGN         = ENC_ACTION_ENCRYPT_MSG + 4;
    public static final int ENC_ACTION_VERIFY       = ENC_ACTION_ENCRYPT_MSG + 5;
    
    public static final int BLUETOOTH_ACTION_IMPORT_CERTIFICATE = 1;
    
    /**
     * Values of a key's "type" column; updateKey writes the opposite one into the copy it makes
     * for the other half of a secret key ring.
     */
    public static final int KEY_TYPE_PUBLIC = 0;
    public static final int KEY_TYPE_PRIVATE = 1;
    
    public static final int TYPE_INTEGER = 1;
    public static final int TYPE_BOOLEAN = 2;
    public static final int TYPE_STRING = 3;
    
    public static final String KEY_ALG_RSA = "RSA";
    public static final String KEY_ALG_DSA = "DSA";
    public static final String KEY_ALG_EC = "Elliptic";
    public static final String KEY_ALG_ELGAMAL = "ElGamal";
    
    /**
     * Parsed from base-16 text once, when the class is initialized.
     */
    public static final BigInteger g1024 = new BigInteger("A4D1CBD5C3FD34126765A442EFB99905F8104DD258AC507FD6406CFF14266D31266FEA1E5C41564B777E690F5504F213160217B4B01B886A5E91547F9E2749F4D7FBD7D3B9A92EE1909D0D2263F80A76A6A24C087A091F531DBF0A0169B6A28AD662A4D18E73AFA32D779D5918D08BC8858F4DCEF97C2A24855E6EEB22B3B2E5",16);
    public static final BigInteger p1024 = new BigInteger("B10B8F96A080E01DDE92DE5EAE5D54EC52C99FBCFB06A3C69A6A9DCA52D23B616073E28675A23D189838EF1E2EE652C013ECB4AEA906112324975C3CD49B83BFACCBDD7D90C4BD7098488E9C219A73724EFFD6FAE5644738FAA31A4FF55BCCC0A151AF5F0DC8B4BD45BF37DF365C1A65E68CFDA76D4DA708DF1FB2BC2E4A4371",16);
    
    //  2048-bit MODP Group (14)  from RFC3526
    public static final BigInteger g2048 = new BigInteger("2",16);
    /**
     * Parsed in radix 16 like the others, so the string must stay plain hex digits with no prefix
     * or spaces.
     */
    public static final BigInteger p2048 = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",16);
    
    // 4096-bit MODP Group (16)  from RFC3526
    public static final BigInteger g4096 = new BigInteger("2",16);
    public static final BigInteger p4096 = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF",16);
    
    // regular expressions
    public static Pattern SIGNED_MSG = Pattern.compile(".*?(-----BEGIN PGP SIGNED MESSAGE-----.*?-----BEGIN PGP SIGNATURE-----.*?-----END PGP SIGNATURE-----).*", Pattern.DOTALL);
    /**
     * Like SIGNED_MSG, DOTALL lets the dots span newlines, the outer .*? and .* let matches()
     * accept any text around the armored block, and group 1 captures the block itself.
     */
    public static Pattern ENCRYPTED_MSG = Pattern.compile(".*?(-----BEGIN PGP MESSAGE-----.*?-----END PGP MESSAGE-----).*", Pattern.DOTALL);
    /**
     * No DOTALL here, so group 1 runs only to the end of the header line; getCharset uses find(),
     * so the header may sit anywhere in the text.
     */
    public static Pattern PGP_CHARSET_INLINE = Pattern.compile("Charset: (.*)", Pattern.CASE_INSENSITIVE);
    
    // cacheing stuff
    public static ContentValues myIdentity;
    /**
     * Shared through getData and setData; a value stored by one screen is seen by every later
     * caller in the process.
     */
    public static AncillaryData ancillaryData;
    
    /**
     * Non-null exactly while an NFC user is connected; setNfcUser sets it, and a non-null
     * setMyIdentity or any getAndSetMyIdentity call clears it.
     */
    public static OpenPgpSmartcard smartcard;
    
    /**
     * Holds whatever list reference was last passed to setKeyserverSearchResults.
     */
    public static List<SearchResult> keyserverSearchResults;
    
    public static final int PGP_MIN_VERSION = 3;
    /**
     * Minimum smartcard PIN length of six characters.
     */
    public static final int PGP_SMARTCARD_PIN_MIN_LEN = 6;
    public static final String ACTION_SIGN = "com.iameses.keyring.SIGN";
    public static final String ACTION_SIGN_AND_RETURN = "com.velralor.keyring.SIGN_AND_RETURN";
    public static final String ACTION_ENCRYPT_MSG = "com.velralor.keyring.ENCRYPT_MSG";
    public static final String ACTION_ENCRYPT_MSG_AND_RETURN = "com.velralor.keyring.ENCRYPT_MSG_AND_RETURN";
    public static final String ACTION_DECRYPT_MSG = "com.velralor.keyring.DECRYPT_MSG";
    public static final String ACTION_DECRYPT_MSG_AND_RETURN = "com.velralor.keyring.DECRYPT_MSG_AND_RETURN";
    public static final String ACTION_VERIFY = "com.velralor.keyring.VERIFY";
    public static final String ACTION_VERIFY_AND_RETURN = "com.velralor.keyring.VERIFY_AND_RETURN";
    public static final String ACTION_ENCRYPT_FILE = "com.velralor.keyring.ENCRYPT_FILE";
    public static final String ACTION_ENCRYPT_FILE_AND_RETURN = "com.velralor.keyring.ENCRYPT_FILE_AND_RETURN";
    public static final String ACTION_DECRYPT_FILE = "com.velralor.keyring.DECRYPT_FILE";
    public static final String ACTION_DECRYPT_FILE_AND_RETURN = "com.velralor.keyring.DECRYPT_FILE_AND_RETURN";
    public static final String ACTION_GET_SUBKEYS = "com.velralor.keyring.GET_SUBKEYS";
    public static final String ACTION_CERTIFY_CONTACT = "com.velralor.keyring.CERTIFY_CONTACT";
    public static final String ACTION_REVOKE_CERTIFICATION = "com.velralor.keyring.REVOKE_CERTIFICATION";
    public static final String ACTION_REVOKE_CONTACT = "com.velralor.keyring.REVOKE_CONTACT";
    public static final String ACTION_QUERY_KEYSERVER = "com.velralor.keyring.QUERY_KEYSERVER";
    public static final String ACTION_IMPORT_PUBLIC_CERTIFICATE = "com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE";
    public static final String ACTION_IMPORT_PRIVATE_CERTIFICATE = "com.velralor.keyring.IMPORT_PRIVATE_CERTIFICATE";
    public static final String ACTION_EXPORT_CERTIFICATE_TO_KEYSERVER = "com.velralor.keyring.EXPORT_CERTIFICATE_TO_KEYSERVER";
    public static final String ACTION_EXPORT_CERTIFICATE_BY_BLUETOOTH = "com.velralor.keyring.EXPORT_CERTIFICATE_BY_BLUETOOTH";
    public static final String ACTION_EXPORT_CERTIFICATE_TO_FILE = "com.velralor.keyring.EXPORT_CERTIFICATE_TO_FILE";
    public static final String ACTION_IDENTITY_CHANGED = "com.velralor.keyring.IDENTITY_CHANGED";
    public static final String ACTION_GET_ANCILLARY_DATA = "com.velralor.keyring.GET_ANCILLARY_DATA";
    public static final String ACTION_GET_ARMORED_CERTIFICATE_FOR_KEYSERVER = "com.velralor.keyring.GET_ARMORED_CERTIFICATE_KEYSERVER";
    public static final String ACTION_GET_ARMORED_CERTIFICATE_FOR_MAIL = "com.velralor.keyring.GET_ARMORED_CERTIFICATE_MAIL";
    public static final String ACTION_LOOKUP_KEYSERVER = "com.velralor.keyring.LOOKUP_KEYSERVER";
    public static final String ACTION_EDIT_KEY_PROPERTIES = "com.velralor.keyring.EDIT_KEY_PROPERTIES";
    public static final String ACTION_CHANGE_PRIMARY_USERID = "com.velralor.keyring.CHANGE_PRIMARY_USERID";
    public static final String ACTION_CHANGE_KEY_EXPIRATION = "com.velralor.keyring.CHANGE_KEY_EXPIRATION";
    public static final String ACTION_ADD_USERID = "com.velralor.keyring.ADD_USERID";
    public static final String ACTION_REVOKE_SUBKEY = "com.velralor.keyring.REVOKE_SUBKEY";
    public static final String ACTION_ADD_SUBKEY = "com.velralor.keyring.ADD_SUBKEY";
    public static final String ACTION_DELETE_KEYRING = "com.velralor.keyring.DELETE_KEYRING";
    public static final String ACTION_IDENTITY_CREATED = "com.velralor.keyring.IDENTITY_CREATED";
    public static final String ACTION_NFC_DISCONNECT = "com.velralor.keyring.NFC_DISCONNECT";
    public static final String ACTION_NFC_CHALLENGE = "com.velralor.keyring.NFC_CHALLENGE";
    public static final String ACTION_NFC_OBTAIN_KEY_INFO = "com.velralor.keyring.NFC_OBTAIN_KEY_INFO";
    public static final String ACTION_NFC_VERIFY_OPENPGP = "com.velralor.keyring.NFC_VERIFY_OPENPGP";
    public static final String ACTION_CHANGE_PASSWORD = "com.velralor.keyring.CHANGE_PASSWORD";
    
    /**
     * Built from the external storage root plus a "keyring" folder when the class loads; the
     * static block below creates it if absent.
     */
    public static final File MY_DIR = new File(Environment.getExternalStorageDirectory() + File.separator + "keyring" + File.separator);
    /**
     * Minimum SDK level, 14, at which the NFC features apply.
     */
    public static final int ANDROID_MIN_SDK_NFC = 14;
    public static final String TEMP_FILE_SUFFIX = ".asc";
    public static final String TEMP_FILE_PREFIX = "cert";

    /**
     * Compression codes 0 to 3, with 0 meaning none.
     */
    public static final int FILE_COMPRESSION_NONE = 0;
    public static final int FILE_COMPRESSION_ZIP = 1;
    public static final int FILE_COMPRESSION_ZLIB = 2;
    public static final int FILE_COMPRESSION_BZIP2 = 3;

    public static final String USERID_NFC = "Nfc User";

    static {
        // Runs once, on the first use of any Utils member. Only a SecurityException is caught and
        // logged as a warning. The success message goes through i(), which LOG_LEVEL WARN
        // suppresses.
        if (!MY_DIR.exists()) {
            try {
                MY_DIR.mkdirs();
                i(TAG, "Created certificate import directory");
            } catch (SecurityException e) {
                w(TAG, "Unable to create my directory in external storage");
            }
        }
    }
    
    public static void setApplicationContext(Context ctx) {
        // The stored context is kept for the life of the process and read by getExternalCacheDir.
        appContext = ctx;
    }
    
    public static File getExternalCacheDir() {
        // Context.getExternalCacheDir can return null when external storage is unavailable, so
        // callers should check the result.
        return appContext.getExternalCacheDir();
    }

    public static final ContentValues getMyIdentity() {
        // Returns the cached value without querying; it stays null until setMyIdentity or
        // getAndSetMyIdentity fills it.
        v(TAG, "getMyIdentity()");
        
        return myIdentity;
    }
    
    public static void setMyIdentity(ContentValues value) {
        // Only a non-null identity clears the smartcard; passing null drops the identity but
        // leaves any connected smartcard in place.
        myIdentity = value;
        if (myIdentity != null) {
            smartcard = null;
        }
    }
    
    public static void setNfcUser(Tag tag, String userId, String signKeyId, String decryptKeyId) {
        // A new holder is built on each call, so values from an earlier card never carry over.
        smartcard = new OpenPgpSmartcard();
        smartcard.setTag(tag);
        smartcard.setUserId(userId);
        smartcard.setSignKeyId(signKeyId);
        smartcard.setDecryptKeyId(decryptKeyId);
        
        // Drops the cached identity, so the next getAndSetMyIdentity queries the provider again,
        // and that call clears this smartcard.
        myIdentity = null;
    }
    
    public static final boolean isOpenPGPSmartcardConnected() {
        // True from setNfcUser until a non-null setMyIdentity or any getAndSetMyIdentity call
        // clears the smartcard.
        return (smartcard != null);
    }
    
    public static final String getNfcUserId() {
        // This and the three getters below return null when no smartcard is connected, so callers
        // must check before use.
        String ret = null;
        if (smartcard != null) {
            ret = smartcard.getUserId();
        }
        
        return ret;
    }
    
    public static final String getNfcSigningKeyId() {
        String ret = null;
        if (smartcard != null) {
            ret = smartcard.getSignKeyId();
        }
        
        return ret;
    }
    
    public static final String getNfcDecryptKeyId() {
        String ret = null;
        if (smartcard != null) {
            ret = smartcard.getDecryptKeyId();
        }
        
        return ret;
    }
    
    public static final Tag getNfcTag() {
        Tag tag = null;
        if (smartcard != null) {
            tag = smartcard.getTag();
        }
        
        return tag;
    }
    
    public static final AncillaryData getData() {
        // Returns the last value given to setData, or null if it was never set.
        return ancillaryData;
    }
    
    public static void setData(AncillaryData data) {
        ancillaryData = data;
    }
    
    public static void setKeyserverSearchResults(List<SearchResult> srchResults) {
        // Stores the reference itself rather than a copy, so later changes to the caller's list
        // show through the getter.
        keyserverSearchResults = srchResults;
    }
    
    public static final List<SearchResult> getKeyserverSearchResults() {
        return keyserverSearchResults;
    }
    
    /**
     * Loads the current private identity from the provider if none is cached yet
     * and caches it in a static field. Clears any connected smartcard.
     */
    public synchronized static ContentValues getAndSetMyIdentity(ContentResolver cr) {
        // Synchronized on the class, so two callers cannot both run the query and overwrite each
        // other's result.
        v(TAG, "getAndSetMyIdentity()");
        
        // The provider is queried only when nothing is cached, so an older identity stays in use
        // until setMyIdentity replaces or clears it.
        if (myIdentity == null) {
            Cursor c = null;
            String[] projection = KeyRingProvider.Keys.ALL_COLUMNS;
            Uri.Builder builder = KeyRingProvider.Keys.CONTENT_URI.buildUpon();
            // Appends the raw path segments to the Keys content URI, giving a URI ending in
            // "/current/private".
            builder.appendEncodedPath("current/private");

            Uri myUri = builder.build();
            
            d(TAG, "Querying with URI: " + myUri.toString());
            
            try {
                c = cr.query(myUri, projection, null, null, null);
                
                // When the cursor has no rows, myIdentity stays null and the method returns null.
                if (c.moveToFirst()) {
                    myIdentity = new ContentValues();
                    // Copies every column of the first row into the new ContentValues; any further
                    // rows are ignored.
                    DatabaseUtils.cursorRowToContentValues(c, myIdentity);
                    d(TAG, "Using private identity: " + myIdentity);
                }
            }
            finally {
                // The finally block closes the cursor even if the query or the copy throws, and
                // the null check covers a query that never returned.
                if (c != null) {
                    c.close();
                }
            }
        }
        
        // The smartcard is cleared even when no identity was found, so a caller can end up with
        // neither.
        smartcard = null;
        return myIdentity;
    }

    public static void setIcons(Context ctx, TextView txtView, long expires, boolean revoked, int trust, int validity, boolean small, boolean showTrust) {
        // Text color and icon are chosen separately. A key that is not revoked and has expires 0
        // (no expiry) or a future time is shown Golden, and with showTrust the trust level picks a
        // lighter or darker shade, while COMPLETE and other values stay Golden. Example: expires
        // 0, not revoked, trust KEY_TRUST_COMPLETE, validity KEY_VALIDITY_MARGINAL, small true
        // gives Golden text and copper_key_sm. A revoked or expired key keeps its current text
        // color and gets the grey key.
        v(TAG, "setMarker()");
        
        long currentTimeMs = System.currentTimeMillis();
        int keyImageRsrc = 0;
        
        // if the key is not expired, not revoked, set the color of the key by the trust level
        if (!revoked && (expires == 0 || expires > currentTimeMs)) {
            txtView.setTextColor(ctx.getResources().getColor(R.color.Golden));
            if (showTrust) {
                if (trust == KEY_TRUST_OWNER) {
                    txtView.setTextColor(ctx.getResources().getColor(R.color.LightGolden));
                } else if (trust == KEY_TRUST_MARGINAL) {
                    txtView.setTextColor(ctx.getResources().getColor(R.color.MediumGolden));
                } else if (trust == KEY_TRUST_UNDEFINED || trust == KEY_TRUST_NONE) {
                    txtView.setTextColor(ctx.getResources().getColor(R.color.DarkGolden));
                }
            }
        }
        
        // validity
        if (!revoked && (expires == 0 || expires >= currentTimeMs)) {
            // Only MARGINAL picks copper and only COMPLETE picks gold; the small flag selects the
            // size.
            if (validity == KEY_VALIDITY_MARGINAL) {
                    if (small) {
                        keyImageRsrc = R.drawable.copper_key_sm;
                    } else {
                        keyImageRsrc = R.drawable.copper_key_lg;
                    }
            } else if (validity == KEY_VALIDITY_COMPLETE) {
                    if (small) {
                        keyImageRsrc = R.drawable.golden_key_sm;
                    } else {
                        keyImageRsrc = R.drawable.golden_key_lg;
                    }
            } else {
                // Any other validity leaves keyImageRsrc at 0, which the drawable call below
                // treats as no icon.
                d(TAG, "Can't set validity icon from validity: " + validity);
            }
        } else {
            // Reached for revoked keys and for keys whose expiry time has passed.
            if (small) {
                keyImageRsrc = R.drawable.grey_key_sm;
            } else {
                keyImageRsrc = R.drawable.grey_key_lg;
            }
        }

        if (txtView != null) {
            // Sets 15 pixels of padding between the text and the icon.
            txtView.setCompoundDrawablePadding(15);
            // The icon goes in the right-hand slot of the four (left, top, right, bottom); the
            // other slots are cleared with 0.
            txtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, keyImageRsrc, 0);
        }
    }

    public static String getUserId(String userId, String email) {
        v(TAG, "getUserId()");

        if (email == null || email.length() == 0) {
            i(TAG, "No email provided");
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(userId);
            if (!email.startsWith("<")) {
                builder.append(" <");
            } else {
                builder.append(" ");
            }
            builder.append(email);
            if (!email.endsWith(">")) {
                builder.append(">");
            }
            userId = builder.toString();
        }
        
        return userId;
    }
    
    public static String formatFingerprint(byte[] fingerprint) {
        // Hex.toHexString gives lowercase hex, two characters per byte; the char overload below
        // does the grouping and uppercasing.
        char[] hexChars = Hex.toHexString(fingerprint).toCharArray();
        return formatFingerprint(hexChars);
    }
    
    public static String formatFingerprint(char[] hexChars) {
        
        // Uppercases each character and adds a space after every fourth. Example: "abcd1234ef"
        // gives "ABCD 1234 EF"; for "abcd1234", the trailing space after the second group is
        // removed by trim(). An empty array gives "".
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (char c : hexChars) {
            builder.append(Character.toUpperCase(c));
            
            if (++i == 4) {
                builder.append(" ");
                i = 0;
            }
        }
        
        return builder.toString().trim();
    }
    
    /** updateKey
     * Updates a key and, for a secret key ring, also the matching
     * public or private counterpart with the same values.
     * 
     * @param keyManager used to read and write the keys
     * @param keyValues the values of the key to update
     * @param isSecretKeyRing whether the key belongs to a secret key ring
     */
    public static void updateKey(KeyManager keyManager, ContentValues keyValues, boolean isSecretKeyRing) {
        // Requires "type", "keyid" and, for the counterpart, an "_id" column; a missing "type"
        // makes the int comparison below unbox null and throw.
        v(TAG, "updateKey()");
        
        // The given row is written first, whether or not the ring is secret.
        keyManager.updateKey(keyValues); // update the key       
        
        if (isSecretKeyRing) {
            d(TAG, "This key belongs to a secret key ring");
            // make a copy
            ContentValues mirrorKey = new ContentValues(keyValues);
            // A private key's counterpart becomes public and vice versa, so the two halves end up
            // with the same values apart from type and _id.
            if (keyValues.getAsInteger("type") == Utils.KEY_TYPE_PRIVATE) {
                v(TAG, "Updating public portion as well");
                // Finds the counterpart by the same keyid. Its _id replaces the copied one, so the
                // second update reaches the counterpart's row instead of rewriting the row just
                // updated.
                ContentValues otherKey = keyManager.getKey(keyValues.getAsString("keyid"), true);
                mirrorKey.put("type", Utils.KEY_TYPE_PUBLIC);
                mirrorKey.put("_id", otherKey.getAsInteger("_id"));
            } else {
                v(TAG, "Updating private portion as well");
                ContentValues otherKey = keyManager.getKey(keyValues.getAsString("keyid"), false);
                mirrorKey.put("type", Utils.KEY_TYPE_PRIVATE);
                mirrorKey.put("_id", otherKey.getAsInteger("_id"));
            }
            
            // Runs only for secret key rings; a public-only ring gets the single update above.
            keyManager.updateKey(mirrorKey);
        }
        
    }
    
    public static boolean isSignedTextMsg(String msg) {
        // matches() must cover the whole string; the pattern's leading .*? and trailing .* let a
        // signed block embedded in other text still count. A null msg throws.
        v(TAG, "isSignedTextMsg()");
        
        Matcher m = SIGNED_MSG.matcher(msg);       
        return m.matches();
    }
    
    public static boolean isEncryptedTextMsg(String msg) {
        // Same whole-string test against the encrypted-message armor pattern.
        v(TAG, "isEncryptedTextMsg()");
        
        Matcher m = ENCRYPTED_MSG.matcher(msg);        
        return m.matches();
    }
    
    public static String getCharset(String encryptedMsg) {
        // Returns the value after the first "Charset: " header, uppercased with Locale.US so the
        // result does not depend on the device language. Example: "Charset: utf-8" gives "UTF-8".
        // A null message or no header gives null.
        String charsetEncoingTypeInfo = null;
        if (encryptedMsg != null) {
            Matcher m = PGP_CHARSET_INLINE.matcher(encryptedMsg);
            if (m.find()) {
                charsetEncoingTypeInfo = m.group(1).toUpperCase(Locale.US);
            }
        }        
        
        return charsetEncoingTypeInfo;
    }
    
    public static final int getAvailableSlots(KeyManager km, boolean isSecretKeyRing) {
        // Slots are the trial limit minus the number of master keys getMasterKeys returns for the
        // negated flag. Example: public limit 3 with 2 stored gives 1. The result goes below zero
        // if more keys are stored than the limit allows.
        v(TAG, "getAvailableSlots()");
        
        int slots = 0;
        
        d(TAG, "This is a trial version");
        if (isSecretKeyRing) {
            slots = TRIAL_MAX_PRIVATE_KEYRINGS - km.getMasterKeys(!isSecretKeyRing).size();               
        } else {
            slots = TRIAL_MAX_PUBLIC_KEYRINGS - km.getMasterKeys(!isSecretKeyRing).size();
        }
        d(TAG, "Num slots available (isSecretKeyRing: " + isSecretKeyRing + "): " + slots);
        
        return slots;
    }
    
    public static final boolean trialCheck(KeyManager km, boolean isSecretKeyRing) {
        // Saving needs a positive slot count of the requested kind. A secret ring must also find a
        // free public slot: private slots 1 with public slots 0 gives false.
        v(TAG, "trialCheck()");        
        
        boolean canSave = false;
        
        if (getAvailableSlots(km, isSecretKeyRing) > 0) {
            canSave = true;
        }
        
        // a secret key ring also needs a free public slot
        if (isSecretKeyRing && getAvailableSlots(km, false) <= 0) {
            canSave = false;
        }
        
        return canSave;
    }
    
    public static boolean isPresent(long[] keyIdsArray, long keyId) {
        // Linear scan that returns true at the first equal ID. A null or empty array gives false.
        // Example: {5, 9} with 9 gives true.
        v(TAG, "isPresent()");
        
        boolean isPresent = false;
        if (keyIdsArray != null) {
        
            for (long id : keyIdsArray) {
                if (id == keyId) {
                    d(TAG, "Found: " + keyId);
                    return true;
                }
            }
        }
        
        return isPresent;
    }
    
    public static void doToast(Context con, int stringResource, int duration) {
        // Restyles the default toast view with a black background and Golden text. It depends on
        // getView() returning the stock layout that holds android.R.id.message; otherwise the
        // casts and lookups fail.
        Toast toast = Toast.makeText(con, stringResource, duration);
        View toastView = toast.getView();
        toastView.setBackgroundColor(con.getResources().getColor(R.color.Black));
        TextView txtView = (TextView) toastView.findViewById(android.R.id.message);
        txtView.setTextColor(con.getResources().getColor(R.color.Golden));
        toast.show();
    }

    public static void doToast(Context con, String msg, int duration) {
        // Same styling as the resource overload, for text already in hand.
        Toast toast = Toast.makeText(con, msg, duration);
        View toastView = toast.getView();
        toastView.setBackgroundColor(con.getResources().getColor(R.color.Black));
        TextView txtView = (TextView) toastView.findViewById(android.R.id.message);
        txtView.setTextColor(con.getResources().getColor(R.color.Golden));
        toast.show();
    }
    
    public static final void v(String tag, String msg) {
        // Logs only when LOG_LEVEL is VERBOSE and the tag is non-null; d and i below follow the
        // same pattern at their own levels.
        if (LOG_LEVEL <= LOG_LEVEL_VERBOSE) {
            if (tag != null) {
                Log.v(tag, msg);
            }
        }
    }
    
    public static final void d(String tag, String msg) {
        if (LOG_LEVEL <= LOG_LEVEL_DEBUG) {
            if (tag != null) {
                Log.d(tag, msg);
            }
        }
    }
    
    public static final void i(String tag, String msg) {
        if (LOG_LEVEL <= LOG_LEVEL_INFO) {
            if (tag != null) {
                Log.i(tag, msg);
            }
        }
    }

    public static final void w(String tag, String msg) {
        // Warnings and errors ignore LOG_LEVEL and are skipped only when msg is null; a null tag
        // is passed through to Log.
        if (msg != null) {
            Log.w(tag, msg);
        }
    }

    public static final void w(String tag, String msg, Throwable tr) {
        if (msg != null) {
            Log.w(tag, msg, tr);
        }
    }

    public static final void e(String tag, String msg) {
        // Like w, this always logs a non-null message; the overload below also attaches the
        // throwable's stack trace.
        if (msg != null) {
            Log.e(tag, msg);
        }
    }
    
    public static final void e(String tag, String msg, Throwable tr) {
        if (msg != null) {
            Log.e(tag, msg, tr);
        }
    }

    /**
     * Plain holder filled by setNfcUser. Its fields are package-private, so code in this package
     * can read them without the getters.
     */
    public static class OpenPgpSmartcard {
        Tag tag;
        String userId;
        String signKeyId;
        String decryptKeyId;
        public Tag getTag() {
            return tag;
        }
        public void setTag(Tag tag) {
            this.tag = tag;
        }
        public String getUserId() {
            return userId;
        }
        public void setUserId(String userId) {
            this.userId = userId;
        }
        public String getSignKeyId() {
            return signKeyId;
        }
        public void setSignKeyId(String signKeyId) {
            this.signKeyId = signKeyId;
        }
        public String getDecryptKeyId() {
            return decryptKeyId;
        }
        public void setDecryptKeyId(String decryptKeyId) {
            this.decryptKeyId = decryptKeyId;
        }
        
        
    }

    /**
     * Plain holder pairing a curve name with its bit size; the fields stay 0 and null until set.
     */
    public static class EcCurve {
        int bitSize;
        String curveName;
        public int getBitSize() {
            return bitSize;
        }
        public void setBitSize(int bitSize) {
            this.bitSize = bitSize;
        }
        public String getCurveName() {
            return curveName;
        }
        public void setCurveName(String curveName) {
            this.curveName = curveName;
        }
    }


    
}
