/*
 * Builds paths as root plus folder and reads or deletes what is there. getInstance makes a new
 * object on every call, rooted either at external storage or at the path given.
 */
package com.fenletro.cloud.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * Folders of the app's files: under external storage, or under the path given.
 */
public class FileUtils {
	private final String mRoot;

	private FileUtils(String root) {
		mRoot = root;
	}

	public static FileUtils getInstance(Context context) {
		return new FileUtils(Environment.getExternalStorageDirectory().getPath());
	}

	public static FileUtils getInstance(Context context, String path) {
		return new FileUtils(path);
	}

	public String getStorageDirectory(String folder) {
		// This only joins strings and creates nothing; e.g. root /sdcard and folder pics give
		// /sdcard/pics.
		return mRoot + File.separator + folder;
	}

	/**
	 * The picture with that file name in folder, or null.
	 */
	public Bitmap getBitmap(String folder, String name) {
		// String.valueOf turns a null name into the file name "null".
		File file = new File(getStorageDirectory(folder), String.valueOf(name));
		// A missing file or a directory gives null without decoding, and decodeFile also returns
		// null for a file that is not an image.
		return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/**
	 * Deletes folder with all it holds.
	 */
	public void deleteFile(String folder) {
		delete(new File(getStorageDirectory(folder)));
	}

	/**
	 * Depth-first: children go before their parent, because File.delete fails on a directory that
	 * still holds files. listFiles returns null for a plain file or a missing path, which ends the
	 * recursion.
	 */
	private void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// The result of delete is not checked, so a file that cannot be removed stays without any
		// error.
		file.delete();
	}
}
