/*
 * Keeps a stack of snapshots, each pairing a location string with a list of row maps, so a caller
 * can step back through earlier listings. record pushes a shallow copy. getUpperPath peeks at the
 * newest snapshot's location and undo pops that snapshot, so peeking before popping gives the
 * location that goes with the list undo returns. updateHistory and insertHistory find a stored
 * snapshot by its location and edit its rows in place, changing the sync-state icon held under
 * Item.FileList keys.
 */
package com.cyvato.android.domain;

import com.cyvato.android.environment.Item;
import com.cyvato.android.service.FileInfo;
import com.cyvato.android.service.IconParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class TemporaryManager {

	/**
	 * One stacked snapshot. Both fields are final, but the list they refer to stays mutable and is
	 * edited in place by updateHistory and insertHistory.
	 */
	public static class History {
		public History(final String key, final ArrayList<HashMap<String, Object>> value) {
			uri = key;
			list = value;
		}

		public String getURI() {
			return this.uri;
		}

		public ArrayList<HashMap<String, Object>> getListItems() {
			return this.list;
		}

		protected final String uri;
		protected final ArrayList<HashMap<String, Object>> list;
	}

	public TemporaryManager() {
		undoHistory = new Stack<History>();
	}

	public void eraseTempHistory() {
		if (!undoHistory.empty())
			undoHistory.removeAllElements();
	}

	@SuppressWarnings("unchecked")
	public void record(final String currentURL,
			final ArrayList<HashMap<String, Object>> history) {
		// ArrayList.clone copies only the list. Later adds or removes on the caller's list leave
		// the snapshot alone, but the row maps are shared, so edits to a map show on both sides.
		History temp = new History(currentURL, (ArrayList<HashMap<String, Object>>)history.clone());
		undoHistory.push(temp);
	}

	public String getUpperPath() {
		// lastElement is the top of the stack, the most recent record, and it is read without
		// being removed.
		return (undoHistory.size() != 0) ? undoHistory.lastElement().getURI()
				: null;
	}

	public ArrayList<HashMap<String, Object>> undo() {
		return (undoHistory.size() == 0) ? null : undoHistory.pop()
				.getListItems();
	}

	/**
	 * Returns true whenever a snapshot for folderURL exists, even if no row named fileName is
	 * found. It returns false only when no snapshot matches.
	 */
	public boolean updateHistory(final String folderURL,
			final String fileName) {
		boolean result = false;

		ArrayList<HashMap<String, Object>> mapList = getRecord(folderURL);

		if (mapList != null) {
			HashMap<String, Object> map = findItemByName(mapList, fileName);
			if (map != null) {
				markItemSyncState(map, FileInfo.SyncState.Sync_OK);
			}

			result = true;
		}
		return result;
	}

	public boolean insertHistory(final String folderURL,
			final String fileName, final HashMap<String, Object> map) {
		boolean result = false;

		ArrayList<HashMap<String, Object>> mapList = getRecord(folderURL);

		if (mapList != null) {
			HashMap<String, Object> formerMap = findItemByName(mapList,
					fileName);
			if (formerMap != null) {
				mapList.remove(formerMap);
			}
			// The new row goes to the end of the list, so a replaced row moves from its old
			// position to the last one.
			mapList.add(map);
			markItemSyncState(map, FileInfo.SyncState.No_Sync);

			result = true;
		}
		return result;
	}

	private ArrayList<HashMap<String, Object>> getRecord(final String fileUrl) {
		// Stack iterates from bottom to top, so when several snapshots share one location the
		// oldest of them is returned.
		for (History aHistory : undoHistory) {
			if (aHistory.getURI().equals(fileUrl)) {
				return aHistory.getListItems();
			}
		}
		return null;
	}

	private HashMap<String, Object> findItemByName(final ArrayList<HashMap<String, Object>> mapList, final String name) {
		for (HashMap<String, Object> map : mapList)
		{
			// Each row must hold a value under Item.FileList.TEXT. Its toString is compared with
			// equals, so the match is exact and case-sensitive, and the first matching row wins.
			if (map.get(Item.FileList.TEXT).toString().equals(name)) {
				return map;
			}
		}
		return null;
	}

	private void markItemSyncState(final HashMap<String, Object> map,
			final FileInfo.SyncState syncState) {

		// Precondition: the row holds a Boolean under Item.FileList.IS_FAVORITE, which is unboxed
		// here.
		boolean isFavorite = (Boolean) map.get(Item.FileList.IS_FAVORITE);

		map.remove(Item.FileList.SYNC_STATE_ICON);
		map.put(Item.FileList.SYNC_STATE_ICON,
				IconParser.getSyncStateRes(isFavorite, syncState));
	}

	public boolean isEmpty() {
		return undoHistory.isEmpty();
	}

	public ArrayList<HashMap<String, Object>> getSelectedList(
			final ArrayList<HashMap<String, Object>> maplist) {
		if (maplist != null) {
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) maplist
                    .clone();
            // Walks the original list while removing from the copy, because removing from the list
            // being iterated would throw ConcurrentModificationException. Each row must hold a
            // LISTCHECKBOX value. For rows marked selected, unmarked and selected, the result
            // holds the first and third.
            for (HashMap<String, Object> map : maplist) {
				if (!map.get(Item.FileList.LISTCHECKBOX)
						.equals("selected"))
					list.remove(map);
			}
			return list;
		} else
			return null;
	}
	
	public ArrayList<HashMap<String, Object>> getMultiFileList(
            final ArrayList<HashMap<String, Object>> maplist) {
        if (maplist != null) {
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) maplist
                    .clone();
            // Only rows whose checkbox value is exactly "dir" are dropped. Every other row is
            // kept, whether or not it is selected.
            for (HashMap<String, Object> map : maplist) {
                if (map.get(Item.FileList.LISTCHECKBOX)
                        .equals("dir"))
                    //multifile 只要有包含資料夾即掠過
                        list.remove(map);
            }
            return list;
        } else
            return null;
    }

	private Stack<History> undoHistory = null;
}
