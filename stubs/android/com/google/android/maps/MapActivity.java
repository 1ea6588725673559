/*
 * Stand-in for the Google Maps add-on's MapActivity (the add-on can't be had here): a plain
 * Activity that asks its subclasses whether a route is shown.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
