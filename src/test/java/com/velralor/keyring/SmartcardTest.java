/*
 * Runs the app's OpenPGP smartcard work over NFC against an OpenPgpCard from stubs/, with two
 * fresh 1024-bit RSA key pairs and a known PIN, and with ShadowCardIsoDep answering the card's
 * commands. Each test starts with tapCard, which launches the key screen, delivers an NFC tag
 * intent and waits for the card's fingerprints. Most tests then run importCertificate, so the app
 * holds the card's public key. From there, openEncryption and select drive the encryption screen,
 * and host.enterPassword types the PIN into the dialog that comes up. encryptToCard builds
 * messages as a correspondent would, and its result is fed into the screen. Utils keeps the card
 * between calls, so takeCardAway must clear it after every test.
 */
package com.velralor.keyring;

import static com.velralor.keyring.AndroidHost.KEY_RING_PASSWORD;
import static com.velralor.keyring.AndroidHost.keyRing;
import static com.velralor.keyring.AndroidHost.privateKey;
import static com.velralor.keyring.AndroidHost.read;
import static com.velralor.keyring.AndroidHost.subkey;
import static com.velralor.keyring.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.velralor.keyring.stubs.OpenPgpCard;
import com.velralor.keyring.stubs.ShadowCardIsoDep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.bcpg.ArmoredOutputStream;
import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPExpandedUtils;
import org.spongycastle.openpgp.PGPKeyRingGenerator;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureGenerator;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.spongycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.spongycastle.util.encoders.Hex;

/**
 * The OpenPGP smartcard jobs over NFC, with the stand-in card of stubs/ (its own 1024-bit RSA keys
 * and PIN) held to the phone: reading the card, signing text and files with it, decrypting text and
 * files sent to it, and a wrong PIN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class SmartcardTest {
    /**
     * The PIN the card is built with and the one typed into the password dialog;
     * wrongPinIsAskedAgain types a different six digits to make the card refuse.
     */
    private static final String PIN = "123456";
    private static final String USER = "Card Holder <card@example.org>";
    /**
     * Positions in the action spinner, passed to setSelection by select; any reorder of that
     * spinner's entries has to be mirrored here.
     */
    private static final int DECRYPT_TEXT = 1, DECRYPT_FILE = 3, SIGN_FILE = 4, VERIFY_FILE = 5;

    private AndroidHost host;
    private OpenPgpCard card;
    /**
     * The card's public certificate for USER as text; importCertificate hands it to the app, and
     * encryptToCard parses it back to find the key to encrypt to.
     */
    private String certificate;

    /**
     * A new host, card and certificate per test, so PIN tries left and stored keys never carry
     * over from one test to the next.
     */
    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        // The stored name has a '<' where the screen shows a space: tappedCardShowsItsUserAndKeys
        // expects the identity "Card Holder" from "Card<Holder".
        card = new OpenPgpCard(rsa.generateKeyPair(), rsa.generateKeyPair(), "Card<Holder", PIN);
        certificate = card.certificate(USER);
    }

    /**
     * Runs even when the test fails, so a later test never finds this card already known.
     */
    @After
    public void takeCardAway() {
        // Utils keeps the card in a static field, which would outlive the test
        Utils.smartcard = null;
    }

    @Test
    public void tappedCardShowsItsUserAndKeys() throws Exception {
        SecretKeysActivity keys = tapCard();
        assertEquals(fingerprint(true), text(keys, R.id.nfc_signing_key_fingerprint));
        assertEquals(fingerprint(false), text(keys, R.id.nfc_decrypting_key_fingerprint));
        // Signing offers the card's user and its signing key
        EncryptionActivity screen = openEncryption(keys);
        select(screen, SIGN_FILE);
        assertEquals("Card Holder", ((Spinner) screen.findViewById(R.id.identity)).getSelectedItem());
        // The subkey spinner shows the key ID. A v4 fingerprint is 40 hex digits, and dropping the
        // first 24 leaves the last 16, the 64-bit key ID.
        assertEquals(fingerprint(true).replace(" ", "").substring(24),
                ((Spinner) screen.findViewById(R.id.subkey)).getSelectedItem());
    }

    @Test
    public void textSignedWithCardVerifies() throws Exception {
        // Verifying the card's signature needs the card's public key in the app's key ring, where
        // verifiedSigner finds USER.
        importCertificate();
        EncryptionActivity screen = openEncryption(tapCard());
        EditText msg = signText(screen, "Signed by the card");
        host.enterPassword(PIN);
        // The card signs only after the PIN, so the armored signature shows up in the text box
        // some time after the tap on go.
        host.waitFor("the signed text", () -> msg.getText().toString().contains("BEGIN PGP SIGNATURE"));
        // Decrypt / verify pastes the signed text from the clipboard
        select(screen, DECRYPT_TEXT);
        screen.findViewById(R.id.go).performClick();
        // Verifying leaves only the signed text in the box; trim drops the line breaks around it.
        assertEquals(USER, host.verifiedSigner(screen));
        assertEquals("Signed by the card", msg.getText().toString().trim());
    }

    @Test
    public void fileSignedWithCardVerifies() throws Exception {
        importCertificate();
        EncryptionActivity screen = openEncryption(tapCard());
        File doc = host.write("doc.txt", "A document signed by the card".getBytes());
        select(screen, SIGN_FILE);
        host.chooseFile(screen, R.id.filename, doc);
        screen.findViewById(R.id.go).performClick();
        host.enterPassword(PIN);
        // When the signature is written, the screen puts its file: URI in sig_filename; the path
        // part is then read back as a File.
        host.waitFor("the signature", () -> text(screen, R.id.sig_filename).startsWith("file:"));
        File sig = new File(Uri.parse(text(screen, R.id.sig_filename)).getPath());
        select(screen, VERIFY_FILE);
        host.chooseFile(screen, R.id.filename, doc);
        host.chooseFile(screen, R.id.sig_filename, sig);
        screen.findViewById(R.id.go).performClick();
        assertEquals(USER, host.verifiedSigner(screen));
    }

    @Test
    public void textEncryptedToCardDecrypts() throws Exception {
        importCertificate();
        EncryptionActivity screen = openEncryption(tapCard());
        select(screen, DECRYPT_TEXT);
        EditText msg = (EditText) screen.findViewById(R.id.msg);
        // A session key whose encryption has a leading zero byte, which the message drops (1 in 256)
        byte[] text;
        do {
            text = encryptToCard("For the card's eyes only".getBytes(), true, null);
        } while (sessionKeySize(text) == 2 + 128);
        // encryptToCard was asked for armor here, so the bytes are ASCII text that fits the
        // message box.
        msg.setText(new String(text));
        screen.findViewById(R.id.go).performClick();
        host.enterPassword(PIN);
        host.waitFor("the plain text", () -> msg.getText().toString().equals("For the card's eyes only"));
    }

    @Test
    public void textSignedAndEncryptedToCardShowsItsSigner() throws Exception {
        importCertificate();
        PGPKeyRingGenerator sender = keyRing("Sender <sender@example.org>");
        // The sender's public key must be known for the app to name the signer found inside the
        // decrypted message.
        host.importKeyRing(sender.generatePublicKeyRing());
        EncryptionActivity screen = openEncryption(tapCard());
        select(screen, DECRYPT_TEXT);
        EditText msg = (EditText) screen.findViewById(R.id.msg);
        msg.setText(new String(encryptToCard("Signed inside".getBytes(), true,
                privateKey(sender.generateSecretKeyRing(), KEY_RING_PASSWORD))));
        screen.findViewById(R.id.go).performClick();
        host.enterPassword(PIN);
        assertEquals("Sender <sender@example.org>", host.verifiedSigner(screen));
        assertEquals("Signed inside", msg.getText().toString());
    }

    @Test
    public void fileEncryptedToCardDecrypts() throws Exception {
        importCertificate();
        EncryptionActivity screen = openEncryption(tapCard());
        select(screen, DECRYPT_FILE);
        // Binary, unarmored output written to a .gpg file and chosen as the input; the decrypted
        // copy goes to dest_filename under Utils.MY_DIR.
        host.chooseFile(screen, R.id.filename, host.write("report.txt.gpg", encryptToCard("The card's report".getBytes(), false, null)));
        ((EditText) screen.findViewById(R.id.dest_filename)).setText("report.txt");
        screen.findViewById(R.id.go).performClick();
        host.enterPassword(PIN);
        File out = new File(Utils.MY_DIR, "report.txt");
        // Both the file and the success toast are awaited: a file that exists but is still being
        // written would make read return partial text.
        host.waitFor("the decrypted file", () -> out.exists() && out.length() > 0
                && screen.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("The card's report", read(out));
    }

    @Test
    public void wrongPinIsAskedAgain() throws Exception {
        importCertificate();
        EncryptionActivity screen = openEncryption(tapCard());
        EditText msg = signText(screen, "Signed after a typo");
        Dialog first = host.enterPassword("654321");
        // The card counts the wrong PIN; the app asks for it again and keeps the card
        host.waitFor("the PIN asked again", () -> ShadowDialog.getLatestDialog() != first);
        // The card counts down from 3 on a wrong PIN, so one typo leaves 2; the correct PIN that
        // follows brings it back to 3.
        assertEquals(2, card.triesLeft());
        // The app must not treat a wrong PIN as a failed card job.
        assertNotEquals(screen.getString(R.string.nfc_operation_failure), ShadowToast.getTextOfLatestToast());
        host.enterPassword(PIN);
        host.waitFor("the signed text", () -> msg.getText().toString().contains("BEGIN PGP SIGNATURE"));
        assertEquals(3, card.triesLeft());
    }

    /** Starts the app, holds the card to the phone and waits until the screen shows the card. */
    private SecretKeysActivity tapCard() {
        // Both the NFC feature and an enabled adapter are set; the screen's NFC handling only runs
        // with them.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.app)).setEnabled(true);
        // The package manager's launch intent starts whichever activity the manifest marks as
        // launcher, which must be SecretKeysActivity for the cast in the generic type to hold.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<SecretKeysActivity> screen = Robolectric.buildActivity(SecretKeysActivity.class, launch).setup();
        host.idle();
        // Android sends the tag to the activity that filters for it, here the one in front
        Intent tapped = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tap());
        // Proves the manifest's intent filter routes this tag to SecretKeysActivity; the test only
        // delivers the intent by hand.
        assertEquals(SecretKeysActivity.class.getName(), host.app.getPackageManager()
                .resolveActivity(tapped, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // As Android does for an activity already in front, the screen is paused before
        // onNewIntent gets the tag and is resumed after it.
        screen.pause().newIntent(tapped).resume();
        host.waitFor("the card's keys on the screen", () -> text(screen.get(), R.id.nfc_signing_key_fingerprint).length() > 0);
        // The screen now has the phone hand it the next tags itself
        assertEquals(screen.get(), shadowOf(NfcAdapter.getDefaultAdapter(host.app)).getEnabledActivity());
        return screen.get();
    }

    /** Opens the card's certificate the way a file manager hands it to the app. */
    private void importCertificate() throws Exception {
        // ACTION_VIEW on a file URI with the application/pgp-keys type matches how a file manager
        // opens a key file.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(host.write("card.asc", certificate.getBytes())),
                "application/pgp-keys");
        // The import counts as done once awaitBroadcast sees this action while the public keys
        // screen is being set up.
        host.awaitBroadcast("com.velralor.keyring.IMPORT_PUBLIC_CERTIFICATE",
                () -> Robolectric.buildActivity(PublicKeysActivity.class, view).setup());
    }

    private EncryptionActivity openEncryption(SecretKeysActivity keys) {
        assertTrue(shadowOf(keys).clickMenuItem(R.id.menu_encrypt));
        // The menu item only records the intent, so it is taken from the shadow and started
        // through the host.
        return host.openEncryption(shadowOf(keys).getNextStartedActivity());
    }

    private void select(EncryptionActivity screen, int action) {
        ((Spinner) screen.findViewById(R.id.action)).setSelection(action);
        // Idling lets the screen handle the new action before the test fills fields that action
        // shows.
        host.idle();
    }

    /** Encrypt text with "sign" and "sign only": the card signs. */
    private EditText signText(EncryptionActivity screen, String text) {
        // Each click flips its box, so both end up checked only if the screen opens with them
        // clear.
        screen.findViewById(R.id.should_sign).performClick();
        screen.findViewById(R.id.sign_only).performClick();
        EditText msg = (EditText) screen.findViewById(R.id.msg);
        msg.setText(text);
        screen.findViewById(R.id.go).performClick();
        return msg;
    }

    private String fingerprint(boolean signing) {
        // Turns the card's raw fingerprint bytes into hex and formats it as the screen shows it,
        // with spaces.
        return Utils.formatFingerprint(Hex.toHexString(card.fingerprint(signing)).toCharArray());
    }

    /** The size of the message's encrypted session key as the message carries it: an MPI, two length bytes and the value. */
    private static int sessionKeySize(byte[] message) throws Exception {
        PGPEncryptedDataList list = (PGPEncryptedDataList) new JcaPGPObjectFactory(PGPUtil.getDecoderStream(
                new ByteArrayInputStream(message))).nextObject();
        // The message has one recipient, so the card's entry is at index 0. For RSA the session
        // key is one MPI, the first element.
        return PGPExpandedUtils.getEncryptedSessionKey((PGPPublicKeyEncryptedData) list.get(0))[0].length;
    }

    /**
     * What a correspondent sends the card's holder: data encrypted to the card's decryption key, and with a
     * signer, signed inside the encryption (a one-pass signature around the literal data).
     */
    private byte[] encryptToCard(byte[] data, boolean armor, PGPPrivateKey signer) throws Exception {
        // getDecoderStream reads the certificate whether armored or binary.
        PGPPublicKeyRing keys = new PGPPublicKeyRing(PGPUtil.getDecoderStream(new ByteArrayInputStream(
                certificate.getBytes())), new JcaKeyFingerprintCalculator());
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(
                PGPEncryptedData.AES_128).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
        // The key that subkey picks from the certificate is the one the card must decrypt with.
        generator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(subkey(keys)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = armor ? new ArmoredOutputStream(bytes) : bytes;
        // The 4096-byte buffer makes the generator write the encrypted packet in partial-length
        // chunks rather than with a length known in advance.
        OutputStream encrypted = generator.open(out, new byte[4096]);
        // "SC" is the Spongy Castle provider name; a signer key that is not RSA would not fit the
        // RSA_GENERAL choice made here.
        PGPSignatureGenerator signature = new PGPSignatureGenerator(
                new JcaPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256).setProvider("SC"));
        if (signer != null) {
            signature.init(PGPSignature.BINARY_DOCUMENT, signer);
            // One-pass header first, literal data next, then the signature, which is the order a
            // reader verifies in a single pass.
            signature.generateOnePassVersion(false).encode(encrypted);
        }
        // The literal packet always carries the name report.txt and the data's exact length,
        // whatever the data is.
        OutputStream literal = new PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.BINARY, "report.txt", data.length, new Date());
        literal.write(data);
        literal.close();
        if (signer != null) {
            // The signature covers exactly the bytes written as literal data.
            signature.update(data);
            signature.generate().encode(encrypted);
        }
        // Closing the encrypted stream writes its integrity packet before the armor stream closes;
        // closing out then ends the armor block.
        encrypted.close();
        out.close();
        return bytes.toByteArray();
    }
}
