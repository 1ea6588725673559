/*
 * Lets the user point the camera at a sign, takes one preview frame, and classifies it off the UI
 * thread, then walks the user through result, details, dealer map, help and prize pages stacked in
 * a ViewFlipper. JpegPreviewCallback stops the camera and hands the frame bytes to the DetectImage
 * runnable through mImageByteArray. DetectImage shrinks and crops the image, picks a model branch
 * from roundness and red/blue balance, fills mObjectsDetected, and posts OnWebServiceResult back
 * to the UI thread. The estado field records which page is on top; it drives volver and decides
 * whether lifecycle callbacks reach the camera. participar uploads the detection on a worker
 * thread and shows a winner or non-winner page built from the JSON reply.
 */
package com.telnoto.puntoevo.signal_detection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.google.android.maps.MapActivity;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.activity.CaracteristicasOpciones;
import com.telnoto.puntoevo.activity.ConcesionarioMap;
import com.telnoto.puntoevo.activity.HelpSlide;
import com.telnoto.puntoevo.activity.MasInformacion;
import com.telnoto.puntoevo.activity.ResultadoNoPremiado;
import com.telnoto.puntoevo.activity.ResultadoPremiado;
import com.telnoto.puntoevo.util.ApiHelper;
import com.telnoto.puntoevo.util.AppData;
import com.telnoto.puntoevo.util.BurnettWS;
import com.telnoto.puntoevo.util.TwitterApi;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.lantatro.opencv.OpenCV;

/**
 * Extends MapActivity so that the dealer map page can host a map view inside the same flipper as
 * the camera page.
 */
public class SignalDetectionActivity extends MapActivity implements View.OnClickListener, SurfaceHolder.Callback {
	
	/**
	 * Stays hidden on the camera page and is shown by mostrarVolver; onKeyDown uses its visibility
	 * to choose between navigating back and asking to exit.
	 */
	private ImageButton btnVolver;
	
	private ImageButton btnHelp;
	
	/**
	 * Page currently on top; volver reads it to decide how far back to go and what state comes
	 * next.
	 */
	private PantallaEstado estado;
	
	/**
	 * State saved by mostrarAyuda so volver can restore it when help is closed.
	 */
	private PantallaEstado estadoAnterior;
	
	/**
	 * The two dealer states record where the map was opened from: volver returns consecionario to
	 * resultado and concesionario2 to masInformacio.
	 */
	public enum PantallaEstado {
		cazando,
		resultado,
		masInformacio,
		concurso,
		consecionario,
		ayuda,
		concesionario2
	};
	
	/**
	 * Pages are inserted at fixed positions (result at 1, details and prize pages at 2, map at 3,
	 * help after the last child), and showNext moves to the page that follows the current one.
	 */
	private ViewFlipper flipper;
	/**
	 * Built on first use and reused for every later map page; onDestroy destroys it if it exists.
	 */
	private ConcesionarioMap mapViewCtrl;


	/** Clears the keep-screen-on flag */
	public static final int CLEAR_SCREEN_DELAY = 4;
	/**
	 * Message codes read by MainHandler after each message has first been passed to the camera
	 * device; CROP_MSG itself is ignored there.
	 */
	public static final int CROP_MSG = 1;
	public static final int KEEP = 2;
	public static final int RESTART_PREVIEW = 3;
	/** Shows loading spinner */
	public static final int SHOW_LOADING = 5;
	/** Hides loading spinner */
	public static final int HIDE_LOADING = 6;
	/**
	 * Its msg.obj must be an Integer mode for loadMedia; a null obj would fail when it is unboxed.
	 */
	public static final int MEDIA_LOADING = 7;
	public static final int TAKE_PICT = 8;
	public static final int DEFAULT_WIDTH = 300;
	public static final int DEFAULT_HEIGHT = 300;
	public static final int DEFAULT_SOCKET_CAMERA_IMAGE_WIDTH = 320;
	public static final int DEFAULT_SOCKET_CAMERA_IMAGE_HEIGHT = 240;

	// Loading dialog
	private static final int DIALOG_LOADING = 0;

	/**
	 * A single instance, so its isProcessing flag is the one gate for every preview frame.
	 */
	private JpegPreviewCallback mPreviewCallback = new JpegPreviewCallback();
	
	/**
	 * Gets lifecycle and surface callbacks forwarded from this activity; onStart, onResume, onStop
	 * and onPause forward only while camaraEnUso holds.
	 */
	private CameraIF mCameraDevice;
	private SurfaceView mSurfaceView = null;
	
	/**
	 * Created with the activity on the main thread, so runnables posted here from the detection
	 * thread run on the UI thread.
	 */
	private Handler mHandler = new MainHandler();
	
	/**
	 * Written by the preview callback and read by the detection thread; the camera is stopped
	 * before that thread starts, so no newer frame overwrites it.
	 */
	private byte[] mImageByteArray;
	
	/**
	 * Slot 0 holds a category or ApiHelper.kNoCategoryName, while slots 1 and 2 feed the upload
	 * and the result icon; it is cleared before each detection.
	 */
	private String[] mObjectsDetected = null;
	
	/**
	 * Holds the message from the last prize reply so onActivityResult can post it once Twitter
	 * login returns.
	 */
	private String mTwittermsg;
	
	/**
	 * Unboxes mode, so a null Integer throws here.
	 */
	private void loadMedia(Integer mode) {
		changeView(mode);
	}
	
	/**
	 * CROP_MSG is the only mode handled; any other mode does nothing. The obj set on the message
	 * is not read by the HIDE_LOADING branch.
	 */
	private void changeView(int mode) {
		switch(mode) {
		case CROP_MSG:
			Message m = new Message();
			m.what = HIDE_LOADING;
			m.obj = CROP_MSG;
			mHandler.sendMessage(m);
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Writes the orientation field of the resource configuration before the layout is
		// inflated; the window's actual orientation is not requested here.
		this.getResources().getConfiguration().orientation = Configuration.ORIENTATION_PORTRAIT;
		setContentView(R.layout.caza_senal_layout);
		bindControls();

		mSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
		
		// The preview callback is attached right after the camera is built, before onStart or
		// onResume can start a preview.
		mCameraDevice = new Dev1Camera(SignalDetectionActivity.this, mSurfaceView);
		
		mCameraDevice.setPreviewCallback(mPreviewCallback);
		// Must be set in onCreate, because onStart, which follows it, checks camaraEnUso.
		estado = PantallaEstado.cazando;
		// Fixes the surface buffer at 480 by 800 pixels, whatever size the view is laid out at.
		mSurfaceView.getHolder().setFixedSize(480,800);
	}
	
	private void bindControls() 
	{
		ImageButton cameraButton = (ImageButton)findViewById(R.id.btn_cazar_senal);
		cameraButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View v)
			{
				takePicture();
			}
		});
		
		flipper = (ViewFlipper)findViewById(R.id.flipper);
		
		// Sets the default slide for moving forward; volver swaps in the reverse pair before it
		// goes back.
		flipper.setInAnimation(inFromRightAnimation());
		flipper.setOutAnimation(outToLeftAnimation());

		btnVolver = (ImageButton)findViewById(R.id.btn_volver);
		btnVolver.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View v)
			{
				volver();
			}});
		// Hidden at start so that back on the camera page shows the exit dialog instead of
		// navigating.
		btnVolver.setVisibility(View.INVISIBLE);
		
		btnHelp = (ImageButton)findViewById(R.id.btn_help);
		btnHelp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View v)
			{
				mostrarAyuda();
			}});
	}
	
	/**
	 * The camera is only driven while hunting, help over the camera page included; on the other
	 * pages it has already been stopped, so onStart, onResume, onStop and onPause skip it.
	 */
	private boolean camaraEnUso() {
		// Because && binds tighter than ||, help counts only when it was opened from the camera
		// page.
		return estado == PantallaEstado.cazando || estado == PantallaEstado.ayuda && estadoAnterior == PantallaEstado.cazando;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (camaraEnUso()) {
			mCameraDevice.onStart();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("Main", "onResume");
		if (camaraEnUso()) {
			mCameraDevice.onResume();
		}
	}

	@Override
	public void onStop() {
		// The camera is released before the superclass stops; onPause does the same below.
		if (camaraEnUso()) {
			mCameraDevice.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		if (camaraEnUso()) {
			mCameraDevice.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Runs in every state, unlike the other lifecycle calls, so the camera device is torn down
		// even after the camera was stopped for a result.
		mCameraDevice.onDestroy();
		if (mapViewCtrl != null) mapViewCtrl.destroy();
		super.onDestroy();
	}
	
	/**
	 * Empty; every button in this activity is wired with its own listener in bindControls.
	 */
	public void onClick(View v) {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// These keys trigger a capture without being consumed, so execution falls through to the
		// back check and then to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_CAMERA)
				|| (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			takePicture();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.v("ApiHelper", "KEYCODE_BACK");
			// A visible back button means a page other than the camera is on top.
			if (btnVolver.getVisibility() == View.VISIBLE) {
				volver();
			}
			else {
				AlertDialog exitDialog = new AlertDialog.Builder(SignalDetectionActivity.this)
			    .setIcon(R.drawable.alert_dialog_icon)
			    .setTitle("Alerta")
			    .setMessage("¿Seguro que desea salir?")
			    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			            SignalDetectionActivity.this.finish();
			        }
			    })
			    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			            /* User clicked Cancel */
			        }
			    })
			    .create();
				exitDialog.show();

			}
			// Consumes back in both branches so the system never finishes the activity on its own;
			// leaving goes through the dialog's finish.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reached from the on-screen capture button and from the camera and d-pad centre keys.
	 */
	public void takePicture() {
	        mCameraDevice.takePicture();
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d("Main", "surfaceChanged");
		mCameraDevice.surfaceChanged(holder, format, w, h);

	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCameraDevice.surfaceCreated(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
        	mCameraDevice.surfaceDestroyed(holder);

	}
	
	public Context getContext() {
    	return this; 
    }
	
	public Handler getMessageHandler() {
		return mHandler;
	}
	
	private final class JpegPreviewCallback implements Camera.PreviewCallback {
		/**
		 * Set when a frame is accepted and cleared only by OnWebServiceResult on the UI thread;
		 * frames arriving in between are dropped.
		 */
		public boolean isProcessing = false;
		
		public void onPreviewFrame(byte[] jpegData, Camera camera) {
	            Log.d("JpegPreviewCallback", "in JpegPreviewCallback...");
			if ( isProcessing ==  true)
			{
				Log.d("JpegPreviewCallback", "isProcessing..");
				return;
			} else
			{
				// The flag is raised first, then the camera stopped, so no second frame can start
				// a parallel detection or replace the bytes being decoded.
				isProcessing = true;
				mImageByteArray = jpegData;
				mCameraDevice.onStop();
				mObjectsDetected = null;
				Thread t = new Thread(null, DetectImage, "DetectImage_Thread");
				t.start();
				// The non-cancelable spinner stays until OnWebServiceResult dismisses it.
				showDialog(DIALOG_LOADING);
			}
		}
	}
	
	/**
	 * Runs on its own thread and writes only mObjectsDetected; every path, success or exception,
	 * ends by posting OnWebServiceResult.
	 */
	private Runnable DetectImage = new Runnable(){
		  @Override
			public void run() {

		      
					      try 
					      {
					    	  
						    	
								BitmapFactory.Options option = new BitmapFactory.Options();
								// Decodes at a quarter of each side to save memory, e.g. a 1280 by
								// 960 frame becomes 320 by 240.
								option.inSampleSize = 4;
								Bitmap image = BitmapFactory.decodeByteArray(mImageByteArray, 0, mImageByteArray.length, option);

								int imageHeight = image.getHeight();
								int imageWidth = image.getWidth();
								
								Matrix rotacion = new Matrix();
								// Turns a landscape image upright, e.g. 320 by 240 becomes 240 by
								// 320; portrait images keep an identity matrix.
								if(imageHeight < imageWidth)
									rotacion.postRotate(90);
								
								SoftReference<Bitmap> orientationImage = new SoftReference<Bitmap>(Bitmap.createBitmap(image, 0, 0, imageWidth, imageHeight, rotacion, true));
								// Forces a 384 by 512 size, which stretches any image whose aspect
								// ratio is not 3:4.
								SoftReference<Bitmap> sizeImage = new SoftReference<Bitmap>(Bitmap.createScaledBitmap(orientationImage.get(), 384, 512, true));
								// Cuts a 246 by 246 square covering x 72 to 317 and y 85 to 330 of
								// the 384 by 512 image.
								SoftReference<Bitmap> cropImage = new SoftReference<Bitmap>(Bitmap.createBitmap(sizeImage.get(), 72, 85, 246, 246, null, true));
								
								SoftReference<Bitmap> sizeImage128 = new SoftReference<Bitmap>(Bitmap.createScaledBitmap(cropImage.get(), 128, 128, true));
								
								ByteArrayOutputStream outstr = new ByteArrayOutputStream();  
								sizeImage128.get().compress(Bitmap.CompressFormat.JPEG, 60, outstr);  
								
								OpenCV mOpenCV = new OpenCV();
															
								// 128 times 128 gives 16384 packed ARGB ints, read with a row
								// stride equal to the width.
								int[] pixels = new int[sizeImage128.get().getWidth() * sizeImage128.get().getHeight()];
								sizeImage128.get().getPixels(pixels,0, sizeImage128.get().getWidth() , 0, 0, sizeImage128.get().getWidth() , sizeImage128.get().getHeight());
								Boolean hayCirculo = false;
								// The OpenCV circle test picks the round or non-round branch
								// below.
								if (mOpenCV.existCircles(pixels, sizeImage128.get().getWidth(), sizeImage128.get().getHeight()) == false){
									Log.d("opencv","No contiene circulos");
								}
								else {
									Log.d("opencv", "Si contiene circulos");
									hayCirculo = true;
								}
								
								Boolean esRojo = imageIsReddish(sizeImage128.get());
								if(esRojo)
									Log.d("opencv","es roja");
								else
									Log.d("opencv", "es azul");
								
								// Roundness and colour together choose one of four branch names
								// from AppData, e.g. round and red gives numentaRedondaRoja.
								String rama;
								if(hayCirculo) {
									if(esRojo)
										rama = AppData.numentaRedondaRoja;
									else
										rama = AppData.numentaRedondaAzul;
								}
								else {
									if(esRojo)
										rama = AppData.numentaNoRedondaRoja;
									else
										rama = AppData.numentaNoRedondaAzul;
								}
								
								Bitmap bwBitmap = Bitmap.createBitmap(sizeImage128.get().getWidth(), sizeImage128.get().getHeight(), Bitmap.Config.RGB_565);
								Canvas c = new Canvas(bwBitmap);
								Paint paint = new Paint();
								ColorMatrix cm = new ColorMatrix();
						
								// A saturation of 0 turns the colour matrix into a greyscale
								// transform, so drawing through this paint gives a grey copy in
								// RGB_565.
								cm.setSaturation(0);
							
								ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
								paint.setColorFilter(f);
								c.drawBitmap(sizeImage128.get(), 0, 0, paint);
								
								
								SoftReference<Bitmap> mtxImg = new SoftReference<Bitmap>(Bitmap.createBitmap(bwBitmap));
								bwBitmap.recycle();
								
								// The grey 128 by 128 image and the chosen branch go to
								// ApiHelper.infer, whose array becomes the detection result.
								mObjectsDetected = ApiHelper.infer(mtxImg.get(), rama);
								
							
						
							}	//try
					      
					      catch (Exception e) { 
						        e.printStackTrace();
						         
						        // The fallback has only two slots, and slot 0 equals
						        // kNoCategoryName, so OnWebServiceResult shows the not-found toast
						        // and never reads slot 2.
						        mObjectsDetected = new String[2];
						        mObjectsDetected[0] = ApiHelper.kNoCategoryName;
						        mObjectsDetected[1] = "";
						        	
						      }	//catch

				        mHandler.post(OnWebServiceResult);
			   } // run
		};
		
		/**
		 * Runs on the UI thread: it restarts the camera, closes the spinner and frees the frame
		 * gate before it shows the result or the not-found toast.
		 */
		private Runnable OnWebServiceResult = new Runnable(){

			@Override
			public void run() {
				mCameraDevice.onResume();
				// dismissDialog throws IllegalArgumentException if the dialog was never shown;
				// that case is ignored so the steps after it still run.
				try {
					dismissDialog(DIALOG_LOADING);
					removeDialog(DIALOG_LOADING);
				} catch (IllegalArgumentException e) {
				}
        	mPreviewCallback.isProcessing = false;
        	
	        // Expects a non-null array here, either from infer or from the fallback built in
	        // DetectImage.
	        if(!mObjectsDetected[0].equals(ApiHelper.kNoCategoryName) )
	        	mostrarResultado();
	        else
	        {
	        	final Toast toast = Toast.makeText(SignalDetectionActivity.this, R.string.signal_not_found_text, Toast.LENGTH_SHORT);  
	            toast.setGravity(Gravity.CENTER, 0, 0);  
	            // The cast assumes the toast's default view is a LinearLayout; the cancel icon is
	            // added at index 0, above the text.
	            LinearLayout toastView = (LinearLayout) toast.getView();  
	            ImageView imageCodeProject = new ImageView(SignalDetectionActivity.this);  
	            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  
	                    LinearLayout.LayoutParams.WRAP_CONTENT,  
	                    LinearLayout.LayoutParams.WRAP_CONTENT);  
	            params.bottomMargin=10;  
	            params.gravity = Gravity.CENTER;  
	            imageCodeProject.setLayoutParams(params);  
	           imageCodeProject.setImageResource(R.drawable.cancel_icon);  
	            toastView.addView(imageCodeProject, 0);  
	            toast.show(); 
	     	}
			}
		};
	
		/**
		 * The loading dialog cannot be cancelled with back, so it stays up until the code
		 * dismisses it, and the window behind it is blurred.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			switch (id) {
			case DIALOG_LOADING:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage("Cargando...");
				dialog.setCancelable(false);
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
						WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

				return dialog;
			default:
				return super.onCreateDialog(id);

			}
		}
			
		/**
		 * Plays a 4-second mask reveal of the detected icon, then either restores the camera views
		 * or opens the characteristics page with a looping video. The icon's drawable name comes
		 * from slot 2 of mObjectsDetected; getIdentifier returns 0 when no drawable has that name.
		 */
		public void mostrarResultado()
		{
			String iconName = ApiHelper.imageNameForSignal(mObjectsDetected[2]);
			int iconId = getResources().getIdentifier(iconName, "drawable", getPackageName());
			
			final View cameraView = flipper.findViewById(R.id.cazaSenalLayout);
			cameraView.setVisibility(View.INVISIBLE);
			flipper.setVisibility(View.INVISIBLE);
			
			final int REVEAL_TIME = 4000;
			
			MaskedImageView mask = (MaskedImageView)findViewById(R.id.signalResultImageView);
			mask.setImageResource(iconId);
			mask.setVisibility(View.VISIBLE);
			mask.open(REVEAL_TIME);
			
			// The delay equals the reveal time passed to mask.open, so the page change starts as
			// the reveal ends.
			new Handler().postDelayed(new Runnable() {
				   public void run() {
					   // If the state is already resultado when the delay ends, only the flipper
					   // and camera views are made visible again; otherwise the result page is
					   // built.
					   if(estado==PantallaEstado.resultado)
					   {
						   flipper.setVisibility(View.VISIBLE);
						   cameraView.setVisibility(View.VISIBLE);
					   }
					   else
					   {
								estado = PantallaEstado.resultado;
								mostrarVolver();
								// The preview is stopped before the same surface view is used to
								// play the video.
								mCameraDevice.stopPreview();
								
					
								CaracteristicasOpciones ctrl = new CaracteristicasOpciones();
								ctrl.setMainAct(SignalDetectionActivity.this);
								ctrl.setCategoria(mObjectsDetected[0]);
					
								View view = ctrl.getView();
								flipper.setInAnimation(inFromRightAnimation());
								flipper.setOutAnimation(outToLeftAnimation());
								// The characteristics page goes in at index 1, just after the
								// camera page, and showNext slides it in.
								flipper.addView(view, 1);
								flipper.showNext();
								cameraView.setVisibility(View.INVISIBLE);
								flipper.setVisibility(View.VISIBLE);
								
								// The cast needs the surface_camera view in the layout to be a
								// VideoView, or it throws ClassCastException.
								final VideoView v = (VideoView)mSurfaceView;
								v.setVisibility(View.VISIBLE);
								v.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.fiat_movil));
								
								// Loops the video from 3.6 s once it finishes
								v.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mediaPlayer) {
									    v.seekTo(3600);

									    v.start();
									};
								});
								

								v.start();
					   }
				   }
				}, REVEAL_TIME); // Milliseconds
		}
		
		
		public void mostrarMasInfo()
		{
			// The guard stops repeated taps from stacking more than one details page at index 2.
			if(estado!=PantallaEstado.masInformacio)
			{
				estado = PantallaEstado.masInformacio;
				mostrarVolver();
				
				MasInformacion ctrl = new MasInformacion();
				ctrl.setMainAct(this);
				ctrl.setCategoria(mObjectsDetected[0]);
				
				View view = ctrl.getView();
				flipper.setInAnimation(inFromRightAnimation());
				flipper.setOutAnimation(outToLeftAnimation());
				flipper.addView(view, 2);
				flipper.showNext();
			}
		}
		
		/**
		 * Same steps as mostrarMasInfo under the same masInformacio state, so only one of the two
		 * pages can be open at a time.
		 */
		public void mostrarCompartir()
		{
			if(estado!=PantallaEstado.masInformacio)
			{
				estado = PantallaEstado.masInformacio;
				mostrarVolver();
				
				MasInformacion ctrl = new MasInformacion();
				ctrl.setMainAct(this);
				ctrl.setCategoria(mObjectsDetected[0]);
				
				View view = ctrl.getView();
				flipper.setInAnimation(inFromRightAnimation());
				flipper.setOutAnimation(outToLeftAnimation());
				flipper.addView(view, 2);
				flipper.showNext();
			}
		}
		
		public void participar()
		{
			// The spinner is shown before the thread starts and is cancelled by the handler once a
			// reply, or null, arrives.
			final ProgressDialog pDialog = ProgressDialog.show(this, null, "Cargando...");
			
			// This handler is bound to the looper of the calling thread, so reciveParticipar runs
			// there and not on the upload thread.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					if (pDialog != null) pDialog.cancel();
					JSONObject res = (JSONObject) message.obj;
					reciveParticipar(res);
				}
			};
			
			
			Thread thread = new Thread()
			{
				@Override
				public void run() {
					JSONObject jObject = null;
					// A JSONException leaves jObject null, which reciveParticipar turns into the
					// send-error dialog.
					try {
						jObject = BurnettWS.uploadPicture(mObjectsDetected[1], mObjectsDetected[2], ""+AppData.userId);
					} 
					catch (JSONException e) {
						e.printStackTrace();
					}
					
					Message message = handler.obtainMessage(1, jObject);

					handler.sendMessage(message);
				}
			};
			
			
			thread.start();
			
		}
		
		/**
		 * The defaults make a null reply behave like "KO - NOPUT". The keys mensaje, ganador,
		 * html, twitter, facebook and fbimg are read with defaults, so a missing key never throws.
		 * Example: {"mensaje":"OK","ganador":true} skips both error branches and opens the winner
		 * page.
		 */
		private void reciveParticipar(final JSONObject res)
		{	
			String message 			= "KO - NOPUT";
			String facebookMessage 	= "";
			String twitterMessage 	= "";
			String facebookImage	= "";
			String htmlMessage		= "";
			
			boolean winner 			= false;
			
			if (res != null)
			{
				message = res.optString("mensaje", 	"KO - NOPUT");
				winner 	= res.optBoolean("ganador", false);
				htmlMessage = res.optString("html", "");
				twitterMessage = res.optString("twitter", "");
				facebookMessage = res.optString("facebook", "");
				facebookImage = res.optString("fbimg", "");
				
			}
			
			// Two codes share the send-error dialog; "KO" alone means a user problem, and any
			// other message counts as accepted.
			if (message.equals("KO - NOPUT") || message.equals("KO - NOFILE"))
			{
				AlertDialog errorDialog = new AlertDialog.Builder(SignalDetectionActivity.this)
				    .setIcon(R.drawable.alert_dialog_icon)
				    .setTitle("Error")
				    .setMessage("Lo sentimos pero hubo un problema al enviar su participación.")
				    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        }
				    })
				    .create();
				errorDialog.show();
			}
			else if (message.equals("KO"))
			{
				AlertDialog errorDialog = new AlertDialog.Builder(SignalDetectionActivity.this)
				    .setIcon(R.drawable.alert_dialog_icon)
				    .setTitle("Error")
				    .setMessage("Lo sentimos pero hubo un problema con su usuario.")
				    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        }
				    })
				    .create();
				errorDialog.show();
			}
			else
			{
				if (winner)
				{
					// The winner page also gets the html URL. Both prize pages go in at index 2
					// and swap the back button's image, but estado is left as it was, so volver
					// treats the page according to the current state.
					ResultadoPremiado ctrl = new ResultadoPremiado();
					ctrl.setMainAct(this);
					
					View view = ctrl.getView();
					ctrl.setFacebookString(facebookMessage);
					ctrl.setFacebookImage(facebookImage);
					ctrl.setTwitterString(twitterMessage);
					ctrl.setHtmlURL(htmlMessage);
					
					mTwittermsg = twitterMessage;
					
					Log.d("Twitter msg", twitterMessage);
					Log.d("Facebook msg", facebookMessage);

					
					flipper.setInAnimation(inFromRightAnimation());
					flipper.setOutAnimation(outToLeftAnimation());
					flipper.addView(view, 2);
					flipper.showNext();
					
					btnVolver.setImageResource(R.drawable.boton_cazar_otra);
				}
				else if (!winner)
				{	
					ResultadoNoPremiado ctrl = new ResultadoNoPremiado();
					ctrl.setMainAct(this);
					
					View view = ctrl.getView();
					ctrl.setFacebookString(facebookMessage);
					ctrl.setFacebookImage(facebookImage);
					ctrl.setTwitterString(twitterMessage);
					mTwittermsg = twitterMessage;
					
					flipper.setInAnimation(inFromRightAnimation());
					flipper.setOutAnimation(outToLeftAnimation());
					flipper.addView(view, 2);
					flipper.showNext();
					
					btnVolver.setImageResource(R.drawable.boton_cazar_otra);	
				}
			}
		}
		
		
		private void mostrarVolver()
		{
			// Once shown, the back button makes hardware back navigate through volver instead of
			// asking to exit.
			btnVolver.setVisibility(View.VISIBLE);
		}
		
		private void volver ()
		{
			// From the result page, back restarts the activity with its own intent, which rebuilds
			// the camera page and resets every field.
			if(estado == PantallaEstado.resultado)
			{	
				estado = PantallaEstado.cazando;

				//Reinicio la Activity
				Intent intent = this.getIntent();
				this.finish();
				this.startActivity(intent);
			}
			else
			{
				// Keeps the state being closed, because estado is rewritten before the dealer
				// checks that follow the pop.
				PantallaEstado cerrado = estado;
				if(estado==PantallaEstado.masInformacio)
				{
					estado = PantallaEstado.resultado;
				}
				if( estado == PantallaEstado.concurso)
				{
					estado = PantallaEstado.resultado;
				}
				
				if(estado == PantallaEstado.ayuda)
				{
					// Closing help returns to the state saved by mostrarAyuda.
					estado = estadoAnterior;
				}
				
		
				// The reverse animations are set first; the old page is removed only after
				// showPrevious, and the flipper is never emptied below one child.
				if (flipper.getChildCount() > 1)
				{
					flipper.setInAnimation(inFromLeftAnimation());
					flipper.setOutAnimation(outToRightAnimation());
					View cView = flipper.getCurrentView();
					flipper.showPrevious();
					flipper.removeView(cView);
				}
				
				// Dealer states are mapped after the pop, when the map itself was closed: the first map
				// returns to resultado, the second to masInformacio. Back on the camera page, back asks
				// before leaving again.
				if( cerrado == PantallaEstado.consecionario)
				{
					estado = PantallaEstado.resultado;
				}
				if( cerrado == PantallaEstado.concesionario2)
				{
					estado = PantallaEstado.masInformacio;
				}
				if( estado == PantallaEstado.cazando)
				{
					btnVolver.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		/**
		 * Restarting runs onCreate again, which drops every added page and returns estado to
		 * cazando.
		 */
		public void mostrarCamara()
		{
			//Reinicio la Activity
			Intent intent = this.getIntent();
			this.finish();
			this.startActivity(intent);
		}
		
		/**
		 * nestado should be one of the two dealer states; the guard keeps a second map page from
		 * being opened. The map page is inserted at index 3.
		 */
		public void mostrarConsecionario(PantallaEstado nestado)
		{
			if(estado!=PantallaEstado.consecionario && estado != PantallaEstado.concesionario2)
			{
				estado = nestado;
				mostrarVolver();
				
				if( mapViewCtrl  == null)
				{
					mapViewCtrl = new ConcesionarioMap();
					mapViewCtrl.setMainAct(this);
				}
				
				View view = mapViewCtrl.getView();
				flipper.setInAnimation(inFromRightAnimation());
				flipper.setOutAnimation(outToLeftAnimation());
				

				flipper.addView(view, 3);
				flipper.showNext();
			}
		}
		
		/**
		 * Required by MapActivity; the map page shows no route.
		 */
		protected boolean isRouteDisplayed() {
			return false;
		}
		
		/**
		 * Saves the current state before switching to ayuda; the guard means a second tap cannot
		 * overwrite estadoAnterior with ayuda. Inserting at the child count puts help after the
		 * last page, so showNext reaches it.
		 */
		public void mostrarAyuda()
		{
			if(estado!=PantallaEstado.ayuda)
			{
				estadoAnterior = estado;
				estado = PantallaEstado.ayuda;
				mostrarVolver();
				
				HelpSlide ctrl = new HelpSlide();
				ctrl.setMainAct(this);
				
				View view = ctrl.getView();
				int childs = flipper.getChildCount();
				flipper.setInAnimation(inFromRightAnimation());
				flipper.setOutAnimation(outToLeftAnimation());
				flipper.addView(view, childs);
				flipper.showNext();
			}
		}
		
		/**
		 * Only the Twitter login result is handled: on RESULT_OK the token and secret are stored,
		 * and the saved prize message is posted when a secret came back. The cancel and first-user
		 * codes are only logged.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
			if (requestCode==TwitterApi.KTwitterCode) {
				Log.v("Twitter", "onActivityResult: requestCode == KTwitterCode");
				if (resultCode==RESULT_CANCELED) {
					Log.v("Twitter", "onActivityResult: resultCode == RESULT_CANCELED");
				}
				if (resultCode==RESULT_OK) { 
					Log.v("Twitter", "onActivityResult: resultCode == RESULT_OK");
					String user_token = data.getStringExtra("user_token");		
					String user_secret = data.getStringExtra("user_secret");
					Log.v("Twitter", "onActivityResult: user_token and user_secret received");					

					saveAuthInformation(user_token, user_secret);
					if (user_secret!=null) {
						TwitterApi tw = new TwitterApi(this);
						tw.post(this.mTwittermsg);
					}
				}
				if (resultCode==RESULT_FIRST_USER) { 
					Log.v("Twitter", "onActivityResult: resultCode == RESULT_FIRST_USER");
				}
			}
		}
		
		/**
		 * Metodo para guardar los datos de Twitter de 
		 * usuario ya autentificado.
		 * @param token objeto token
		 * @param secret objeto secret
		 */
		public void saveAuthInformation(String token, String secret) 
		{
			//Obtenemos una referencia al fichero de preferencias
			SharedPreferences settings = 
				getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			//Obtenemos un editor de objetos tipo Editor que nos permitir 
			//modificar el contenido de las preferencias
			SharedPreferences.Editor editor = settings.edit();

			// A null value removes the key instead of storing null; commit writes the change
			// before the check below.
			if (token == null) {
				editor.remove("user_token");
				Log.d("Twitter", "Clearing OAuth Token");
			} else {
				editor.putString("user_token", token);
				Log.d("Twitter", "Saving OAuth Token");
			}

			if (secret == null) {
				editor.remove("user_secret");
				Log.d("Twitter", "Clearing OAuth Secret");
			} else {
				editor.putString("user_secret", secret);
				Log.d("Twitter", "Saving OAuth Secret");
			}
			editor.commit();

			//Comprobamos si los datos se han guardado correctamente.
			if (settings.contains("user_token") && 
					settings.contains("user_secret")) {
				Log.d("Twitter", "Saving OAuth Secret: ");
			}
		}
		
		/**
		 * Sums the red byte (bits 16 to 23) and the blue byte (bits 0 to 7) of every pixel and
		 * ignores green; red wins only if its sum is strictly larger, so a tie counts as blue.
		 * Example: one pixel 0xFFC83214 adds 200 to r and 20 to b. For a 128 by 128 image the
		 * largest sum is 16384 times 255, or 4177920, well within int range.
		 */
		protected boolean imageIsReddish(Bitmap mBitmap)
		 {

		  int picw = mBitmap.getWidth();
		  int pich = mBitmap.getHeight();
		  int[] pix = new int[picw * pich];
		  mBitmap.getPixels(pix, 0, picw, 0, 0, picw, pich);

		  int r, b;
		  r = 0;
		  b = 0;
		  for (int y = 0; y < pich; y++)
		   for (int x = 0; x < picw; x++)
		   {
	        int index = y * picw + x;
	        r += ((pix[index] >> 16) & 0xff);
	        b += (pix[index] & 0xff);
		   }
		  pix = null;

		  if (r > b) {
		   return true;
		  }
		  return false;
		  
		 }
		

		/**
		 * Each of the four slides moves a page one full parent width over 500 ms with an
		 * accelerating curve; in-from-right with out-to-left moves forward, and the mirrored pair
		 * is used by volver.
		 */
		private Animation inFromRightAnimation() 
		{
			Animation inFromRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
			);
			inFromRight.setDuration(500);
			inFromRight.setInterpolator(new AccelerateInterpolator());
			return inFromRight;
		}

		private Animation outToLeftAnimation() 
		{
			Animation outtoLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
			);
			outtoLeft.setDuration(500);
			outtoLeft.setInterpolator(new AccelerateInterpolator());
			return outtoLeft;
		}
		
		private Animation inFromLeftAnimation() 
		{
			Animation inFromLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
			);
			inFromLeft.setDuration(500);
			inFromLeft.setInterpolator(new AccelerateInterpolator());
			return inFromLeft;
		}

		private Animation outToRightAnimation() 
		{
			Animation outtoRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
			);
			outtoRight.setDuration(500);
			outtoRight.setInterpolator(new AccelerateInterpolator());
			return outtoRight;
		}
	/**
	 * Each message first goes to the camera device and is then handled here by its what code.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			mCameraDevice.handleMessage(msg);
			switch (msg.what) {
			case CROP_MSG:
				break;
			case KEEP:
				if (msg.obj != null) {
					// Re-posts the runnable carried in obj to this same handler, so it runs after
					// the messages already queued.
					mHandler.post((Runnable) msg.obj);
				}
				break;
			case SHOW_LOADING:
				showDialog(DIALOG_LOADING);
				break;
			case HIDE_LOADING:
				try {
					// The IllegalArgumentException caught below is thrown when the dialog was
					// never shown, which makes a stray hide message harmless.
					dismissDialog(DIALOG_LOADING);
					removeDialog(DIALOG_LOADING);
				} catch (IllegalArgumentException e) {
				}
				break;
				
				
			case MEDIA_LOADING:
								
				loadMedia((Integer) msg.obj);
				
				break;
			case CLEAR_SCREEN_DELAY:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
				
			}
		}
	}


}
