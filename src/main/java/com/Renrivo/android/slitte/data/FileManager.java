package com.Renrivo.android.slitte.data;

import android.content.Context;

import com.Renrivo.android.helpers.Logger;

import java.io.File;

public class FileManager {

	public enum eImageTypes {
		Album, BackgroundBranding, BackgroundImage, CameraPicture, SplashscreenBranding, SplashscreenImage
	}

	/** Wurzelverzeichnis aller Dateien der App */
	public static String getAppPath(Context _context) {
		return _context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Pfad einer Bilddatei; das Verzeichnis wird angelegt.
	 * Kamerabilder liegen im externen Cache, damit die Kamera-App sie schreiben kann.
	 */
	public static String getImagePath(Context _context, eImageTypes _type, String _strFileName) {
		File dir;

		if (_type == eImageTypes.CameraPicture) {
			// External storage may be unavailable, so this falls back to the internal cache.
			File base = _context.getExternalCacheDir();
			if (base == null) {
				base = _context.getCacheDir();
			}
			dir = new File(base, "camera");
		} else {
			// E.g. BackgroundImage gives files/images/backgroundimage.
			dir = new File(getAppPath(_context), "images" + File.separator + _type.name().toLowerCase());
		}

		// A failure is only logged. The path is returned anyway.
		if (!dir.exists() && !dir.mkdirs()) {
			Logger.e("Verzeichnis konnte nicht angelegt werden: " + dir.getAbsolutePath());
		}

		return new File(dir, _strFileName).getAbsolutePath();
	}

	/** @return true, wenn die Datei gelöscht wurde oder nicht existierte */
	public static boolean deleteFile(String _strPath) {
		if (_strPath == null) {
			// Null counts as failure, not as nothing to delete.
			return false;
		}
		File file = new File(_strPath);
		return !file.exists() || file.delete();
	}

	/** Löscht das Verzeichnis mit allen Unterverzeichnissen und Dateien */
	public static boolean deleteDirectory(String _strPath) {
		return _strPath != null && deleteRecursive(new File(_strPath));
	}

	private static boolean deleteRecursive(File _file) {
		boolean bResult = true;

		// listFiles returns null for files and unreadable directories.
		File[] children = _file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Continues after a failed child. The result is false if any child failed.
				bResult &= deleteRecursive(child);
			}
		}
		return (!_file.exists() || _file.delete()) && bResult;
	}
}
