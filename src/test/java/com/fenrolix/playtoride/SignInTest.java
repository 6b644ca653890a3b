/*
 * Robolectric tests of signing in: the splash screen's one-second routing, registration and email
 * sign-in against ServiceStandIn, refusal while offline or on replies without an id, and sign-in
 * through Session. Each test clicks views and answers dialogs on real activities. It then checks
 * the activity started next, the idUser, user and pass preferences, and the users the service
 * holds.
 */
package com.fenrolix.playtoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.fenrolix.playtoride.server.ServiceStandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppHarness {

	/**
	 * Asserts that nothing starts at launch, then gives the main looper the one second after which
	 * the splash has started its next screen.
	 */
	private android.app.Activity splashAfterOneSecond() {
		android.app.Activity splash = launch(SplashActivity.class, new Intent());
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return splash;
	}

	@Test
	public void splashRoutesBySignIn() {
		next(splashAfterOneSecond(), LoginSelection.class);

		signIn(addUser("ana@p2r.example", "x"));
		next(splashAfterOneSecond(), FragmentLayout.class);
	}

	@Test
	public void splashFetchesTheUserStoredAsItsId() {
		ServiceStandIn.User user = addUser("ana@p2r.example", "x");
		// Stores the id where the email belongs under "user"; the splash must fetch the email for
		// that id and store it in its place.
		prefs().edit().putInt("idUser", user.id).putString("user", String.valueOf(user.id)).commit();
		next(splashAfterOneSecond(), FragmentLayout.class);
		assertEquals("ana@p2r.example", prefs().getString("user", null));

		// For an unknown id, ServiceStandIn.getUser answers an empty body, and the splash must
		// then route to LoginSelection.
		prefs().edit().putInt("idUser", 99).putString("user", "99").commit();
		next(splashAfterOneSecond(), LoginSelection.class);
	}

	private Registro openRegistro() {
		LoginSelection selection = launch(LoginSelection.class, new Intent());
		click(selection, R.id.btnEmail);
		return next(selection, Registro.class);
	}

	/**
	 * Fills every text field; the email is a parameter so tests can try malformed and taken
	 * addresses.
	 */
	private void fillRegistro(Registro registro, String email) {
		type(registro, R.id.edtNombre, "Ana");
		type(registro, R.id.edtApellido, "Gil");
		type(registro, R.id.edtEmail, email);
		type(registro, R.id.edtContrasena, "secreta");
		type(registro, R.id.edtCiudad, "Sevilla");
	}

	@Test
	public void registersByEmail() {
		Registro registro = openRegistro();
		fillRegistro(registro, "ana@p2r.example");
		// Picks entry 2 of the country list and entry 1 of the bike list, which the asserts below
		// read as México and Montaña.
		click(registro, R.id.countryPicker);
		shadowOf(latestDialog()).clickOnItem(2);
		click(registro, R.id.bikePicker);
		shadowOf(latestDialog()).clickOnItem(1);
		click(registro, R.id.item_vamos);

		// Only the OK alert's positive button goes on to FragmentLayout.
		assertEquals(registro.getString(R.string.registro_okalert_message), latestDialogMessage());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		next(registro, FragmentLayout.class);
		ServiceStandIn.User user = service.users.get(0);
		assertEquals(user.id, prefs().getInt("idUser", -1));
		assertEquals("México", user.country);
		assertEquals("Montaña", user.bike);
		// The password reaches the service not as typed but as the same string signsInByEmail
		// stores for "secreta".
		assertEquals("4f356e71899d4e6ac647d2ed22a81dd2", user.pass);
	}

	@Test
	public void registroRefusesEmptyFieldsBadEmailAndTakenEmail() {
		Registro registro = openRegistro();
		fillRegistro(registro, "ana@p2r.example");
		// One empty field gives the fill-fields alert; after that, a malformed email is refused
		// before anything reaches the service.
		type(registro, R.id.edtApellido, "");
		click(registro, R.id.item_vamos);
		assertEquals(registro.getString(R.string.registro_fill_fields), latestDialogMessage());

		fillRegistro(registro, "ana-at-p2r");
		click(registro, R.id.item_vamos);
		assertEquals(registro.getString(R.string.registro_invalid_mail), latestDialogMessage());
		assertTrue(service.users.isEmpty());

		// With the address taken, ServiceStandIn.register answers 400 "email taken", which must
		// show the KO alert and add no user.
		addUser("ana@p2r.example", "x");
		fillRegistro(registro, "ana@p2r.example");
		click(registro, R.id.item_vamos);
		assertEquals(registro.getString(R.string.registro_koalert_message), latestDialogMessage());
		assertEquals(1, service.users.size());
	}

	@Test
	public void withoutNetworkNothingIsSent() {
		// With no active network, Registro reports it by toast and LoginEmail by dialog, the
		// latter even with its fields empty.
		shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Registro registro = openRegistro();
		fillRegistro(registro, "ana@p2r.example");
		click(registro, R.id.item_vamos);
		assertEquals(registro.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

		LoginEmail login = launch(LoginEmail.class, new Intent());
		click(login, R.id.btnLogin);
		assertEquals(login.getString(R.string.no_connection), latestDialogMessage());
		assertTrue(service.users.isEmpty());
	}

	@Test
	public void signsInByEmail() {
		// The stored pass is what the app sends for "secreta", so typing "secreta" matches it in
		// ServiceStandIn.login.
		ServiceStandIn.User user = addUser("ana@p2r.example", "4f356e71899d4e6ac647d2ed22a81dd2");
		LoginSelection selection = launch(LoginSelection.class, new Intent());
		click(selection, R.id.btnUser);
		LoginEmail login = next(selection, LoginEmail.class);
		type(login, R.id.edtEmail, "ana@p2r.example");
		type(login, R.id.edtContrasena, "secreta");
		click(login, R.id.btnLogin);

		next(login, FragmentLayout.class);
		assertEquals(user.id, prefs().getInt("idUser", -1));
		assertEquals("4f356e71899d4e6ac647d2ed22a81dd2", prefs().getString("pass", null));
	}

	@Test
	public void loginEmailRefusesWrongPasswordAndLinksOut() {
		addUser("ana@p2r.example", "4f356e71899d4e6ac647d2ed22a81dd2");
		LoginEmail login = launch(LoginEmail.class, new Intent());
		type(login, R.id.edtEmail, "ana@p2r.example");
		// A wrong password makes ServiceStandIn.login answer 400, shown as the KO alert with no
		// next screen.
		type(login, R.id.edtContrasena, "otra");
		click(login, R.id.btnLogin);
		assertEquals(login.getString(R.string.loginemail_koalert_message), latestDialogMessage());
		assertNull(shadowOf(login).getNextStartedActivity());

		click(login, R.id.tvRememberPassword);
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(login.getString(R.string.url_rememberpass), browser.getDataString());

		login.onBackPressed();
		next(login, LoginSelection.class);
	}

	@Test
	public void signInRepliesWithoutAnIdAreRefused() throws Exception {
		addUser("ana@p2r.example", "4f356e71899d4e6ac647d2ed22a81dd2");
		LoginEmail login = launch(LoginEmail.class, new Intent());
		type(login, R.id.edtEmail, "ana@p2r.example");
		type(login, R.id.edtContrasena, "otra");
		click(login, R.id.btnLogin);
		// Hands onConnectionOK a reply lacking the profile id directly; it must be refused just as
		// the wrong password was.
		login.onConnectionOK(new JSONObject());
		assertEquals(login.getString(R.string.loginemail_koalert_message), latestDialogMessage());
		assertNull(shadowOf(login).getNextStartedActivity());

		LoginSelection selection = launch(LoginSelection.class, new Intent());
		// A profile without an id must neither open a screen nor store idUser.
		selection.onConnectionOK(new JSONObject("{\"profile\":{}}"));
		assertNull(shadowOf(selection).getNextStartedActivity());
		assertFalse(prefs().contains("idUser"));
	}

	@Test
	public void signsInWithFacebook() {
		// Session.setAccount supplies the account to sign in with, and the test expects
		// btnFacebook to lead straight to FragmentLayout.
		Session.setAccount(new GraphUser("100001234567890", "Ana", "Gil"));
		LoginSelection selection = launch(LoginSelection.class, new Intent());
		click(selection, R.id.btnFacebook);

		next(selection, FragmentLayout.class);
		ServiceStandIn.User user = service.users.get(0);
		// Only ServiceStandIn's loginfb path sets facebookId, and the id string arrives there
		// parsed as a long.
		assertEquals(100001234567890L, user.facebookId);
		assertEquals(user.id, prefs().getInt("idUser", -1));

		click(selection, R.id.tvEULA);
		assertEquals(selection.getString(R.string.url_eula), shadowOf(selection).getNextStartedActivity().getDataString());
	}
}
