/*
 * Runs one HTTP POST off the main thread and reports a Status through onFinish. doInBackground
 * stores the response. onPostExecute maps a null response to ERROR and otherwise calls
 * handleResponse, whose default reports SUCCESS. Cancellation reports CANCEL. Subclasses can
 * override handleResponse, read values with parseResponse and call onFinish themselves.
 */
package com.alvatec.pocketpush;

import android.os.AsyncTask;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class PostTask extends AsyncTask<Void, Void, Void> {

	public enum Status { CANCEL, ERROR, FAILURE, SUCCESS };

	protected static final String LOG = "PocketPush";

	private PocketPushApp mApp;
	private String mUsername;
	private String mPassword;
	private String mRequest;
	private String mUrl;
	private String mResponse;

	private boolean mError;

	public PostTask(PocketPushApp app, String request) {
		mApp = app;
		mUsername = app.getName();
		mPassword = app.getPassword();
		mRequest = request;
		mError = false;
	}

	protected void onFinish(Status result) {
	}

	protected void handleResponse(String response) {
		onFinish(Status.SUCCESS);
	}

	/**
	 * Returns what ParseXML.getData finds for the tag, or null when parsing throws, because every
	 * exception is swallowed. If the parser does not support the feature, entity expansion is
	 * turned off instead.
	 */
	protected static final String parseResponse(String response, String tag) {
		String value = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DTDs so external entities in the response are never resolved
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Exception e) {
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(response));
			Document dom = db.parse(is);
			value = ParseXML.getData(dom, tag);
		}
		catch (Exception e) {
		}
		return value;
	}

	@Override
	protected final Void doInBackground(Void... params) {
		mResponse = HttpHelper.doPost(mApp, mRequest);
		return null;
	}

	@Override
	protected final void onCancelled() {
		onFinish(Status.CANCEL);
	}

	@Override
	protected final void onPostExecute(final Void unused) {
		if (mResponse == null) {
			onFinish(Status.ERROR);
		}
		else {
			handleResponse(mResponse);
		}
	}

}
