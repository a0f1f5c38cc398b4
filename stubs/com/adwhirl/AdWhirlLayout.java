/*
 * Stand-in for the AdWhirl ad service's banner view: the service is not rebuilt here.
 * An empty RelativeLayout with the members the app calls; it shows no ads.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {
	/**
	 * The key is ignored here; the real view fetches ads with it.
	 */
	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
	}

	public void setMaxWidth(int width) {
	}

	public void setMaxHeight(int height) {
	}
}
