/*
 * Turns folder contents into the row maps the file list shows, one map per File with its path,
 * display name, type, size, modification time, lower-case extension and, for images when asked, a
 * thumbnail. getFiles lists a folder and drops dot-names unless hidden files are shown. getFile
 * wraps one path the same way, without a thumbnail. convertBytes formats the byte count shown
 * under a file.
 */
package com.ralvefen.sdfileexplorer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class ListFile {
	private String path;
	static final String[] IMAGES = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

	public ListFile(String path) {
		this.path = path;
	}

	/** Entries of the folder, or null when it can't be listed. */
	public LinkedList<HashMap<String, Object>> getFiles(boolean thumbnails, boolean showHidden) {
		File[] list = new File(path).listFiles();
		if (list == null) {
			return null;
		}
		LinkedList<HashMap<String, Object>> files = new LinkedList<HashMap<String, Object>>();
		for (File file : list) {
			if (showHidden || !file.getName().startsWith(".")) {
				files.add(entry(file, thumbnails));
			}
		}
		return files;
	}

	public static LinkedList<HashMap<String, Object>> getFile(String path) {
		LinkedList<HashMap<String, Object>> files = new LinkedList<HashMap<String, Object>>();
		files.add(entry(new File(path), false));
		return files;
	}

	/** Same keys as Main.getFavorites; size and modified are Long for the comparators. */
	static HashMap<String, Object> entry(File file, boolean thumbnails) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		String name = file.getName();
		boolean directory = file.isDirectory();
		String extension = "";
		int dot = name.lastIndexOf(".");
		// dot > 0 gives .hidden, whose only dot comes first, no extension; folders never get one,
		// so a folder named Docs.v2 stays plain.
		if (!directory && dot > 0) {
			extension = name.substring(dot + 1).toLowerCase();
		}
		map.put("path", file.getPath());
		map.put("name", directory ? name + "/" : name);
		map.put("type", directory ? "directory" : "file");
		map.put("size", file.length());
		map.put("modified", file.lastModified());
		map.put("extension", extension);
		map.put("bitmap", thumbnails && Arrays.asList(IMAGES).contains(extension) ? thumbnail(file) : null);
		return map;
	}

	/** A small Bitmap of the image, decoded at about 64 pixels; null when it can't be read. */
	static Bitmap thumbnail(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		// Scales the second decode from the bounds pass: a 1000-pixel-wide image gives 1000 / 64 =
		// 15, while anything under 128 pixels keeps 1. An unreadable file leaves the bounds at -1,
		// so the size is 1 and decodeFile returns null.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 64);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public static String convertBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = {"KB", "MB", "GB"};
		double size = bytes / 1024.0;
		int i = 0;
		// Divides by 1024 until the value is under 1024 or the unit is GB: 1536 bytes give 1.5 KB,
		// and larger sizes stay in GB.
		while (size >= 1024 && i < units.length - 1) {
			size = size / 1024;
			i++;
		}
		// Locale.US keeps a dot as the decimal mark in any device language.
		return String.format(Locale.US, "%.1f %s", size, units[i]);
	}
}
