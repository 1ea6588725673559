/*
 * Shows a help screen whose back button slides in from the right and brightens, and which closes
 * when that button is pressed.
 */
package com.telnoto.puntoevo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import com.telnoto.puntoevo.R;

public class AyudaScreen extends Activity implements View.OnClickListener{

	private ImageButton btnVolver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ayuda_layout);
		bindControls();
	}
	
	/*
	 * Enlaza los eventos con los botones.
	 */
	private void bindControls(){
		btnVolver = (ImageButton)findViewById(R.id.btn_volver);
		btnVolver.setOnClickListener(this);
		// The button is partly transparent (170 of 255) while it slides; onAnimationEnd raises it
		// to full 255.
		btnVolver.setAlpha(170);
		
		int deltaX = 50;
		// Both X values are offsets from the button's own position, so it starts deltaX (50)
		// pixels further right than its end point; the two Y values are equal, so it moves only
		// horizontally.
		Animation an = new TranslateAnimation(btnVolver.getLeft()+deltaX, btnVolver.getLeft(), btnVolver.getTop(), btnVolver.getTop());
		an.setDuration(1000);
		an.setRepeatCount(0);
		btnVolver.setAnimation(an);

		Animation.AnimationListener listener = new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation arg0) {	}

			@Override
			public void onAnimationRepeat(Animation arg0) { }

			@Override
			public void onAnimationEnd(Animation arg0) {
				btnVolver.setAlpha(255);
			}
		};

		an.setAnimationListener(listener);
		an.startNow();
	}
	
	@Override
	public void onClick(View v) {
		if(v == btnVolver){
			// Only the back button is registered with this listener, and finishing returns to the
			// screen that opened this one.
			finish();
		}
	}

}
