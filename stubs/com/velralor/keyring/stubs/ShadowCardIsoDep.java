package com.velralor.keyring.stubs;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * The hook between the app and the stand-in card under Robolectric: IsoDep.transceive goes to the
 * OpenPgpCard held to the phone (connect, close and timeouts stay Robolectric's). Enable it with
 * {@code @Config(shadows = ShadowCardIsoDep.class)}.
 */
@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep
{
    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException
    {
        return OpenPgpCard.transceive(data);
    }
}
