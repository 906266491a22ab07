/*
 * Carries the parts of one key as Android ContentValues rows: one row for the master key, and
 * collections of rows for secondary user IDs, subkeys, and the certifications of and for the key.
 * Each setter stores the reference it is given, and each getter returns that same reference, so
 * callers share the stored objects and can change them.
 */
package com.velralor.keyring;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.Collection;

public class AncillaryData implements Serializable 
{
	private ContentValues masterKey;
	/**
	 * Every field stays null until its setter is called, because nothing here initializes them.
	 */
	private Collection<ContentValues> secondaryUserIds;
    private Collection<ContentValues> subkeys;
    private Collection<ContentValues> certificationsOf;
    private Collection<ContentValues> certificationsFor;
    
	public ContentValues getMasterKey() {
		return masterKey;
	}
	public void setMasterKey(ContentValues masterKey) {
		this.masterKey = masterKey;
	}
	public Collection<ContentValues> getSecondaryUserIds() {
		return secondaryUserIds;
	}
	public void setSecondaryUserIds(Collection<ContentValues> secondaryUserIds) {
		this.secondaryUserIds = secondaryUserIds;
	}
	public Collection<ContentValues> getSubkeys() {
		return subkeys;
	}
	public void setSubkeys(Collection<ContentValues> subkeys) {
		this.subkeys = subkeys;
	}
	public Collection<ContentValues> getCertificationsOf() {
		return certificationsOf;
	}
	public void setCertificationsOf(Collection<ContentValues> certificationsOf) {
		this.certificationsOf = certificationsOf;
	}
	public Collection<ContentValues> getCertificationsFor() {
		return certificationsFor;
	}
	public void setCertificationsFor(Collection<ContentValues> certificationsFor) {
		this.certificationsFor = certificationsFor;
	}
}
