package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in (stubs/): makes marker icons. */
public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	/**
	 * The real factory throws unless the maps library was initialized first; this one never
	 * checks.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
