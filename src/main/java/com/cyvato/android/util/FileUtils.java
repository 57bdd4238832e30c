/*
 * Static helpers for local files: name and extension from a path, existence checks, and recursive
 * delete, copy and move built on one stream copy. getCurrentProductName wraps a remote lookup so
 * that failures come back as an empty string.
 */
package com.cyvato.android.util;

import android.net.Uri;
import android.util.Log;

import com.cyvato.android.environment.CyvaToSiteInfo;
import com.cyvato.android.service.exception.CyvaToMakeDirsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local file helpers.
 */
public class FileUtils {

	private final static String tag = "FileUtils";

	/**
	 * Extension of a file name or path, without the dot; "" when there is none.
	 */
	public static String getExtension(String path) {
		String name = PathUtils.filename(path);
		// The last dot of the file name counts, so "photo.tar.gz" gives "gz" and "README" gives
		// "".
		int i = name.lastIndexOf(".");
		if (i == -1) {
			return "";
		}
		return name.substring(i + 1);
	}

	public static String getName(String path) {
		return PathUtils.filename(path);
	}

	public static boolean getFileExists(String path) {
		return path != null && new File(path).exists();
	}

	public static Uri getUri(File file) {
		return Uri.fromFile(file);
	}

	public static Uri getUri(String path) {
		return Uri.fromFile(new File(path));
	}

	/**
	 * Deletes a file or a folder with everything in it.
	 */
	public static boolean deleteFolder(File file) {
		// listFiles is null for a plain file, which ends the recursion; only the result of
		// deleting the given file is returned, and a child left behind makes that delete fail.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		return file.delete();
	}

	public static void deleteTree(File file) {
		deleteFolder(file);
	}

	public static void mkDirNotExist(String path) throws CyvaToMakeDirsException {
		File dir = new File(path);
		// A path that already names a folder passes; one that names a plain file throws, since
		// mkdirs cannot create it.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new CyvaToMakeDirsException();
		}
	}

	/**
	 * Renames the file, or copies and deletes it when a rename is not possible.
	 */
	public static boolean move(File from, File to) {
		File parent = to.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// A rename is tried first; when it fails, for example across storage volumes, the source
		// is copied and deleted only if the whole copy succeeded.
		if (from.renameTo(to)) {
			return true;
		}
		if (from.isDirectory()) {
			if (!copyTree(from.getPath(), to.getPath())) {
				return false;
			}
		} else if (!copy(from, to)) {
			return false;
		}
		return deleteFolder(from);
	}

	public static void moveFolder(String oldPath, String newPath) {
		move(new File(oldPath), new File(newPath));
	}

	public static void copyFolder(String oldPath, String newPath) {
		copyTree(oldPath, newPath);
	}

	private static boolean copyTree(String oldPath, String newPath) {
		File[] children = new File(oldPath).listFiles();
		// The target folder is created even when the source cannot be listed, in which case false
		// is returned.
		new File(newPath).mkdirs();
		if (children == null) {
			return false;
		}
		boolean ok = true;
		for (File child : children) {
			String target = newPath + "/" + child.getName();
			if (child.isDirectory()) {
				// The &= keeps copying the remaining entries after a failure while still reporting
				// it.
				ok &= copyTree(child.getPath(), target);
			} else {
				ok &= copy(child, new File(target));
			}
		}
		return ok;
	}

	public static void copyFile(String oldPath, String newPath) {
		copy(new File(oldPath), new File(newPath));
	}

	private static boolean copy(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (Exception e) {
			Log.w(tag, "copy failed, " + e.getMessage());
			return false;
		} finally {
			// Both streams are closed on every path, including when opening the output failed
			// after the input was opened.
			IOUtils.close(in);
			IOUtils.close(out);
		}
	}

	/**
	 * The quota the portal reports for the signed-in user; "" on failure.
	 */
	public static String getCurrentProductName() {
		try {
			return CM4allAPI.getCurrentProductName(CyvaToSiteInfo.USERNAME, CyvaToSiteInfo.PASSWORD);
		} catch (Exception e) {
			Log.w(tag, "product name failed, " + e.getMessage());
			return "";
		}
	}
}
