package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Play services check (stubs/): the real library needs the Play services app,
 * which this host does not have. It answers from the phone's installed packages.
 */
public final class GooglePlayServicesUtil {
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
	/** Play services is not installed on the phone. */
	public static final int SERVICE_MISSING = 1;

	private GooglePlayServicesUtil() {
	}

	/** 0 when the Play services package is installed, SERVICE_MISSING otherwise. */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return 0;
		} catch (PackageManager.NameNotFoundException e) {
			return SERVICE_MISSING;
		}
	}

	/** A dialog that tells the user what is wrong; the caller shows it. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage(errorCode == SERVICE_MISSING
						? "This app needs Google Play services, which is not installed on this phone."
						: "Google Play services is not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
