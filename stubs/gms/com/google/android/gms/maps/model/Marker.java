package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** Stand-in (stubs/): a marker on the map with its position, icon and visibility. */
public final class Marker {
	private final GoogleMap mMap;
	private final LatLng mPosition;
	private BitmapDescriptor mIcon;
	private boolean mVisible = true;

	/**
	 * The real Marker has no public constructor; markers come from GoogleMap.addMarker.
	 */
	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.position;
		mIcon = options.icon;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	/**
	 * The real Marker offers no icon getter.
	 */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void remove() {
		mMap.getMarkers().remove(this);
	}
}
