/*
 * Lists contact nicknames with a checkbox and an avatar on each row. It caches each row's
 * ViewHolder by position in holderMaps and keeps checkbox state in the caller's checkList array.
 * getView builds a row the first time a position appears, then returns the cached row. setImage,
 * getImageView and resetAllCB reach rows through that cache, so they work only for positions
 * already built. Avatars are decoded from jpg files, shrunk by a power-of-two factor from
 * computeSampleSize to about 22500 pixels.
 */
package com.cyvato.android.view.list;

import android.app.Activity;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.android.R;
import com.cyvato.android.util.FileUtils;

import java.io.File;
import java.util.HashMap;

public class ContactListAdapter extends ArrayAdapter<String> {

private String tag = "ContactListAdapter";

	private final Activity context;
	private final String[] contactList;
	/**
	 * Static, so the last decoded avatar is held in one field shared by every instance.
	 */
	private static Bitmap bm;
	/**
	 * Held by reference, so setViewCheckBox writes into the caller's array, which must be at least
	 * as long as contactList.
	 */
	private boolean[] checkList;

	/**
	 * Registration and notification all go through this observable instead of the inherited ones,
	 * so the four overrides below have to stay together.
	 */
	private final DataSetObservable mDataSetObservable = new DataSetObservable();
	HashMap<Integer, ViewHolder> holderMaps = new HashMap<Integer, ViewHolder>();

	static class ViewHolder {
		TextView contactName;
		View rootView;
		CheckBox cb;
		ImageView avatar;
	}

	public ContactListAdapter(Activity context, String[] contactList, String avatarPath[], boolean[] checkList) {
		super(context, R.layout.contact_group_listitem, contactList);
		this.contactList = contactList;
		this.context = context;
		this.checkList = checkList;
		this.holderMaps = new HashMap<Integer, ViewHolder>();

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	@Override
	public void notifyDataSetChanged() {
		mDataSetObservable.notifyChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		mDataSetObservable.notifyInvalidated();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		String nickName = "";

		if((convertView != null && holderMaps.containsKey(position))){ 
			holder = holderMaps.get(position);
			Log.i(tag, holder.contactName.getText()+" site 2");
		}else {
			Log.i(tag, "site 1");
			View view = context.getLayoutInflater().inflate(R.layout.contact_contact_listitem, null, true);
			holder = new ViewHolder();
			holder.rootView = view;
			holder.contactName = (TextView) holder.rootView.findViewById(R.id.ContactsNickname);
            holder.cb = (CheckBox) holder.rootView.findViewById(R.id.CheckBox1);
            holder.avatar = (ImageView)holder.rootView.findViewById(R.id.ContactsImageView);
			nickName = contactList[position];
			holder.contactName.setText(nickName);
			if (holderMaps.containsKey(position)) {
				holderMaps.remove(position);
			}
			// checkList drives the checkbox's visibility, not its checked state: true shows the
			// box and false hides it.
			setViewCheckBox(holder.cb, position, checkList[position]);
			holderMaps.put(position, holder);
			
			Log.i(tag, "nickName: "+ nickName);
		}

		return holder.rootView;
	}
	public static int computeSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        // Rounds the initial factor upward: to a power of two when it is at most 8 (5 becomes 8),
        // and to a multiple of 8 above that ((10+7)/8*8 = 16).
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
    private static int computeInitialSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        // lowerBound is the smallest factor that keeps w*h/factor² within maxNumOfPixels. For a
        // 600x400 image and 22500 it is ceil(sqrt(240000/22500)) = ceil(3.27) = 4. A value of -1
        // turns a bound off, and the upper bound then becomes 128.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
                .sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
                .floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        // With only maxNumOfPixels given, as setImage calls it, the result is lowerBound: the
        // 600x400 case returns 4, which computeSampleSize keeps, so the image decodes at 150x100.
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
    public void setViewCheckBox(View view, int position, Boolean isCheck) {
        if(checkList[position] != isCheck){
            checkList[position] = isCheck;
        }
        CheckBox cb = (CheckBox) view.findViewById(R.id.CheckBox1);
        if(isCheck){
            cb.setVisibility(View.VISIBLE); 
        }else{
            cb.setVisibility(View.GONE);
        }
    }

    public void setViewCheckBox(CheckBox cb, int position, Boolean isCheck) {
        if(checkList[position] != isCheck){
            checkList[position] = isCheck;
        }
        if(isCheck){
            cb.setVisibility(View.VISIBLE); 
        }else{
            cb.setVisibility(View.GONE);
        }
    }
    
	public void resetAllCB() {
		// Assumes positions 0 to size-1 are all cached; each one's checkbox is hidden and its
		// checkList entry set to false.
		for (int i = 0; i < holderMaps.size(); i++) {
	            setViewCheckBox(holderMaps.get(i).cb, i, false);
		}
	}

	public void setImage(int position, String avatarPath) {
		ImageView iv = holderMaps.get(position).avatar;
		if(avatarPath == null||avatarPath.equals("")||iv == null){
			return ;
		}
		Log.i(tag, "avatar path: " +avatarPath);
		File file =new File(avatarPath);
		Log.i(tag, "" + file.exists());
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// read only the image bounds so the sample size can be computed
		BitmapFactory.decodeFile(avatarPath, opts);
		// The bounds-only pass fills outWidth and outHeight, and the factor is computed from them
		// before the flag is turned off for the real decode.
		opts.inSampleSize = computeSampleSize(opts, -1, 22500);
		opts.inJustDecodeBounds = false;
		if (avatarPath == null||avatarPath.equals("")||!file.exists()||file.length()== 0)
		{
			return;
		}
		// Only files with the "jpg" extension are decoded; any other file leaves the ImageView
		// unchanged.
		if(FileUtils.getExtension(avatarPath).equals("jpg")){
			try {
				bm = BitmapFactory.decodeFile(avatarPath, opts);
				setImageBitmap(iv, bm);
				Log.i(tag, "setViewImage " + avatarPath);
			} catch (OutOfMemoryError exception) {
				Log.i(tag, holderMaps.get(position).contactName.getText()+" setAvatar fail");
			}
		}else {
			Log.i(tag, "setViewImage default ddd");
        }
	}
	
	/**
	 * Returns null for a position that getView has not built yet, or whose row has no avatar view.
	 */
	public ImageView getImageView(int position){
		if(holderMaps.containsKey(position)&&holderMaps.get(position).avatar!=null){
			return holderMaps.get(position).avatar;
		}else {
			return null;
		}
		
	}
}
