/*
 * Checks that the help button opens AyudaScreen from both the register and the login screens, and
 * that AyudaScreen's back button finishes it. help builds the given activity with setup, taps its
 * btn_help and returns the intent that activity started, without launching it.
 */
package com.telnoto.puntoevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telnoto.puntoevo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AyudaScreenTest {

	private static Intent help(Class<? extends Activity> from) {
		Activity activity = Robolectric.buildActivity(from).setup().get();
		activity.findViewById(R.id.btn_help).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void helpOpensFromLoginAndRegisterAndBackClosesIt() {
		assertEquals(AyudaScreen.class.getName(), help(RegistrarScreen.class).getComponent().getClassName());
		Intent intent = help(LoginScreen.class);
		assertEquals(AyudaScreen.class.getName(), intent.getComponent().getClassName());
		// The intent captured from the login screen is what launches AyudaScreen here.
		AyudaScreen ayuda = Robolectric.buildActivity(AyudaScreen.class, intent).setup().get();
		ayuda.findViewById(R.id.btn_volver).performClick();
		assertTrue(ayuda.isFinishing());
	}
}
