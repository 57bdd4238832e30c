package com.cyvato.android.service;

import android.util.Log;

import com.cyvato.android.environment.SiteEnum.ListSortType;
import com.cyvato.android.util.FileUtils;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/* 
 * FileInfoListComparator
 *     creator query and compare class to for sort
 * 
 * */

public abstract class FileInfoListComparator implements Comparator<HashMap<String, Object>>, Serializable {

	private static final long serialVersionUID = -6665833207287192054L;
	/**
	 * Static and shared by every caller, so setSort changes the order for the whole process.
	 */
	private static FileInfoListComparator comparator = new SortByName();
	private static ListSortType currentType = ListSortType.BY_NAME;

	public static FileInfoListComparator getComparator() {
		return comparator;
	}

	public static void setComparator(FileInfoListComparator c) {
		comparator = c;
	}

	public static ListSortType getType() {
		return currentType;
	}

	/**
	 * Each case sets the comparator and currentType together; an unlisted type leaves both
	 * unchanged. BY_FAVORITE maps to SortByDisplayName.
	 */
	public static void setSort(ListSortType sortType) {
		switch (sortType) {
			case BY_NAME:
				setComparator(new SortByName());
				currentType = sortType;
				break;
			case BY_SIZE:
				setComparator(new SortBySize());
				currentType = sortType;
				break;
			case BY_TIME:
				setComparator(new SortByTime());
				currentType = sortType;
				break;
			case BY_EXTENSION:
				setComparator(new SortByExtension());
				currentType = sortType;
				break;
			case BY_FAVORITE:
				setComparator(new SortByDisplayName());
				currentType = sortType;
				break;

			case BY_NAME_INVERSE:
				setComparator(new SortByNameInverse());
				currentType = sortType;
				break;

			case BY_TIME_INVERSE:
				setComparator(new SortByTimeInverse());
				currentType = sortType;
				break;
			default:
				break;
		}

	}

	/*
	 * int compare(Object object1, Object object2)
	 *     Compare two objects.
	 *     Returns:
	 *         a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater than the second.
	 * 
	 * */

	public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {

		// Every map must hold a Boolean itemType; a missing key fails on unboxing. Directories
		// sort before files for every sort type, the inverse ones included.
		boolean isObj1Dir = (Boolean) object1.get("itemType");
		boolean isObj2Dir = (Boolean) object2.get("itemType");

		if (isObj1Dir && !isObj2Dir)
			return -1;

		else if (!isObj1Dir && isObj2Dir)
			return 1;

		else {
			// A result of 0 falls back to ascending name order, -2 is read as a request for
			// descending name order by swapping the arguments, and any other value is returned
			// unchanged.
			int cmp = compareByOther(object1, object2);

			if (cmp == 0) {
				return adv_compare(object1, object2);
			}
			else if (cmp == -2) {
				return adv_compare(object2, object1);
			}

			else
				return cmp;
		}
	}

	/*
	 * adv_compare (Advance comapre)
	 *     an advance compare method that try to use chinese stokes order sort the object,
	 *     for current version,
	 *     use zh-tw by default
	 */
	private int adv_compare(HashMap<String, Object> object1, HashMap<String, Object> object2) {

		// Concatenating with "" turns a missing itemText into the text "null" instead of throwing.
		String obj1 = "" + object1.get("itemText");
		String obj2 = "" + object2.get("itemText");

		int cmp = 0;
		try {
			int a = obj1.charAt(0);
			int b = obj2.charAt(0);

			// The zh-TW Collator is used only when both first characters fall in U+4E00 up to but
			// not including U+9EAF; otherwise plain case-sensitive String.compareTo applies. An
			// empty name throws at charAt and takes the same fallback in the catch.
			if (a >= 0x4e00 && a < 0x9EAF && b >= 0x4e00 && b < 0x9EAF) {
				// A new Collator is created for every comparison made in this branch.
				Collator myCollator = Collator.getInstance(new Locale("zh", "TW", ""));
				cmp = myCollator.compare(obj1, obj2);
			}

			else {
				cmp = String.valueOf(object1.get("itemText")).compareTo(String.valueOf(object2.get("itemText")));
			}
		}
		catch (Exception e) {
			Log.w("debug_tag", "排序異常, " + e.getMessage());
			cmp = String.valueOf(object1.get("itemText")).compareTo(String.valueOf(object2.get("itemText")));
		}

		return cmp;
	}

	/*
	 *  abstract compareByOther
	 *      Abstract of sub-compare class
	 *      1) Return '0', sortBy TYPE_NAME,
	 *      2) Return '-2', sortBy TYPE_NAME_INVERSE
	 * */

	abstract int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2);

	/*
	 * SortByName
	 *     sort by file name order, from a to z
	 *     
	 * */
	public static class SortByName extends FileInfoListComparator {
		private static final long serialVersionUID = 7035887314695169982L;

		/*
		 * compareByOther
		 *     return '0', for sort method can auto run adv_compare
		 * 
		 */
		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			return 0;
		}

	}

	/* 
	 * SortByNameInverse
	 *     sort by file name order, from z to a
	 *     
	 * */
	public static class SortByNameInverse extends FileInfoListComparator {

		private static final long serialVersionUID = 7035887314695169983L;

		/*
		 * compareByOther
		 *     return '-2', for sort method can auto run adv_compare
		 *     
		 */
		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			return -2;
		}

	}

	/* 
	 * SortBySize
	 *     sort by filesize order, from little to big
	 *     
	 * */

	public static class SortBySize extends FileInfoListComparator {

		private static final long serialVersionUID = 6733869751450682031L;

		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {

			// itemPreciseSize must be a Long. Two directories both hold 0, compare equal here, and
			// then fall back to name order.
			return ((Long) object1.get("itemPreciseSize")).compareTo((Long) object2.get("itemPreciseSize"));
		}
	}

	/* 
	 * SortByTime
	 *     sort by last modify date order, from early date to later date
	 *     
	 * */

	public static class SortByTime extends FileInfoListComparator {

		private static final long serialVersionUID = 6987097066712541256L;

		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			return ((Long) object1.get("itemPreciseTime")).compareTo((Long) object2.get("itemPreciseTime"));
		}

	}

	/* 
	 * SortByTimeInverse
	 *     sort by last modify date order, from later date to early date
	 *     
	 * */

	public static class SortByTimeInverse extends FileInfoListComparator {

		private static final long serialVersionUID = 6987097066712541257L;

		/**
		 * The parameters are declared in swapped order, so this body, identical to SortByTime,
		 * yields latest first; equal times fall back to ascending name.
		 */
		int compareByOther(HashMap<String, Object> object2, HashMap<String, Object> object1) {
			return ((Long) object1.get("itemPreciseTime")).compareTo((Long) object2.get("itemPreciseTime"));
		}

	}

	/* 
	 * SortByDisplayName
	 *     sort by displayed name
	 * 
	 * */
	public static class SortByDisplayName extends FileInfoListComparator {

		private static final long serialVersionUID = -6432128578687980590L;

		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			return Integer.signum(String.valueOf(object1.get("itemText")).compareTo(String.valueOf(object2.get("itemText"))));
		}

	}

	/* 
	 * SortByExtension
	 *     sort by file extension, ignoring case
	 * 
	 * */
	public static class SortByExtension extends FileInfoListComparator {

		private static final long serialVersionUID = 6848647075666641232L;

		int compareByOther(HashMap<String, Object> object1, HashMap<String, Object> object2) {
			// Extensions are compared ignoring case; equal extensions fall back to the name
			// comparison.
			return Integer.signum(FileUtils.getExtension(String.valueOf(object1.get("itemText"))).compareToIgnoreCase(
							FileUtils.getExtension(String.valueOf(object2.get("itemText")))));
		}

	}

}
