/*
 * Stand-in for the Google Maps add-on's MapController: sets the centre and zoom of its MapView,
 * at once and with no animation.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.postInvalidate();
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = zoomLevel;
		mMapView.postInvalidate();
		return zoomLevel;
	}
}
