/*
 * Checks LogoScreen's splash. The start button appears only after the main looper runs past about
 * a second, and clicking it opens LoginScreen and finishes the splash. A failed service check
 * shows the connection dialog, and back asks before leaving. One test uses a bare ServerSocket as
 * the service so that it controls exactly when the reply arrives.
 */
package com.telnoto.puntoevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.telnoto.puntoevo.AppTestBase;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.util.ApiHelper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogoScreenTest extends AppTestBase {

	@Test
	public void empezarAppearsAfterTheSplashAndOpensLogin() throws Exception {
		startStandIn(0);
		LogoScreen logo = Robolectric.buildActivity(LogoScreen.class).setup().get();
		View empezar = logo.findViewById(R.id.btn_empezar);
		// A tap on the logo before the delay has passed starts no activity.
		logo.findViewById(R.id.mainLogoLayout).performClick();
		assertNull(shadowOf(logo).getNextStartedActivity());

		// Advances Robolectric's paused main looper by 1100 ms so that the delayed reveal of
		// btn_empezar runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.VISIBLE, empezar.getVisibility());
		empezar.performClick();
		assertEquals(LoginScreen.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
		assertTrue(logo.isFinishing());
		// With the local service up, no alert dialog has been raised.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serviceDownShowsTheConnectionError() {
		// Nothing answers on port 1, so the check made while the splash starts fails, and the
		// connection message appears.
		ApiHelper.kWSBurnett = "http://127.0.0.1:1/app/acciones_premios.php";
		Robolectric.buildActivity(LogoScreen.class).setup();
		assertEquals("No se pudo conectar con el servidor.", dialogMessage());
	}

	@Test
	public void noConnectionErrorOnceLeftBeforeTheServiceAnswers() throws Exception {
		// A loopback socket on a free port with a backlog of one; the test accepts the app's
		// request but holds back the answer until the user has already left the screen.
		try (ServerSocket service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ApiHelper.kWSBurnett = "http://127.0.0.1:" + service.getLocalPort() + "/app/acciones_premios.php";
			LogoScreen logo = Robolectric.buildActivity(LogoScreen.class).setup().get();
			try (Socket request = service.accept()) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
				logo.findViewById(R.id.btn_empezar).performClick();
				// The user moves on to LoginScreen before the service has replied.
				shadowOf(Looper.getMainLooper()).idle();
				// A reply with no number: no connection, -3.
				request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				// Shutting down the output ends the response, so the app's read of the reply
				// returns.
				request.shutdownOutput();
				// Polls every 20 ms, for up to 30 s, until the app's background work posts
				// something to the main looper; otherwise it fails with timed out.
				for (long end = System.currentTimeMillis() + 30000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(20)) {
					assertTrue("timed out", System.currentTimeMillis() < end);
				}
			}
			// Running that posted work on a screen that is already finishing must not raise the
			// connection error.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(logo.isFinishing());
			assertFalse(dialogShown());
		}
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		startStandIn(0);
		LogoScreen logo = Robolectric.buildActivity(LogoScreen.class).setup().get();
		// onKeyDown returns true, consuming back, and the confirmation opens without finishing the
		// activity.
		assertTrue(logo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("¿Seguro que desea salir?", dialogMessage());
		assertFalse(logo.isFinishing());
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(logo.isFinishing());
	}
}
