/*
 * End-to-end tests that start at SplashScreen, sign in through TwitterLogin and post through
 * TwitterSend, with twitter4j talking HTTPS to a local TwitterServer. The static helpers, which
 * SignInErrorsTest also uses, are meant to be used in order. startTwitter sets up the server and
 * twitter4j's URLs, signIn submits the form, and await pumps the main looper while the app works
 * in the background. send then drives the tweet screen through its "Sent!" popup. The server keeps
 * its posts for the whole run.
 */
package com.application.tg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.application.data.ConstantData;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.TwitterServer;

/** The app from its launcher, talking to the Twitter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TwitterFlowTest {
	static final String ACCOUNT = "alice:secret";
	/**
	 * Shared across test classes and left running; null until startTwitter first runs.
	 */
	static TwitterServer twitter;

	/** Starts the stand-in once and points twitter4j at it, before twitter4j reads its settings. */
	static void startTwitter() throws Exception {
		if (twitter == null) {
			twitter = new TwitterServer(0, ACCOUNT);
			// Port 0 lets the OS choose, so the URLs are built from the port actually bound.
			String base = "https://127.0.0.1:" + twitter.port() + "/";
			System.setProperty("twitter4j.restBaseURL", base + "1.1/");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		}
	}

	/** Runs the main looper until done holds, while the app's threads talk to the server. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 seconds; each round idles the looper so that
		// results the app posts back get handled.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more so that a timeout fails the test instead of returning quietly.
		assertTrue(done.getAsBoolean());
	}

	static boolean shows(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into "null", which no expected text equals.
		return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
	}

	/** Starts the launcher, opens the sign-in screen it asks for and submits user and password. */
	static TwitterLogin signIn(String user, String password) {
		// Using the intent that SplashScreen started carries its "message" extra into the sign-in
		// screen.
		Intent login = shadowOf(Robolectric.setupActivity(SplashScreen.class)).getNextStartedActivity();
		TwitterLogin activity = Robolectric.buildActivity(TwitterLogin.class, login).setup().get();
		((EditText) activity.findViewById(R.id.edtusername)).setText(user);
		((EditText) activity.findViewById(R.id.edtpassword)).setText(password);
		activity.findViewById(R.id.btnSubmit).performClick();
		return activity;
	}

	/** Signs alice in through the stand-in and waits until the sign-in screen closes. */
	static TwitterLogin signedIn() throws Exception {
		startTwitter();
		TwitterLogin login = signIn("alice", "secret");
		await(login::isFinishing);
		return login;
	}

	/** Signs in, opens the tweet screen that follows and sends text with Ok in the "Sent!" popup. */
	static TwitterSend tweet(String text) throws Exception {
		return send(signedIn(), text);
	}

	static TwitterSend send(TwitterLogin login, String text) {
		// The tweet screen is built from the intent the sign-in screen started, so it gets the
		// message passed along.
		TwitterSend send = Robolectric.buildActivity(TwitterSend.class, shadowOf(login).getNextStartedActivity()).setup().get();
		((EditText) send.findViewById(R.id.edtTweet)).setText(text);
		send.findViewById(R.id.btnSend).performClick();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sent!", shadowOf(popup).getTitle());
		assertEquals(text, ((TextView) popup.findViewById(R.id.txtMessage)).getText().toString());
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return send;
	}

	@Test
	public void launcherOpensSignInWithTheMessage() {
		// Set to false first, so the final assert proves that SplashScreen wrote true from
		// Robolectric's connected default network.
		ConstantData.isConnected = false;
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(TwitterLogin.class.getName(), next.getComponent().getClassName());
		assertNotNull(next.getStringExtra("message"));
		assertTrue(ConstantData.isConnected);
	}

	@Test
	public void signInSavesUserAndOpensTweetScreen() throws Exception {
		TwitterLogin login = signedIn();
		SharedPreferences prefs = login.getSharedPreferences("TONIGHT_GAME", Context.MODE_PRIVATE);
		assertEquals("alice", prefs.getString("unm", null));
		// The password must not be kept; only the token returned by the server is.
		assertNull(prefs.getString("pass", null));
		assertNotNull(prefs.getString("accessToken", null));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(TwitterSend.class.getName(), next.getComponent().getClassName());
		assertEquals(login.getIntent().getStringExtra("message"), next.getStringExtra("message"));
	}

	@Test
	public void emptyFieldDoesNothing() {
		// A password of a single space counts as empty: no dialog appears, not even a progress
		// dialog, and the screen stays open.
		TwitterLogin login = signIn("alice", " ");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(login.isFinishing());
	}

	@Test
	public void tweetReachesTwitterAsTheSavedUser() throws Exception {
		// nanoTime makes the text unique, since the server remembers every post for the whole run
		// and refuses repeats.
		String text = "Tonight at eight " + System.nanoTime();
		TwitterSend send = tweet(text);
		await(() -> twitter.posts("alice").contains(text) && send.isFinishing());
	}

	@Test
	public void tweetOver140CharactersIsRefused() throws Exception {
		// 141 characters is one over the server's limit of 140; the "Sent!" popup still shows
		// first, and the refusal comes afterwards.
		TwitterSend send = tweet("x".repeat(141));
		await(() -> shows("Status message should be less than 140 characters."));
		assertFalse(send.isFinishing());
	}

	@Test
	public void duplicateTweetIsRefused() throws Exception {
		String text = "Same again " + System.nanoTime();
		tweet(text);
		// The second post waits until the first is stored, so the server sees a real repeat.
		await(() -> twitter.posts("alice").contains(text));
		tweet(text);
		await(() -> shows("Posting failed because of duplicate message"));
	}

	@Test
	public void rejectedTokenShowsPostingFailed() throws Exception {
		TwitterLogin login = signedIn();
		// The server does not know this token and answers 401, which the app reports as a plain
		// posting failure.
		login.getSharedPreferences("TONIGHT_GAME", Context.MODE_PRIVATE).edit().putString("accessToken", "expired").commit();
		TwitterSend send = send(login, "Tonight " + System.nanoTime());
		await(() -> shows("Posting failed"));
		assertFalse(send.isFinishing());
	}
}
