/*
 * Exercises the encryption screen end to end under Robolectric. setUp creates Alice's identity
 * through AndroidHost and recreates Utils.MY_DIR. The interactive tests then call open(), choose
 * an action with select(), fill the text or file fields, and press go(). They then wait for
 * armored output, password prompts, warning dialogs or toasts. The *_AND_RETURN tests instead
 * start the activity with a request intent through launch() and read its answer through result().
 * The helpers share the screen and text fields, so open() or launch() must run before select, go,
 * signers or result.
 */
package com.velralor.keyring;

import static com.velralor.keyring.AndroidHost.read;
import static com.velralor.keyring.AndroidHost.showing;
import static com.velralor.keyring.AndroidHost.subkey;
import static com.velralor.keyring.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.bcpg.ArmoredInputStream;
import org.spongycastle.util.io.Streams;

/**
 * The encryption screen's six actions, as the user runs them, and the six *_AND_RETURN actions other
 * apps send it: the app's own identity (Alice) and a contact (Bob) imported from a file.
 * Run alone with: mvn test -Dtest=EncryptionActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionActivityTest {
    /**
     * Alice's password, entered at every prompt that unlocks her key.
     */
    private static final String PASSWORD = "alice-pw";

    private AndroidHost host;
    /**
     * Alice's master key id as a long, compared with the key id extras of the intents the screen
     * returns.
     */
    private long aliceKey;
    /**
     * The screen under test; both open() and launch() reassign it.
     */
    private EncryptionActivity screen;
    /**
     * The message field, which only open() sets, so tests that use only launch() never touch it.
     */
    private EditText text;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // BigInteger parses the hex key id so that an id with its top bit set still fits.
        // longValue keeps the low 64 bits, where Long.parseLong with radix 16 would throw.
        aliceKey = new BigInteger(host.createIdentity("Alice", "alice@example.com", PASSWORD).getAsString("keyid"), 16).longValue();
        // MY_DIR is fixed when Utils loads, in the external storage of the first test, which Robolectric removes
        Utils.MY_DIR.mkdirs();
    }

    @Test
    public void encryptTextToSelfAndDecryptItAskingAgainAfterAWrongPassword() throws Exception {
        open();
        text.setText("Meet at noon\nby the old mill");
        go();
        host.waitFor("encrypted text", () -> text.getText().toString().startsWith("-----BEGIN PGP MESSAGE-----"));
        String encrypted = text.getText().toString();

        // Switching the action to decrypt must leave the encrypted text in the field, as the next
        // assertion checks.
        select(Utils.ENC_ACTION_DECRYPT_MSG);
        assertEquals(encrypted, text.getText().toString());
        go();
        // The first prompt gets a wrong password and the test expects the screen to ask again; the
        // second prompt gets the right one.
        host.enterPassword("wrong-pw");
        host.enterPassword(PASSWORD);
        awaitToast("Message decrypted successfully for Alice and copied to the clipboard");
        assertEquals("Meet at noon\nby the old mill", text.getText().toString());
    }

    @Test
    public void encryptSignedTextToImportedContact() throws Exception {
        host.importContact("Bob <bob@example.com>");
        open();
        Spinner key = (Spinner) screen.findViewById(R.id.subkey);
        // Remembered so the wait below can tell when the subkey spinner has moved to a key other
        // than Alice's own.
        Object ownKey = key.getSelectedItem();
        ((Spinner) screen.findViewById(R.id.identity)).setSelection(1);
        // Position 1 of the identity spinner is expected to be the imported contact; the wait
        // needs the subkey spinner enabled and showing a different key.
        host.waitFor("Bob's key", () -> key.isEnabled() && !ownKey.equals(key.getSelectedItem()));
        text.setText("For Bob only");
        screen.findViewById(R.id.should_sign).performClick();
        go();
        // The dialog's reason must match this text exactly, and OK lets the signed encryption go
        // on to the password prompt.
        confirmWarning("Warning: key  is not valid");
        host.enterPassword(PASSWORD);
        host.waitFor("encrypted text", () -> text.getText().toString().startsWith("-----BEGIN PGP MESSAGE-----"));

        select(Utils.ENC_ACTION_DECRYPT_MSG);
        go();
        // Alice then tries to decrypt what was encrypted for Bob, and the test expects the
        // not-encrypting-key toast.
        awaitToast(screen.getString(R.string.not_encrypting_key));
    }

    @Test
    public void clearSignedTextVerifiesAndAChangedTextDoesNot() throws Exception {
        open();
        text.setText("I owe Bob 10 coins");
        screen.findViewById(R.id.should_sign).performClick();
        screen.findViewById(R.id.sign_only).performClick();
        go();
        host.enterPassword(PASSWORD);
        host.waitFor("signed text", () -> text.getText().toString().startsWith("-----BEGIN PGP SIGNED MESSAGE-----"));
        String signed = text.getText().toString();
        // The signed text must hold the original line followed by CR LF.
        assertTrue(signed.contains("\nI owe Bob 10 coins\r\n"));

        select(Utils.ENC_ACTION_DECRYPT_MSG);
        // With a signed message in the field and the decrypt action chosen, the Go button is
        // expected to carry the verify label.
        assertEquals(screen.getString(R.string.go_button_verify), ((TextView) screen.findViewById(R.id.go)).getText());
        go();
        awaitToast(screen.getString(R.string.msg_verified_successfully));
        assertEquals("Alice", signers(R.id.verified_sigs_list));

        // Changing the signed text keeps the signature parseable, so Alice is expected in the
        // unverified list rather than the verified one.
        text.setText(signed.replace("10 coins", "99 coins"));
        go();
        host.waitFor("unverified signer", () -> signers(R.id.unverified_sigs_list).equals("Alice"));
        assertEquals("", signers(R.id.verified_sigs_list));

        // a damaged signature block (its armor checksum no longer matches) fails the checks
        int sum = signed.lastIndexOf("\n=") + 2;
        // The index sum points just past the "\n=" that starts the checksum line. Its first
        // character is swapped, 'B' for 'A' and 'A' for anything else, so the text always changes.
        String damaged = signed.substring(0, sum) + (signed.charAt(sum) == 'A' ? 'B' : 'A') + signed.substring(sum + 1);
        text.setText(damaged);
        go();
        awaitToast(screen.getString(R.string.signature_checks_failed));
        // The failed check must leave the damaged text in the field and both signer lists empty or
        // hidden.
        assertEquals(damaged, text.getText().toString());
        assertEquals("", signers(R.id.verified_sigs_list) + signers(R.id.unverified_sigs_list));
    }

    @Test
    public void encryptFileToSelfAndDecryptIt() throws Exception {
        File plain = write("report.txt", "Quarterly figures\n1,2,3\n");
        open();
        select(Utils.ENC_ACTION_ENCRYPT_FILE);
        host.chooseFile(screen, R.id.filename, plain);
        go();
        String done = awaitToast(screen.getString(R.string.file_encryption_successful) + ": ");
        // The toast ends with the path of the encrypted file, taken after the first ": ".
        File encrypted = new File(done.substring(done.indexOf(": ") + 2));
        assertTrue(read(encrypted).startsWith("-----BEGIN PGP MESSAGE-----"));

        select(Utils.ENC_ACTION_DECRYPT_FILE);
        host.chooseFile(screen, R.id.filename, encrypted);
        // Choosing an encrypted file fills in the destination with its name; the test replaces it
        // to get a known output file.
        assertEquals(encrypted.getName(), text(screen, R.id.dest_filename));
        ((EditText) screen.findViewById(R.id.dest_filename)).setText("report-copy.txt");
        go();
        host.enterPassword(PASSWORD);
        File copy = new File(Utils.MY_DIR, "report-copy.txt");
        awaitToast("File " + copy.getAbsolutePath() + " decrypted successfully for Alice");
        assertEquals("Quarterly figures\n1,2,3\n", read(copy));

        // a message whose integrity check fails (its last byte changed) leaves no plaintext behind
        byte[] message = Streams.readAll(new ArmoredInputStream(new FileInputStream(encrypted)));
        // Flips the lowest bit of the last byte of the dearmored binary message, which is then
        // written as a new .gpg file.
        message[message.length - 1] ^= 1;
        File changed = Files.write(new File(Utils.MY_DIR, "report-changed.gpg").toPath(), message).toFile();
        host.chooseFile(screen, R.id.filename, changed);
        ((EditText) screen.findViewById(R.id.dest_filename)).setText("report-changed.txt");
        go();
        awaitToast(screen.getString(R.string.failed_integrity_check));
        // No destination file may be left behind after the integrity failure.
        assertFalse(new File(Utils.MY_DIR, "report-changed.txt").exists());
    }

    @Test
    public void signFileAddSignatureToItsFileVerifyAndAChangedFileFails() throws Exception {
        File contract = write("contract.txt", "Alice sells Bob a bike.\n");
        open();
        select(Utils.ENC_ACTION_SIGN);
        host.chooseFile(screen, R.id.filename, contract);
        go();
        host.enterPassword(PASSWORD);
        awaitToast(screen.getString(R.string.signed_successfully));
        // The signatures file's URI as its field shows it; its path is read to check for the
        // armored signature.
        String sigs = text(screen, R.id.sig_filename);
        assertTrue(read(new File(Uri.parse(sigs).getPath())).startsWith("-----BEGIN PGP SIGNATURE-----"));
        // the signatures file is now chosen: a second signature is added to it
        go();
        awaitToast(screen.getString(R.string.signed_successfully));

        select(Utils.ENC_ACTION_VERIFY);
        host.chooseFile(screen, R.id.filename, contract);
        host.chooseFile(screen, R.id.sig_filename, new File(Uri.parse(sigs).getPath()));
        go();
        awaitToast(screen.getString(R.string.file_verified_successfully));
        // Two signatures by Alice, one from each Go press, are expected in the verified list.
        assertEquals("Alice,Alice", signers(R.id.verified_sigs_list));

        // Rewrites the contract in place while both file fields stay chosen, so the next Go checks
        // the same signatures against the changed data.
        write("contract.txt", "Alice gives Bob a bike.\n");
        go();
        host.waitFor("unverified signers", () -> signers(R.id.unverified_sigs_list).equals("Alice,Alice"));
        assertEquals("", signers(R.id.verified_sigs_list));
    }

    @Test
    public void withoutAUsableEncryptingKeyTextIsSignedOnlyAndNoFileIsEncrypted() throws Exception {
        // Revokes Alice's encrypting subkey and waits for the "revoked" broadcast that the call is
        // handed.
        host.awaitBroadcast("revoked", () -> host.keyManager().revokeSubkey(new Intent("revoked"),
                Utils.getMyIdentity(), Long.toHexString(encryptingKey()), PASSWORD));
        // Built directly rather than through open(), since open() waits for an enabled subkey
        // spinner.
        screen = Robolectric.buildActivity(EncryptionActivity.class).setup().get();
        TextView go = (TextView) screen.findViewById(R.id.go);
        // With no usable encrypting key, the Go label is expected to read as sign, with sign-only
        // ticked.
        host.waitFor("sign only", () -> go.getText().equals(screen.getString(R.string.go_button_sign)));
        assertTrue(((CheckBox) screen.findViewById(R.id.sign_only)).isChecked());

        ((Spinner) screen.findViewById(R.id.action)).setSelection(Utils.ENC_ACTION_ENCRYPT_FILE);
        host.waitFor("no key", () -> go.getText().equals(screen.getString(R.string.go_button_sign)));
        host.chooseFile(screen, R.id.filename, write("plan.txt", "Plan B\n"));
        // Choosing a file to encrypt when there is no key to encrypt to must leave Go disabled.
        assertFalse(go.isEnabled());
    }

    @Test
    public void encryptMsgAndReturnToSelfAndContactThenDecryptMsgAndReturn() throws Exception {
        long bobKey = subkey(host.importContact("Bob <bob@example.com>")).getKeyID();
        // Alice's encrypting subkey and Bob's, so the message is encrypted to both of them.
        long[] keys = {encryptingKey(), bobKey};
        launch(new Intent(Utils.ACTION_ENCRYPT_MSG_AND_RETURN).putExtra(EncryptionActivity.EXTRAS_MSG, "Lunch at one?")
                .putExtra(EncryptionActivity.EXTRAS_ENCRYPTION_KEYIDS, keys)
                .putExtra(EncryptionActivity.EXTRAS_SIGNATURE_KEYID, aliceKey));
        // The warning names Bob's key id in lowercase hex without leading zeros, as
        // Long.toHexString gives it.
        confirmWarning("Warning: key " + Long.toHexString(bobKey) + " is not valid");
        host.enterPassword(PASSWORD);
        Intent encrypted = result();
        assertTrue(encrypted.getStringExtra(EncryptionActivity.EXTRAS_MSG).startsWith("-----BEGIN PGP MESSAGE-----"));
        assertEquals("sha256", encrypted.getStringExtra(EncryptionActivity.EXTRAS_SIGNATURE_ALGORITHM));

        // The encrypted result's extras are passed on whole, so its message extra becomes the
        // input to decrypt.
        launch(new Intent(Utils.ACTION_DECRYPT_MSG_AND_RETURN).putExtras(encrypted));
        Intent decrypted = result();
        // The decrypted message is expected to end with a newline that the original input did not
        // have.
        assertEquals("Lunch at one?\n", decrypted.getStringExtra(EncryptionActivity.EXTRAS_MSG));
        assertSignedByAlice(decrypted, true);
    }

    @Test
    public void encryptFileAndReturnThenDecryptFileAndReturn() throws Exception {
        File plain = write("notes.txt", "Buy milk\n");
        launch(new Intent(Utils.ACTION_ENCRYPT_FILE_AND_RETURN)
                .putExtra(EncryptionActivity.EXTRAS_FILENAME, Uri.fromFile(plain).toString())
                .putExtra(EncryptionActivity.EXTRAS_ENCRYPTION_KEYIDS, new long[] {encryptingKey()}));
        // The returned filename extra is used here as a plain path.
        File encrypted = new File(result().getStringExtra(EncryptionActivity.EXTRAS_FILENAME));
        assertTrue(read(encrypted).startsWith("-----BEGIN PGP MESSAGE-----"));

        launch(new Intent(Utils.ACTION_DECRYPT_FILE_AND_RETURN)
                .putExtra(EncryptionActivity.EXTRAS_FILENAME, Uri.fromFile(encrypted).toString())
                .putExtra(EncryptionActivity.EXTRAS_DEST_FILENAME, "notes-copy.txt"));
        host.enterPassword(PASSWORD);
        File copy = new File(Utils.MY_DIR, "notes-copy.txt");
        // For decryption, the returned filename is expected as a file URI of the copy in MY_DIR.
        assertEquals(Uri.fromFile(copy).toString(), result().getStringExtra(EncryptionActivity.EXTRAS_FILENAME));
        assertEquals("Buy milk\n", read(copy));
    }

    @Test
    public void signAndReturnThenVerifyAndReturnAndChangedDataFails() throws Exception {
        File contract = write("deal.txt", "Bob pays Alice 5 coins.\n");
        launch(new Intent(Utils.ACTION_SIGN_AND_RETURN)
                .putExtra(EncryptionActivity.EXTRAS_FILENAME, Uri.fromFile(contract).toString())
                .putExtra(EncryptionActivity.EXTRAS_SIGNATURE_KEYID, aliceKey));
        host.enterPassword(PASSWORD);
        Intent signed = result();
        String sig = signed.getStringExtra(EncryptionActivity.EXTRAS_SIGNATURE);
        assertTrue(sig.startsWith("-----BEGIN PGP SIGNATURE-----"));
        assertEquals("sha256", signed.getStringExtra(EncryptionActivity.EXTRAS_SIGNATURE_ALGORITHM));

        launch(new Intent(Utils.ACTION_VERIFY_AND_RETURN).putExtra(EncryptionActivity.EXTRAS_SIGNATURE, sig)
                .putExtra(EncryptionActivity.EXTRAS_FILENAME, Uri.fromFile(contract).toString()));
        assertSignedByAlice(result(), true);

        // The data comes as a UTF-8 byte array in the message extra instead of a file. It differs
        // from the signed contract, so the verification must fail.
        launch(new Intent(Utils.ACTION_VERIFY_AND_RETURN).putExtra(EncryptionActivity.EXTRAS_SIGNATURE, sig)
                .putExtra(EncryptionActivity.EXTRAS_MSG, "Bob pays Alice 1 coin.\n".getBytes(StandardCharsets.UTF_8)));
        assertSignedByAlice(result(), false);
    }

    /**
     * Opens the screen through the host, picks up the message field, and waits until the subkey
     * spinner is enabled.
     */
    private void open() {
        screen = host.openEncryption(null);
        text = (EditText) screen.findViewById(R.id.msg);
        host.waitFor("own keys", () -> screen.findViewById(R.id.subkey).isEnabled());
    }

    /** Starts the screen as another app does, with an intent for a result. */
    private void launch(Intent request) {
        screen = Robolectric.buildActivity(EncryptionActivity.class, request).setup().get();
        // idle lets the screen's start-up work run before the test goes on.
        host.idle();
    }

    /** Waits for the screen to finish and returns the result it gives its caller. */
    private Intent result() {
        host.waitFor("result", () -> screen.isFinishing());
        // Any result code other than RESULT_OK fails the test before the intent is read.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    private void assertSignedByAlice(Intent result, boolean verified) {
        // The default is the opposite of the expected value, so a missing success extra always
        // fails the check.
        assertEquals(verified, result.getBooleanExtra(EncryptionActivity.EXTRAS_SIGNATURE_SUCCESS, !verified));
        assertEquals("Alice", result.getStringExtra(EncryptionActivity.EXTRAS_SIGNATURE_IDENTITY));
        // With 0 as the default, a missing key id extra fails the check unless aliceKey is itself
        // 0.
        assertEquals(aliceKey, result.getLongExtra(EncryptionActivity.EXTRAS_SIGNATURE_KEYID, 0));
    }

    /** The id of Alice's subkey that encrypts, as another app knows it. */
    private long encryptingKey() {
        // The master id is passed in hex, the form the host takes to find the subkey.
        return host.encryptingSubkeyId(Long.toHexString(aliceKey));
    }

    private void select(int action) {
        ((Spinner) screen.findViewById(R.id.action)).setSelection(action);
        // Only encrypt-file and sign wait for the subkey spinner to be enabled; every other action
        // goes on at once.
        boolean ownKey = action == Utils.ENC_ACTION_ENCRYPT_FILE || action == Utils.ENC_ACTION_SIGN;
        host.waitFor("action " + action, () -> !ownKey || screen.findViewById(R.id.subkey).isEnabled());
    }

    private void go() {
        View go = screen.findViewById(R.id.go);
        assertTrue("Go is enabled", go.isEnabled());
        // Clears earlier toasts so that awaitToast can only match a toast raised after this press.
        ShadowToast.reset();
        go.performClick();
        host.idle();
    }

    private void confirmWarning(String reason) {
        host.waitFor("warning dialog", () -> showing(R.id.reason) != null);
        Dialog dialog = showing(R.id.reason);
        // The reason is read from the dialog window's own views, since the dialog is not part of
        // the screen's layout.
        assertEquals(reason, text(dialog.getWindow().getDecorView(), R.id.reason));
        dialog.findViewById(R.id.ok_button).performClick();
        host.idle();
    }

    /** Waits for a toast that begins with the given text and returns it. */
    private String awaitToast(String start) {
        // The first call guards against there being no toast yet, before the prefix is tested.
        host.waitFor("toast " + start, () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(start));
        return ShadowToast.getTextOfLatestToast();
    }

    /** The signer names shown in a signatures list, comma-separated. */
    private String signers(int listId) {
        LinearLayout list = (LinearLayout) screen.findViewById(listId);
        StringBuilder names = new StringBuilder();
        // The visibility test sits in the loop condition, so a hidden list yields "" whatever
        // children it still holds.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            names.append(i > 0 ? "," : "").append(text(list.getChildAt(i), R.id.text));
        }
        return names.toString();
    }

    private static File write(String name, String content) throws Exception {
        // Files go in Utils.MY_DIR, where the file outputs are also expected; Files.write replaces
        // any file already there.
        File file = new File(Utils.MY_DIR, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
