package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Factory for generating Task classes. To add a new task:
 * 
 * <ol>
 * <li>Add a constant for it.
 * <li>Create a class that descends from Task and add it to this package.
 * <li>Create a method in {@link KeyManager} which:
 * <ol>
 * <li>Gets an instance of said concrete class using
 * {@link TaskFactory#getTask(String, KeyManager)}
 * <li>Sets up the concrete class using its setter methods (if any)
 * <li>Starts a new thread with the populated class
 * </ol>
 * </ol>
 * 
 * The following constraints which must be upheld by any task to be instantiated
 * by this factory:
 * <ul>
 * <li>Extends {@link Task}
 * <li>Is named as follows: FooTask such that Foo is how this Task would be
 * referenced in {@link TaskFactory#getTask(String, KeyManager)}
 * <li>Declares a constructor taking a single {@link KeyManager}
 * <li>Exists in this package
 * </ul>
 */
public class TaskFactory {

    public static final String ENCRYPT_MSG = "EncryptMsg";
    public static final String DECRYPT_MSG = "DecryptMsg";
    public static final String ENCRYPT_FILE = "EncryptFile";
    public static final String DECRYPT_FILE = "DecryptFile";
    public static final String SIGN = "Sign";
    public static final String VERIFY = "Verify";
    public static final String CERTIFY_KEYRING = "CertifyKeyRing";
    public static final String ADD_USERID = "AddUserId";
    public static final String CHANGE_PRIMARY_USERID = "ChangePrimaryUserId";
    public static final String ADD_SUBKEY = "AddSubkey";
    public static final String REVOKE_KEYRING = "RevokeKeyRing";
    public static final String REVOKE_SUBKEY = "RevokeSubkey";
    public static final String REVOKE_CERTIFICATION = "RevokeCertification";
    public static final String CHANGE_PASSWORD = "ChangePassword";
    public static final String GENERATE_KEYRINGS = "GenerateKeyRings";
    public static final String DELETE_KEYRING = "DeleteKeyRing";
    public static final String EXPORT_CERTIFICATE_BY_BLUETOOTH = 
        "ExportCertificateByBluetooth";
    public static final String EXPORT_CERTIFICATE_TO_FILE = 
        "ExportCertificateToFile";
    public static final String GET_ANCILLARY_DATA = "GetAncillaryData";
    public static final String GET_ARMORED_CERTIFICATE = 
        "GetArmoredCertificate";
    public static final String IMPORT_CERTIFICATE_BY_BLUETOOTH = 
        "ImportCertificateByBluetooth";
    public static final String IMPORT_CERTIFICATE_BY_FILE = 
        "ImportCertificateByFile";
    public static final String UPDATE_KEY_PROPERTIES = "UpdateKeyProperties";
    public static final String CHANGE_KEY_EXPIRATION = "ChangeKeyExpiration";
    public static final String SET_ALL_KEY_FLAGS = "SetAllKeyFlags";
    public static final String RECALCULATE_VALIDITY = "RecalculateValidity";

    private static final String TAG = TaskFactory.class.getName();
    /**
     * Created eagerly; getInstance is package-private, so only classes in this package can reach
     * the factory.
     */
    private static final TaskFactory instance = new TaskFactory();

    private TaskFactory() {
    }

    static final TaskFactory getInstance() {
        return instance;
    }

    public Task getTask(String taskName, KeyManager km) throws KeyRingException {
        Utils.v(TAG, "getTask()");
        Utils.d(TAG, "Requested task: " + taskName);
        // The class name is the package name plus taskName plus "Task", e.g. "Sign" becomes
        // com.velralor.keyring.crypto.SignTask, so each constant must match its class name exactly,
        // case included.
        String className = TaskFactory.class.getPackage().getName();
        className += "." + taskName + "Task";

        Utils.d(TAG, "Attempting to instantiate: " + className);
        try {
            Class<?> c = Class.forName(className);
            Class<?>[] args = new Class[] {KeyManager.class};
            // getDeclaredConstructor also finds the package-private Task(KeyManager) constructors,
            // which getConstructor would miss.
            Constructor<?> cons = c.getDeclaredConstructor(args);
            // If the class does not extend Task, the cast throws ClassCastException, which the
            // generic catch below turns into a KeyRingException.
            return (Task)cons.newInstance(km);
        } catch ( InvocationTargetException e ) {
            throw new KeyRingException(e.getCause().getMessage(), e);
        } catch ( Exception e ) {
            throw new KeyRingException(e.getMessage(), e);
        }
    }
}
