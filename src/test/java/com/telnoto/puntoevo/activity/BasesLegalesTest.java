/*
 * Checks the terms screen. It loads the legal-terms page into its WebView, the accept button
 * finishes it with RESULT_OK and an extra named bases of ok, and the back button finishes it
 * without that extra.
 */
package com.telnoto.puntoevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.telnoto.puntoevo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasesLegalesTest {

	@Test
	public void acceptReturnsOkAndBackReturnsWithout() {
		BasesLegales bases = Robolectric.buildActivity(BasesLegales.class).setup().get();
		assertEquals("http://www.promo-site.example/app/bbll.html",
				shadowOf((WebView) bases.findViewById(R.id.webViewBases)).getLastLoadedUrl());
		bases.findViewById(R.id.btn_bases).performClick();
		assertTrue(bases.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bases).getResultCode());
		assertEquals("ok", shadowOf(bases).getResultIntent().getStringExtra("bases"));

		// A fresh instance is built because the first one is already finishing.
		bases = Robolectric.buildActivity(BasesLegales.class).setup().get();
		bases.findViewById(R.id.btn_volver).performClick();
		assertTrue(bases.isFinishing());
		// The back path is told apart by the missing extra, not by the result code.
		assertFalse(shadowOf(bases).getResultIntent().hasExtra("bases"));
	}
}
