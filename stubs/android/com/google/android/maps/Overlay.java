/*
 * Stand-in for the Google Maps add-on's Overlay: something drawn over the map that may take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** @return true to be drawn again at once */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** @return true when the overlay took the touch */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
