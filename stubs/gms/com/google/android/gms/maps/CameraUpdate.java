package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in (stubs/): where the map's camera is to go. */
public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
