package com.alvatec.pocketpush;

/** Task for registering a test device with the server. */
public class RegisterTestDeviceTask extends PostTask {

	/** Create a task to register device with server.
	@param app Pointer to global application.
	@param deviceid The device ID.
	@param devicename The user-friendly title for the device.
	@param password The password needed to register device.
	@param register If the device should be registered.
	*/
	public RegisterTestDeviceTask(PocketPushApp app, String deviceid, String devicename, String password, boolean register) {
		// The request body is built once here, from the device name, password and register flag.
		super(app, Server.encodeRegisterTestDevice(app, devicename, password, register));
	}
	
	/** @copydoc PostTask#handleResponse(String) */
	@Override
    protected void handleResponse(String response) {
		// decode response and report the result
		// Any response the decoder does not accept as okay is reported as FAILURE.
		if (Server.decodeRegisterTestDevice(response)) {
			onFinish(Status.SUCCESS);
		}
		else {
			onFinish(Status.FAILURE);
		}
	}
}
