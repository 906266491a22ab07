/*
 * Launches the app through its launcher intent, prints the screen's texts and saves it as a PNG.
 * It then checks the no-identity message and that each menu item starts its own screen. A second
 * test builds a version-5 keyring.db by hand before the app opens it. It then checks that the
 * upgrade leaves one keyserver, the new default.
 */
package com.velralor.keyring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.velralor.keyring.keyserver.KeyserverActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app launched as Android launches it, its screen printed and saved as a picture
 * (target/screenshots/start.png). Run alone with: mvn test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void startShowsNoIdentityAndMenuOpensEachScreen() throws Exception {
        AndroidHost host = new AndroidHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The activity class comes from the launch intent, so the test follows the manifest; the
        // cast fails if the launcher is not SecretKeysActivity.
        SecretKeysActivity activity = (SecretKeysActivity) host.start(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + AndroidHost.texts(root));
        // Native graphics mode makes the draw produce real pixels instead of an empty bitmap.
        saveScreenshot(root, new File("target/screenshots/start.png"));

        TextView msgBox = (TextView) activity.findViewById(R.id.msg_box);
        assertEquals(View.VISIBLE, msgBox.getVisibility());
        assertEquals(activity.getString(R.string.no_identity_msg), msgBox.getText().toString());

        // Paired with screens by index: clicking items[n] must start screens[n].
        int[] items = {R.id.menu_prefs, R.id.menu_keyservers, R.id.menu_encrypt, R.id.menu_public_keys,
                R.id.menu_secret_keys, R.id.menu_info};
        Class<? extends android.app.Activity>[] screens = new Class[] {KeyRingPreferenceActivity.class, KeyserverActivity.class, EncryptionActivity.class,
                PublicKeysActivity.class, SecretKeysActivity.class, InfoActivity.class};
        for (int n = 0; n < items.length; n++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[n]));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[n].getName(), next.getComponent().getClassName());
            // Each started screen must come up without throwing.
            host.start(screens[n], next);
        }
    }

    @Test
    public void startsOnADatabaseOfVersion5HoldingTheOldAndTheNewDefaultKeyserver() throws Exception {
        // keyring.db as version 5 made it (the same tables), with the old default server a user added
        File file = RuntimeEnvironment.getApplication().getDatabasePath("keyring.db");
        // The file is made before AndroidHost, so the app finds an existing database instead of
        // creating one.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        new KeyRingDBHelper(RuntimeEnvironment.getApplication()).onCreate(old);
        ContentValues server = new ContentValues();
        server.put("server", "subkeys.pgp.net");
        old.insert("keyservers", null, server);
        // Version 5 makes the app's helper run its upgrade on the next open.
        old.setVersion(5);
        old.close();

        AndroidHost host = new AndroidHost();
        Spinner servers = (Spinner) host.start(KeyserverActivity.class, null).findViewById(R.id.keyservers);
        host.waitFor("keyserver list", () -> servers.getAdapter().getCount() > 0);
        // One row, not two: the upgrade leaves only the new default, not the one the user added.
        assertEquals(1, servers.getAdapter().getCount());
        Cursor c = (Cursor) servers.getAdapter().getItem(0);
        assertEquals("wwwkeys.pgp.net", c.getString(c.getColumnIndex("server")));
    }

    private static void saveScreenshot(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
