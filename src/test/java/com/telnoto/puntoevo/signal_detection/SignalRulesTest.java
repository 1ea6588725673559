/*
 * Checks the detection rules one at a time. These are OpenCV's circle test, the reddish test on
 * SignalDetectionActivity, ApiHelper's mapping from classifier answers to signal names, icons and
 * categories, and the choice between the best score and the negatives. Images are built in memory,
 * and only infer contacts a service.
 */
package com.telnoto.puntoevo.signal_detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.telnoto.puntoevo.AppTestBase;
import com.telnoto.puntoevo.util.ApiHelper;
import com.telnoto.puntoevo.util.AppData;

import java.util.Arrays;

import org.junit.Test;
import org.lantatro.opencv.OpenCV;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SignalRulesTest extends AppTestBase {

	/**
	 * The four networks, round and non-round in red and blue, whose category lists are each
	 * checked for icons and categories.
	 */
	private static final String[] NETWORKS = { AppData.numentaRedondaRoja, AppData.numentaRedondaAzul,
			AppData.numentaNoRedondaRoja, AppData.numentaNoRedondaAzul };

	/**
	 * Builds a 128 by 128 array of pixels on a white background with a red shape centred on 64,64:
	 * a disc of radius 45 when round, and otherwise a square where both |dx| and |dy| are under
	 * 40.
	 */
	private static int[] pixels(boolean round) {
		int[] pixels = new int[128 * 128];
		for (int i = 0; i < pixels.length; i++) {
			// The array is row-major: the column is i % 128 and the row is i / 128, each taken
			// relative to the centre. For i = 0, dx = dy = -64, which lies outside both shapes.
			int dx = i % 128 - 64, dy = i / 128 - 64;
			boolean inside = round ? dx * dx + dy * dy < 45 * 45 : Math.abs(dx) < 40 && Math.abs(dy) < 40;
			pixels[i] = inside ? Color.rgb(200, 30, 30) : Color.WHITE;
		}
		return pixels;
	}

	@Test
	public void existCirclesFindsADiscAndNoSquare() {
		OpenCV openCV = new OpenCV();
		assertTrue(openCV.existCircles(pixels(true), 128, 128));
		assertFalse(openCV.existCircles(pixels(false), 128, 128));
		assertFalse(openCV.existCircles(new int[128 * 128], 128, 128));
	}

	@Test
	public void imageIsReddishComparesRedWithBlue() {
		SignalDetectionActivity activity = Robolectric.buildActivity(SignalDetectionActivity.class).get();
		Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Red 120 over blue 100 counts as reddish, while 100 under 120 does not, and an equal 100
		// and 100 also fails, so red has to be strictly above blue.
		image.eraseColor(Color.rgb(120, 0, 100));
		assertTrue(activity.imageIsReddish(image));
		image.eraseColor(Color.rgb(100, 255, 120));
		assertFalse(activity.imageIsReddish(image));
		image.eraseColor(Color.rgb(100, 0, 100));
		assertFalse(activity.imageIsReddish(image));
	}

	@Test
	public void inferMapsTheClassifierIndexToItsCategory() throws Exception {
		Bitmap image = Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565);
		// infer returns three slots. With no categories loaded and no answer, the first and third
		// slots hold 0Negativos and the middle one stays null.
		ApiHelper.categoriesName = null;
		ApiHelper.NUMENTA_BASE_URL_STRING = "http://127.0.0.1:1/clasificador";
		// No answer, before any other call: the negatives.
		assertArrayEquals(new String[] { "0Negativos", null, "0Negativos" }, ApiHelper.infer(image, AppData.numentaRedondaAzul));
		// Once the service answers with these values, the non-round red network yields espacio and
		// colegio, while the round red network still gives the negatives.
		startStandIn(0, "tipo2=3", "tipo3=10");
		assertArrayEquals(new String[] { "espacio", null, "colegio" }, ApiHelper.infer(image, AppData.numentaNoRedondaRoja));
		assertArrayEquals(new String[] { "0Negativos", null, "0Negativos" }, ApiHelper.infer(image, AppData.numentaRedondaRoja));
	}

	@Test
	public void everyClassifiedSignalHasItsIconAndCategory() {
		assertEquals("signal_curvapeligrosa", ApiHelper.imageNameForSignal("curvaPeligrosaDch"));
		assertEquals("signal_obligatderizq", ApiHelper.imageNameForSignal("obligAbajoIzq"));
		assertEquals("signal_obligatderizq", ApiHelper.imageNameForSignal("obligDch"));
		assertEquals("signal_prohibidogirar", ApiHelper.imageNameForSignal("prohibidoGirarIzq"));
		assertEquals("signal_obligrectored", ApiHelper.imageNameForSignal("obligRectoRed"));
		// In each network's list, the first name is kNoCategoryName, and every later name needs a
		// drawable and a category from this set.
		String categories = "airbags antiniebla crucero espacio gps multiair parking startstop";
		for (String network : NETWORKS) {
			String[] names = ApiHelper.getCategories(network);
			assertEquals(ApiHelper.kNoCategoryName, names[0]);
			for (String name : Arrays.copyOfRange(names, 1, names.length)) {
				// getIdentifier returns 0 for a missing resource, so a nonzero id proves the icon
				// exists.
				assertNotEquals(name, 0, RuntimeEnvironment.getApplication().getResources().getIdentifier(
						ApiHelper.imageNameForSignal(name), "drawable", "com.telnoto.puntoevo"));
				assertTrue(name, categories.contains(ApiHelper.categoryForSignal(name)));
			}
		}
		assertEquals("startstop", ApiHelper.categoryForSignal("stop"));
		assertEquals("crucero", ApiHelper.categoryForSignal("50"));
		assertEquals("multiair", ApiHelper.categoryForSignal("baden"));
		assertEquals("gps", ApiHelper.categoryForSignal("calleCortada"));
		assertEquals("gps", ApiHelper.categoryForSignal("prohibidoGirarIzq"));
		assertEquals("antiniebla", ApiHelper.categoryForSignal("giroUnicoDch"));
		assertEquals("multiair", ApiHelper.categoryForSignal("curvaPeligrosaIzq"));
		assertEquals("gps", ApiHelper.categoryForSignal("obligAbajoDch"));
		assertEquals(ApiHelper.kNoCategoryName, ApiHelper.categoryForSignal(ApiHelper.kNoCategoryName));
	}

	@Test
	public void chooseCategoryTakesTheBestOrTheNegativesUnderTheTolerance() {
		// Scores line up with names by position: 0 is 20, 1 is the negatives and 2 is stop.
		String[] names = { "20", ApiHelper.kNoCategoryName, "stop" };
		// 0.7 is the clear best, so index 2 wins.
		assertEquals(2, ApiHelper.chooseCategoryComparingWithOthersAndNegatives(new double[] { 0.1, 0.2, 0.7 }, names));
		// The negatives score highest at 0.9, so the answer is 1.
		assertEquals(1, ApiHelper.chooseCategoryComparingWithOthersAndNegatives(new double[] { 0.6, 0.9, 0.1 }, names));
		// Every score is tiny, so the answer falls back to the negatives at 1, even though stop's
		// 0.02 is the highest.
		assertEquals(1, ApiHelper.chooseCategoryComparingWithOthersAndNegatives(new double[] { 0.01, 0.005, 0.02 }, names));
		// A two-score array for three names, and a null array, both give -1.
		assertEquals(-1, ApiHelper.chooseCategoryComparingWithOthersAndNegatives(new double[] { 0.5, 0.5 }, names));
		assertEquals(-1, ApiHelper.chooseCategoryComparingWithOthersAndNegatives(null, names));
	}
}
