/*
 * Gives the shared app base a fixed name and password string.
 */
package com.alvatec.sti;

import com.alvatec.pocketpush.PocketPushApp;

public class Main extends PocketPushApp {

	@Override
	public String getName() {
		return "exampleapp";
	}

	@Override
	public String getPassword() {
		return "YOUR_APP_PASSWORD";
	}
}
