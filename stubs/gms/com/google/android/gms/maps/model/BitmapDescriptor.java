package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in (stubs/): a marker's icon. */
public final class BitmapDescriptor {
	private final Bitmap mBitmap;

	BitmapDescriptor(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	/**
	 * The real class has no such getter; its image stays opaque.
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
