/*
 * Robolectric tests of the sign-in and tweet screens on their own, with no network: the sign-in
 * screen's ad slot and background image, the callback that redraws that background, and the Back
 * and Cancel buttons that finish each screen. Each screen is built directly from an intent that
 * carries a "message" extra.
 */
package com.application.tg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.adwhirl.AdWhirlLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Both screens use this intent; the tweet screen is expected to fill its text box from this
	 * extra.
	 */
	private static final Intent WITH_MESSAGE = new Intent().putExtra("message", "Tonight at eight");

	private static void writeBackground() throws IOException {
		// The sign-in screen loads its background from this path, so the file must exist before
		// the screen opens for the background to show.
		File file = new File(Environment.getExternalStorageDirectory(), "background/android_connect_screen.png");
		file.getParentFile().mkdirs();
		// Any image that decodes will do; 8x8 keeps it small.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	private static boolean hasBackground(TwitterLogin login) {
		Drawable background = login.findViewById(R.id.lnrMain).getBackground();
		return background instanceof BitmapDrawable && ((BitmapDrawable) background).getBitmap() != null;
	}

	private static TwitterLogin openSignIn() {
		return Robolectric.buildActivity(TwitterLogin.class, WITH_MESSAGE).setup().get();
	}

	private static TwitterSend openTweet() {
		return Robolectric.buildActivity(TwitterSend.class, WITH_MESSAGE).setup().get();
	}

	@Test
	public void signInScreenShowsAdAndBackground() throws IOException {
		writeBackground();
		TwitterLogin login = openSignIn();
		assertTrue(((ViewGroup) login.findViewById(R.id.lnrAd)).getChildAt(0) instanceof AdWhirlLayout);
		assertTrue(hasBackground(login));
	}

	@Test
	public void imageInterfaceRedrawsBackgroundOnceTheFileIsThere() throws IOException {
		TwitterLogin login = openSignIn();
		// The screen opened before the file existed and has no background, so the later assert
		// shows that call() reloaded it.
		assertFalse(hasBackground(login));
		writeBackground();
		SplashScreen.imageInterface.call();
		assertTrue(hasBackground(login));
	}

	@Test
	public void backClosesSignIn() {
		TwitterLogin login = openSignIn();
		login.findViewById(R.id.ibtnBack).performClick();
		assertTrue(login.isFinishing());
	}

	@Test
	public void tweetScreenOpensWithTheMessage() {
		assertEquals("Tonight at eight", ((EditText) openTweet().findViewById(R.id.edtTweet)).getText().toString());
	}

	@Test
	public void cancelClosesTweetScreen() {
		TwitterSend send = openTweet();
		send.findViewById(R.id.btnCancel).performClick();
		assertTrue(send.isFinishing());
	}
}
