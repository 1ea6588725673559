/*
 * Sends a participation from the features page through AppTestBase's participar and checks the
 * page that results. With ganaCada=1 the service answers with a win and the prize page for the
 * signal is loaded; with 2 it answers with a loss, which offers the dealer map and another hunt. A
 * refusal, whether for the user or for the connection, shows its own dialog and adds no page.
 */
package com.telnoto.puntoevo.signal_detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.telnoto.puntoevo.AppTestBase;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.util.ApiHelper;
import com.telnoto.puntoevo.util.AppData;

import org.junit.Test;

public class ParticiparTest extends AppTestBase {

	@Test
	public void aWinShowsThePrizePage() throws Exception {
		SignalDetectionActivity activity = featuresPage("tipo3=9", "ganaCada=1").get();
		View page = participar(activity);
		// The web view loads the prize page from the local service, with the detected signal in
		// its query string.
		assertEquals(standIn.url("/app/premio.html?senal=stop"),
				shadowOf((WebView) page.findViewById(R.id.resultWebView)).getLastLoadedUrl());
		ImageButton volver = activity.findViewById(R.id.btn_volver);
		// On a win, the back button shows boton_cazar_otra.
		assertEquals(R.drawable.boton_cazar_otra, shadowOf(volver.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aLossOffersTheHuntAndTheDealer() throws Exception {
		SignalDetectionActivity activity = featuresPage("tipo3=9", "ganaCada=2").get();
		View page = participar(activity);
		page.findViewById(R.id.btn_consecionario).performClick();
		assertNotNull(((ViewFlipper) activity.findViewById(R.id.flipper)).getCurrentView().findViewById(R.id.mapView));

		page.findViewById(R.id.btn_seguir_cazando).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(SignalDetectionActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusalsShowTheirDialogsAndNoPage() throws Exception {
		SignalDetectionActivity activity = featuresPage().get();
		// A user id that the service does not know is refused with the user-problem dialog.
		AppData.userId = 99;
		participar(activity);
		assertEquals("Lo sentimos pero hubo un problema con su usuario.", dialogMessage());

		ApiHelper.kWSBurnett = "http://127.0.0.1:1/app/acciones_premios.php";
		participar(activity);
		assertEquals("Lo sentimos pero hubo un problema al enviar su participación.", dialogMessage());
		// Two children, camera and features, show that neither refusal added a result page.
		assertEquals(2, ((ViewFlipper) activity.findViewById(R.id.flipper)).getChildCount());
	}
}
