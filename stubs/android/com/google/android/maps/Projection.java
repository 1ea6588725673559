/*
 * Stand-in for the Google Maps add-on's Projection: Web Mercator, 256 pixels a tile, the map's
 * centre in the middle of the view.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		double[] p = world(in);
		double[] c = world(mMapView.mCenter);
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(p[0] - c[0] + mMapView.getWidth() / 2.0);
		out.y = (int) Math.round(p[1] - c[1] + mMapView.getHeight() / 2.0);
		return out;
	}

	private double[] world(GeoPoint point) {
		double size = 256 * Math.pow(2, mMapView.mZoom);
		double lat = Math.toRadians(point.getLatitudeE6() / 1E6);
		double x = (point.getLongitudeE6() / 1E6 + 180) / 360 * size;
		double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
		return new double[] { x, y };
	}
}
