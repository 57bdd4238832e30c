/*
 * Shows contacts as rows with a nickname, a share check box and an optional avatar. The rows are
 * backed by an ArrayAdapter of names plus a parallel list of contact maps and a boolean array of
 * initial share states, all indexed by position. Each row is inflated once per position and kept
 * in holderMaps, and later calls return the cached row. Avatars are decoded from each contact's
 * "avatar_path" with a sample size aiming near 10000 pixels. Callers reach a row's check box
 * through getCheckBox or set one with setViewCheckBox.
 */
package com.cyvato.android.view.list;

import android.app.Activity;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.android.R;
import com.cyvato.android.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GroupShareSelectContactListAdapter extends ArrayAdapter<String> {

	/**
	 * Contact maps by position; getView reads their "NICKNAME" and "avatar_path" keys.
	 */
	private ArrayList<HashMap<String,Object>> contactList = new ArrayList<HashMap<String,Object>>();
	private boolean inSearchMode  = false;
	
	public boolean isInSearchMode() {
		return inSearchMode;
	}

	public void setInSearchMode(boolean inSearchMode) {
		this.inSearchMode = inSearchMode;
	}

	private final Activity context;
	/**
	 * Initial check state per position, read only when a row is first inflated.
	 */
	private final boolean[] contactShared;

	
	private String tag = "GroupShareSelectContactListAdapter";
	static class ViewHolder
	{
	    View rootView;
	    ImageView contactAvatar;
	    TextView contactName;
	    CheckBox contactShare;
	}
	
	/**
	 * Cached row holders keyed by list position.
	 */
	private HashMap<Integer, ViewHolder> holderMaps = new HashMap<Integer, GroupShareSelectContactListAdapter.ViewHolder>();

	/**
	 * Observers registered through the overrides below live here, and the notify methods publish
	 * to them.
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
	
	public GroupShareSelectContactListAdapter(Activity context, String[] contactName, boolean[] contactShared, ArrayList<HashMap<String,Object>> contactList, boolean inSearchMode) {
		// The names array sets ArrayAdapter's count, so contactList and contactShared need at
		// least as many entries as there are names.
		super(context, R.layout.gs_contact_select_items, contactName);
		this.context = context;
		this.contactShared = contactShared;
		this.contactList = contactList;
		this.inSearchMode = inSearchMode;
		this.holderMaps = new HashMap<Integer, GroupShareSelectContactListAdapter.ViewHolder>();
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		// A new row is built when the list offers nothing to reuse or the position has no cached
		// holder. Otherwise the cached row is returned, even when convertView is another
		// position's row.
		if (convertView == null || !holderMaps.containsKey(position)) {		
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.gs_contact_select_items, null, true);
			holder = new ViewHolder();
			holder.rootView = convertView;
			holder.contactAvatar = (ImageView) holder.rootView.findViewById(R.id.ivContact);
			holder.contactName = (TextView) holder.rootView.findViewById(R.id.tvContact);
			holder.contactShare = (CheckBox) holder.rootView.findViewById(R.id.cbContact); 
		
			holder.contactName.setText(contactList.get(position).get("NICKNAME").toString());		
			// Name and check state are bound only here; a cached row keeps whatever state the user
			// or setViewCheckBox last set.
			holder.contactShare.setChecked(contactShared[position]);		
			
			if(holderMaps.containsKey(position))
				holderMaps.remove(position);

			holderMaps.put(position, holder);
		}
		else
		{
			holder = holderMaps.get(position);
		}
		String avatarPath = "";
		// A missing avatar_path leaves the path empty and skips decoding.
		if(contactList.get(position).get("avatar_path") != null)
		{
			avatarPath = contactList.get(position).get("avatar_path").toString();
		}
		
		if(!avatarPath.equals(""))
		{	
			String owner = contactList.get(position).get("NICKNAME").toString();
			Log.i(tag, "avatar path: " + avatarPath);
			File file = new File(avatarPath);
			Log.i(tag, "owner: " + owner);		

			Log.i(tag, "start bitmap!");
			// A bounds-only decode fills in the image size. computeSampleSize then picks a
			// power-of-two or multiple-of-8 factor for at most 10000 pixels, and the flag is
			// cleared so the next decode returns pixels.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(avatarPath, opts);
	        opts.inSampleSize = computeSampleSize(opts, -1, 10000);
	        opts.inJustDecodeBounds = false;
			
			// Only an existing, non-empty file whose extension is "jpg" is decoded. An
			// OutOfMemoryError is caught so the row is still returned.
			if(file.exists() && file.length() != 0)
			{				
				// Decode bitmap with inSampleSize set
				String extension = FileUtils.getExtension(avatarPath);
				Log.i(tag, "進入gs判斷式");
				if(extension.equals("jpg"))
				{
					try
					{
						// The result goes into the static bm field shared by all instances.
						bm = BitmapFactory.decodeFile(avatarPath, opts);
						setImageBitmap(holder.contactAvatar, bm);
						Log.i(tag, "setViewImage owner");					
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
	
	private static Bitmap bm;
	/**
	 * position must already have been rendered by getView. For an uncached position the lookup
	 * returns null and this throws NullPointerException.
	 */
	public View getCheckBox(int position)
	{
		return holderMaps.get(position).contactShare;
	}

	
	/**
	 * view must contain a cbContact check box, since no null check is made here.
	 */
	public void setViewCheckBox(View view, boolean isShared)
	{
		CheckBox contactShare = (CheckBox)view.findViewById(R.id.cbContact);
		contactShare.setChecked(isShared);
	}
	
	/**
	 * Rounds the estimate: values up to 8 rise to a power of two, larger ones to a multiple of 8.
	 * For a 400 by 300 image and a 10000-pixel limit, the estimate of 4 stays 4; an estimate of 10
	 * becomes 16.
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
     * lowerBound is the smallest factor that gets the pixel count under maxNumOfPixels. upperBound
     * is the largest factor that keeps both sides at least minSideLength. A value of -1 turns a
     * limit off, and with only the pixel limit set, lowerBound is returned.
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

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
}
