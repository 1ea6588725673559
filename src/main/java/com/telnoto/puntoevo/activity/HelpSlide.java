/*
 * Supplies a help slide view to the host SignalDetectionActivity: getView inflates the help_slide
 * layout using mainAct's layout inflater and returns it for the host to show.
 */
package com.telnoto.puntoevo.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;

public class HelpSlide extends Activity implements View.OnClickListener{

	//Components
	private SignalDetectionActivity mainAct;
	private View view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	}
	
	
	@Override
	public void onClick(View v) {
		
	}

	private void bindControls(){
		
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
		// Needs setMainAct first; each call inflates a new tree with no parent and replaces the
		// stored view.
		LayoutInflater inflater = (LayoutInflater) mainAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(mainAct.getResources().getLayout(R.layout.help_slide), null);
		bindControls();
		return view;
	}
}
