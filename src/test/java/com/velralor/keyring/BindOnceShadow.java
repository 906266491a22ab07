package com.velralor.keyring;

import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for Android's service binding rule that a connection already bound to a service is not
 * connected again: on a device bindService with such a connection calls no onServiceConnected
 * (LoadedApk.ServiceDispatcher ignores the same binder); Robolectric calls it at every bindService.
 * EncryptionActivity binds KeyManager at every reload of its key list, and onServiceConnected resets
 * the screen. Registered for every test in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl")
public class BindOnceShadow extends ShadowContextImpl {
    private final Set<List<Object>> bound = new HashSet<List<Object>>();

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        if (!bound.add(Arrays.asList(conn, service.getComponent()))) {
            return true;
        }
        return super.bindService(service, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        bound.removeIf(b -> b.get(0) == conn);
        super.unbindService(conn);
    }
}
