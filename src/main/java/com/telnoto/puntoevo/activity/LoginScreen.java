/*
 * Login screen that collects a user name and password, optionally remembers them through
 * PreferencesHelper, and checks them against the server with BurnettWS.sendLogin on a worker
 * thread. A Handler created on the main thread carries the integer result back to reciveLogin.
 * reciveLogin turns the codes -1, -2 and -3 into error dialogs and treats any other value as the
 * user id before opening SignalDetectionActivity. Registration runs in RegistrarScreen as a
 * sub-activity, and a successful result fills the fields, turns remember-me on and logs in
 * automatically.
 */
package com.telnoto.puntoevo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;

import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;
import com.telnoto.puntoevo.util.AppData;
import com.telnoto.puntoevo.util.BurnettWS;
import com.telnoto.puntoevo.util.PreferencesHelper;

public class LoginScreen extends Activity implements OnClickListener{

	/**
	 * Request code passed to startActivityForResult for RegistrarScreen and matched again in
	 * onActivityResult.
	 */
	public static int KReristrarCode= 10;
	
	private ImageButton btnHelp;
	private ImageButton btnRecordar;
	private ImageButton btnrEnviar;
	private ImageButton btnrRegistrate;
	private EditText txtUser;
	private EditText txtPass;
	
	/**
	 * Remember-me state shared by the toggle button, the stored preference and the submit branch
	 * that decides whether credentials are stored or cleared.
	 */
	boolean recordarme=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		
		bindControls();
		
						
		// Stored credentials are read every time, but they are put into the fields only when the
		// stored remember-me flag is true.
		String login = PreferencesHelper.getLogin(this);
		String pass = PreferencesHelper.getPassword(this);
		
		recordarme = PreferencesHelper.getRecordarme(this);
		if(recordarme){
			txtUser.setText(login);
			txtPass.setText(pass);
		}
		
		//nuevo valor por defecto: recordar usuarios
		if(!PreferencesHelper.hasRecordarme(this))
			recordarme=true;
		
		// If no remember-me preference has been saved yet, the flag was just set to true, so a
		// first launch shows the toggle on with empty fields.
		updateCheckBox(recordarme);
		
	}
	
	private void bindControls(){
		
		btnHelp=(ImageButton) findViewById(R.id.btn_help);
		btnHelp.setOnClickListener(this);
		
		btnRecordar=(ImageButton) findViewById(R.id.btn_recordarme);
		btnRecordar.setOnClickListener(this);
		
		btnrEnviar=(ImageButton) findViewById(R.id.btn_enviar);
		btnrEnviar.setOnClickListener(this);
        
		btnrRegistrate=(ImageButton) findViewById(R.id.btn_registrate);
		btnrRegistrate.setOnClickListener(this);
        
		txtUser=(EditText) findViewById(R.id.EditTextUser);
		txtPass=(EditText) findViewById(R.id.EditTextPass);
		
	}
	
	
	/**
	 * Each button is tested in its own if, and since v is a single view, at most one branch runs
	 * per click.
	 */
	public void onClick(View v) {
		if(v==btnrRegistrate){
        	 Intent mainIntent=new Intent(this, RegistrarScreen.class);
             startActivityForResult(mainIntent, KReristrarCode);
         
        
        }
        
        
        
		if(v==btnRecordar){
			recordarme=!recordarme;
			updateCheckBox(recordarme);
		}
		
        if(v==btnrEnviar){
        	
        	String login = txtUser.getText().toString();
        	String pass = txtPass.getText().toString();
        	
        	// Both fields must contain at least one character before anything is saved or sent.
        	if(login!=null && login.length()>0 && pass!=null && pass.length()>0){
        		// Preferences are written before the request, so the choice persists even when the
        		// login then fails. With remember-me off, the stored login and password are
        		// overwritten with null.
        		if(recordarme){
        			PreferencesHelper.setLogin(this, login);
        			PreferencesHelper.setPassword(this, pass);
        			PreferencesHelper.setRecordarme(this, recordarme);
        		}else{
        			PreferencesHelper.setLogin(this, null);
        			PreferencesHelper.setPassword(this, null);
        			PreferencesHelper.setRecordarme(this, recordarme);
        		}
        		
        		sendlogin();
        		
        	}else{
        		AlertDialog alert = new AlertDialog.Builder(this)
	        		.setIcon(R.drawable.alert_dialog_icon)
		    		.setTitle("Atención")
		    		.setMessage("Introduzca todos los datos")
		    		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    			}
		    		})
		    		.create();
        		alert.show();
        	}
        	
        
        
        }
        
        if(v==btnHelp){
        	Intent mainIntent=new Intent(this, AyudaScreen.class);
            startActivity(mainIntent);
        } 
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == KReristrarCode){
			
			Log.v("LoginScreen","onActivityResult: requestCode == KReristrarCode");
			
			if(resultCode == RESULT_CANCELED){
				Log.v("LoginScreen","onActivityResult: resultCode == RESULT_CANCELED");
			}
			if(resultCode == RESULT_OK){
				Log.v("LoginScreen","onActivityResult: resultCode == RESULT_OK");
				// These extras are the ones RegistrarScreen puts into its result intent after a
				// successful registration.
				String user = data.getStringExtra("user");
				String password = data.getStringExtra("password");
				PreferencesHelper.setLogin(this, user);
				PreferencesHelper.setPassword(this, password);
				// A new account always turns remember-me on and saves it. sendlogin then reads the
				// text fields that were just filled in.
				recordarme=true;
				PreferencesHelper.setRecordarme(this, recordarme);
				updateCheckBox(recordarme);
				txtUser.setText(user);
				txtPass.setText(password);
				
				sendlogin();
				
				Log.v("LoginScreen","onActivityResult: user: "+user);
			}
			if(resultCode == RESULT_FIRST_USER){
				Log.v("LoginScreen","onActivityResult: resultCode == RESULT_FIRST_USER");
			}
			
			
		}
		
	}

	
	private void sendlogin() {
		
		ProgressDialog pDialog = ProgressDialog.show(this, null, "Cargando...");
        // Constructed on the main thread, so handleMessage and reciveLogin run on the UI thread,
        // where cancelling the dialog and starting activities are allowed.
        Handler handler = new Handler() {
	        	@Override
	            public void handleMessage(Message message) {
	            	 if(pDialog!=null)pDialog.cancel();
	            	 Integer msg = (Integer)message.obj;
	            	 reciveLogin(msg);
	        	}
       };
       
		Thread thread = new Thread() {
	       @Override
	       public void run() {
	    	   
	    	   String user = txtUser.getText().toString();
			   String pass = txtPass.getText().toString();
	           Integer loginOk = BurnettWS.sendLogin( user, pass);
	            
	           // The boxed Integer travels in message.obj with what set to 1, and handleMessage
	           // reads only obj.
	           Message message = handler.obtainMessage(1, loginOk);
	           handler.sendMessage(message);
	       }
		};
	            
     thread.start();
		
	}

	
	
	
	
	/**
	 * Codes are checked in the order -1, -2, -3. Any other value, for example 42, becomes
	 * AppData.userId = 42, and the app moves on.
	 */
	private void reciveLogin(Integer loginOk) {
		if(loginOk == -1){
    		AlertDialog alert = new AlertDialog.Builder(this)
	    		.setIcon(R.drawable.alert_dialog_icon)
	    		.setTitle("Error")
	    		.setMessage("Usuario o Contraseña Incorrectos")
	    		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			}
	    		})
	    		.create();
			alert.show();
		}else
		if(loginOk == -2){
    		AlertDialog alert = new AlertDialog.Builder(this)
	    		.setIcon(R.drawable.alert_dialog_icon)
	    		.setTitle("Error")
	    		.setMessage("La dirección de correo no es válida")
	    		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			}
	    		})
	    		.create();
			alert.show();
		}else
		if(loginOk == -3){
    		AlertDialog alert = new AlertDialog.Builder(this)
	    		.setIcon(R.drawable.alert_dialog_icon)
	    		.setTitle("Error")
	    		.setMessage("No se pudo conectar con el servidor.")
	    		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			}
	    		})
	    		.create();
			alert.show();
		}else{
			AppData.userId = loginOk;
			Intent mainIntent = new Intent(this, SignalDetectionActivity.class);
			startActivity(mainIntent);
			// Finishing removes the login screen from the back stack, so Back on the next screen
			// does not return here.
			finish();
		}
		
	}
	
	
	
	/**
	 * Assigns the field first, so callers passing either the field or a new value leave the state
	 * and the picture consistent.
	 */
	private void updateCheckBox(boolean recordarme) {
		this.recordarme = recordarme;
		if(!this.recordarme)
			btnRecordar.setBackgroundResource(R.drawable.login_recuerda);
		else
			btnRecordar.setBackgroundResource(R.drawable.login_recuerda_on);
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean r = false;
    	
    	
    	// Returning true consumes Back, so the activity closes only if the user confirms with
    	// Aceptar. Every other key gets the default handling.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		
    		Log.v("ApiHelper","KEYCODE_BACK");
    		
    		AlertDialog alert = new AlertDialog.Builder(this)
        		.setIcon(R.drawable.alert_dialog_icon)
        		.setTitle("Alerta")
        		.setMessage("¿Seguro que desea salir?")
        		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				LoginScreen.this.finish();
        			}
        		})
        		.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        			}
        		})
        		.create();
    		
    		alert.show();
    		
    		
    		r = true;
    		
    	}else
    	{
    		r = super.onKeyDown(keyCode, event);
    	}
    	
    	return r;
    }
	
	
}
