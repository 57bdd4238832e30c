/*
 * Parses an M3U text file line by line into two parallel lists, titles and paths, held by
 * M3UHolder. An #EXTINF line sets the pending title from the text after its first comma. The next
 * non-empty line not starting with "#" is stored as an entry with that title. The pending title is
 * then reset, so an entry without its own #EXTINF line gets "".
 */
package com.cyvato.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the playlists the app writes: "#EXTM3U", then per song "#EXTINF:-1, title" and its path.
 */
public class M3Uparser {

	public M3UHolder parseFile(File file) throws IOException {
		M3UHolder holder = new M3UHolder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String name = "";
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#EXTINF")) {
					int i = line.indexOf(",");
					// "#EXTINF:-1, Song" gives "Song"; an #EXTINF line with no comma gives "".
					name = (i == -1) ? "" : line.substring(i + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					holder.names.add(name);
					holder.urls.add(line);
					name = "";
				}
			}
		} finally {
			reader.close();
		}
		return holder;
	}

	/**
	 * names and urls share indexes and grow together, so they always have the same length; getName
	 * and getUrl throw IndexOutOfBoundsException outside 0..getSize()-1.
	 */
	public static class M3UHolder {
		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<String> urls = new ArrayList<String>();

		public int getSize() {
			return urls.size();
		}

		public String getName(int i) {
			return names.get(i);
		}

		public String getUrl(int i) {
			return urls.get(i);
		}
	}
}
