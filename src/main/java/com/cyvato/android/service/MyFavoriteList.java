/*
 * Holds an in-memory copy of the favorites stored in the database, shared through a static list
 * and one lazily created instance. refresh replaces the list from the database, and lookups search
 * it by name or by local path. List views get the entries as maps and can filter them down to the
 * selected rows. Only the constructor creates the list, so newInstance must run before refresh,
 * addTempFavorite or deleteFavorite.
 */
package com.cyvato.android.service;

import com.cyvato.android.service.db.DataBaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MyFavoriteList
{
	private static ArrayList<MyFavorite> myFavoriteList = null;
	
	private static MyFavoriteList myFavorites = null;
	
	protected MyFavoriteList()
	{
		myFavoriteList = new ArrayList<MyFavorite>();
	}
	
	public static MyFavoriteList newInstance()
	{
		if (myFavorites == null)
			myFavorites = new MyFavoriteList();
		
		return myFavorites;
	}
	
	/**
	 * Only the instance is dropped. The static list keeps its entries until a later newInstance
	 * builds a new, empty one.
	 */
	public static void releaseInstance()
	{
		if (myFavorites != null)
			myFavorites = null;
	}
	
	public int getSize()
	{
		return myFavoriteList.size();
	}
	
	public ArrayList<MyFavorite> getMyFavoriteList()
	{
		return myFavoriteList;
	}
	
	/**
	 * Returns the first entry with an equal name, or null when none matches.
	 */
	public MyFavorite findMyFavoriteByName(String myFavortieName)
	{
		MyFavorite myFavorite;
		String myFavoriteItemName;
		Iterator<MyFavorite> finder = myFavoriteList.iterator();
		while (finder.hasNext())
		{
			myFavorite = finder.next();
			myFavoriteItemName = myFavorite.getItemName();

			if (myFavortieName.equals(myFavoriteItemName))
			{
				// 找到了
				return myFavorite;
			}
		}
		// 无法找到
		return null;
	}
	
	
	public ArrayList<HashMap<String, Object>> getMyFavoriteListByMap()
	{
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (MyFavorite mf : myFavoriteList)
		{
			list.add(mf.toMap());
		}
		return list;
	}
	
	/**
	 * 用来在添加操作之前临时保存用，此处不需要操作数据库
	 * 
	 * @param aFavorite
	 */
	public static void addTempFavorite(MyFavorite aFavorite)
	{
		myFavoriteList.add(aFavorite);
	}

	/**
	 * 删除收藏，先找到该id的收藏，再比对删除，不能用index
	 * 
	 * @param aFavoriteId
	 */
	public static void deleteFavorite(String aFavoriteId)
	{
		// An empty id is ignored. An id the database does not return leaves the list unchanged.
		if (!aFavoriteId.equals(""))
		{
			// 从数据库取得该id的收藏
			MyFavorite delFav = DataBaseHelper.getInstance().getFavorite(aFavoriteId);
			
			if (delFav != null)
				myFavoriteList.remove(delFav);
		}
	}
	
	public static void refresh()
	{
		DataBaseHelper dbHelper = DataBaseHelper.getInstance();
		// With no database helper, the current list is kept rather than cleared.
		if (dbHelper != null)
		{
			List<MyFavorite> favorites = DataBaseHelper.getInstance().getFavorites();
			myFavoriteList.clear();
			for (MyFavorite fav : favorites)
			{
				myFavoriteList.add(fav);
			}
		}
	}	
	
	public static boolean checkFileinMyFavorite(String aFavoriteLocalFileLocation)
	{
		if (getMatchFavoriteId(aFavoriteLocalFileLocation).equals(""))
			return false;

		else
			return true;
	}

	public static String getMatchFavoriteId(String aFavoriteLocalFileLocation)
	{
		String id = "";
		List<MyFavorite> myFavoriteList = MyFavoriteList.newInstance().getMyFavoriteList();

		for (MyFavorite mf : myFavoriteList)
		{
			// 取得收藏列表中的本地路径
			String localPath = mf.getItemLocalPath();
			// Paths must match exactly and the first hit wins. An empty result means no favorite
			// uses that path, which checkFileinMyFavorite turns into false.
			if (localPath.equals(aFavoriteLocalFileLocation))
				return mf.getId();
		}

		return id;
	}
	/**
	 * 去掉没有选中的项
	 * 
	 * @param myFavoriteListByMap
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getSelectedList(ArrayList<HashMap<String, Object>> myFavoriteListByMap)
	{
		ArrayList<HashMap<String, Object>> list = myFavoriteListByMap;
		if (list != null)
		{
			// The shallow clone is edited while the original is iterated, so removals don't
			// disturb the iterator. Each map must hold an itemListCheckBox value, or equals is
			// called on null and throws.
			ArrayList<HashMap<String, Object>> selectedList_ = (ArrayList<HashMap<String, Object>>) list.clone();
			Iterator<HashMap<String, Object>> iterator = list.iterator();
			
			while (iterator.hasNext())
			{
				HashMap<String, Object> item = iterator.next();
				if (!item.get("itemListCheckBox").equals("selected"))
					selectedList_.remove(item);
			}
			return selectedList_;
		}
		else
			return null;
	}
}
