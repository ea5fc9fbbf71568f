package com.alvatec.pocketpush;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpHelper {
    /**
     * Returns the content stream only for status 200 with an entity. A null url, any other status,
     * or any exception yields null. The caller reads and closes the stream.
     */
    public static InputStream doGet(PocketPushApp app, String url) {
	if (url == null) return null;
	
	InputStream is = null;
	
	HttpClient client = new DefaultHttpClient();
	HttpGet get = new HttpGet(url);
	
	app.logDebug("HttpHelper.doGet", "GET " + url);
	
	try {
	    // execute the request
	    HttpResponse response = client.execute(get);
	    
	    // get the response entity
	    HttpEntity entity = response.getEntity();
	    
	    // get the response status
	    int status = response.getStatusLine().getStatusCode();
	    
	    app.logDebug("HttpHelper.doGet", "status=" + status);
	    
	    // hand back the content stream on success
	    if (status == HttpStatus.SC_OK && entity != null) {
		is = entity.getContent();
	    }
	} catch (Exception e) {
	    app.logError("HttpHelper.doGet", e);
	}
	return is;
    }
    
    /**
     * Sends the XML as the single form field devicerequestxml. Returns the body on status 200,
     * otherwise null, including when any exception is caught.
     */
    public static String doPost(PocketPushApp app, String requestXML) {
	String url = app.getServerUrl();
	
	String response = null;
	HttpClient client = new DefaultHttpClient();
	HttpPost post = new HttpPost(url);
	
	app.logDebug("HttpHelper.doPost", "POST " + url);
	
	try {
	    // define the list of query data we will be sending out: just the request xml
	    List<NameValuePair> valueslist = new ArrayList<NameValuePair>(1);
	    valueslist.add(new BasicNameValuePair("devicerequestxml", requestXML));
	    
	    // send the post data
	    post.setEntity(new UrlEncodedFormEntity(valueslist));
	    
	    app.logDebug("HttpHelper.doPost", "CONTENTS " + requestXML);
	    
	    // execute the request
	    HttpResponse httpResponse = client.execute( post );
	    
	    // get the response entity
	    HttpEntity entity = httpResponse.getEntity();
	    
	    // get the response status
	    int status = httpResponse.getStatusLine().getStatusCode();
	    
	    app.logDebug("HttpHelper.doPost", "status=" + status);
	    
	    // read the whole response body on success
	    if (status == HttpStatus.SC_OK && entity != null) {
		InputStream instream = entity.getContent();
		StringBuilder stringBuilder = new StringBuilder();
		// Decoded with the platform default charset.
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(instream));
		String str;
		while( null != (str = bufferedReader.readLine()) ){
		    // readLine strips line endings, so every line is re-terminated with \n. CRLF becomes
		    // LF and the result always ends in a newline.
		    stringBuilder.append(str + "\n");
		}
		bufferedReader.close();
		// Tabs become two spaces in the returned text.
		response = stringBuilder.toString().replace("\t", "  ");
		app.logDebug("HttpHelper.doPost", "response=" + response);
	    }
	} catch (Exception e) {
	    app.logError("HttpHelper.doPost", e);
	} finally {
	    // releases the connection whatever the status, and whether or not the body was read
	    client.getConnectionManager().shutdown();
	}
	
	return response;
    }
}
