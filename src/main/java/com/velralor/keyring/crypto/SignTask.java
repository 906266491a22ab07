/*
 * Makes an OpenPGP signature over the content at a URI with one of the user's private keys.
 * Callers set the source URI, the signing key row, the hash algorithm and a password or a password
 * cache, and may set a URI for the signature output. xact() resolves the password, unlocks the
 * key, calls sign() and maps each failure type to a message id. sign() streams the source into a
 * signature generator and returns either a file name or the encoded bytes, which xact() puts in
 * the extras under different keys. The result is both broadcast and returned.
 */
package com.velralor.keyring.crypto;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.velralor.keyring.KeyRingException;
import com.velralor.keyring.PasswordCache;
import com.velralor.keyring.R;
import com.velralor.keyring.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SignatureException;

import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.operator.PGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;

public class SignTask extends Task {
  public static final String TAG = SignTask.class.getName();

  private Uri sourceUri;
  /**
   * Target for the signature file; when null, wantData chooses between returning bytes and writing
   * a file.
   */
  private Uri sigsSourceUri;
  private boolean wantData;
  private boolean armored;
  private ContentValues signingKey;
  /**
   * Hash algorithm id, used both to build the signer and to name the algorithm in the extras.
   */
  private int sigAlgorithm;
  private String password;
  private PasswordCache passwordCache;
  private Context appContext;

  SignTask(KeyManager keyManager) {
    super(keyManager);
  }

  public void setSourceUri(Uri sourceUri) {
    this.sourceUri = sourceUri;
  }

  public void setSigsSourceUri(Uri sigsSourceUri) {
    this.sigsSourceUri = sigsSourceUri;
  }

  public void setWantData(boolean wantData) {
    this.wantData = wantData;
  }

  public void setArmored(boolean armored) {
    this.armored = armored;
  }

  public void setSigningKey(ContentValues signingKey) {
    this.signingKey = signingKey;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setSigAlgorithm(int sigAlgorithm) {
    this.sigAlgorithm = sigAlgorithm;
  }

  public void setAppContext(Context appContext) {
    this.appContext = appContext;
  }

  public void setPasswordCache(PasswordCache passwordCache) {
    this.passwordCache = passwordCache;
  }


  public void run() {
    Utils.v(TAG, "run()");
    // run() discards the returned Result; the activity still receives the outcome through
    // notifyActivity.
    xact();
  }

  public Result xact() {
    Utils.v(TAG, "xact()");
    Bundle extras = new Bundle();
    int alertMsgId;

    // Read before the try so the invalid-password catch can clear and report this id.
    String masterKeyId = signingKey.getAsString("masterKeyId");
    PGPPrivateKey privSigKey = null;
    try {
      String identity = signingKey.getAsString("identity");
      String keyId = signingKey.getAsString("keyid");
      long signingKeyId = new BigInteger(keyId, 16).longValue();
      PGPSecretKey secKey;

      // A row without masterKeyId is itself the master key, so its own id names the key ring and
      // keys the password cache.
      if (masterKeyId == null) {
        Utils.i(TAG, "Signing key is master key");
        masterKeyId = keyId;
      }
      // An explicit password takes precedence; the cache is asked only when none was set, and a
      // cache miss throws as if the password were wrong.
      if (passwordCache != null && password == null)
        password = passwordCache.getPassword(masterKeyId);
      if (password == null)
        throw new InvalidPasswordException();
      Utils.d(TAG, "Fetching encrypting private key: " + keyId);
      // The signing key, master or subkey, is looked up by its own id in the ring named by the
      // master key id.
      secKey = keyManager.getKeyFromPrivateCertificate(identity, masterKeyId, signingKeyId);
      privSigKey = keyManager.getPrivateKey(secKey, password);
      Object signed = sign(secKey, privSigKey);
      if (signed != null) {
        // sign() writes a signature file whenever a target URI is given, even with wantData
        if (wantData && sigsSourceUri == null)
          extras.putByteArray("sig", (byte[]) signed);
        else
          extras.putString("filename", (String) signed);
      }
      extras.putString("sig.algorithm", CryptoUtils.getSignatureAlgorithmString(sigAlgorithm));
      // Reached only after signing succeeded, so the cache service receives a password that
      // unlocked the key.
      PasswordCache.startService(appContext, masterKeyId, password);
      alertMsgId = R.string.signed_successfully;

    }
    catch (InvalidDataException e) {
      alertMsgId = R.string.invalid_data;
    }
    catch (FileNotFoundException e) {
      Utils.w(TAG, "File not found: " + e.getMessage(), e);
      alertMsgId = R.string.file_not_found;
    }
    catch (InvalidPasswordException e) {
      Utils.w(TAG, "Password incorrect");
      alertMsgId = R.string.invalid_password;
      // Don't store this password
      if (passwordCache != null)
        passwordCache.removePassword(masterKeyId);
      // Tells the activity which key needs a new password.
      extras.putString("keyid.password", masterKeyId);
    }
    catch (UnsupportedHashAlgorithmException e) {
      Utils.w(TAG, "Unsupported hash algorithm: " + e.getMessage());
      alertMsgId = R.string.unsupported_hash_algorithm;
    }
    catch (IOException e) {
      Utils.w(TAG, e.getMessage(), e);
      alertMsgId = R.string.inappropriate_file_type;
    }
    catch (Exception e) {
      Utils.e(TAG, e.getMessage(), e);
      alertMsgId = R.string.operation_unsuccessful;
    }
    keyManager.notifyActivity(broadcastIntent, target, alertMsgId, extras);
    return new Result(extras,alertMsgId);

  }

  private Object sign(PGPSecretKey key, PGPPrivateKey privkey)
  throws KeyRingException, SignatureException, PGPException, IOException {
    Utils.v(TAG, "sign()");

    // openInputStream throws FileNotFoundException for a missing source, which xact() reports as
    // file not found.
    InputStream is = keyManager.getContentResolver().openInputStream(sourceUri);
    // The public key algorithm comes from the key itself, and "SC" selects the SpongyCastle
    // provider.
    PGPContentSignerBuilder contentSignerBuilder =
        new JcaPGPContentSignerBuilder(key.getPublicKey().getAlgorithm(), sigAlgorithm)
                                               .setProvider("SC");
    PGPSignatureGenerator sGen = CryptoUtils.prepareBinarySig(contentSignerBuilder,
                                                              privkey, key.getKeyID(), is, sigAlgorithm);
    PGPSignature sig = sGen.generate();
    Utils.d(TAG, "Signature length: " + sig.getSignature().length);
    Object signed;
    // This test sets the result's type: a String file name when it holds, a byte array otherwise,
    // and xact() casts on the same condition.
    if (sigsSourceUri != null || !wantData)
      signed = CryptoUtils.encodeToSignatureFile(sig, sigsSourceUri, sourceUri, armored,keyManager);
    else
      signed = CryptoUtils.encodeToByteArray(sig, armored);
    return signed;
  }


}
