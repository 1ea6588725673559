package com.telnoto.puntoevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.android.Facebook;
import com.telnoto.puntoevo.activity.LoginScreen;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;
import com.telnoto.puntoevo.util.ApiHelper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/**
 * Runs the app under Robolectric against the stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String USER = "ana@example.com";
	protected static final String PASSWORD = "secreta";

	protected StandIn standIn;

	/** Starts the stand-in server and points the app at it. */
	protected void startStandIn(int port, String... settings) throws IOException {
		standIn = StandIn.start(port, settings);
		ApiHelper.kWSBurnett = standIn.url("/app/acciones_premios.php");
		ApiHelper.NUMENTA_BASE_URL_STRING = standIn.url("/clasificador");
		Facebook.GRAPH_HTTP_BASE_URL = standIn.url("/graph/");
	}

	@After
	public void stopStandIn() {
		if (standIn != null) {
			standIn.stop();
		}
	}

	/** Runs the main looper, where the app's worker threads post, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Whether a dialog other than the progress spinner shows. */
	protected static boolean dialogShown() {
		return ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	protected static String dialogMessage() {
		waitFor(AppTestBase::dialogShown);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps a button of the latest dialog. */
	protected static void answerDialog(int whichButton) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(whichButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Logs in from LoginScreen; the intent it starts next. */
	protected static Intent logIn(String user, String password) {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		type(login, R.id.EditTextUser, user);
		type(login, R.id.EditTextPass, password);
		login.findViewById(R.id.btn_enviar).performClick();
		waitFor(() -> login.isFinishing() || dialogShown());
		return shadowOf(login).getNextStartedActivity();
	}

	/** Registers the user at the stand-in and logs in: the hunting screen. */
	protected static ActivityController<SignalDetectionActivity> hunt() {
		ApiHelper.registrar("Ana", "Pérez", USER, PASSWORD, "600000000");
		return Robolectric.buildActivity(SignalDetectionActivity.class, logIn(USER, PASSWORD)).setup();
	}
}
