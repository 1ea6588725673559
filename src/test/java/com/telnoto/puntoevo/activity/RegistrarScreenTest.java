/*
 * Walks through registration from LoginScreen, via RegistrarScreen and BasesLegales, and back.
 * Because each activity is built on its own, results are handed back by hand with Robolectric's
 * receiveResult. filledIn types valid values into every field and acceptTerms runs the terms
 * screen. The tests check the login that follows registration, as well as the dialogs for missing
 * fields, unaccepted terms and an address that is already registered.
 */
package com.telnoto.puntoevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telnoto.puntoevo.AppTestBase;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;
import com.telnoto.puntoevo.util.ApiHelper;
import com.telnoto.puntoevo.util.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegistrarScreenTest extends AppTestBase {

	/**
	 * Builds a fresh RegistrarScreen with all five fields filled, using the shared USER and
	 * PASSWORD as the email and password.
	 */
	private static RegistrarScreen filledIn() {
		RegistrarScreen registrar = Robolectric.buildActivity(RegistrarScreen.class).setup().get();
		type(registrar, R.id.EditTextNombre, "Ana");
		type(registrar, R.id.EditTextApellidos, "Pérez");
		type(registrar, R.id.EditTextEmail, USER);
		type(registrar, R.id.EditTextPassword, PASSWORD);
		type(registrar, R.id.EditTextMovil, "600000000");
		return registrar;
	}

	/** Accepts the terms in BasesLegales and hands its result back. */
	private static void acceptTerms(RegistrarScreen registrar) {
		registrar.findViewById(R.id.btn_bases).performClick();
		ShadowActivity.IntentForResult started = shadowOf(registrar).getNextStartedActivityForResult();
		// The terms activity is built from the exact intent that RegistrarScreen started, so its
		// result can be replayed under that same intent.
		BasesLegales bases = Robolectric.buildActivity(BasesLegales.class, started.intent).setup().get();
		bases.findViewById(R.id.btn_bases).performClick();
		shadowOf(registrar).receiveResult(started.intent, shadowOf(bases).getResultCode(), shadowOf(bases).getResultIntent());
	}

	@Test
	public void acceptedTermsRegisterAndLogIn() throws Exception {
		startStandIn(0);
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		login.findViewById(R.id.btn_registrate).performClick();
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(RegistrarScreen.class.getName(), started.intent.getComponent().getClassName());

		RegistrarScreen registrar = filledIn();
		acceptTerms(registrar);
		registrar.findViewById(R.id.btn_registrar).performClick();
		// waitFor polls until the screen finishes, because RESULT_OK is only set once registration
		// has completed.
		waitFor(registrar::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(registrar).getResultCode());

		// Handing the registration result back to LoginScreen fills the user field, stores the
		// password in the preferences and starts a login, which finishes into
		// SignalDetectionActivity.
		shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(registrar).getResultIntent());
		assertEquals(USER, ((EditText) login.findViewById(R.id.EditTextUser)).getText().toString());
		assertEquals(PASSWORD, PreferencesHelper.getPassword(login));
		waitFor(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SignalDetectionActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void missingFieldsTermsAndRefusalsShowTheirDialogs() throws Exception {
		RegistrarScreen registrar = Robolectric.buildActivity(RegistrarScreen.class).setup().get();
		registrar.findViewById(R.id.btn_registrar).performClick();
		assertEquals("Introduzca todos los datos", dialogMessage());

		registrar = filledIn();
		registrar.findViewById(R.id.btn_registrar).performClick();
		// Every field is filled, but the terms have not been accepted yet.
		assertEquals("Debe aceptar las beses legales.", dialogMessage());

		startStandIn(0);
		// The account is created directly, so the same data sent after accepting the terms is
		// refused as an address already taken, and the screen stays open.
		ApiHelper.registrar("Ana", "Pérez", USER, PASSWORD, "600000000");
		acceptTerms(registrar);
		ShadowAlertDialog.reset();
		registrar.findViewById(R.id.btn_registrar).performClick();
		assertEquals("El correo ya está registrado", dialogMessage());
		assertTrue(!registrar.isFinishing());
	}
}
