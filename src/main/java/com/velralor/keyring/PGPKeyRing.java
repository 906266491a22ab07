/*
 * Runs once per process start. It calls PRNGFixes.apply(), deletes external cache files older than
 * one hour, and records whether the package in PACKAGE_SQUEAKY_MAIL is installed below
 * MIN_SQUEAKY_VERSION, which isSqueakyUpgradeRequired reports.
 */
package com.velralor.keyring;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velralor.keyring.crypto.PRNGFixes;

import java.io.File;

public class PGPKeyRing extends Application
{
	private static final String PACKAGE_SQUEAKY_MAIL="com.velralor.squeaky";
	private static final int MIN_SQUEAKY_VERSION=19030;
	private boolean squeakyUpgradeRequired;

	@Override
	public void onCreate()
	{
		Utils.v(PGPKeyRing.class.getName(), "onCreate()");
		super.onCreate();

		try {
			PRNGFixes.apply();
		} catch (Throwable e) {
			Utils.e(PGPKeyRing.class.getName(), "Unable to apply PRNG fixes" + e);
		}

		//clean out the external temp files if they're older than 1 hour
		File cacheDir = this.getExternalCacheDir();
		if(cacheDir != null)
		{
			for(File f : cacheDir.listFiles())
			{
				// 60 * 60 * 1000 is 3,600,000 ms, so a file last changed 61 minutes ago is deleted
				// and one changed 59 minutes ago stays.
				if((System.currentTimeMillis() - f.lastModified()) > (60 * 60 * 1000))
				{
					f.delete();
				}
			}
		}

		PackageManager packageManager = this.getPackageManager();
		PackageInfo pi;
		try
		{
			// If the package is absent, getPackageInfo throws NameNotFoundException, which is
			// logged and leaves the flag false.
			pi = packageManager.getPackageInfo(PACKAGE_SQUEAKY_MAIL,0);
			if(pi.versionCode < MIN_SQUEAKY_VERSION)
			{
				Utils.w(PGPKeyRing.class.getName(), "Squeaky Mail is installed but must be upgraded. Current version: " + pi.versionCode);
				this.squeakyUpgradeRequired = true;
			}
			else
			{
				this.squeakyUpgradeRequired = false;
			}
		}
		catch (Exception e)
		{
			Utils.i(PGPKeyRing.class.getName(), e.getMessage());
		}
	}

	public boolean isSqueakyUpgradeRequired()
	{
		return this.squeakyUpgradeRequired;
	}
}
