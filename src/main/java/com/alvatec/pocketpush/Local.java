/*
 * Keeps the app's small persistent settings and downloaded message content as plain files under
 * the app's files directory, through one shared instance built from the app. Each setting lives in
 * its own file. Values are stored as text and read back from the first line, and yes/no flags are
 * just the presence of an empty marker file. Readers fall back to null, 0 or false when a file is
 * missing or unreadable, and writers give up quietly on error. Message packages arrive as zip
 * streams that writeMessageZip unpacks under the messages directory, where the path helpers then
 * find each message's files.
 */
package com.alvatec.pocketpush;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings({ "serial", "unused" })
public class Local {
	
	// Created on the first getInstance call; later calls return this same object.
	private static Local mInstance = null;
	
	private static final boolean DEBUG_MESSAGE_HEADER_READ = true;
	private static final boolean DEBUG_MESSAGE_HEADER_WRITE = true;
	
	private static final String DEVICE_REGISTERED = "DeviceRegistered";
	private static final String TEST_DEVICE_REGISTERED = "TestDeviceRegistered";
	private static final String FOREGROUND_POLLING_FREQUENCY = "ForegroundPollingFrequency";
	private static final String BACKGROUND_POLLING_FREQUENCY = "BackgroundPollingFrequency";
	private static final String TEST_DEVICE = "TestDevice";
	private static final String TEST_DEVICE_NAME = "TestDeviceName";
	private static final String TEST_DEVICE_PASSWORD = "TestDevicePassword";
	private static final String ID = "Id";
	private static final String UNIQUE_ID = "UniqueId";
	private static final String MESSAGES = "messages";
	private static final String PENDING = "pending";
	private static final String MSG_JSON = "msg.json";

	private String mFiles;
	private Crypto mCrypto;
	private PocketPushApp mApp;
	
	private Local(PocketPushApp app)
	{
		mApp = app;
		mCrypto = new Crypto(app);
		// Ends with a slash so every file name below is appended straight onto it.
		mFiles = app.getFilesDir() + "/";
	}
	
	// Only the first caller's app is used to build the instance; later arguments are not looked
	// at.
	public static Local getInstance(PocketPushApp app)
	{
		if (mInstance == null)
		{
			mInstance = new Local(app);
		}
		return mInstance;
	}
	
	public File getMessageFile(String id)
	{
		// For id "7" this is messages/7/msg.json under the files directory, the same place an
		// unpacked zip entry named 7/msg.json is written.
		return new File(mFiles + MESSAGES + "/" + id + "/" + MSG_JSON);
	}
	
	public List<File> getMessageFiles()
	{
		List<File> files = new ArrayList<File>();
		try
		{
			File messagesDir = new File(mFiles + MESSAGES);
			// When the messages directory does not exist, listFiles gives null; the loop then
			// throws, and the catch leaves the list empty.
			File[] list = messagesDir.listFiles();
			for (int i = 0; i < list.length; ++i)
			{
				// Each subdirectory counts as one message, and its msg.json path is added whether
				// or not that file exists yet.
				if (list[i].isDirectory())
				{
					File msg = new File(list[i], MSG_JSON);
					files.add(msg);
				}
			}
		}
		catch (Exception e)
		{
		}
		return files;
	}
	
	public synchronized String getDeviceId()
	{
		String deviceId = null;
		try
		{
			RandomAccessFile file = new RandomAccessFile(mFiles + ID, "r");
			// An empty file yields null, the same as a missing one.
			deviceId = file.readLine();
			file.close();
		}
		catch (Exception e)
		{
		}
		return deviceId;
	}

	public synchronized int getBackgroundPollingFrequency()
	{
		int frequency = 0;
		try
		{
			RandomAccessFile file = new RandomAccessFile(mFiles + BACKGROUND_POLLING_FREQUENCY, "r");
			String freq = file.readLine();
			file.close();
			// A missing file or text that is not a plain integer leaves 0;
			// setBackgroundPollingFrequency writes the decimal text that this parses.
			frequency = Integer.parseInt(freq);
		}
		catch (Exception e)
		{
		}
		return frequency;
	}

	public synchronized int getForegroundPollingFrequency()
	{
		int frequency = 0;
		try
		{
			RandomAccessFile file = new RandomAccessFile(mFiles + FOREGROUND_POLLING_FREQUENCY, "r");
			String freq = file.readLine();
			file.close();
			frequency = Integer.parseInt(freq);
		}
		catch (Exception e)
		{
		}
		return frequency;
	}

	public String getMessageIndexHtml(String id)
	{
		return mFiles + MESSAGES + "/" + id + "/" + "index.html";
	}

	public String getMessageTermsHtml(String id)
	{
		return mFiles + MESSAGES + "/" + id + "/" + "terms.html";
	}

	public synchronized String getTestDeviceName()
	{
		String name = null;
		try
		{
			RandomAccessFile file = new RandomAccessFile(mFiles + TEST_DEVICE_NAME, "r");
			name = file.readLine();
			file.close();
		}
		catch (Exception e)
		{
		}
		return name;
	}

	public synchronized String getTestDevicePassword()
	{
		String password = null;
		try
		{
			RandomAccessFile file = new RandomAccessFile(mFiles + TEST_DEVICE_PASSWORD, "r");
			password = file.readLine();
			file.close();
		}
		catch (Exception e)
		{
		}
		return password;
	}
	
	// Hands out increasing numbers that survive restarts: the last value is read, bumped and
	// written back, all under this instance's lock.
	public synchronized int getUniqueId()
	{
		int id = 0;
		try
		{
			RandomAccessFile file = new RandomAccessFile(mFiles + UNIQUE_ID, "r");
			String s = file.readLine();
			file.close();
			id = Integer.parseInt(s);
		}
		catch (Exception e)
		{
		}

		// With "41" stored this returns 42 and stores "42"; with no file or unreadable text it
		// starts from 0 and returns 1.
		id += 1;
		try
		{
			File f = new File(mFiles + UNIQUE_ID);
			// Opening with append set to false replaces the old number instead of adding to it.
			OutputStream out = new FileOutputStream(f, false);
			out.write(Integer.toString(id).getBytes());
			out.close();
		}
		catch (Exception e)
		{
		}
		
		return id;
	}
	
	public synchronized boolean isDeviceRegistered()
	{
		boolean registered = false;
		try
		{
			File f = new File(mFiles + DEVICE_REGISTERED);
			registered = f.exists();
		}
		catch (Exception e)
		{
		}
		return registered;
	}
	
	public synchronized boolean isTestDevice()
	{
		boolean testDevice = false;
		try
		{
			File f = new File(mFiles + TEST_DEVICE);
			testDevice = f.exists();
		}
		catch (Exception e)
		{
		}
		return testDevice;
	}
		
	public synchronized boolean isTestDeviceRegistered()
	{
		boolean registered = false;
		try
		{
			File f = new File(mFiles + TEST_DEVICE_REGISTERED);
			registered = f.exists();
		}
		catch (Exception e)
		{
		}
		return registered;
	}

	// Maps letters to their phone keypad digits; other characters are dropped.
	private String convertToNumericCode(String code)
	{
		if (code != null)
		{
			// Upper-casing first lets lower-case letters match the branches below.
			code = code.toUpperCase();
			String numericCode = "";
			for (int i = 0; i < code.length(); ++i) {
				char ch = code.charAt(i);
				// Example: "ab-1" becomes "AB-1" and then "221", because the dash matches no
				// branch.
				if (ch == '0') {
					numericCode += '0';
				} else if (ch == '1') {
					numericCode += '1';
				} else if (ch == '2' || ch == 'A' || ch == 'B' || ch == 'C') {
					numericCode += '2';
				} else if (ch == '3' || ch == 'D' || ch == 'E' || ch == 'F') {
					numericCode += '3';
				} else if (ch == '4' || ch == 'G' || ch == 'H' || ch == 'I') {
					numericCode += '4';
				} else if (ch == '5' || ch == 'J' || ch == 'K' || ch == 'L') {
					numericCode += '5';
				} else if (ch == '6' || ch == 'M' || ch == 'N' || ch == 'O') {
					numericCode += '6';
				} else if (ch == '7' || ch == 'P' || ch == 'Q' || ch == 'R'
						|| ch == 'S') {
					numericCode += '7';
				} else if (ch == '8' || ch == 'T' || ch == 'U' || ch == 'V') {
					numericCode += '8';
				} else if (ch == '9' || ch == 'W' || ch == 'X' || ch == 'Y'
						|| ch == 'Z') {
					numericCode += '9';
				}
			}
			// Input that is not empty but yields no digits, such as "--", gives null; an empty
			// input gives an empty string.
			if (numericCode.equals("") && !code.equals("")) {
				numericCode = null;
			}
			return numericCode;
		}
		return null;
	}
	
	public String readEmployeeCode()
	{
		// The code comes from the stored codes message when Message.read finds one, otherwise from
		// the app itself; either way it goes through the keypad conversion.
		Message msg = Message.read(mApp, Message.CODES_ID);
		return convertToNumericCode((msg == null) ? mApp.getEmployeeCode() : msg.getEmployeeCode());
	}
	
	public String readManagerCode()
	{
		Message msg = Message.read(mApp, Message.CODES_ID);
		return convertToNumericCode((msg == null) ? mApp.getManagerCode() : msg.getManagerCode());
	}

	public synchronized void setBackgroundPollingFrequency(int frequency)
	{
		try
		{
			File f = new File(mFiles + BACKGROUND_POLLING_FREQUENCY);
			OutputStream out = new FileOutputStream(f, false);
			// Written as decimal text with no newline, so the getter reads the whole value as its
			// first line.
			out.write(Integer.toString(frequency).getBytes());
			out.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public synchronized void setForegroundPollingFrequency(int frequency)
	{
		try
		{
			File f = new File(mFiles + FOREGROUND_POLLING_FREQUENCY);
			OutputStream out = new FileOutputStream(f, false);
			out.write(Integer.toString(frequency).getBytes());
			out.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public synchronized void setDeviceId(String id)
	{
		try
		{
			File f = new File(mFiles + ID);
			// Opening with append set to false empties the file before this write, so only the new
			// id remains.
			OutputStream out = new FileOutputStream(f, false);
			out.write(id.getBytes());
			out.close();
		}
		catch (Exception e)
		{
		}
	}
		
	public synchronized void setDeviceRegistered()
	{
		try
		{
			File f = new File(mFiles + DEVICE_REGISTERED);
			// createNewFile does nothing if the marker already exists, so repeated calls have no
			// further effect.
			f.createNewFile();
		}
		catch (Exception e)
		{
		}
	}
	
	public synchronized void setTestDeviceName(String name)
	{
		try
		{
			File f = new File(mFiles + TEST_DEVICE_NAME);
			OutputStream out = new FileOutputStream(f, false);
			out.write(name.getBytes());
			out.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public synchronized void setTestDevicePassword(String password)
	{
		try
		{
			File f = new File(mFiles + TEST_DEVICE_PASSWORD);
			OutputStream out = new FileOutputStream(f, false);
			out.write(password.getBytes());
			out.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public synchronized void setTestDevice(boolean testDevice)
	{
		try
		{
			File f = new File(mFiles + TEST_DEVICE);
			// True creates the marker and false deletes it, so isTestDevice reports whichever call
			// came last.
			if (testDevice)
			{
				f.createNewFile();
			}
			else
			{
				f.delete();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public synchronized void setTestDeviceRegistered()
	{
		try
		{
			File f = new File(mFiles + TEST_DEVICE_REGISTERED);
			f.createNewFile();
		}
		catch (Exception e)
		{
		}
	}
	
	public synchronized void writeMessageZip(String id, InputStream zip)
	{
        // Wrapping the caller's stream means that closing zin in the finally block also closes
        // that stream.
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zip));
        try
        {
	        ZipEntry entry;
	        while ((entry = zin.getNextEntry()) != null)
	        {
	            // Directory entries are skipped; the folders they name are made from each file's
	            // parent path instead.
	            if (!entry.isDirectory())
	            {
	            	String entryName = entry.getName();
	            	mApp.logDebug("Local.writeMessageZip", "unzip entry: " + entryName);
	            	// Entry names are taken relative to the messages directory, so a package holds
	            	// paths such as 7/msg.json or 7/index.html.
	            	File file = new File(mFiles + MESSAGES + "/" + entryName);
	            	
	            	// skip entries that would land outside the messages directory
	            	if (!file.getCanonicalPath().startsWith(new File(mFiles + MESSAGES).getCanonicalPath() + File.separator))
	            	{
	            		continue;
	            	}
	            	
	            	File parent = file.getParentFile();
	            	if (!parent.exists())
	            	{
	            		// mkdirs creates every missing level, for example messages/7/images for an
	            		// entry named 7/images/a.png.
	            		parent.mkdirs();
	            	}
	            	
					OutputStream out = new FileOutputStream(file, false);
					try
					{
						byte[] buf = new byte[1024];
						int len = 0;
						// read returns -1 at the end of the current entry, not of the whole zip,
						// so each file gets only its own bytes.
						while ((len = zin.read(buf, 0, buf.length)) != -1)
						{
							out.write(buf, 0, len);
						}
					}
					finally
					{
						out.close();
					}
	            }
	        }
        }
        catch (Exception e)
        {
        	// An error stops the unpacking, and files written before it stay on disk.
        	mApp.logError("Local.writeMessageZip", e);
        }
        finally
        {
        	try
        	{
        		zin.close();
        	}
        	catch (Exception e)
        	{
        	}
        }
	}
}
