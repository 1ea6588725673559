/*
 * Starts the app as the launcher would, under Robolectric, and saves a picture of its screen. The
 * test points both service URLs at the StandIn server and checks that the application object is
 * PuntoEVO. It then resolves the manifest's launcher activity through the package manager and
 * builds it with setup. After the main looper runs past the splash, the window's decor view is
 * drawn into a bitmap and written out as a PNG.
 */
package com.telnoto.puntoevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.telnoto.puntoevo.util.ApiHelper;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/**
 * The start: the manifest's launcher activity, under the PuntoEVO application, against the stand-in
 * server; the screen after the splash is saved to target/start.png.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StandIn standIn = StandIn.start(0);
		ApiHelper.kWSBurnett = standIn.url("/app/acciones_premios.php");
		ApiHelper.NUMENTA_BASE_URL_STRING = standIn.url("/clasificador");
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(PuntoEVO.class, context.getClass());
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Running 1.5 s of simulated time lets messages posted with delays up to that length fire,
		// so the screen drawn next is the one that follows the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The file is written relative to the working directory, so the target folder must already
		// exist there.
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activity.getClass().getName() + "; its screen is in target/start.png");
		standIn.stop();
	}
}
