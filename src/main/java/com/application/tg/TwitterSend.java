/*
 * Shows an editable tweet prefilled from the intent's "message" extra and posts it with the OAuth
 * token that TwitterLogin saved in the TONIGHT_GAME preferences. Pressing Send first opens a
 * confirmation popup, and only its Ok button starts tweet(). tweet() posts on a worker thread and
 * finishes the activity on success. On failure, the exception text picks a MESSAGE value, and
 * postAsToast turns it, together with a FROM value, into an alert dialog or toast on the UI
 * thread.
 */
package com.application.tg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

 public class TwitterSend extends Activity implements View.OnClickListener {
 
 /**
  * The outcomes that postAsToast can report; FROM says whether they come from posting or from
  * logging in, which changes how each one is shown.
  */
 private enum MESSAGE {SUCCESS, LONG_MESSAGE, DUPLICATE, FAILED, CANCELLED}
 private enum FROM {TWITTER_POST, TWITTER_LOGIN;}
 private Twitter twitter;
 private Button btnCancel, btnSend;
 private EditText edtTweet;
 private final String PREFS_NAME = "TONIGHT_GAME";
 private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
 private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
 
 
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.twittersend);
  
				btnCancel = findViewById(R.id.btnCancel);
				btnSend = findViewById(R.id.btnSend);
  btnCancel.setOnClickListener(this);
  btnSend.setOnClickListener(this);
  
				edtTweet = findViewById(R.id.edtTweet);
				Bundle bndl = getIntent().getExtras();
				// Needs the extras bundle that TwitterLogin supplies; setSelection(0) puts the
				// cursor at the start instead of after the prefilled text.
				edtTweet.setText(bndl.getString("message"));
				edtTweet.setSelection(0);
				
  edtTweet.addTextChangedListener(new TextWatcher() {

   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }
   
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }
   
   public void afterTextChanged(Editable s) {
   }
   
  });
  
 }
 
 public void onClick(View v) {
  // One listener serves both buttons, which are told apart by comparing view references.
  if(v == btnSend) {
			 ShowTweet();
  } else if(v == btnCancel) {
   finish();
  }
 }

 /**
  * Reads the saved token pair on a worker thread and posts the current text of the edit box; the
  * empty-string defaults apply when no login has been saved.
  */
 private void tweet() {
  new Thread(new Runnable() {
   public void run() {
    try {
     SharedPreferences sharPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
     String userName = sharPref.getString("unm", "");
     String accessToken = sharPref.getString("accessToken", "");
     String accessSecretToken = sharPref.getString("accessSecretToken", "");
     Log.e("username", userName);
     // As in TwitterLogin, the consumer key and secret must be in place before the factory builds
     // the Twitter instance.
     System.setProperty("twitter4j.oauth.consumerKey", CONSUMER_KEY);
			  System.setProperty("twitter4j.oauth.consumerSecret", CONSUMER_SECRET);
		  	  twitter = new TwitterFactory().getInstance(new AccessToken(accessToken, accessSecretToken));
			  AccessToken token = twitter.getOAuthAccessToken();
			  token.getToken();
			  token.getTokenSecret();
     twitter.updateStatus(edtTweet.getText().toString());
     runOnUiThread(new Runnable() {
      public void run() {
       finish();
      }
     });
    } catch (final Exception e1) {
     e1.printStackTrace();					 
     runOnUiThread(new Runnable() {
      public void run() {
						    // Matching is by substring in the exception message: text containing
						    // "over 140 characters" maps to LONG_MESSAGE, text containing
						    // "duplicate" maps to DUPLICATE, and anything else maps to FAILED.
						    if (e1.getMessage().contains("over 140 characters")) {
						      postAsToast(FROM.TWITTER_POST, MESSAGE.LONG_MESSAGE);
						    } else if (e1.getMessage().contains("duplicate")) {
						      postAsToast(FROM.TWITTER_POST, MESSAGE.DUPLICATE);
						    } else {
						      postAsToast(FROM.TWITTER_POST, MESSAGE.FAILED);
						    }
						   }
					  });
				  }
				 }
			 }).start();
 }

 /**
  * Maps a source and outcome to user feedback: posting results become alert dialogs through
  * showMessage, and login results become long toasts. Pairs with no case, such as TWITTER_POST
  * with SUCCESS or CANCELLED, show nothing.
  */
 private void postAsToast(FROM from, MESSAGE message) {
  switch (from) {
  case TWITTER_POST:
   switch (message) {
   case LONG_MESSAGE:
    showMessage("Twitter Error", "Status message should be less than 140 characters.");
    break;
   case DUPLICATE:
    showMessage("Twitter Error", "Posting failed because of duplicate message");
    break;
   case FAILED:
    showMessage("Twitter Error", "Posting failed");
    break;
   default:
    break;
   }
   break;
  case TWITTER_LOGIN:
   switch (message) {
   case SUCCESS:
    Toast.makeText(TwitterSend.this, "Login Successful", Toast.LENGTH_LONG).show();
    break;
   case FAILED:
    Toast.makeText(TwitterSend.this, "Login Failed", Toast.LENGTH_LONG).show();
    break;
   default:
    break;
   }
   break;
  default:
   break;
  }
 }

 
 /**
  * Wraps the dialog in runOnUiThread so it can be called from any thread; its OK button only
  * dismisses it.
  */
 public void showMessage(final String title,final String message) {
  runOnUiThread(new Runnable() {
   @Override
   public void run() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(TwitterSend.this);
	   dialog.setTitle(title);
	   dialog.setMessage(message);
	   dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	});
	   dialog.show();
  }
  });
 }
 
 /**
  * The confirmation popup repeats the text about to be sent. The tweet is posted only from the
  * positive button, and Cancel leaves the text in the edit box.
  */
 private void ShowTweet(){
		 LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 View view = inflater.inflate(R.layout.tfstartedpopup, null);
			 AlertDialog.Builder dialogTextAdd = new AlertDialog.Builder(TwitterSend.this);
			 dialogTextAdd.setTitle("Sent!");
			 TextView txtMessage = view.findViewById(R.id.txtMessage);  
			 txtMessage.setText(edtTweet.getText().toString());
			 dialogTextAdd.setView(view);
			 dialogTextAdd.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						 tweet();
					}
				});
				dialogTextAdd.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialogTextAdd.show();
	}

 
 /**
  * Uses the same popup layout as ShowTweet, but with a fixed length warning and a single dismiss
  * button.
  */
 private void ShowChar(){
		 LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 View view = inflater.inflate(R.layout.tfstartedpopup, null);
			 AlertDialog.Builder dialogTextAdd = new AlertDialog.Builder(TwitterSend.this);
			 dialogTextAdd.setTitle("Tweeter Error");
			 TextView txtMessage = view.findViewById(R.id.txtMessage);  
			 txtMessage.setText("You can't send tweet of more than 140 characters.");
			 dialogTextAdd.setView(view);
				dialogTextAdd.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialogTextAdd.show();
	}
 
}
