/*
 * Shows a map centred on the user and marks the nearest dealer from a bundled XML list, with
 * buttons to call that dealer or open a driving route. It is used through setMainAct and getView,
 * whose first call inflates the layout and runs bindControls, which starts a background thread
 * that reads a last known position or falls back to live GPS updates. Either path ends in
 * updateMapView, which picks the nearest dealer, pans and zooms by distance, and adds a dealer pin
 * and a user marker. The chosen dealer is cached in the concesionario field, which the call, route
 * and tap dialogs read; destroy stops the thread, pending posts and GPS updates.
 */
package com.telnoto.puntoevo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;
import com.telnoto.puntoevo.util.Concesionario;

import java.util.ArrayList;
import java.util.List;

/**
 * ConcesionarioMap
 */
public class ConcesionarioMap extends MapActivity implements View.OnClickListener {

	//Components
	private SignalDetectionActivity mainAct;
	private View view;
	MapView mapView;

	//Buttons
	private ImageButton btnLlamar;
	private ImageButton btnRuta;

	//Location
	LocationListener locationListener;
	LocationManager locationManager;
	/**
	 * User position in degrees, 0 until a fix arrives; written by the location thread or the GPS
	 * listener and read by updateMapView and MapOverlay.
	 */
	private double mLong = 0;
	private double mLat = 0;	

	/**
	 * Created in bindControls, so its posts run on the looper of the thread that called getView,
	 * which lets the location thread hand work back to it.
	 */
	private Handler mHandler;
	private Thread mThread;

	/**
	 * Nearest dealer, null until concesionarioMasCercano first runs; the call and route buttons do
	 * nothing while it is null.
	 */
	Concesionario concesionario = null;
	ProgressDialog pDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.concesionario_map);
		bindControls();
	}

	private Runnable loadLocation = new Runnable() {
		public void run() {
			startLocation();
		}
	};

	/**
	 * Requests GPS fixes with 0 ms and 0 m minimums, so every fix is delivered until the listener
	 * removes itself after the first one.
	 */
	private Runnable listenToGPS = new Runnable() {
		public void run() {
			locationListener = new MyLocationListener();
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0, 0, locationListener);
		}
	};

	private Runnable showLocation = new Runnable() {
		public void run() {
			updateMapView();
		}
	};

	/**
	 * Runs on mThread. The network last known position is preferred, then GPS; the map is updated
	 * on the UI thread.
	 */
	private void startLocation() {
		locationManager = (LocationManager) mainAct.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			// If both last known positions are null, reading the latitude throws, and the catch
			// switches to live GPS updates posted to the handler.
			mLat = location.getLatitude();
			mLong = location.getLongitude();
			Log.v("Location", "getLastKnownLocation()");
			mHandler.post(showLocation);

		} catch (Exception ex) {
			mHandler.post(listenToGPS);
		}
	}

	private void updateMapView(){
		// Converts degrees to the integer microdegrees GeoPoint takes, truncating toward zero:
		// 40.4168 becomes 40416800.
		int lat = (int)(mLat * 1E6);
		int lon = (int)(mLong * 1E6);

		GeoPoint geoPoint = new GeoPoint(lat, lon);
		Log.v("Location", "updateMapView(): latitud:" + lat + ", longitud:" + lon);
		MapController mc = mapView.getController();
		mc.animateTo(geoPoint);

		Concesionario concesionario = concesionarioMasCercano();
		Location myLocation = new Location("gps");
		myLocation.setLatitude(mLat);
		myLocation.setLongitude(mLong);
		Location b = new Location("gps");
		b.setLatitude(concesionario.latitude);
		b.setLongitude(concesionario.longitude);
		double distancia = myLocation.distanceTo(b);
		// Picks the zoom from the distance to the dealer, with each band twice as wide as the
		// last: zoom 14 covers 800 to 1600 m, 13 covers 1600 to 3200 m, and so on down to zoom 1.
		// At 2500 m only zoom 13 matches; under 800 m no zoom is set and the map keeps its current
		// level.
		double factor=800;
		for(int zoom=14; zoom>0; zoom--){
			if(distancia >=factor  && distancia < 2 * factor)
				mc.setZoom(zoom);

			factor *=2;
		}

		List<Overlay> listOver = mapView.getOverlays();
		Drawable drawable = mainAct.getResources().getDrawable(R.drawable.pin);
		ConcesionarioItemizadOverlay itemizedoverlay = new ConcesionarioItemizadOverlay(drawable, mainAct);
		int clat = (int) (concesionario.latitude * 1E6);
		int clon = (int) (concesionario.longitude * 1E6);

		GeoPoint cGeoPoint = new GeoPoint(clat, clon);
		OverlayItem overlayitem = new OverlayItem(cGeoPoint, "", "");
		itemizedoverlay.addOverlay(overlayitem);
		listOver.add(itemizedoverlay);

		// MapOverlay reads mLat/mLong each time it draws, so the user marker follows the stored
		// position.
		MapOverlay mapOverlay = new MapOverlay();
		listOver.add(mapOverlay);
		mapView.invalidate();
	}

	class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location argLocation) {
			Log.v("Location", "onLocationChanged()");
			mLat = argLocation.getLatitude();
			mLong = argLocation.getLongitude();
			// Stops updates after the first fix, so the map is set up from GPS only once.
			locationManager.removeUpdates(locationListener);
			// Called directly because location callbacks arrive on the looper of the thread that
			// requested them, here the handler's thread via listenToGPS.
			updateMapView();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	private ArrayList<Concesionario> cargarDatos(){
		ArrayList<Concesionario> result = null;
		// Parsing is delegated to Concesionario.getResult; on any exception the error is logged
		// and null is returned.
		XmlResourceParser xpp = mainAct.getResources().getXml(R.xml.concesionarios);
		Concesionario con = new Concesionario();
		try {
			result = con.getResult(xpp);
			Log.v("Location", "Concesionarios cargados:" + result.size());
		} catch (Exception e) {
			Log.v("Location", "error Concesionarios cargados:");
		}
		return result;
	}

	/**
	 * Loads the list once and keeps the dealer with the smallest straight-line distance from
	 * mLat/mLong, comparing indexes 1 onward against index 0; the strict < keeps the earlier entry
	 * on ties. The result is cached, so later position changes do not pick again.
	 */
	private Concesionario concesionarioMasCercano(){
		if(concesionario == null){
			ArrayList<Concesionario> result = cargarDatos();
			concesionario = new Concesionario();
			Concesionario concesionarioMasCercano = result.get(0);
			Location myLocation = new Location("gps");
			myLocation.setLatitude(mLat);
			myLocation.setLongitude(mLong);
			Location b = new Location("gps");
			b.setLatitude(concesionarioMasCercano.latitude);
			b.setLongitude(concesionarioMasCercano.longitude);
			double distancia = myLocation.distanceTo(b);
			double distanciaTemp;
			// This local shadows the field inside the loop; the field is assigned only through
			// this.concesionario after the scan.
			Concesionario concesionario;
			Location c;
			for (int i=1; i<result.size(); i++) {
				concesionario = result.get(i);
				c = new Location("gps");
				c.setLatitude(concesionario.latitude);
				c.setLongitude(concesionario.longitude);
				distanciaTemp = myLocation.distanceTo(c);
				if(distanciaTemp < distancia){
					concesionarioMasCercano = concesionario;
					distancia = distanciaTemp;
				}
			}
			Log.v("Location", "distancia" + distancia);
			this.concesionario = concesionarioMasCercano;
		}
		return this.concesionario;
	}

	/*
	 * Enlaza los eventos con los botones.
	 */
	private void bindControls(){
		mapView = (MapView)view.findViewById(R.id.mapView);
		btnLlamar = (ImageButton)view.findViewById(R.id.btn_llamar);
		btnLlamar.setOnClickListener(this);
		btnRuta = (ImageButton)view.findViewById(R.id.btn_ruta);
		btnRuta.setOnClickListener(this);
		mHandler = new Handler();
		mThread = new Thread(null, loadLocation, "loadLocation");
		mThread.start();
	}

	@Override
	public void onClick(View v) {
		if(v == btnLlamar){
			// Needs both a chosen dealer and a phone number; after confirmation, ACTION_CALL
			// places the call directly and leaves this app in the background.
			if(concesionario!=null&&concesionario.telefono!=null){
				AlertDialog alert = new AlertDialog.Builder(mainAct)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle("Alerta")
				.setMessage("Si continuas la aplicación se quedará abierta " +
						"en segundo plano y llamarás al concesionario: "+
						concesionario.telefono)
						.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
								try {
									Intent callIntent = new Intent(Intent.ACTION_CALL);
									callIntent.setData(Uri.parse("tel:"+concesionario.telefono));
									mainAct.startActivity(callIntent);
								} catch (ActivityNotFoundException e) {
									Log.e("call", "Call failed", e);
								}
							}
						})
						.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
							}
						}).create();
				alert.show();
			}
		}
		if(v == btnRuta){
			if(concesionario!=null){
				AlertDialog alert = new AlertDialog.Builder(mainAct)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle("Alerta")
				.setMessage("Si continuas la aplicación se quedará abierta " +
						"en segundo plano para poder calcular la ruta.")
						.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
								// Route link with saddr set to the user's position and daddr to
								// the dealer's, opened by whichever app handles it.
								Uri uri = Uri.parse("http://maps.google.com/maps?&saddr="+mLat+","+mLong+"&daddr="+concesionario.latitude+","+concesionario.longitude);
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri );
								mainAct.startActivity(intent);
							}
						})
						.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int whichButton) {
							}
						}).create();
				alert.show();
			}
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Interrupts the location thread, drops pending posts and removes GPS updates; an exception at
	 * any step is swallowed, and the steps after it are skipped.
	 */
	public void destroy() {
		try{
			if(mThread.isAlive()){
				mThread.interrupt();
			}
			mHandler.removeCallbacksAndMessages(null);

			locationManager.removeUpdates(locationListener);
			locationManager = null;
			locationListener = null;
			mapView.removeAllViews();
		}catch(Exception ex) {}

	}

	/**
	 * Shows the cached dealer's name and address and is reached by tapping its pin.
	 */
	public void showAlert() {
		AlertDialog alert = new AlertDialog.Builder(mainAct)
		.setIcon(R.drawable.pin)
		.setTitle("Concesionario: "+concesionario.nombre)
		.setMessage("Dirección: "+concesionario.direccion)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int whichButton) {
			}
		})
		.create();
		alert.show();
	}

	class MapOverlay extends Overlay {
		@Override
		public boolean draw(Canvas canvas, MapView mapView, 
				boolean shadow, long when) 
		{
			// Draws the user's position on each frame as the pin2 bitmap, with its top-left
			// corner, not its centre, on the projected point.
			super.draw(canvas, mapView, shadow);                   

			int lat = (int)(mLat * 1E6);
			int lon = (int)(mLong * 1E6);
			GeoPoint geoPoint = new GeoPoint(lat, lon);
			Point screenPT = new Point();
			mapView.getProjection().toPixels(geoPoint, screenPT);
			Bitmap bmp = BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.pin2);
			canvas.drawBitmap(bmp, screenPT.x, screenPT.y, null);         
			return true;
		}
	} 

	/**
	 * Holds the dealer pin; addOverlay must call populate so the base class rereads size and
	 * createItem before it draws or handles taps.
	 */
	class ConcesionarioItemizadOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Context mContext;  

		public ConcesionarioItemizadOverlay(Drawable defaultMarker, Context context) {
			// boundCenterBottom sets the marker's bounds so the bottom centre of the drawable sits
			// on the item's point.
			super(boundCenterBottom(defaultMarker));
			mContext=context;      
		}      

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			populate();
		}

		@Override                                                              
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		@Override
		protected boolean onTap(int index) {                        
			// updateMapView adds a single item, the nearest dealer, so the index is not used and
			// the cached dealer is shown.
			showAlert();
			return true;
		}   
	}

	/**
	 * @return the mainAct
	 */
	public SignalDetectionActivity getMainAct() {
		return mainAct;
	}

	/**
	 * @param mainAct the mainAct to set
	 */
	public void setMainAct(SignalDetectionActivity mainAct) {
		this.mainAct = mainAct;
	}

	/**
	 * @return the view
	 */
	public View getView() {
		// Inflates and binds only on the first call, so the location thread starts once per
		// instance; mainAct must be set first.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(mainAct.getResources().getLayout(R.layout.concesionario_map), null);
			bindControls();
		}
		return view;
	}
}
