/*
 * Static values shared across screens: a network flag set at launch and an ad key.
 */
package com.application.data;

public class ConstantData {
	public static boolean isConnected = false;
	public static final String adwhirl_key = "YOUR_ADWHIRL_KEY";
}
