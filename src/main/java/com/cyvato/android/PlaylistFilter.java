/*
 * Accepts only file names ending in ".m3u", case-sensitive, whatever the directory.
 */
package com.cyvato.android;

import java.io.File;
import java.io.FilenameFilter;

public class PlaylistFilter implements FilenameFilter{
	public boolean accept(File dir, String filename){
		return filename.endsWith(".m3u");
	}
}
