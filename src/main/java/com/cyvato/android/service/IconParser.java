/*
 * Maps a file entry to a drawable resource id for its type icon, and maps a favorite flag with a
 * sync state to a status badge id. parse checks for a directory first, then matches the
 * lower-cased extension against fixed lists. file_Icon runs the same chain on a bare extension
 * string and adds a playlist case. Every getSyncStateRes overload ends in the two-argument form,
 * so the badge rules live in one switch. All methods are static, and the class keeps no state
 * beyond the constant ids.
 */
package com.cyvato.android.service;

import com.cyvato.android.R;
import com.cyvato.android.util.FileUtils;

public class IconParser
{
	/**
	 * Both lookup chains and the badge switch return these ids, so changing one changes the icon
	 * in every method here that returns it.
	 */
	private static final int ICON_FOLDER = R.drawable.folder_blue;
	private static final int ICON_UNKNOWN = R.drawable.unknown;
	private static final int ICON_TEXT = R.drawable.file_txt;
	private static final int ICON_IMAGE = R.drawable.image;
	private static final int ICON_MUSIC = R.drawable.music;
	private static final int ICON_VIDEO = R.drawable.video;
	private static final int ICON_SYNC_OK = R.drawable.sync_ok;
	private static final int ICON_IN_FAVORITE_SYNC_OK = R.drawable.sync_favorite;
	private static final int ICON_IN_FAVORITE_NO_SYNC = R.drawable.non_sync_favorite;
	private static final int ICON_SYNCING = R.drawable.syncing;
	private static final int ICON_PDF = R.drawable.file_pdf;
	private static final int ICON_HTML = R.drawable.file_html;
	private static final int ICON_WORD = R.drawable.file_doc;
	private static final int ICON_EXCEL = R.drawable.file_xls;
	private static final int ICON_POWERPOINT = R.drawable.file_ppt;
	private static final int ICON_APK = R.drawable.file_apk;
	private static final int ICON_PLAYLIST = R.drawable.playlist2;
	
	public static int parse(FileInfo file)
	{
		// Anything unmatched keeps the unknown icon, e.g. "data.xyz" or a name with no extension.
		// So does "m3u", because only file_Icon maps it to a playlist.
		int localIcon = ICON_UNKNOWN;
		
			if (file.isDir())
				localIcon = ICON_FOLDER;
			else
			{				
				// Lower-casing makes the match case-insensitive, so "Photo.JPG" yields "jpg" and
				// the image icon. Directories never reach this line, so a dot in a folder name is
				// ignored.
				String ext = FileUtils.getExtension(file.getName()).toLowerCase();
				
				if (!ext.equals(""))
				{
					if (ext.equals("txt"))
						localIcon = ICON_TEXT;
					else if (ext.equals("html") || ext.equals("htm") || ext.equals("php"))
					{
						localIcon = ICON_HTML;
					}
					else if (ext.equals("jpg") || ext.equals("bmp") || ext.equals("png") || 
							ext.equals("gif") || ext.equals("tif") || ext.equals("tiff") ||
							ext.equals("jpeg"))
						localIcon = ICON_IMAGE;
					else if (ext.equals("pdf"))
					{
						localIcon = ICON_PDF;
					}
					else if (ext.equals("xls") || ext.equals("xlsx"))
					{
						localIcon = ICON_EXCEL;
					}
					else if (ext.equals("ppt") || ext.equals("pptx"))
					{
						localIcon = ICON_POWERPOINT;
					}
					else if (ext.equals("doc") || ext.equals("docx"))
					{
						localIcon = ICON_WORD;
					}
					else if (ext.equals("apk"))
					{
						localIcon = ICON_APK;
					}
					else if (ext.equals("mp3") || ext.equals("wav") || ext.equals("ogg") || 
							ext.equals("mid") || ext.equals("midi") || ext.equals("amr") ||
							ext.equals("dcf") || ext.equals("wma") || ext.equals("aac") || 
							ext.equals("ac3") || ext.equals("imy") || ext.equals("flac") ||
							ext.equals("wmf") || ext.equals("m4a"))
						localIcon = ICON_MUSIC;
					else if (ext.equals("mpeg") || ext.equals("3gp") || ext.equals("mp4") || 
							ext.equals("mov") || ext.equals("mpg") || ext.equals("wmv") ||
							ext.equals("3gpp") || ext.equals("avi") || ext.equals("mkv") ||
							ext.equals("flv") || ext.equals("rm") || ext.equals("rmvb") ||
							ext.equals("m4v") || ext.equals("mts"))
						localIcon = ICON_VIDEO;
				}
			}
		
		return localIcon;
	}

	/**
	 * Runs the same chain as parse, but on an extension the caller has already extracted. It is
	 * not lower-cased here, so "PDF" falls through to the unknown icon. A null argument throws
	 * NullPointerException at the first equals call.
	 */
	public static int file_Icon(String str)
	{
		int localIcon = ICON_UNKNOWN;
		String ext = str;
		if (!ext.equals(""))
		{
			if (ext.equals("txt"))
				localIcon = ICON_TEXT;
			else if (ext.equals("html") || ext.equals("htm") || ext.equals("php"))
					{
						localIcon = ICON_HTML;
					}
					else if (ext.equals("jpg") || ext.equals("bmp") || ext.equals("png") || 
							ext.equals("gif") || ext.equals("tif") || ext.equals("tiff") ||
							ext.equals("jpeg"))
						localIcon = ICON_IMAGE;
					else if (ext.equals("pdf"))
					{
						localIcon = ICON_PDF;
					}
					else if (ext.equals("xls") || ext.equals("xlsx"))
					{
						localIcon = ICON_EXCEL;
					}
					else if (ext.equals("ppt") || ext.equals("pptx"))
					{
						localIcon = ICON_POWERPOINT;
					}
					else if (ext.equals("doc") || ext.equals("docx"))
					{
						localIcon = ICON_WORD;
					}
					else if (ext.equals("apk"))
					{
						localIcon = ICON_APK;
					}
					else if (ext.equals("mp3") || ext.equals("wav") || ext.equals("ogg") || 
							ext.equals("mid") || ext.equals("midi") || ext.equals("amr") ||
							ext.equals("dcf") || ext.equals("wma") || ext.equals("aac") || 
							ext.equals("ac3") || ext.equals("imy") || ext.equals("flac") ||
							ext.equals("wmf") || ext.equals("m4a"))
						localIcon = ICON_MUSIC;
					else if (ext.equals("mpeg") || ext.equals("3gp") || ext.equals("mp4") || 
							ext.equals("mov") || ext.equals("mpg") || ext.equals("wmv") ||
							ext.equals("3gpp") || ext.equals("avi") || ext.equals("mkv") ||
							ext.equals("flv") || ext.equals("rm") || ext.equals("m4v") ||
							ext.equals("rmvb") || ext.equals("mts"))
						localIcon = ICON_VIDEO;
					else if (ext.equals("m3u"))
						localIcon = ICON_PLAYLIST;
		}
		return localIcon;
	}

	public static int getSyncStateRes(FileInfo file)
	{
		// Passes the entry's own favorite flag, so a synced favorite gets the favorite-synced
		// badge rather than the plain one.
		return getSyncStateRes(file.isFavorite(), file.getSyncState());
	}

	/**
	 * 无收藏功能，固默认未收藏
	 * @param state
	 */
	public static int getSyncStateRes(FileInfo.SyncState state)
	{
		return getSyncStateRes(false, state);
	}

	public static int getSyncStateRes(boolean isFavorite, FileInfo.SyncState state)
	{
		// Returns 0 when no drawable applies: a non-favorite No_Sync entry, or any state other
		// than the three handled. state must be non-null, since switching on a null enum throws
		// NullPointerException.
		int intState = 0;
		switch (state)
		{
		case Sync_OK:
			intState = isFavorite ? ICON_IN_FAVORITE_SYNC_OK : ICON_SYNC_OK;
			break;
		// Syncing ignores the favorite flag, so favorites and non-favorites share one badge while
		// a transfer runs.
		case Syncing:
			intState = ICON_SYNCING;
			break;
		case No_Sync:
			intState = isFavorite ? ICON_IN_FAVORITE_NO_SYNC : 0;
			break;
		}
		
		return intState;
	}

}
