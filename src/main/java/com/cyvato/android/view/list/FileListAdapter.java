/*
 * Lists files and folders from string-keyed maps, one map per row, in a view-holder layout with a
 * name, size, time, icon and check box. getView reads the row map and picks an icon from the item
 * type and file extension. For images other than tif, and for videos, it shows a local thumbnail
 * through the shared ImageLoader when one exists. Check state lives in each map under
 * "itemListCheckBox", and selectAll and deselectAll rewrite that key for the maps in select_list.
 */
package com.cyvato.android.view.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.cyvato.android.R;
import com.cyvato.android.environment.CyvaToEnv;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileListAdapter extends BaseAdapter {
	
    // Properties
    ArrayList<HashMap<String, Object>> mData;
    /**
     * Maps rewritten by selectAll and deselectAll; this list starts empty and the constructor does
     * not fill it. mData holds the row maps getView reads by position, using the keys itemAbsPath,
     * itemType, itemText, itemImage, itemFileImage, itemSize, itemTime and itemListCheckBox.
     */
    ArrayList<HashMap<String, Object>> select_list = new ArrayList<HashMap<String, Object>>();
    Context mContext;
    LayoutInflater mInflater;
    /**
     * When true, getView makes each row's check box visible.
     */
    boolean multiMode;
    DisplayImageOptions options;

    public FileListAdapter(Context context, ArrayList<HashMap<String, Object>> data, boolean mode) {
        mData = data;
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        multiMode = mode;
        // ImageLoader is a process-wide singleton, so only the first adapter configures it. Later
        // adapters reuse that setup; every adapter builds its own display options.
        setConfig();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions.
        return position;
    }
    
    /**
     * Memory and disc caches keep images at most 60 by 60, and disc copies are stored as JPEG at
     * quality 80.
     */
    private void setConfig() {
    	// GET CONFIG
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
	        mContext)
	        .memoryCacheExtraOptions(60, 60)
	        .discCacheExtraOptions(60, 60, Bitmap.CompressFormat.JPEG, 80, null)           
	        .build();
	    
	    // INITIALIZE
	    if (!ImageLoader.getInstance().isInited()) {
	        ImageLoader.getInstance().init(config);
	    }
	    
        // Display settings: ic_empty for empty or failed URIs, the view cleared before each load,
        // disc caching, stretching to the view, RGB_565 bitmaps and a 300 ms fade-in.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_empty)
                .resetViewBeforeLoading(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            HashMap<String, Object> res = (HashMap<String, Object>) getItem(position);
            // Concatenating with "" turns a missing key into the string "null" rather than
            // throwing.
            String abs_path = res.get("itemAbsPath") + "";
            // The thumbnail path mirrors the remote path under the local thumbnail folder with
            // ".jpg" appended. For example, CYVATO_URL + "/a/b.png" becomes THUMB_LOCATION_NO_SLASH
            // + "/a/b.png.jpg".
            final String thumb_path = (abs_path.replace(CyvaToEnv.CYVATO_URL, CyvaToEnv.THUMB_LOCATION_NO_SLASH)) + ".jpg";
            String type = res.get("itemType") + "";
            // itemType holds the directory flag as text. Only "true", ignoring case, marks a
            // directory, so "null" or any other value is treated as a file.
            boolean isDir = Boolean.parseBoolean(type);
            ViewHolder holder = null;
            // Holders are stored as the row's tag, so a recycled convertView brings its holder
            // along.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.file_listitem, null);
                holder.Checkbox = (CheckBox) convertView
                        .findViewById(R.id.CheckBox1);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.ResImageView);
                holder.FileText = (TextView) convertView
                        .findViewById(R.id.ResourceTextView);
                holder.FileSizeText = (TextView) convertView
                        .findViewById(R.id.FileSizeTextView);
                holder.LastModifiedText = (TextView) convertView
                        .findViewById(R.id.LastModifiedTimeTextView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Cancels any load still pending for this image view from the row's earlier item, so a
            // late thumbnail does not land on the new item.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
            if (isDir) {
            	holder.FileText.setText(res.get("itemText") + "");
                // itemImage must parse as an int drawable id; a non-numeric value throws
                // NumberFormatException.
                holder.imageView.setImageResource(Integer.parseInt(res.get("itemImage") + ""));
                holder.FileSizeText.setText("");
                holder.LastModifiedText.setText(res.get("itemTime") + "");
            } else {
            	String fileName = res.get("itemText") + "";
                holder.FileText.setText(fileName + "");
                String ext = FileUtils.getExtension(fileName);
                // IconParser maps the extension to a drawable. Image types other than tif, and
                // video types, try the thumbnail; all other types use itemFileImage as a drawable
                // id.
                if  (IconParser.file_Icon(ext) == R.drawable.image && !"tif".equals(ext)) {
                	// 圖片不是TIF的 -> 有縮圖用縮圖, 沒有用預設的圖
                	if (new File(thumb_path).exists()) {
                		// The thumbnail is loaded from local disk through a file URI,
                		// asynchronously, by ImageLoader.
                		ImageLoader.getInstance().displayImage("file://" + thumb_path, holder.imageView, options);
                	} else {
                		holder.imageView.setImageResource(R.drawable.image);
                	}
                } else if (IconParser.file_Icon(ext) == R.drawable.video) {
                	if (new File(thumb_path).exists()) {
                		ImageLoader.getInstance().displayImage("file://" + thumb_path, holder.imageView, options);
                	} else {
                		holder.imageView.setImageResource(R.drawable.video);
                	}
                }
                else {
                	 holder.imageView.setImageResource(Integer.parseInt(res.get("itemFileImage") + ""));
                }
                holder.FileSizeText.setText(res.get("itemSize") + "");
                holder.LastModifiedText.setText(res.get("itemTime") + "");
            }
            // Single mode leaves the check box visibility as the layout or a recycled row left it.
            if (multiMode) {
                holder.Checkbox.setVisibility(View.VISIBLE);
            }
            // Any value other than "selected", including a missing key, unchecks the box. Setting
            // the state in both branches matters because recycled rows carry the previous check
            // state.
            String check = res.get("itemListCheckBox") + "";
            if ("selected".equals(check)) {
                holder.Checkbox.setChecked(true);
            }
            else {
            	holder.Checkbox.setChecked(false);
            }
        return convertView;
    }

    private class ViewHolder {
        TextView FileText;
        ImageView imageView;
        CheckBox Checkbox;
        TextView FileSizeText;
        TextView LastModifiedText;
    }
    

    /* 全選 */
    public void selectAll()
    {
            // Marks every map in select_list as selected and leaves mData entries outside
            // select_list untouched. No change notification is sent, so the caller must refresh
            // the list.
            for(HashMap<String,Object> res:select_list)
            {
                    String check = res.get("itemListCheckBox") + "";
                    if("selected".equals(check))
                            ;
                    res.remove("itemListCheckBox");
                    res.put("itemListCheckBox", "selected");
            }
    }        
    
    /* 全部不選 */
    public void deselectAll()
    {
        // Clears the mark by storing an empty string, which getView treats as unchecked; this
        // method also sends no notification.
        for (HashMap<String, Object> res : select_list) {
            String check = res.get("itemListCheckBox") + "";
            if ("selected".equals(check))
                ;
            res.remove("itemListCheckBox");
            res.put("itemListCheckBox", "");
        }
    }
}
