/*
 * Turns a command number into its name, with 0 to 7 following NAMES in order (e.g. 3 gives
 * "next"); any other number gives "unknown(n)".
 */
package com.cyvato.android.music;

/**
 * Names of the "cmd" values FolderPlayerService handles.
 */
public class FolderPlayerCMD {

	private static final String[] NAMES = { "stop", "play", "pause/resume", "next", "previous",
			"seek", "loop all", "no loop" };

	public static String trans(int cmd) {
		if (cmd >= 0 && cmd < NAMES.length) {
			return NAMES[cmd];
		}
		return "unknown(" + cmd + ")";
	}
}
