/*
 * Deletes a directory tree depth first, children before their parent.
 */
package com.alvatec.pocketpush;

import java.io.File;

public class FileUtils {

	/**
	 * Deletes the directory with everything it holds. Returns false when something stays.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					deleteDir(child);
				else
					child.delete();
			}
		}
		// The directory goes last because it can only be removed once it is empty. For a plain
		// file listFiles gives null, so only this delete runs.
		return dir.delete();
	}
}
