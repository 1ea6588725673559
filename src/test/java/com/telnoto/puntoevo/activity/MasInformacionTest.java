/*
 * Opens the more-information page from the features page that featuresPage prepares, and checks
 * its image, text and title drawables for the start-stop category. It then follows the dealer
 * button to the page that holds the map.
 */
package com.telnoto.puntoevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ViewFlipper;

import com.telnoto.puntoevo.AppTestBase;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;

import org.junit.Test;

public class MasInformacionTest extends AppTestBase {

	@Test
	public void showsTheCategoryAndItsDealerButtonOpensTheMap() throws Exception {
		SignalDetectionActivity activity = featuresPage().get();
		ViewFlipper flipper = activity.findViewById(R.id.flipper);
		flipper.getCurrentView().findViewById(R.id.btn_mas_informacion).performClick();

		View page = flipper.getCurrentView();
		assertEquals(R.drawable.masinfo_startstop, shadowOf(page.findViewById(R.id.masinfo_image).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.textos_masinfo_startstop, shadowOf(page.findViewById(R.id.masinfo_text).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.titulo_startstop, shadowOf(page.findViewById(R.id.masinfo_titular_image).getBackground()).getCreatedFromResId());

		page.findViewById(R.id.btn_mas_info_consecionario).performClick();
		// The map page is added after the camera, features and information pages, so it is shown
		// as child 3.
		assertEquals(3, flipper.getDisplayedChild());
		assertNotNull(flipper.getCurrentView().findViewById(R.id.mapView));
	}
}
