/*
 * Locates the companion app by one fixed package name: it checks whether the package manager knows
 * the package, reads its version name, or opens its store page.
 */
package com.peldatia.android.bandsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.peldatia.android.bandsdk.BandConstants.ApiMode;

/**
 * Finds the companion app that answers the auth intent.
 */
public class BandPackageUtils {

	private static final String BAND_PACKAGE_NAME = "com.nhn.android.band";

	/**
	 * The mode is not consulted; every mode yields the same package name.
	 */
	public static String getBandPackageName(ApiMode apiMode) {
		return BAND_PACKAGE_NAME;
	}

	public static boolean isBandInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(BAND_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Unlike isBandInstalled, an absent app reaches the caller here as NameNotFoundException.
	 */
	public static String getBandVersionName(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(BAND_PACKAGE_NAME, 0).versionName;
	}

	/**
	 * Opens the store page of the app.
	 */
	public static void installBand(Activity activity) {
		// Android throws ActivityNotFoundException when no installed app handles the market
		// scheme.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BAND_PACKAGE_NAME)));
	}
}
