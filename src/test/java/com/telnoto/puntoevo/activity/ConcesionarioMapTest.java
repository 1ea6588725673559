/*
 * Checks the dealers map reached from the hunting screen's features page, and the reading of the
 * dealers' XML resource. Each map test reaches the features page through AppTestBase, opens the
 * map from Más información and the dealer button, and sets the user's position through
 * Robolectric's location manager. That position is either a last known network location or a
 * simulated GPS location sent once a listener is registered. The tests check the map's centre and
 * zoom, tap the nearest dealer's pin for its address, follow the call and route dialogs to their
 * intents, and check that destroying the screen removes every location listener.
 */
package com.telnoto.puntoevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.telnoto.puntoevo.AppTestBase;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;
import com.telnoto.puntoevo.util.Concesionario;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class ConcesionarioMapTest extends AppTestBase {

	private static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/** Opens the map from Más información; its MapView. */
	private static MapView openMap(SignalDetectionActivity activity) {
		ViewFlipper flipper = activity.findViewById(R.id.flipper);
		flipper.getCurrentView().findViewById(R.id.btn_mas_informacion).performClick();
		flipper.getCurrentView().findViewById(R.id.btn_mas_info_consecionario).performClick();
		return flipper.getCurrentView().findViewById(R.id.mapView);
	}

	/**
	 * Turns the point into screen pixels with the map's current projection, so it must run after
	 * the map is centred and zoomed. A down event and an up event land 10 pixels above that pixel.
	 */
	private static void tap(MapView map, GeoPoint point) {
		Point pin = map.getProjection().toPixels(point, null);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			long now = SystemClock.uptimeMillis();
			map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pin.x, pin.y - 10, 0));
		}
	}

	@Test
	public void lastKnownPositionPinsTheNearestDealer() throws Exception {
		locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(40.4168, -3.7038));
		SignalDetectionActivity activity = featuresPage().get();
		MapView map = openMap(activity);
		// Runs the main looper until the map holds at least two overlays, and only then reads its
		// centre.
		waitFor(() -> map.getOverlays().size() >= 2);
		// The centre is the user's position in micro-degrees: 40.4168 × 1e6 = 40416800, and
		// -3.7038 gives -3703800.
		assertEquals(40416800, map.getMapCenter().getLatitudeE6());
		assertEquals(-3703800, map.getMapCenter().getLongitudeE6());
		assertEquals(12, map.getZoomLevel()); // 3.3 km away: the band of 3200 to 6400 m

		tap(map, new GeoPoint(40445000, -3690000));
		assertEquals("Dirección: Paseo de la Castellana 120, Madrid", dialogMessage());

		// The reset drops the address dialog, so dialogMessage waits for the confirmation that
		// btn_llamar opens rather than returning the old dialog.
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.btn_llamar).performClick();
		dialogMessage();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:910000001", call.getDataString());

		ShadowAlertDialog.reset();
		activity.findViewById(R.id.btn_ruta).performClick();
		dialogMessage();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://maps.google.com/maps?&saddr=40.4168,-3.7038&daddr=40.445,-3.69",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void firstGpsFixPinsItsNearestDealer() throws Exception {
		MapView map = openMap(featuresPage().get());
		// A simulated location reaches the app only after it has registered a listener, so the
		// test waits for one first.
		waitFor(() -> !locationManager().getLocationUpdateListeners().isEmpty());
		locationManager().simulateLocation(at(41.3870, 2.1700));
		waitFor(() -> map.getOverlays().size() >= 2);
		assertEquals(41387000, map.getMapCenter().getLatitudeE6());
		tap(map, new GeoPoint(41395000, 2150000));
		assertEquals("Dirección: Avinguda Diagonal 500, Barcelona", dialogMessage());
	}

	@Test
	public void destroyingTheHuntingScreenStopsTheLocationUpdates() throws Exception {
		ActivityController<SignalDetectionActivity> controller = featuresPage();
		openMap(controller.get());
		waitFor(() -> !locationManager().getLocationUpdateListeners().isEmpty());
		controller.pause().stop().destroy();
		// Running the lifecycle down to destroy must leave no location listener registered.
		assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void theDealersFileIsRead() throws Exception {
		// Reads the packaged resource itself, so the count and the last entry's fields tie the
		// test to the file's current contents.
		ArrayList<Concesionario> dealers = new Concesionario().getResult(
				RuntimeEnvironment.getApplication().getResources().getXml(R.xml.concesionarios));
		assertEquals(5, dealers.size());
		Concesionario last = dealers.get(4);
		assertEquals("Nervión Auto", last.nombre);
		assertEquals("Gran Vía 50, Bilbao", last.direccion);
		assertEquals("940000005", last.telefono);
		// The coordinates come from parseDouble as doubles, so they are compared with a small
		// tolerance.
		assertEquals(43.263, last.latitude, 1e-9);
		assertEquals(-2.935, last.longitude, 1e-9);
	}
}
