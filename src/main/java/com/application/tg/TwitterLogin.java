/*
 * Lets the user sign in to Twitter with a username and password, trades them through twitter4j for
 * an OAuth access token, and saves that token in the TONIGHT_GAME shared preferences before
 * opening TwitterSend with the message the caller passed in. onCreate wires the views and an ad
 * banner. The submit button runs authenticate on a new thread, so the network call stays off the
 * UI thread. authenticate reports every outcome by posting dialogs or navigation back through
 * runOnUiThread, and returns a code: 0 on success, the HTTP status for handled errors, or -111
 * otherwise. The activity also registers itself with SplashScreen as its ImageInterface, so the
 * background image can be reloaded through call().
 */
package com.application.tg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;
import com.application.data.ConstantData;
import com.application.data.ImageInterface;

import java.io.File;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.BasicAuthorization;

public class TwitterLogin extends Activity implements ImageInterface {
	private EditText edtUsername, edtPassword;
	private SharedPreferences sharPref;
	private final String PREFS_NAME = "TONIGHT_GAME";
	private SharedPreferences.Editor editor;
	private Button btnSubmit, ibtnBack;
	private MyProgressDialog progressDialog;
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private Twitter twitter;
	private Status status;
	/**
	 * One flag for each twitter4j status code that authenticate handles; authenticate clears all
	 * of them at the start of each attempt and then sets at most one from the caught exception.
	 */
	private boolean excep401 = false, excep403 = false, excep_1 = false, excep_500 = false, excep_502 = false, excep_503 = false;
	private String accessToken = null;
	private String accessSecretToken = null;
	/**
	 * Public and static, so the token from the last attempt stays reachable after this activity
	 * finishes; authenticate sets it back to null when the exchange fails.
	 */
	public static AccessToken token = null;
	private LinearLayout lnrMain;
	private LinearLayout lnrAd;
	private boolean isTryAgain = false;
	/**
	 * Text from the starting intent's "message" extra, forwarded unchanged to TwitterSend after a
	 * successful login.
	 */
	private String message = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tftwitlogin);
		
		
		// Stored in a static field of SplashScreen, which from then on holds this activity as the
		// ImageInterface that call() implements.
		SplashScreen.imageInterface = this;
		lnrAd = findViewById(R.id.lnrAd);
		putAd();
		lnrMain = findViewById(R.id.lnrMain);
		// The custom background is optional: when the PNG is absent from external storage, the
		// layout's own background stays.
		File file = new File(Environment.getExternalStorageDirectory() + "/background/android_connect_screen.png");
		if (file.exists()) {
			lnrMain.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/background/android_connect_screen.png")));
		}

		btnSubmit = findViewById(R.id.btnSubmit);
		edtUsername = findViewById(R.id.edtusername);
		edtPassword = findViewById(R.id.edtpassword);

		ibtnBack = findViewById(R.id.ibtnBack);
		
		Bundle bndl = getIntent().getExtras();
		// The activity expects to be started with an extras bundle; if getExtras() returns null,
		// this line throws before any listener is set.
		message = bndl.getString("message");

		ibtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields must hold non-blank text or the click does nothing; the trim is only
				// used for this check, and the untrimmed text is what gets sent.
				if (edtUsername.getText().toString().trim().length() > 0) {
					if (edtPassword.getText().toString().trim().length() > 0) {
						progressDialog = new MyProgressDialog(TwitterLogin.this);
						// The login does network I/O, which Android does not allow on the main
						// thread, so it runs on a plain worker thread and any UI work comes back
						// through runOnUiThread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								authenticate(TwitterLogin.this, edtUsername.getText().toString(), edtPassword.getText().toString());
								// Runs after authenticate returns on every path, including the
								// offline one, where authenticate itself never touches the
								// progress dialog.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
									}
								});
							}
						}).start();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void call() {
		File file = new File(Environment.getExternalStorageDirectory() + "/background/android_connect_screen.png");
		if (file.exists()) {
			lnrMain.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/background/android_connect_screen.png")));
		}
	}

	/**
	 * Runs on the worker thread; context must be an activity because AlertDialogs are built from
	 * it. A status with no matching flag, for example 404, falls through every branch and keeps
	 * the initial -111, the same value returned when offline.
	 */
	public int authenticate(final Context context, String userName, String password) {
		int result = -111;
		excep401 = false;
		excep403 = false;
		excep_1 = false;
		excep_500 = false;
		excep_502 = false;
		excep_503  = false;
		// ConstantData.isConnected is read as given; when it is false no request is made and only
		// an error dialog is shown.
		if (!ConstantData.isConnected) {
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final AlertDialog alertDialog = builder.create();
				alertDialog.setTitle("Error");
				alertDialog.setMessage(getResources().getString(R.string.internet));
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
				}
			});
		} else {
			// twitter4j reads the consumer key and secret from these system properties when it
			// builds its configuration, so they must be set before the TwitterFactory below is
			// created.
			System.setProperty("twitter4j.oauth.consumerKey", CONSUMER_KEY);
			System.setProperty("twitter4j.oauth.consumerSecret", CONSUMER_SECRET);
			twitter = new TwitterFactory().getInstance(new BasicAuthorization(userName, password));
			try {
				token = twitter.getOAuthAccessToken();
				accessToken = token.getToken();
				accessSecretToken = token.getTokenSecret();
				Log.e("accessToken.getScreenName()", token.getScreenName());
				
				// The keys unm, accessToken and accessSecretToken are the ones TwitterSend reads
				// back to post without asking for the password again.
				sharPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				editor = sharPref.edit();
				editor.putString("unm", userName);
				editor.putString("accessToken", accessToken);
				editor.putString("accessSecretToken", accessSecretToken);
				editor.commit();
				
				// Navigation goes through the UI thread, and finish() removes the login screen
				// from the back stack, so leaving TwitterSend does not return here.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intenttwit = new Intent(TwitterLogin.this,TwitterSend.class);
						intenttwit.putExtra("message",message);
						startActivity(intenttwit);
						finish();
					}
				});
				result = 0;
			} catch (TwitterException e) {
				// Clearing the static token keeps a failed attempt from leaving an earlier token
				// visible to other code.
				token = null;
				e.printStackTrace();
				Log.e("Exception E..: ", e.toString());
				Log.e("Exception in Authenticate", e.getLocalizedMessage());
				// The status code is the one twitter4j gives (-1: no answer)
				excep401 = e.getStatusCode() == 401;
				excep403 = e.getStatusCode() == 403;
				excep_1 = e.getStatusCode() == -1;
				excep_500 = e.getStatusCode() == 500;
				excep_502 = e.getStatusCode() == 502;
				excep_503 = e.getStatusCode() == 503;
				Log.e("exception code -1", excep_1+"");
				
					// The branches are exclusive and checked in flag order. Each one first closes
					// the progress dialog if it is still showing, because the worker thread cannot
					// touch views directly.
					if (excep401) {
						Log.e("on login..", "when status code 401");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
								final AlertDialog.Builder builder = new AlertDialog.Builder(context);
								final AlertDialog alertDialog = builder.create();
								alertDialog.setTitle("Error");
								alertDialog.setMessage("Your Twitter Authentication credentials are missing or incorrect, Please Login again.");
								// Only pressing OK wipes the saved credentials, and it writes
								// empty strings rather than removing the keys, so a later read in
								// TwitterSend gets empty values.
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										sharPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
										editor = sharPref.edit();
										editor.putString("unm", "");
										editor.putString("accessToken", "");
										editor.putString("accessSecretToken", "");
										editor.commit();
									}
								});
								alertDialog.show();
							}
						});
						result = 401;
					} else if (excep403) {
						Log.e("on login..", "when status code 403");
						// A 403 only closes the progress dialog: no message is shown and the
						// screen stays open.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
							}
						});
						result = 403;
					} else if (excep_1) {
						isTryAgain = false;
						Log.e("on login..", "when status code -1");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
								final AlertDialog.Builder builder = new AlertDialog.Builder(context);
								final AlertDialog alertDialog = builder.create();
								alertDialog.setTitle("Error");
								alertDialog.setMessage("Sorry, Twitter is not responding. Please try again later.");
								// Neither this button nor the "Login" one has an action; either
								// one just closes the dialog.
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								alertDialog.setButton2("Login", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								alertDialog.show();
							}
						});
						result = (isTryAgain)? -999: -1;
					} else if (excep_500) {
						Log.e("on login..", "when status code 500");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
								final AlertDialog.Builder builder = new AlertDialog.Builder(context);
								final AlertDialog alertDialog = builder.create();
								alertDialog.setTitle("Error");
								alertDialog.setMessage("Internal Server Error, Please try again later.");
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
									// For 500, 502 and 503, the OK button also finishes the
									// activity, unlike 401 and -1, which keep the login screen
									// open.
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
								alertDialog.show();
							}
						});
						result = 500;
					} else if (excep_502) {
						Log.e("on login..", "when status code 502");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
								final AlertDialog.Builder builder = new AlertDialog.Builder(context);
								final AlertDialog alertDialog = builder.create();
								alertDialog.setTitle("Error");
								alertDialog.setMessage("Twitter is down or being upgraded, Please try again later.");
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
								alertDialog.show();
							}
						});
						result = 502;
					} else if (excep_503) {
						Log.e("on login..", "when status code 503");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
								final AlertDialog.Builder builder = new AlertDialog.Builder(context);
								final AlertDialog alertDialog = builder.create();
								alertDialog.setTitle("Error");
								alertDialog.setMessage("The Twitter servers are up, but overloaded with requests, Please try again later.");
								alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
								alertDialog.show();
							}
						});
						result = 503;
					} else {
						Log.e("on login..", "when return -111");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
							}
						});
					}
			}
		}
	return result;
	}
	
	
	/**
	 * Adds a banner sized at 320 by 52 density-independent pixels; with a density of 2.0 that is
	 * 640 by 104 physical pixels.
	 */
	private void putAd() {
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, ConstantData.adwhirl_key);
		float density = getResources().getDisplayMetrics().density;
		// The int cast truncates, so a density of 1.5 gives exactly 480 by 78, while 1.33 gives
		// 425 by 69.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (320 * density), (int) (52 * density));
		adWhirlLayout.setMaxHeight((int) (52 * density));
		adWhirlLayout.setMaxWidth((int) (320 * density));
		lnrAd.addView(adWhirlLayout, params);
	}
	
	
}
