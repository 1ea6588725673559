/*
 * Runs the camera hunt of SignalDetectionActivity through AppTestBase's hunt, shoot and frame,
 * which feed in a synthetic frame with a chosen round flag and colour. A recognised signal is
 * followed from its reveal, through the features page and the video, to the later appearance of
 * the participation buttons. Negatives and an unreachable classifier must end in the not-found
 * toast, with only the camera page left in the flipper. The strings passed to startStandIn set
 * what the local classifier answers.
 */
package com.telnoto.puntoevo.signal_detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.telnoto.puntoevo.AppTestBase;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.util.ApiHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class HuntTest extends AppTestBase {

	@Test
	public void recognisedSignalIsRevealedThenItsFeaturesAndTheVideo() throws Exception {
		startStandIn(0, "tipo3=9");
		SignalDetectionActivity activity = hunt().get();
		// A round red frame is shot, and the result mask becomes visible with the signal_stop
		// drawable.
		shoot(activity, true, Color.rgb(220, 30, 30));

		MaskedImageView mask = activity.findViewById(R.id.signalResultImageView);
		assertEquals(View.VISIBLE, mask.getVisibility());
		assertEquals(R.drawable.signal_stop, shadowOf(mask.getDrawable()).getCreatedFromResId());

		// Advancing the main looper by 4000 ms moves on to the features page at child 1, where the
		// participate button is still hidden while the video plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		ViewFlipper flipper = activity.findViewById(R.id.flipper);
		assertEquals(1, flipper.getDisplayedChild());
		ImageView titulo = flipper.getCurrentView().findViewById(R.id.btn_titulo);
		assertEquals(R.drawable.titulo_startstop, shadowOf(titulo.getDrawable()).getCreatedFromResId());
		View participar = flipper.getCurrentView().findViewById(R.id.btn_participar);
		assertEquals(View.GONE, participar.getVisibility());
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.surface_camera));
		// The video is the raw resource fiat_movil, addressed through the package, and it has been
		// started.
		assertEquals("android.resource://com.telnoto.puntoevo/" + R.raw.fiat_movil, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// A further 4300 ms reveals the participate and more-information buttons.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4300));
		assertEquals(View.VISIBLE, participar.getVisibility());
		assertEquals(View.VISIBLE, flipper.getCurrentView().findViewById(R.id.btn_mas_informacion).getVisibility());
	}

	@Test
	public void negativeShowsTheNotFoundToastAndTheCameraGoesOn() throws Exception {
		startStandIn(0);
		SignalDetectionActivity activity = hunt().get();
		// The camera key starts a capture, and frame then delivers a single non-round blue frame.
		activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		frame(activity, false, Color.rgb(30, 60, 220));

		assertEquals(activity.getString(R.string.signal_not_found_text), ShadowToast.getTextOfLatestToast());
		View icon = ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildAt(0);
		assertEquals(R.drawable.cancel_icon, shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId());
		// The preview keeps running, and the flipper still holds only the camera page, so no
		// features page was added.
		assertTrue(shadowOf(camera(activity)).isPreviewing());
		assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper)).getChildCount());
	}

	/** The circle and colour tests pick the network, whose Tipo the classifier gets. */
	@Test
	public void shapeAndColourPickTheNetwork() throws Exception {
		startStandIn(0, "tipo0=1", "tipo1=1", "tipo2=1", "tipo3=9");
		SignalDetectionActivity activity = hunt().get();
		// Each row holds the expected name, the round flag and the colour. The four round and
		// colour combinations reach the four networks, and detected[2] holds the name that the
		// classifier returned.
		String[][] shots = { { "stop", "true", "red" }, { "baden", "false", "red" }, { "bicis", "true", "blue" },
				{ "taxi", "false", "blue" } };
		for (String[] shot : shots) {
			int color = shot[2].equals("red") ? Color.rgb(220, 30, 30) : Color.rgb(30, 60, 220);
			// DPAD_CENTER starts each capture in the same way the camera key does.
			activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
			frame(activity, Boolean.parseBoolean(shot[1]), color);
			// mObjectsDetected is private, so it is read by reflection.
			String[] detected = ReflectionHelpers.getField(activity, "mObjectsDetected");
			assertEquals(shot[0], detected[2]);
		}
	}

	@Test
	public void unreachableClassifierShowsTheNotFoundToast() throws Exception {
		startStandIn(0);
		SignalDetectionActivity activity = hunt().get();
		// The classifier URL is changed only after hunt has run, so it is just the classification
		// that fails.
		ApiHelper.NUMENTA_BASE_URL_STRING = "http://127.0.0.1:1/clasificador";
		shoot(activity, true, Color.rgb(220, 30, 30));
		assertEquals(activity.getString(R.string.signal_not_found_text), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper)).getChildCount());
	}
}
