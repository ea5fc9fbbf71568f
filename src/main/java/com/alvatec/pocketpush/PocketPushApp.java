/*
 * Base application object that, on creation, logs device facts, decides release versus debug from
 * the signing certificate, and probes for the Maps library and the wallpaper service. It then
 * loads or creates a persistent device id, builds the shared Crypto and message map, starts
 * polling and creates the Payload. Subclasses supply the name and password, which PostTask reads
 * and getCryptoSeed joins. Other components read this state through the public fields and the two
 * statics, so onCreate must run first; setupPolling needs mLocal to be set already.
 */
package com.alvatec.pocketpush;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

public abstract class PocketPushApp extends Application {

	private static final String LOG = "PocketPush";
	/**
	 * Compared in onCreate against Signature.hashCode() of each signing certificate of the
	 * package; any match marks a release build.
	 */
	private static final int Release_Hash = 504431753;
	
	/**
	 * Stays false until onCreate sets it, so logDebug writes to logcat before that point and in
	 * every debug build.
	 */
	public boolean mIsReleaseBuild;
	public boolean mHasGoogleMaps;
	public boolean mHasWallpaper;

	public Local mLocal;
	public String mId;
	
	public boolean showTestDeviceMenu() {
		return false;
	}

	public abstract String getName();

	public abstract String getPassword() ;

	public String getEmployeeCode() {
		return null;
	}

	public boolean checkEmployeeCode(String code) {
		return false;
	}

	public String getManagerCode() {
		return null;
	}

	public class Place {
		public String mLatitude;
		public String mLongitude;
		Place(String latitude, String longitude) {
			mLatitude = latitude;
			mLongitude = longitude;
		}
	}

	/**
	 * Asks for the best enabled provider with fine accuracy and low power, then uses only that
	 * provider's cached last fix and requests no new one. It therefore returns null when no
	 * provider is enabled or the chosen one has no fix yet. Coordinates are decimal-degree strings
	 * from FORMAT_DEGREES, negative for south or west.
	 */
	public Place getLocation() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		LocationManager locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String providerName = locationMgr.getBestProvider(criteria, true);
		if (providerName == null) {
			return null;
		}
		Location loc = locationMgr.getLastKnownLocation(providerName);
		if (loc == null) {
			return null;
		}
		String latitude = Location.convert(loc.getLatitude(), Location.FORMAT_DEGREES);
		String longitude = Location.convert(loc.getLongitude(), Location.FORMAT_DEGREES);
		String log = "getLocation: lat=" + latitude + " long=" + longitude;
		if (loc.hasAccuracy()) {
			log += " acc=" + (int) loc.getAccuracy();
		}
		log += " prov=" + loc.getProvider();
		logDebug("PocketPushApp", log);
		return new Place(latitude, longitude);
	}

	public String getServerUrl() {
		// the system property pocketpush.server points the app at another server
		return System.getProperty("pocketpush.server", "https://post.service.example/api/service_api.php");
	}

	public boolean hasGoogleMaps() {
		return mHasGoogleMaps;
	}

	public boolean hasWallpaper() {
		return mHasWallpaper;
	}

	public boolean isReleaseBuild() {
		return mIsReleaseBuild;
	}

	public Payload mPayload;
	
	@Override
	public void onCreate() {
		// banner
		String packageName = getPackageName();
		logInfo("package: " + packageName);
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		logInfo("heap size: " + am.getMemoryClass());
		Device device = new Device(this);
		logInfo("device: width=" + device.getWidth() + " height=" + device.getHeight());
		logInfo("status height: " + device.getStatusHeight());
		logInfo("tablet: " + (device.isTablet() ? "true" : "false"));
		logInfo("DIPS: " + String.format("%.2f", device.DIPS(100.0F) / 100.0F));

		// signature check to detect a release build by its signing certificate hash
		mIsReleaseBuild = false;
		// If the package info cannot be read, the exception is logged and the flag stays false, so
		// the build counts as debug.
		try {
			PackageManager packageMgr = getPackageManager();
			int flags = PackageManager.GET_SIGNATURES;
			PackageInfo packageInfo = packageMgr.getPackageInfo(packageName, flags);
			Signature[] sigs = packageInfo.signatures;
			// The loop stops at the first matching signature, so later ones cannot reset the flag
			// to false.
			for (int i = 0; i < sigs.length && !mIsReleaseBuild; i++) {
				mIsReleaseBuild = sigs[i].hashCode() == Release_Hash;
			}
		}
		catch (Exception e) {
			logError("PocketPushApp.onCreate", e);
		}
		logInfo(mIsReleaseBuild ? "RELEASE" : "DEBUG build");

		// determine if Google Maps is available
		mHasGoogleMaps = false;
		try {
            // Class.forName succeeds only when the Maps add-on classes are on the class path;
            // otherwise the caught exception leaves the flag false.
            Class.forName("com.google.android.maps.MapActivity");
            mHasGoogleMaps= true;
	    }
		catch (Exception e) {
	    	// google maps not available
	    }
		logInfo("google maps: " + (mHasGoogleMaps ? "true" : "false"));

		// determine if wallpaper is available
		WallpaperManager wallpaperMgr = WallpaperManager.getInstance(this);
		mHasWallpaper = (wallpaperMgr != null);
		logInfo("wallpaper: " + (mHasWallpaper ? "true" : "false"));

		mLocal = Local.getInstance(this);
		mId = mLocal.getDeviceId();
		// A null id means none is stored yet. A random UUID is saved and then read back, so mId
		// always equals what Local holds for later launches.
		if (mId != null) {
			logDebug("PocketPushApp.onCreate", "read id " + mId);
		}
		else {
			mLocal.setDeviceId(UUID.randomUUID().toString());
			mId = mLocal.getDeviceId();
			logDebug("PocketPushApp.onCreate", "generate id " + mId);
		}
		
		// initialize encryption
		mCrypto = new Crypto(this);
		// Both statics are filled here, so they stay null until onCreate has run in this process.
		mMessages = Message.readMessagesFromDisk(this);

		// set up background polling
		setupPolling();

		// payload handling
		mPayload = new Payload(this);
	}

	/**
	 * Frequencies are in seconds, and 0 means unset: it becomes 3600 for background and 900 for
	 * foreground. Setting both to -1 skips the immediate poll. Only the background value drives
	 * the repeating alarm, and a value of zero or less cancels it.
	 */
	public void setupPolling() {
		if (mLocal.getBackgroundPollingFrequency() == 0) {
			mLocal.setBackgroundPollingFrequency(60 * 60);
		}
		if (mLocal.getForegroundPollingFrequency() == 0) {
			mLocal.setForegroundPollingFrequency(15 * 60);
		}
		if (mLocal.getBackgroundPollingFrequency() != -1 || mLocal.getForegroundPollingFrequency() != -1) {
			PollingReceiver.doOnce(this);
		}
		PollingReceiver.setPolling(this, mLocal.getBackgroundPollingFrequency());
	}

	public void logDebug(String caller, String message) {
		if (!mIsReleaseBuild) {
			Log.d(LOG, caller + ": " + message);
		}
	}

	/**
	 * Logs the exception and then one line per stack frame with class, file and line, at error
	 * level even in release builds.
	 */
	public void logError(String caller, Exception e) {
		Log.e(LOG, caller + ": " + e);
		StackTraceElement[] arr = e.getStackTrace();
		for (int i = 0; i < arr.length; i++) {
			StackTraceElement s = arr[i];
			String msg = "  ";
			msg += s.getClassName() + " (" + s.getFileName() + ":" + s.getLineNumber() + ")";
			Log.e(LOG, msg);
		}
	}

	private void logInfo(String message) {
		Log.i(LOG, message);
	}

	/**
	 * Joins name and password with no separator, e.g. "shop" and "pw1" give "shoppw1".
	 */
	String getCryptoSeed() {
		return getName() + getPassword();
	}
	
	public static Crypto mCrypto;
	public static HashMap<String, Message> mMessages;
}
