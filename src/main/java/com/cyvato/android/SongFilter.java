/*
 * Accepts file names ending in lowercase ".mp3" only; "a.MP3" fails.
 */
package com.cyvato.android;

import java.io.File;
import java.io.FilenameFilter;

public class SongFilter implements FilenameFilter {
	
	public boolean accept(File dir, String filename) {
		return filename.endsWith(".mp3");
	}
}
