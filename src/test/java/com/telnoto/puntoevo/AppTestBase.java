package com.telnoto.puntoevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.facebook.android.Facebook;
import com.telnoto.puntoevo.activity.LoginScreen;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;
import com.telnoto.puntoevo.util.ApiHelper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/**
 * Runs the app under Robolectric against the stand-in server of stubs/.
 */
@RunWith(AppTestRunner.class)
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

	/** The hunting screen's open camera, or null. */
	protected static Camera camera(SignalDetectionActivity activity) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCameraDevice"), "mCamera");
	}

	/**
	 * Hands the camera a frame of its preview size, white with a sign where DetectImage crops its
	 * square (the frame turned upright: centred at 40 % of the width and half the height), and waits
	 * for the answer.
	 */
	protected static void frame(SignalDetectionActivity activity, boolean round, int color) {
		Camera camera = camera(activity);
		Camera.Size size = camera.getParameters().getPreviewSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(color);
		float x = size.width * 0.406f, y = size.height / 2f, r = size.height * 0.2f;
		if (round) {
			canvas.drawCircle(x, y, r, paint);
		} else {
			canvas.drawRect(x - r, y - r, x + r, y + r, paint);
		}
		shadowOf(camera).invokePreviewCallback(nv21(picture));
		Object callback = ReflectionHelpers.getField(activity, "mPreviewCallback");
		waitFor(() -> !(Boolean) ReflectionHelpers.getField(callback, "isProcessing"));
	}

	/** Shoots with the button. */
	protected static void shoot(SignalDetectionActivity activity, boolean round, int color) {
		activity.findViewById(R.id.btn_cazar_senal).performClick();
		frame(activity, round, color);
	}

	/** The camera's preview format, NV21, of a picture. */
	private static byte[] nv21(Bitmap picture) {
		int w = picture.getWidth(), h = picture.getHeight();
		int[] argb = new int[w * h];
		picture.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++) {
			int r = Color.red(argb[i]), g = Color.green(argb[i]), b = Color.blue(argb[i]);
			yuv[i] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
			if ((i / w) % 2 == 0 && i % 2 == 0) {
				int chroma = w * h + (i / w / 2) * w + i % w;
				yuv[chroma] = (byte) (128 + 0.5 * r - 0.4187 * g - 0.0813 * b);
				yuv[chroma + 1] = (byte) (128 - 0.1687 * r - 0.3313 * g + 0.5 * b);
			}
		}
		return yuv;
	}

	/** Hunts a stop signal with the stand-in classifier: the hunting screen on its features page. */
	protected ActivityController<SignalDetectionActivity> featuresPage(String... settings) throws IOException {
		startStandIn(0, settings.length > 0 ? settings : new String[] { "tipo3=9" });
		ActivityController<SignalDetectionActivity> controller = hunt();
		shoot(controller.get(), true, Color.rgb(220, 30, 30));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4300));
		return controller;
	}

	/** Taps Participar on the features page and waits for the reply's page or dialog. */
	protected static View participar(SignalDetectionActivity activity) {
		ViewFlipper flipper = activity.findViewById(R.id.flipper);
		ShadowAlertDialog.reset();
		flipper.getCurrentView().findViewById(R.id.btn_participar).performClick();
		waitFor(() -> flipper.getChildCount() == 3 || dialogShown());
		return flipper.getCurrentView();
	}

	/** Registers the user at the stand-in and logs in: the hunting screen. */
	protected static ActivityController<SignalDetectionActivity> hunt() {
		ApiHelper.registrar("Ana", "Pérez", USER, PASSWORD, "600000000");
		return Robolectric.buildActivity(SignalDetectionActivity.class, logIn(USER, PASSWORD)).setup();
	}
}
