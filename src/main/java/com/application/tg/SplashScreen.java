/*
 * Stores whether an active network connection exists in ConstantData.isConnected, then opens the
 * sign-in screen with a fixed "message" extra and finishes itself.
 */
package com.application.tg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.application.data.ConstantData;
import com.application.data.ImageInterface;

public class SplashScreen extends Activity {
	/**
	 * Nothing here sets it; the tests call it once the sign-in screen is open.
	 */
	public static ImageInterface imageInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Null means there is no active network.
		ConstantData.isConnected = network != null && network.isConnected();

		Intent intent = new Intent(this, TwitterLogin.class);
		intent.putExtra("message", "Playing Tonight Game!");
		startActivity(intent);
		finish();
	}
}
