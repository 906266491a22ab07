package com.velralor.keyring;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Before a test's application is set up, lets the loaders that the screens of the test before started
 * finish, so that none reports into the new test: on a device they go with their process. A provider
 * that such a loader made after the last reset holds the old test's database; it is dropped too.
 * Registered in META-INF/services.
 */
public class LoaderDrain implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            ThreadPoolExecutor loaders = (ThreadPoolExecutor) Class.forName("android.support.v4.content.ModernAsyncTask",
                    true, getClass().getClassLoader()).getField("THREAD_POOL_EXECUTOR").get(null);
            long end = System.currentTimeMillis() + 60000;
            while ((loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            ShadowContentResolver.reset();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
