/*
 * Defines server kinds with display names and file-list sort orders with an int code from 0 to 6;
 * toInt and toSortType convert both ways, so a sort order can be kept as an int and restored.
 * Codes are written explicitly instead of using ordinal(), so reordering the constants does not
 * change stored values.
 */
package com.cyvato.android.environment;

/**
 * <p>enum 單元</p>
 */
public class SiteEnum {
	
	/**
	 * <p>伺服器的型態列舉</p>
	 */
	public static enum ServerType {
		/**
		 * 預設的雲端 Server
		 */
		CYVATO,
		/**
		 * 用戶自設定的 Server
		 */
		USER_DEFINE,
		/**
		 * 未指定的 Server
		 */
		NONE;
		
		/**
		 * <p>取得 Server Type 名稱</p>
		 * @return
		 * 		Server Type 名稱
		 */
		public String toTypeName() {
			// Each constant maps to a fixed display string; NONE yields an empty string.
			String string = "";
			switch (this) {
			case USER_DEFINE:
				string = "WebDAV Server";
				break;
			case CYVATO:
				string = "口袋碟";
				break;
			case NONE:
				string = "";
				break;
			}
			return string;
		}
	}
	
	/**
	 * <p>檔案依名稱、大小、時間等列出</p>
	 */
	public static enum ListSortType {
		/**
		 * 依據名稱排列
		 */
		BY_NAME,
		/**
		 * 依據大小排列
		 */
		BY_SIZE,
		/**
		 * 依據修改時間排列
		 */
		BY_TIME,
		/**
		 * 依據副檔名排列
		 */
		BY_EXTENSION,
		/**
		 * 依據是否為常用排列
		 */
		BY_FAVORITE,
		/**
		 * 依據名稱逆序排列
		 */
		BY_NAME_INVERSE,
		/**
		 * 依據修改時間逆序排列
		 */
		BY_TIME_INVERSE;
		
		/**
		 * <p>轉換成整數格式</p>
		 * @return
		 * 		整數格式
		 */
		public int toInt() {
			int sort;
			switch (this) {
			case BY_NAME:
			// default shares BY_NAME's code so that sort is definitely assigned for the compiler,
			// even though every constant has a case.
			default:
				sort = 0;
				break;
			case BY_SIZE:
				sort = 1;
				break;
			case BY_TIME:
				sort = 2;
				break;
			case BY_EXTENSION:
				sort = 3;
				break;
			case BY_FAVORITE:
				sort = 4;
				break;
			case BY_NAME_INVERSE:
				sort = 5;
				break;
			case BY_TIME_INVERSE:
				sort = 6;
				break;
			}
			return sort;
		}
	}
	
	/**
	 * <p>將整數格式轉換成列表類型格式</p>
	 * @param sort
	 * 		整數格式
	 * @return
	 * 		列表類型
	 */
	public static ListSortType toSortType(int sort)
	{
		ListSortType type;
		// Any code outside 1 to 6, such as -1 or 7, falls back to BY_NAME; round trip:
		// BY_TIME.toInt() is 2 and toSortType(2) is BY_TIME.
		switch (sort) {
		case 1:
			type = ListSortType.BY_SIZE;
			break;
		case 2:
			type = ListSortType.BY_TIME;
			break;
		case 3:
			type = ListSortType.BY_EXTENSION;
			break;
		case 4:
			type = ListSortType.BY_FAVORITE;
			break;
		case 5:
			type = ListSortType.BY_NAME_INVERSE;
			break;
		case 6:
			type = ListSortType.BY_TIME_INVERSE;
			break;
		case 0:
		default:
			type = ListSortType.BY_NAME;
			break;
		}
		return type;
	}

}
