/*
 * Checks how help, back and the in-page buttons of SignalDetectionActivity move through the
 * ViewFlipper's pages and return to where they came from. Help is added on top of the current page
 * as a new child, and back walks down until the features page, where back restarts the activity.
 * On the camera page, back asks for confirmation, including after help has covered the camera and
 * the activity has gone through stop and start.
 */
package com.telnoto.puntoevo.signal_detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.telnoto.puntoevo.AppTestBase;
import com.telnoto.puntoevo.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class NavigationTest extends AppTestBase {

	/**
	 * Asserts that the activity consumes back, so every call also checks that the key was handled.
	 */
	private static void back(SignalDetectionActivity activity) {
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void helpAndBackReturnToThePageTheyCameFromAndRestartTheHunt() throws Exception {
		SignalDetectionActivity activity = featuresPage().get();
		ViewFlipper flipper = activity.findViewById(R.id.flipper);
		View features = flipper.getCurrentView();

		activity.findViewById(R.id.btn_help).performClick();
		// Help is added as a third child and shown at index 2.
		assertEquals(3, flipper.getChildCount());
		assertEquals(2, flipper.getDisplayedChild());
		activity.findViewById(R.id.btn_volver).performClick();
		assertEquals(features, flipper.getCurrentView());

		features.findViewById(R.id.btn_mas_informacion).performClick();
		assertNotNull(flipper.getCurrentView().findViewById(R.id.masinfo_image));
		// Help opened over more-information returns to more-information on back, and a second back
		// returns to the features page.
		activity.findViewById(R.id.btn_help).performClick();
		back(activity);
		assertNotNull(flipper.getCurrentView().findViewById(R.id.masinfo_image));
		back(activity);
		assertEquals(features, flipper.getCurrentView());

		// Back on the features page finishes this instance and starts a fresh
		// SignalDetectionActivity.
		back(activity);
		assertTrue(activity.isFinishing());
		assertEquals(SignalDetectionActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backOnTheCameraPageAsksBeforeLeavingAlsoAfterHelp() throws Exception {
		startStandIn(0);
		ActivityController<SignalDetectionActivity> controller = hunt();
		SignalDetectionActivity activity = controller.get();
		back(activity);
		assertEquals("¿Seguro que desea salir?", dialogMessage());
		// Declining the confirmation keeps the activity running.
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		// Help over the camera page: the camera is let go in the background and taken again after.
		activity.findViewById(R.id.btn_help).performClick();
		Camera camera = camera(activity);
		// Stopping the activity releases the camera. After the restart, camera(activity) is
		// fetched again, because the old reference has been released.
		controller.pause().stop();
		assertTrue(shadowOf(camera).isReleased());
		controller.start().resume();
		back(activity);
		assertTrue(shadowOf(camera(activity)).isPreviewing());
		// Resets the dialogs so the next dialogMessage reads the second confirmation rather than
		// the first.
		ShadowAlertDialog.reset();
		back(activity);
		assertEquals("¿Seguro que desea salir?", dialogMessage());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
}
