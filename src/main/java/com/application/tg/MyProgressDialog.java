/*
 * A progress dialog that shows "Please wait..." as soon as it is built, and the back key cannot
 * cancel it.
 */
package com.application.tg;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {
	public MyProgressDialog(Context context) {
		super(context);
		setMessage("Please wait...");
		setCancelable(false);
		show();
	}
}
