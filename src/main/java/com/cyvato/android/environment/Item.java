/*
 * Declares string keys for HashMap-based rows, grouped in nested classes. Each nested class
 * declares key constants, and most also declare String arrays that list some of those keys in a
 * fixed order. Several classes reuse the same literal, such as "CHECKBOX" or "itemText", so a map
 * filled with keys from one class can be read with keys from another. TemporaryManager reads
 * FileList keys from the rows it stores, expecting TEXT, IS_FAVORITE, SYNC_STATE_ICON and
 * LISTCHECKBOX entries.
 */
package com.cyvato.android.environment;

public final class Item {
	
	/**
	 * SN, READED and DIR_PATH appear in no array here, so they are reached only by name.
	 */
	public static final class MessageCenter {
		public final static String SN = "SN";
		public final static String PUBLISHER = "PUBLISHER";
		public final static String MESSAGE = "MESSAGE";
		public final static String DATE = "DATE";
		public final static String READED = "READED";
		public final static String DIR_PATH = "DIR_PATH";
		public final static String CHECKBOX = "CHECKBOX";
		/**
		 * DIALOG_ITEMS is ITEMS without the trailing CHECKBOX key, in the same order.
		 */
		public final static String[] DIALOG_ITEMS = { PUBLISHER, MESSAGE, DATE };
		public final static String[] ITEMS = { PUBLISHER, MESSAGE, DATE, CHECKBOX };
	}
	
	public static final class MainMenu {
		public final static String TITLE = "TITLE";
		public final static String ICON = "ICON";
	}
	
	public static final class FileItem {
		/**
		 * Refers to keys declared below it. This works because those keys are compile-time
		 * constant strings, inlined when compiled. If a key were given a non-constant initializer,
		 * this array would capture null for it instead.
		 */
		public final static String ITEM[] = { FileItem.FILENAME, FileItem.PATH, FileItem.CHECKBOX};
		
		public final static String FILENAME = "FILENAME";
		public final static String PATH = "PATH";
		public final static String CHECKBOX = "CHECKBOX";
	}
	
	public static final class SiteList {
		/**
		 * Lists only ICON and PHONE_NUM; the other keys are used by name. The values of ICON
		 * ("SiteTypeIconRes") and TYPE ("SiteType") differ from their field names.
		 */
		public final static String ITEMS[] = { SiteList.ICON, SiteList.PHONE_NUM };
		
		public final static String ID = "Id";
		public final static String ICON = "SiteTypeIconRes";
		public final static String SIZE = "Size";
		public final static String USER = "Username";
		public final static String PASS = "Password";
		public final static String URL = "Url";
		public final static String ANIMATION = "Animation";
		public final static String SORT = "Sort";
		public final static String CACHE_SIZE = "Cache_Size";
		public final static String ABOX_SIZE = "Abox_Size";
		public final static String SECURITY = "Security";
		public final static String PHONE_NUM = "PhoneNum";
		public final static String TYPE = "SiteType";
	}
	
	public static final class PlaylistItem {
		/**
		 * The three arrays build on each other: ITEM holds title and length, ITEMS adds CHECKBOX,
		 * and ITEMSS also puts IMAGE in front.
		 */
		public final static String ITEM[] = { PlaylistItem.TITLE, PlaylistItem.LENGTH };
		public final static String ITEMS[] = { PlaylistItem.TITLE, PlaylistItem.LENGTH, PlaylistItem.CHECKBOX };
		public final static String ITEMSS[] = { PlaylistItem.IMAGE, PlaylistItem.TITLE, PlaylistItem.LENGTH, PlaylistItem.CHECKBOX };
	
		public final static String TITLE = "Title";
		public final static String ARTIST = "Artist";
		public final static String ALBUM = "Album";
		public final static String LENGTH = "Length";
		public final static String PATH = "Path";
		public final static String CHECKBOX = "CHECKBOX";
		public final static String LOCAL_PATH = "Local_path";
		public final static String TYPE = "TYPE";
		public final static String IMAGE = "Image";
	}
	
	public static final class Playlist {
		public final static String ITEM[] = { Playlist.NAME, Playlist.PATH };
		/**
		 * ITEMSS is ITEMS without CHECKBOX; both start with IMAGE, and ITEMS keeps PATH last. ITEM
		 * holds only NAME and PATH.
		 */
		public final static String ITEMS[] = { Playlist.IMAGE, Playlist.NAME, Playlist.COUNT, Playlist.CHECKBOX, Playlist.PATH };
		public final static String ITEMSS[] = { Playlist.IMAGE, Playlist.NAME, Playlist.COUNT, Playlist.PATH };
		
		public final static String NAME = "NAME";
		public final static String COUNT = "COUNT";
		public final static String PATH = "PATH";
		public final static String CHECKBOX = "CHECKBOX";
		/**
		 * Lower-case "image", unlike the upper-case values beside it. Keys must match exactly, so
		 * "IMAGE" would not find this entry.
		 */
		public final static String IMAGE = "image";
		
	}
	
	public static final class Contacts {
		
		/**
		 * ID and ACCOUNT both hold "ACCOUNT", so they address one map entry.
		 */
		public final static String ID = "ACCOUNT";
		public final static String ITEM[] = { Contacts.NICKNAME };
		public final static String ITEMS[] = { Contacts.NICKNAME, Contacts.EMAIL, Contacts.CHECKBOX };

		public final static String ACCOUNT = "ACCOUNT";
		public final static String EMAIL = "EMAIL";
		public final static String GROUP = "GROUP";
		public final static String NICKNAME = "NICKNAME";
		public final static String CHECKBOX = "CHECKBOX";
	}
	
	public static final class Groups {
		/**
		 * GROUP_ID is in ITEM but not in ITEMS, and PERMISSION is in neither.
		 */
		public final static String ITEM[] = { Groups.GROUP_NAME, Groups.GROUP_ID };
		public final static String ITEMS[] = { Groups.GROUP_NAME, Groups.CHECKBOX };

		public final static String GROUP_ID = "GROUP_ID";
		public final static String GROUP_NAME = "GROUP_NAME";
		public final static String PERMISSION = "PERMISSION";
		public final static String CHECKBOX = "CHECKBOX";
	}
	
	public static final class SharedFolder {
		/**
		 * ITEMS is ITEM with CHECKBOX appended. The id-list, PERMISSION, UIDS and GIDS keys are
		 * left out of both.
		 */
		public final static String ITEM[] = {SharedFolder.PATH, SharedFolder.GROUP_LIST, SharedFolder.CONTACT_LIST, SharedFolder.PERMISSION_DISPLAY};
		public final static String ITEMS[] = {SharedFolder.PATH, SharedFolder.GROUP_LIST, SharedFolder.CONTACT_LIST, SharedFolder.PERMISSION_DISPLAY, SharedFolder.CHECKBOX};
		
		public final static String PATH = "PATH";
		public final static String GROUP_LIST = "GROUP_LIST";
		public final static String CONTACT_LIST = "CONTACT_LIST";
		public final static String PERMISSION_DISPLAY = "PERMISSION_DISPLAY";
		public final static String GROUP_ID_LIST = "GROUP_ID_LIST";
		public final static String CONTACT_ID_LIST = "CONTACT_ID_LIST";
		public final static String PERMISSION = "PERMISSION";
		public final static String CHECKBOX = "CHECKBOX";
		public final static String UIDS = "UIDS";
		public final static String GIDS = "GIDS";
	}
	
	public static final class RecycleItem {
		/**
		 * ITEM has no IMAGE key and leads with TITLE_PATH. NEW_ITEMS is NEW_ITEM with CHECKBOX
		 * appended.
		 */
		public static final String[] ITEM = { RecycleItem.TITLE_PATH ,RecycleItem.FILE_NAME ,RecycleItem.RECYCLED_DATE, RecycleItem.CHECKBOX };
		public static final String[] NEW_ITEM = { RecycleItem.IMAGE, RecycleItem.TITLE_PATH, RecycleItem.FILE_NAME, RecycleItem.RECYCLED_DATE };
		public static final String[] NEW_ITEMS = { RecycleItem.IMAGE, RecycleItem.TITLE_PATH, RecycleItem.FILE_NAME, RecycleItem.RECYCLED_DATE, RecycleItem.CHECKBOX };
		
		public final static String SN = "SN";
		public final static String CHECKBOX = "CHECKBOX";
		
		public final static String TITLE_PATH = "TITLE_PATH";
		public final static String FILE_NAME = "FILE_NAME";
		/**
		 * The value of IMAGE is "FILE_ICON", so lookups by literal must use that string.
		 */
		public final static String IMAGE = "FILE_ICON";
		
		public final static String ORIGIN_PATH = "ORIGIN_PATH";
		public final static String RECYCLED_DATE = "RECYCLED_DATE";
		public final static String ASSIGN_PATH = "ASSIGN_PATH";
		public final static String IS_DIR = "IS_DIR";
		public final static String FILE_SIZE = "FILE_SIZE";
		public final static String FILE_EXT = "FILE_EXT";
	}
	
	public static final class FileList {
		/**
		 * FILES is ITEMS plus LISTCHECKBOX at the end. FILESS is ITEMSSS with LISTCHECKBOX
		 * inserted before PERMISSION, so the two owner arrays do not line up index by index.
		 */
		public static final String[] FILES = { FileList.TEXT, FileList.SIZE, FileList.TIME, FileList.IMAGE, FileList.SYNC_STATE_ICON, FileList.LISTCHECKBOX };
		public static final String[] FILESS = { FileList.OWNER_FILE_NAME, FileList.SIZE, FileList.TIME, FileList.IMAGE, FileList.SYNC_STATE_ICON, FileList.OWNER, FileList.LISTCHECKBOX, FileList.PERMISSION };
		public static final String[] ITEMS = { FileList.TEXT, FileList.SIZE, FileList.TIME, FileList.IMAGE, FileList.SYNC_STATE_ICON };
		public static final String[] ITEMSSS = { FileList.OWNER_FILE_NAME, FileList.SIZE, FileList.TIME, FileList.IMAGE, FileList.SYNC_STATE_ICON, FileList.OWNER, FileList.PERMISSION };
		public static final String[] ITEMSS = { FileList.IMAGE, FileList.TEXT, FileList.TIME };
		/**
		 * ITEMS_FOR_SEND_FILE splits text and image into DIR_ and FILE_ keys. ITEMS_FOR_FAVORITE
		 * drops DIR_IMAGE and SYNC_STATE_ICON, and ITEMS_FOR_FAVORITE_SELECT adds LISTCHECKBOX to
		 * it.
		 */
		public static final String[] ITEMS_FOR_SEND_FILE = { FileList.DIR_TEXT, FileList.FILE_TEXT, FileList.SIZE, FileList.TIME, FileList.DIR_IMAGE, FileList.FILE_IMAGE, FileList.SYNC_STATE_ICON };
		public static final String[] ITEMS_FOR_FAVORITE = { FileList.DIR_TEXT, FileList.FILE_TEXT, FileList.SIZE, FileList.TIME, FileList.FILE_IMAGE };
		public static final String[] ITEMS_FOR_FAVORITE_SELECT = { FileList.DIR_TEXT, FileList.FILE_TEXT, FileList.SIZE, FileList.TIME, FileList.FILE_IMAGE, FileList.LISTCHECKBOX };
		
		public static final String TYPE = "itemType";
		/**
		 * TemporaryManager matches file names against the toString of this entry, using exact
		 * equals.
		 */
		public final static String TEXT = "itemText";
		public final static String SIZE = "itemSize";
		public final static String TIME = "itemTime";
		public final static String IMAGE = "itemImage";
		/**
		 * TemporaryManager replaces this entry with the resource that IconParser.getSyncStateRes
		 * returns.
		 */
		public final static String SYNC_STATE_ICON = "itemSyncStateIcon";
		public final static String OWNER_FILE_NAME = "ownerFileName";
		public final static String OWNER = "owner";
		public final static String OWNER_ID = "ownerId";
		public final static String OWNER_IMAGE = "ownerImage";
		/**
		 * TemporaryManager compares this entry with "selected" and with "dir", so the entry must
		 * be present in every row passed to getSelectedList or getMultiFileList.
		 */
		public final static String LISTCHECKBOX = "itemListCheckBox";
		public final static String PATH = "itemPath";
		public final static String PAR_PATH = "itemParentPath";
		public final static String ABS_PATH = "itemAbsPath";
		public final static String DIR_TEXT = "itemDirText";
		public final static String FILE_TEXT = "itemFileText";
		public final static String DIR_IMAGE = "itemDirImage";
		public final static String FILE_IMAGE = "itemFileImage";
		public final static String FILE_PATH = "itemFilePath";
		/**
		 * TemporaryManager casts this entry to Boolean and unboxes it, so the rows it edits must
		 * store a Boolean here.
		 */
		public final static String IS_FAVORITE = "itemFavorite";
		public final static String PERMISSION = "permission";
		public final static String FILES_DOWNLOAD = "itemFilesDownload";
		public final static String PRECISESIZE = "itemPreciseSize";
		public final static String PRECISE_TIME = "itemPreciseTime";
		public final static String SIZE_IN_NUMBER = "itemSizeInNumber";
	}
	
	public static final class FavoItem {
		public final static String TYPE = "TYPE";
		public final static String SIZE = "SIZE";
		public final static String TIME = "TIME";
		public final static String PATH = "PATH";
		public final static String ABS_PATH = "ABS_PATH";
		public final static String SYNC_STATE_ICON = "SYNC_STATE_ICON";
		/**
		 * TEXt holds "TEXT"; use the name as spelled.
		 */
		public final static String TEXt = "TEXT";
		public final static String FILE_TEXT = "FILE_TEXT";
		public final static String DIR_TEXT = "DIR_TEXT";
		public final static String FILE_IMAGE = "FILE_IMAGE";
		public final static String DIR_IMAGE = "DIR_IMAGE";
	}
	
	public static final class GridItem {
		public final static String REMOTE_PATH = "REMOTE_PATH";
		public final static String LOCAL_PATH = "LOCAL_PATH";
	}
	
	public static final class ShortLinkItem {
		public final static String ITEM[] = { ShortLinkItem.DIR_PATH, ShortLinkItem.FILE_NAME, ShortLinkItem.SHORTLINK_TITLE, ShortLinkItem.DEADLINE_TITLE };
		public final static String ITEMS[] = { ShortLinkItem.DIR_PATH, ShortLinkItem.FILE_NAME, ShortLinkItem.SHORTLINK_TITLE, ShortLinkItem.DEADLINE_TITLE, ShortLinkItem.CHECKBOX };
		
		public final static String SHORTLINK = "SHORTLINK";
		public final static String TARGET = "TARGET";
		public final static String OWNER = "OWNER";
		public final static String PASSWORD = "PASSWORD";
		public final static String LIMIT = "LIMIT";
		public final static String SOURCE = "SOURCE";
		public final static String CREATE_DATE = "CREATE_DATE";
		public final static String DIR_PATH = "DIR_PATH";
		public final static String FILE_NAME = "FILE_NAME";
		public final static String SHORTLINK_TITLE = "SHORTLINK_TITLE";
		public final static String DEADLINE_TITLE = "DEADLINE_TITLE";
		public final static String DEADLINE = "DEADLINE";
		public final static String CHECKBOX = "CHECKBOX";
	}
	
	public static final class HistoryItemList {
		/**
		 * ITEM_NAME shares "itemText" with FileList.TEXT, so a history row and a file-list row
		 * answer to the same key.
		 */
		public final static String[] ITEMS = { HistoryItemList.ITEM_NAME, HistoryItemList.TIME, HistoryItemList.SIZE, HistoryItemList.IMAGE };
		
		public final static String ID = "Id";
		public final static String ITEM_NAME = "itemText";
		public final static String TIME = "Time";
		public final static String SIZE = "Size";
		public final static String IMAGE = "Image";
		public final static String ITEM_PATH = "ItemPath";
		public final static String PRECISE_TIME = "PreciseTime";
		public final static String PRECISE_SIZE = "PreciseSize";
		public final static String ITEM_LOCALPATH = "ItemLocalPath";
	}
	
	public static final class MyFavoriteItemList {
		/**
		 * FILES is ITEMS plus LISTCHECKBOX. TYPE, FILES_DOWNLOAD and LISTCHECKBOX share their
		 * strings with the FileList keys of the same names, and ITEM_NAME equals FileList.TEXT.
		 */
		public final static String[] ITEMS = { MyFavoriteItemList.ITEM_NAME, MyFavoriteItemList.TIME, MyFavoriteItemList.SIZE, MyFavoriteItemList.IMAGE, MyFavoriteItemList.SYNC_STATE_ICON };
		public static final String[] FILES = { MyFavoriteItemList.ITEM_NAME, MyFavoriteItemList.TIME, MyFavoriteItemList.SIZE, MyFavoriteItemList.IMAGE, MyFavoriteItemList.SYNC_STATE_ICON, MyFavoriteItemList.LISTCHECKBOX };
		
		public final static String ID = "Id";
		public final static String ITEM_NAME = "itemText";
		public final static String TIME = "Time";
		public final static String SIZE = "Size";
		public final static String IMAGE = "Image";
		public final static String ITEM_PATH = "ItemPath";
		public final static String PRECISE_TIME = "PreciseTime";
		public final static String PRECISE_SIZE = "PreciseSize";
		public final static String ITEM_LOCALPATH = "ItemLocalPath";
		public final static String SYNC_STATE_ICON = "SyncStateIcon";
		public final static String TYPE = "itemType";
		public final static String FILES_DOWNLOAD = "itemFilesDownload";
		public final static String LISTCHECKBOX = "itemListCheckBox";
		public final static String URL = "Url";
	}
	
	public static final class ApplicationSecurity {
		
		public final static String PASSWORD = "Password";
		public final static String FIRSTPASSWORD = "FirstLetter";
		public final static String SECONDPASSWORD = "SecondLetter";
		public final static String THIRDPASSWORD = "ThirdLetter";
		public final static String FOURPASSWORD = "FourLetter";
		public final static String CHECKBOX_STATUS = "CheckBoxStatus";
		public final static String PASSWORD_STATUS = "PasswordStatus";
		public final static String HOMEKEY_RESUME_STATUS = "homekeyResumeStatus";
	}
	
	public static final class DomainInfoItem {
		/**
		 * CYVATO_URL, GATEWAY_URL, GATEWAY_PATH, PORTAL_URI and THUMB_DAV have the same strings as
		 * the matching DataBaseSettings column constants, so those keys spell the column names
		 * exactly.
		 */
		public final static String CYVATO_URL = "CYVATO_URL";
		public final static String GATEWAY_URL = "GATEWAY_URL";
		public final static String GATEWAY_PATH = "GATEWAY_PATH";
		public final static String PORTAL_URI = "PORTAL_URI";
		public final static String PORTAL_URI_6GFREE = "PORTAL_URI_6GFREE";
		public final static String THUMB_DAV = "THUMB_DAV";
	}
}
