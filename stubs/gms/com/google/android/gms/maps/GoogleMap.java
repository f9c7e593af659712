package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map (stubs/): nothing is drawn; it keeps its markers, its camera's target
 * and zoom, and the marker-click listener, which a tap on a marker goes to.
 */
public class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private OnMarkerClickListener mMarkerClickListener;
	private LatLng mCameraTarget;
	private float mCameraZoom;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraTarget = update.target;
		mCameraZoom = update.zoom;
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public LatLng getCameraTarget() {
		return mCameraTarget;
	}

	public float getCameraZoom() {
		return mCameraZoom;
	}

	/** What a user's tap on a visible marker does. */
	public boolean tapMarker(Marker marker) {
		return marker.isVisible() && mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
	}
}
