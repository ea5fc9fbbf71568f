/*
 * Posts the encoded check-test-device request and finishes with SUCCESS or FAILURE, as
 * Server.decodeCheckTestDevice decides.
 */
package com.alvatec.pocketpush;

public class CheckTestDeviceTask extends PostTask {

	public CheckTestDeviceTask (PocketPushApp app) {
		super(app, Server.encodeCheckTestDevice(app));
	}

	@Override
	protected void handleResponse (String response) {
		if (Server.decodeCheckTestDevice(response))
			onFinish(Status.SUCCESS);
		else
			onFinish(Status.FAILURE);
	}
}
