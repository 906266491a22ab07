package com.velralor.keyring.crypto;

import android.app.Activity;
import android.content.Intent;

/**
 * Common methods associated with crypto Task classes; not every method will
 * apply to every Task.
 */
public abstract class Task implements Runnable {

    /**
     * Set through the package-private setters before the task's thread starts; each stays null if
     * its setter is never called.
     */
    Intent broadcastIntent;
    Class<Activity> target;
    KeyManager keyManager;

    /**
     * Package-private; tasks are instantiated through the TaskFactory.
     * 
     * @param km key manager the task operates on
     */
    Task(KeyManager km) {
        keyManager = km;
    }

    void setOnResultIntent(Intent result) {
        broadcastIntent = result;
    }

    void setTarget(Class<Activity> target) {
        this.target = target;
    }

}
