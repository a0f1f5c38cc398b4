/*
 * Drives sign-in from the launcher into each failure and checks the dialog text and what its OK
 * button does: no network, a wrong password, no server on the port, and a server that answers 500.
 * It reuses TwitterFlowTest's static server and helpers. twitter4j was pointed at that server's
 * port only once, so any test that stops or replaces the server must put a new one on the same
 * port.
 */
package com.application.tg;

import static com.application.tg.TwitterFlowTest.ACCOUNT;
import static com.application.tg.TwitterFlowTest.await;
import static com.application.tg.TwitterFlowTest.shows;
import static com.application.tg.TwitterFlowTest.signIn;
import static com.application.tg.TwitterFlowTest.startTwitter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TwitterServer;

/** Each sign-in failure shows its own dialog. */
@RunWith(RobolectricTestRunner.class)
public class SignInErrorsTest {

	/**
	 * Idling the main looper runs whatever the OK click posted before the test checks the result.
	 */
	private static void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops the stand-in, so that twitter4j finds nothing on its port; gives the port. */
	private static int stopTwitter() throws Exception {
		// Starting first makes sure a server exists, so the port twitter4j was given is known.
		startTwitter();
		TwitterFlowTest.twitter.stop();
		return TwitterFlowTest.twitter.port();
	}

	@Test
	public void notConnectedShowsInternetError() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, SplashScreen stores false in ConstantData.isConnected before
		// sign-in runs.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		signIn("alice", "secret");
		await(() -> shows(app.getString(R.string.internet)));
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void wrongPasswordShowsCredentialsErrorWhoseOkForgetsTheUser() throws Exception {
		startTwitter();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TONIGHT_GAME", Context.MODE_PRIVATE);
		// Seeded so the test can see OK blank them; they end up as empty strings, not removed.
		prefs.edit().putString("unm", "alice").putString("accessToken", "token").commit();
		signIn("alice", "wrong");
		await(() -> shows("Your Twitter Authentication credentials are missing or incorrect, Please Login again."));
		clickOk();
		assertEquals("", prefs.getString("unm", null));
		assertEquals("", prefs.getString("accessToken", null));
	}

	@Test
	public void noAnswerShowsNotResponding() throws Exception {
		int port = stopTwitter();
		try {
			signIn("alice", "secret");
			await(() -> shows("Sorry, Twitter is not responding. Please try again later."));
		} finally {
			// A new server on the same port keeps the later tests working, since they share the
			// static field.
			TwitterFlowTest.twitter = new TwitterServer(port, ACCOUNT);
		}
	}

	@Test
	public void serverErrorShowsItsDialogWhoseOkClosesTheScreen() throws Exception {
		int port = stopTwitter();
		// Bound to the freed port, this answers every path with 500 and a JSON error body.
		HttpsServer failing = TwitterServer.https(port);
		failing.createContext("/", exchange -> {
			byte[] body = "{\"errors\":[{\"code\":131,\"message\":\"Internal error\"}]}".getBytes();
			exchange.sendResponseHeaders(500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		failing.start();
		try {
			TwitterLogin login = signIn("alice", "secret");
			await(() -> shows("Internal Server Error, Please try again later."));
			clickOk();
			assertTrue(login.isFinishing());
		} finally {
			failing.stop(0);
			TwitterFlowTest.twitter = new TwitterServer(port, ACCOUNT);
		}
	}
}
