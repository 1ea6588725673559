/*
 * Registration form that collects name, surname, email, password and mobile number, requires the
 * legal terms to be accepted in BasesLegales, and submits the data through ApiHelper.registrar on
 * a worker thread. The String result comes back through a main-thread Handler. "OK" finishes with
 * the email and password as result extras for the caller, and any other text is shown as the
 * error. The bases flag links the terms sub-activity to the submit check.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.util.ApiHelper;

public class RegistrarScreen extends Activity implements OnClickListener{

	/**
	 * Request code for BasesLegales. It has the same value as LoginScreen's code, but request
	 * codes are compared only within the activity that started the request.
	 */
	public static int KBasesCode= 10;
	
	private Button btnBases;
	private ImageButton btnHelp;
	private ImageButton btnVolver;
	private ImageButton btnrRegistrar;
	private EditText txtNombre;
	private EditText txtApellidos;
	private EditText txtEmail;
	private EditText txtPassword;
	private EditText txtMovil;
	/**
	 * Set only from the BasesLegales result. It starts false, so submitting before accepting the
	 * terms shows the acceptance alert.
	 */
	boolean bases=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registrar_layout);
		
		bindControls();
		
	}
	
	private void bindControls(){
		
		btnVolver=(ImageButton) findViewById(R.id.btn_volver);
		btnVolver.setOnClickListener(this);
		
			// the back button slides in semi-transparent and becomes opaque when the animation ends
			btnVolver.setAlpha(170);
			// The translation runs along x from getLeft() + 50 to getLeft() with y unchanged, over
			// 1000 ms, once.
			int deltaX = 50;
			Animation an = 
				new TranslateAnimation(btnVolver.getLeft()+deltaX, btnVolver.getLeft(), btnVolver.getTop(), btnVolver.getTop());
			an.setDuration(1000);
		    an.setRepeatCount(0);
		    btnVolver.setAnimation(an);
		    
		    AnimationListener listener = new AnimationListener() {
		        public void onAnimationStart(Animation arg0) {
		        }
		        public void onAnimationRepeat(Animation arg0) {
		        }
		        public void onAnimationEnd(Animation arg0) {
		            btnVolver.setAlpha(255);
		        }   
		    };
		    
		    an.setAnimationListener(listener);
		    
		    an.startNow();
		    
		
        btnHelp=(ImageButton) findViewById(R.id.btn_help);
        btnHelp.setOnClickListener(this);
        
        btnBases=(Button) findViewById(R.id.btn_bases);
        btnBases.setOnClickListener(this);
        
        btnrRegistrar=(ImageButton) findViewById(R.id.btn_registrar);
        btnrRegistrar.setOnClickListener(this);

        txtNombre=(EditText) findViewById(R.id.EditTextNombre);
        txtApellidos=(EditText) findViewById(R.id.EditTextApellidos);
        txtEmail=(EditText) findViewById(R.id.EditTextEmail);
        txtMovil=(EditText) findViewById(R.id.EditTextMovil);
        txtPassword=(EditText) findViewById(R.id.EditTextPassword);
        
        
	}
	
	
	public void onClick(View v) {
		
		if(v==btnrRegistrar){
			String nombre = txtNombre.getText().toString();
			String apellido = txtApellidos.getText().toString();
			String user = txtEmail.getText().toString();
			String password = txtPassword.getText().toString();
			String telefono = txtMovil.getText().toString();
			
			// All five fields must be non-empty. The terms check comes second, so an incomplete
			// form reports missing data even when the terms were not accepted.
			if(nombre!=null&&nombre.length()>0 && 
					apellido!=null && apellido.length()>0  && 
						user!=null && user.length()>0 && 
								password!=null && password.length()>0 && 
									telefono!=null && telefono.length()>0){
				
				if(!bases){
					AlertDialog alert = new AlertDialog.Builder(this)
		        		.setIcon(R.drawable.alert_dialog_icon)
			    		.setTitle("Atención")
			    		.setMessage("Debe aceptar las beses legales.")
			    		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int whichButton) {
			    			}
			    		})
			    		.create();
	        		alert.show();
				}else{
					sendRegistrar();
				}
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
		
		if(v==btnBases){
        	 Intent mainIntent=new Intent(this, BasesLegales.class);
             // Started for a result so that onActivityResult learns whether the terms were
             // accepted.
             startActivityForResult(mainIntent, KBasesCode);
         
        
        }
        
        if(v==btnVolver){
            // Finishes without calling setResult, so the caller receives RESULT_CANCELED.
            finish();
        }
        
        
        if(v==btnHelp){
        	Intent mainIntent=new Intent(this, AyudaScreen.class);
            startActivity(mainIntent);
        } 
		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == KBasesCode){
			if(resultCode == RESULT_OK){
				// tratar resultados
			    String bases_ = data.getStringExtra("bases");
				
				// Acceptance needs a non-empty "bases" extra, and a RESULT_OK without one resets
				// the flag to false. Other result codes leave the flag unchanged.
				if(bases_!=null && bases_.length()>0){
					bases=true;
					
					Log.v("LoginScreen","onActivityResult: user: acepto bases");
				}
					
				else
					bases=false;
			    
			}
			if(resultCode == RESULT_FIRST_USER){
				Log.v("LoginScreen","onActivityResult: resultCode == RESULT_FIRST_USER");
			}
			
			
		}
		
	}

	
	private void sendRegistrar() {
		
		ProgressDialog pDialog = ProgressDialog.show(this, null, "Registrando...");
        // Created on the main thread, so handleMessage cancels the progress dialog and calls
        // reciveRegistrar on the UI thread.
        Handler handler = new Handler() {
	        	@Override
	            public void handleMessage(Message message) {
	            	 if(pDialog!=null)pDialog.cancel();
	            	 String msg = (String)message.obj;
	            	 reciveRegistrar(msg);
	        	}
       };
       
		Thread thread = new Thread() {
	       @Override
	       public void run() {
	    	   
	    	    // The form is read again inside the worker at send time, after onClick has checked
	    	    // it.
	    	    String nombre = txtNombre.getText().toString();
				String apellido = txtApellidos.getText().toString();
				String user = txtEmail.getText().toString();
				String password = txtPassword.getText().toString();
				String telefono = txtMovil.getText().toString();
	    	   
	    	   
	           String result = ApiHelper.registrar( nombre,  apellido,  user,  password,  telefono);
	            
	           Message message = handler.obtainMessage(1, result);
	           handler.sendMessage(message);
	       }
		};
	            
     thread.start();
		
	}

	
	private void reciveRegistrar(String msg) {
		// Exact, case-sensitive match on "OK". The email is returned as "user", and LoginScreen
		// stores it with the password and logs in with them.
		if(msg.equals("OK")){
			
			String user = txtEmail.getText().toString();
			String password = txtPassword.getText().toString();
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("user", user);
			returnIntent.putExtra("password", password);
		    setResult(RESULT_OK, returnIntent);     
		    finish();
			
		}else{
    		// Any other result string is shown unchanged as the dialog message.
    		AlertDialog alert = new AlertDialog.Builder(this)
	    		.setIcon(R.drawable.alert_dialog_icon)
	    		.setTitle("Error")
	    		.setMessage(msg)
	    		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {
	    			}
	    		})
	    		.create();
			alert.show();
		}
		
	}
	
	
}
