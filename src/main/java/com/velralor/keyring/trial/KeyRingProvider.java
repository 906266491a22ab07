/*
 * Extends the parent keyring provider in the trial package without adding members.
 */
package com.velralor.keyring.trial;

public class KeyRingProvider extends com.velralor.keyring.KeyRingProvider {
}
