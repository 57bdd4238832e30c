/*
 * Drives an expandable list of groups. Each group row shows a name and a share check box, and its
 * children are contacts with their own check box and an optional avatar. Rows are inflated once
 * per position and cached in position-keyed holder maps, so later calls hand back the cached row
 * rather than rebinding convertView. Check box clicks flip the shared flag on the model, mirror
 * the choice into the static selection lists on GroupShareSelect, and notify this adapter's own
 * DataSetObservable. Avatar paths come from GroupShareSelect.groupInfo and are decoded with a
 * sample size that keeps each bitmap near 10000 pixels.
 */
package com.cyvato.android.view.list;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.android.GroupShareSelect;
import com.cyvato.android.R;
import com.cyvato.android.util.FileUtils;
import com.cyvato.android.widget.ExpandListChild;
import com.cyvato.android.widget.ExpandListGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ExpandListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<ExpandListGroup> groups;
	private String tag = "ExpandListAdapter";

	public ExpandListAdapter(Context context, ArrayList<ExpandListGroup> groups) {
		this.context = context;
		this.groups = groups;
		// Both holder maps are replaced here, so the field initializers below are overwritten on
		// every construction.
		this.gHolderMaps = new HashMap<Integer, ExpandListAdapter.GroupViewHolder>();
		this.cHolderMaps = new HashMap<Integer, HashMap<Integer, ExpandListAdapter.ChildViewHolder>>();
	}

	/**
	 * Cached group row holders keyed by group position.
	 */
	HashMap<Integer, GroupViewHolder> gHolderMaps = new HashMap<Integer, GroupViewHolder>();
	/**
	 * Cached child row holders keyed first by group position, then by child position.
	 */
	HashMap<Integer, HashMap<Integer, ChildViewHolder>> cHolderMaps = new HashMap<Integer, HashMap<Integer, ChildViewHolder>>();
	
    /**
     * Observers registered through the overrides below are held here, and notifyDataSetChanged and
     * notifyDataSetInvalidated publish to them.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
	
	public void registerDataSetObserver(DataSetObserver observer) {  
        mDataSetObservable.registerObserver(observer);  
    }  
  
    public void unregisterDataSetObserver(DataSetObserver observer) {  
        mDataSetObservable.unregisterObserver(observer);  
    }  
  
    public void notifyDataSetChanged() {  
        mDataSetObservable.notifyChanged();  
    }  
  
    public void notifyDataSetInvalidated() {  
        mDataSetObservable.notifyInvalidated();  
    }

	
	public ExpandListChild getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getChildItem(childPosition);
	}

	/**
	 * Ids are positions, so they change whenever items move; hasStableIds reports false to match.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getChildrenCount();
	}

	public ExpandListGroup getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Child rows report as not selectable; sharing changes through the check box listener set in
	 * getChildView.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * 取得父清單與元件
	 */	
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		GroupViewHolder holder;
		// A new row is inflated when the list offers nothing to reuse or this position has no
		// cached holder. Otherwise the cached row for this position is returned, even if
		// convertView is some other row.
		if (convertView == null || !gHolderMaps.containsKey(groupPosition)) {
			ExpandListGroup group = getGroup(groupPosition);

           //返回視圖物件
			convertView = ((LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
			.inflate(R.layout.expandlist_group_item, null);
			// Binding happens only on inflation: the name and check state come from the group
			// model now, and a later cache hit does not refresh them.
			holder = new GroupViewHolder();
			holder.rootView = convertView;
			//取出布局控制項的文字標籤
			holder.tv = (TextView) convertView.findViewById(R.id.tvGroup);
			holder.tv.setText(group.getName());

			//取出布局控制項的CHECK BOX
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbGroup);
			holder.checkBox.setChecked(group.isShared());			
			// The listener captures the position, so it stays tied to this group index for the
			// life of the row.
			holder.checkBox.setOnClickListener(new Group_CheckBox_Click(
					groupPosition));
			
			if(gHolderMaps.containsKey(groupPosition))
			{
				gHolderMaps.remove(groupPosition);
			}
			gHolderMaps.put(groupPosition, holder);
		}
		else
		{
			holder = gHolderMaps.get(groupPosition);

		}
		
		return holder.rootView;
	}

	/**
	 * 取得子清單與元件
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		
		ExpandListChild child = groups.get(groupPosition).getChildItem(
				childPosition);
		ChildViewHolder holder;
		// Uses the same reuse rule as group rows, with a two-level lookup: the group map first,
		// then the child position.
		if (convertView == null || !cHolderMaps.containsKey(groupPosition) || !cHolderMaps.get(groupPosition).containsKey(childPosition)) {
			Log.i(tag, "groupPosition: " + groupPosition +
					" childPosition: " + childPosition + "isLastChild? " + isLastChild + 
					" nickname: " + child.getName());
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.expandlist_child_item, null);

			holder = new ChildViewHolder();
			holder.rootView = convertView;
			holder.tv = (TextView) holder.rootView.findViewById(R.id.tvChild);
			holder.tv.setText(child.getName());

			holder.checkBox = (CheckBox) holder.rootView
					.findViewById(R.id.cbChild);
			holder.checkBox.setChecked(child.isShared());
			holder.checkBox.setOnClickListener(new Child_CheckBox_Click(
							groupPosition, childPosition));			
			holder.imageView = (ImageView) holder.rootView.findViewById(R.id.ivChild);
			
			HashMap<Integer, ChildViewHolder> modelMaps = new HashMap<Integer, ChildViewHolder>();
			modelMaps.put(childPosition, holder);
			if(cHolderMaps.containsKey(groupPosition) && cHolderMaps.get(groupPosition).containsKey(childPosition))
			{
				cHolderMaps.get(groupPosition).remove(childPosition);
			}
			cHolderMaps.put(groupPosition, modelMaps);
		}
		else
		{
			holder = cHolderMaps.get(groupPosition).get(childPosition);				
		}
		
		// The avatar is looked up on every call, including cache hits, so a reused row is decoded
		// again each time it is shown.
		String avatarPath = "";
		// GroupShareSelect.groupInfo is indexed by group, then child, and each entry must hold an
		// "avatar_path" key. An empty groupInfo leaves the path empty and skips decoding.
		if(GroupShareSelect.groupInfo.size() > 0)
		{
			avatarPath = GroupShareSelect.groupInfo.get(groupPosition).get(childPosition).get("avatar_path").toString();
		}
		
		if(!avatarPath.equals(""))
		{	
			String owner = child.getName();
			Log.i(tag, childPosition + " avatar path: " + avatarPath);
			File file = new File(avatarPath);
			Log.i(tag, childPosition + " owner: " + owner);		

			Log.i(tag, childPosition + " start bitmap!");
			// The first pass decodes bounds only, to fill outWidth and outHeight. The sample size
			// is then computed from them for at most 10000 pixels, and inJustDecodeBounds is
			// cleared so the second decode returns pixels.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(avatarPath, opts);
	        opts.inSampleSize = computeSampleSize(opts, -1, 10000);
	        opts.inJustDecodeBounds = false;
			
			// A missing or zero-length file, or any extension other than "jpg", leaves the image
			// view as it was.
			if(file.exists() && file.length() != 0)
			{				
				// Decode bitmap with inSampleSize set
				String extension = FileUtils.getExtension(avatarPath);
				if(extension.equals("jpg"))
				{
					try
					{
						// The decoded bitmap goes into the static bm field shared by all instances
						// before being shown. An OutOfMemoryError is caught so the row is still
						// returned, just without an avatar.
						bm = BitmapFactory.decodeFile(avatarPath, opts);
						setImageBitmap(holder.imageView, bm);
						Log.i(tag, childPosition + " setViewImage owner");					
					}
					catch(OutOfMemoryError err)
					{
						err.printStackTrace();
					}				
				}
			}						
		}
		
		return holder.rootView;
	}
	
	boolean shared = false;

	/**
	 * 取得全域屬性的值
	 */
	public boolean getSharedStaute()
	{
		return shared;
	}

	/**
	 * Views of one child row, cached per position in cHolderMaps.
	 */
	static class ChildViewHolder
	{
	    View rootView;
	    ImageView imageView;
	    TextView tv;
	    CheckBox checkBox;
	}
	
	/**
	 * Views of one group row, cached per position in gHolderMaps.
	 */
	static class GroupViewHolder
	{
	    View rootView;
	    TextView tv;
	    CheckBox checkBox;
	}
	
	/**
	 * 子清單內CheckBox的事件
	 */
	class Child_CheckBox_Click implements View.OnClickListener {

		private int groupPosition;
		private int childPosition;

		Child_CheckBox_Click(int groupPosition, int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}

		/**
		 * The click flips the child model's shared flag first, so the branch below reads the new
		 * value.
		 */
		public void onClick(View v) {

			//改變CHECKBOX顯示狀態
			groups.get(groupPosition).getChildItem(childPosition).setShared(!groups.get(groupPosition).getChildItem(childPosition).isShared());

			// The account comes from GroupShareSelect.contactsInGroup indexed by child position
			// alone, and each entry must carry an "ACCOUNT" key.
			String contactAccount = GroupShareSelect.contactsInGroup.get(childPosition).get("ACCOUNT").toString();			
			
			if(groups.get(groupPosition).getChildItem(childPosition).isShared())
			{				
				GroupShareSelect.ais.add(contactAccount);
			}
			else
			{
				GroupShareSelect.ais.remove(contactAccount);
			}
			
			// Records on the shared GroupShareSelect.gss instance that a child check box was
			// clicked.
			GroupShareSelect.gss.hasClickCB = true;
			//重新更新子清單
			notifyDataSetChanged();
		}
	}

	/**
	 * 父清單內CheckBox的事件
	 */
	class Group_CheckBox_Click implements View.OnClickListener {

		private int groupPosition;

		Group_CheckBox_Click(int groupPosition) {
			this.groupPosition = groupPosition;
		}

		/**
		 * toggle flips the group's shared flag. The isShared call that follows reads the result to
		 * decide whether groupID is added to or removed from GroupShareSelect.gis.
		 */
		public void onClick(View v) {

			//改變CHECKBOX狀態
			groups.get(groupPosition).toggle();
			// Group ids come from GroupShareSelect.group_id_list at the same index as the group.
			String groupID = GroupShareSelect.group_id_list.get(groupPosition);

			Log.i(tag, "groupPosition " + groupPosition + " :" + groups.get(groupPosition).isShared());

			if(groups.get(groupPosition).isShared())
			{
				Log.i(tag, "add group: " + groupID);
				// The contains checks keep duplicate ids out of gis and skip removing an id that
				// is absent.
				if(!GroupShareSelect.gis.contains(groupID))
					GroupShareSelect.gis.add(groupID);
			}
			else
			{
				Log.i(tag, "remove group: " + groupID);	
				if(GroupShareSelect.gis.contains(groupID))
					GroupShareSelect.gis.remove(groupID);			
			}

			//重新整理子清單
			notifyDataSetChanged();
		}
	}

	private static Bitmap bm;
	/**
	 * Turns the raw estimate into the decode sample size: estimates up to 8 round up to a power of
	 * two, larger ones up to a multiple of 8. Take minSideLength -1 and maxNumOfPixels 10000. A
	 * 400 by 300 image gives 120000 / 10000 = 12, whose square root is about 3.46; the ceiling is
	 * 4, which stays 4. A 1000 by 1000 image gives sqrt(100) = 10, which becomes (10 + 7) / 8 * 8
	 * = 16.
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }
    public void setImageBitmap(ImageView v, Bitmap bm) {
        v.setImageBitmap(bm);
    }    
    /**
     * lowerBound is the smallest factor that brings w times h down to maxNumOfPixels. upperBound
     * is the largest factor that keeps both sides at least minSideLength. A value of -1 disables
     * either limit, giving 1 and 128 as the defaults.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 :
               (int) Math.min(Math.floor(w / minSideLength),
                       Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // With only the pixel limit set, as in both calls here, lowerBound is the result; with
        // neither limit set the answer is 1.
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
    
    
	/**
	 * Sets the child check box found by id inside a row view and ignores a null view. The CheckBox
	 * overload does the same directly.
	 */
	public void setChildViewCheckBox(View view, boolean isShared)
	{
		if(view != null)
		{
			CheckBox contactShare = (CheckBox)view.findViewById(R.id.cbChild);
			contactShare.setChecked(isShared);
		}
	}
	
	public void setChildViewCheckBox(CheckBox cb, boolean isShared)
	{
		if(cb != null)
		{
			cb.setChecked(isShared);
		}
	}
    
	/**
	 * Group-row counterpart of the methods above, looking up cbGroup instead.
	 */
	public void setGroupViewCheckBox(View view, boolean isShared)
	{
		if(view != null)
		{
			CheckBox contactShare = (CheckBox)view.findViewById(R.id.cbGroup);
			contactShare.setChecked(isShared);
		}
	}
	
	public void setGroupViewCheckBox(CheckBox cb, boolean isShared)
	{
		if(cb != null)
		{
			cb.setChecked(isShared);
		}
	}
}
