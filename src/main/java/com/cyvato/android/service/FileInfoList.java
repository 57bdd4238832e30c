package com.cyvato.android.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FileInfoList {
	private ArrayList<FileInfo> list;

	public FileInfoList() {
		list = new ArrayList<FileInfo>();

	}

	/**
	 * Names starting with '.' are dropped silently, so getSize can be smaller than the number of
	 * add calls. An empty or null name throws inside the try, is logged, and the entry is kept
	 * because containDot stays false.
	 */
	public void add(FileInfo aFileInfo) {

		// Exclude special files that start with '.'
		boolean containDot = false;

		try {
			containDot = aFileInfo.getName().substring(0, 1).equals(".");

		}
		catch (Exception e) {
			Log.w("debug_tag", "識別錯誤" + aFileInfo.getName());
		}
		
		if(!containDot) {
			list.add(aFileInfo);
		}
	
	}

	public int getSize() {
		return list.size();
	}

	/**
	 * Returns the backing list itself; entries added through it bypass the dot filter.
	 */
	public ArrayList<FileInfo> getFileInfoList() {
		return list;
	}
	/*
	 * Find file by name @ param fileName := name of file @ return FileInfo :=
	 * file successfully got
	 */
	public FileInfo findFileByName(String fileName) {
		// Iterate the list to find file matching given name
		Iterator<FileInfo> iter = list.iterator();
		// Exact, case-sensitive match; the first match wins and null means none.
		while (iter.hasNext()) {
			FileInfo file = iter.next();
			if (file.getName().equals(fileName))
				return file;
		}
		// No file found, return null
		return null;
	}

	public ArrayList<HashMap<String, Object>> getFileInfoListByMap() {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

		for (FileInfo aFileInfo : list) {
			data.add(aFileInfo.toMap());
		}

		return data;
	}
}
