/*
 * Opens a bundled PDF named by the "data" intent extra. It first copies the payload asset to
 * external storage, then tries Adobe Reader, then any PDF viewer, and finally offers a Market
 * download. Every path ends the activity, either at once or when its dialog closes, and copyToSD
 * is the shared helper whose result picks the path.
 */
package com.alvatec.pocketpush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ViewPDF extends Activity {

	private PocketPushApp mApp;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 		//remove title bar
		
		mApp = ((PocketPushApp)getApplicationContext());

		// The extra must be present, because url is used at once without a null check.
		final String url = getIntent().getStringExtra("data");
		
		if (!url.startsWith("file")) {
			Toast.makeText(this,"Online PDFs are not supported at this time", Toast.LENGTH_LONG).show();
			finish();
		} else {
			String assetFilename = url.substring(url.indexOf("payload/") + "payload/".length());
			String sdFilename = Environment.getExternalStorageDirectory() + "/AlvaTec/";
			// The copy's name is the app name prefixed to the URL's last segment. Example: app
			// "Foo" with ".../payload/a/b.pdf" gives "<external>/AlvaTec/Foob.pdf".
			sdFilename += mApp.getName() + url.substring(url.lastIndexOf("/")+1);

			boolean copiedOkay = copyToSD(mApp, assetFilename, sdFilename);
			if (!copiedOkay) {
				// Retries after replacing the last three characters with "mp3", so "a/b.pdf"
				// becomes "a/b.mp3". The copy is still written under the same destination name.
				assetFilename = assetFilename.substring(0,assetFilename.length()-3) + "mp3";
				copiedOkay = copyToSD(mApp, assetFilename, sdFilename);
			}
			
			// Any copy failure is reported as a missing SD card, and the activity finishes when
			// that dialog is dismissed.
			if (!copiedOkay) {
		   		AlertDialog alert = new AlertDialog.Builder(this).create();
	    		alert.setMessage("Please insert an SD card to permit PDF viewing");
	    		alert.setOnDismissListener(new OnDismissListener() {
	    			public void onDismiss(DialogInterface dialog) {
	    				finish();
	    			}
	    		});
	    		alert.show();
			} else {
				boolean startedReader = false;
				
				if (!startedReader) {
					Intent reader = new Intent(Intent.ACTION_VIEW);
									
					reader.setDataAndType(Uri.fromFile(new File(sdFilename)), "application/pdf");
					reader.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// send this to Adobe Reader rather than another PDF handler
					reader.setPackage("com.adobe.reader");
					try {
						startActivity(reader);
						startedReader = true;
						// Finishes right after a successful launch, so the viewer replaces this
						// screen.
						ViewPDF.this.finish();
					} catch (ActivityNotFoundException e) {
					}
				}
				if (!startedReader) {
					// Same request without a package, so any installed app handling
					// application/pdf may open it.
					Intent reader = new Intent(Intent.ACTION_VIEW);
					reader.setDataAndType(Uri.fromFile(new File(sdFilename)), "application/pdf");
					reader.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						startActivity(reader);
						startedReader = true;
						ViewPDF.this.finish();
					} catch (ActivityNotFoundException e) {
					}
				}

				if (!startedReader) {
					// Built ahead of time for the Yes button; the market: URI needs a store app
					// that handles it, otherwise the Toast below is shown.
					final Intent downloader = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader"));
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// Not cancelable, so only Yes or No can close it, and both finish the
					// activity.
					builder.setMessage("Adobe Reader is required to view PDFs in this app. Would you like to download it now?")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								ViewPDF.this.startActivity(downloader);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(ViewPDF.this,"The Android Market is required to automatically download Adobe Reader. Please install it manually.", Toast.LENGTH_LONG).show();
							}
							dialog.cancel();
							ViewPDF.this.finish();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							ViewPDF.this.finish();
						}
					});
					AlertDialog dlg = builder.create();
					dlg.show();
				}
			}
		}
	}
	
	/**
	 * Returns true only after the whole asset has been copied in 1024-byte chunks. A null stream
	 * or any exception while opening, reading or writing returns false.
	 */
	boolean copyToSD(PocketPushApp app, String assetFilename, String sdFilename) {
		InputStream is = null;
		OutputStream os = null;
		File sdCopy = new File(sdFilename);
		// The result of mkdirs is ignored; if the folder cannot be made, opening the output throws
		// and the method returns false.
		sdCopy.getParentFile().mkdirs();

		try {
			is = app.mPayload.locateFileStream(assetFilename);
			// Opens the file with append set to false, so an existing copy from an earlier view is
			// overwritten.
			os = new FileOutputStream(sdCopy,false);

			if (is ==  null || os == null)
				return false;

			byte buffer[] = new byte[1024];
			int length;
			
			while ((length = is.read(buffer,0,buffer.length)) != -1)
				os.write(buffer,0,length);
			
			return true;
		} catch (Exception e) {
		} finally {
			// both streams are closed on every path, an absent asset's and a failed copy's too
			try {os.close();} catch (Exception e) {}
			try {is.close();} catch (Exception e) {}
		}
		return false;
	}
}
