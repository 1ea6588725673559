/*
 * Drives LoginScreen through Robolectric against the local service that startStandIn runs. The
 * tests check where a successful login leads, which dialog each kind of failure shows, and how the
 * remember toggle carries the credentials into the next LoginScreen. Accounts are created directly
 * with ApiHelper.registrar before logIn is called, and logIn, dialogMessage and waitFor come from
 * AppTestBase.
 */
package com.telnoto.puntoevo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.telnoto.puntoevo.AppTestBase;
import com.telnoto.puntoevo.R;
import com.telnoto.puntoevo.signal_detection.SignalDetectionActivity;
import com.telnoto.puntoevo.util.ApiHelper;
import com.telnoto.puntoevo.util.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginScreenTest extends AppTestBase {

	@Test
	public void registeredUserLogsInAndGoesHunting() throws Exception {
		startStandIn(0);
		// Ana is registered second, so an AppData.userId of 2 ties the stored id to the account
		// that logged in rather than to the first account registered.
		ApiHelper.registrar("Luis", "Gil", "luis@example.com", "clave", "600000001");
		ApiHelper.registrar("Ana", "Pérez", USER, PASSWORD, "600000000");
		Intent next = logIn(USER, PASSWORD);
		assertEquals(SignalDetectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, AppData.userId);
	}

	@Test
	public void emptyFieldsAndRefusalsShowTheirDialogs() throws Exception {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		login.findViewById(R.id.btn_enviar).performClick();
		assertEquals("Introduzca todos los datos", dialogMessage());

		// Pointing kWSBurnett at port 1 on the loopback address makes the connection fail, so
		// logIn returns null and the connection-error dialog is the one shown.
		ApiHelper.kWSBurnett = "http://127.0.0.1:1/app/acciones_premios.php";
		assertNull(logIn(USER, PASSWORD));
		assertEquals("No se pudo conectar con el servidor.", dialogMessage());

		startStandIn(0);
		ApiHelper.registrar("Ana", "Pérez", USER, PASSWORD, "600000000");
		// Clears the earlier dialogs so that dialogMessage cannot return a message left over from
		// a previous attempt.
		ShadowAlertDialog.reset();
		assertNull(logIn(USER, "otra"));
		assertEquals("Usuario o Contraseña Incorrectos", dialogMessage());
		ShadowAlertDialog.reset();
		// A user name that is not an email address draws the address message instead of the
		// wrong-credentials one.
		assertNull(logIn("ana", PASSWORD));
		assertEquals("La dirección de correo no es válida", dialogMessage());
	}

	@Test
	public void rememberFillsTheNextLoginOnlyWhenOn() throws Exception {
		startStandIn(0);
		ApiHelper.registrar("Ana", "Pérez", USER, PASSWORD, "600000000");
		// After one successful login, a fresh LoginScreen comes up with both fields filled in and
		// the toggle showing login_recuerda_on.
		logIn(USER, PASSWORD);
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		assertEquals(USER, ((EditText) login.findViewById(R.id.EditTextUser)).getText().toString());
		assertEquals(PASSWORD, ((EditText) login.findViewById(R.id.EditTextPass)).getText().toString());
		assertEquals(R.drawable.login_recuerda_on, shadowOf(login.findViewById(R.id.btn_recordarme).getBackground()).getCreatedFromResId());

		// Clicking the toggle turns remembering off, and the submit still logs in with the
		// prefilled values. After the screen finishes, the next LoginScreen starts with an empty
		// user field and the off drawable.
		login.findViewById(R.id.btn_recordarme).performClick();
		login.findViewById(R.id.btn_enviar).performClick();
		waitFor(login::isFinishing);
		login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		assertEquals("", ((EditText) login.findViewById(R.id.EditTextUser)).getText().toString());
		assertEquals(R.drawable.login_recuerda, shadowOf(login.findViewById(R.id.btn_recordarme).getBackground()).getCreatedFromResId());
	}
}
