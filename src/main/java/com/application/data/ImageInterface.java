/*
 * A no-argument callback; the tests invoke the instance held in SplashScreen.imageInterface.
 */
package com.application.data;

public interface ImageInterface {
	void call();
}
