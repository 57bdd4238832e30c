package com.cyvato.android.view.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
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
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.cyvato.android.R;
import com.cyvato.android.image.SmartUriDecoder;
import com.cyvato.android.service.IconParser;
import com.cyvato.android.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

/** 
 * 
 * @description    The class for Adapter based on Browser list
 */
public class BrowserListAdapter extends BaseAdapter {
    /**
     * Shared by reference with the caller: getCount and getItem read it directly, so the caller's
     * changes show once the list refreshes.
     */
    ArrayList<HashMap<String, Object>> mData;
    Context mContext;
    LayoutInflater mInflater;
    DisplayImageOptions options;
    /**
     * When true, getView makes the checkbox visible on file rows.
     */
    boolean multiMode;
    
    public BrowserListAdapter(Context context,ArrayList<HashMap<String, Object>> data, boolean mode){
        mData = data;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        multiMode = mode;
        // ImageLoader is a process-wide singleton and is configured only once. The first adapter's
        // context and settings apply to every later adapter; each adapter builds its own options.
        setConfig2();
    }
    
    private void setConfig() {
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
    			.memoryCacheExtraOptions(60, 60)
    			.discCacheExtraOptions(60, 60, Bitmap.CompressFormat.JPEG, 80, null)
    			.build();
    			
        ImageLoader.getInstance().init(config);
        options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_empty)
        .resetViewBeforeLoading(true)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new FadeInBitmapDisplayer(300)).build();
    	
    }
    
    private void setConfig2() {
    	// Every image the loader decodes passes through SmartUriDecoder, which wraps the library's
    	// BaseImageDecoder.
    	ImageDecoder smartUriDecoder = new SmartUriDecoder(new BaseImageDecoder(false));
    	
    	
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
    	.imageDecoder(smartUriDecoder)
    	.memoryCacheExtraOptions(60, 60)
    	.discCacheExtraOptions(60, 60, Bitmap.CompressFormat.JPEG, 80, null)
    	.defaultDisplayImageOptions(options)
    	.build();
    	
    	
    	// Later adapters skip init, so the configuration built above is thrown away for them.
    	if(!ImageLoader.getInstance().isInited()){
    		ImageLoader.getInstance().init(config);
    	}
    	
    	// Missing URIs and failed loads both show ic_empty. RGB_565 uses two bytes per pixel, half
    	// of ARGB_8888, and EXACTLY_STRETCHED scales each bitmap to the view's size.
    	options = new DisplayImageOptions.Builder()
    	.showImageForEmptyUri(R.drawable.ic_empty)
    	.showImageOnFail(R.drawable.ic_empty)
    	.resetViewBeforeLoading(true)
    	.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
    	.bitmapConfig(Bitmap.Config.RGB_565)
    	.displayer(new FadeInBitmapDisplayer(300))
    	.cacheOnDisc(true)
    	.build();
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
        // The position is used as the id, so ids do not stay stable when mData changes.
        return position;
    }
    
    private class ViewHolder{
        TextView DirText;
        TextView FileText;
        TextView FileSizeText;
        TextView LastModifiedText;
        ImageView imageView;
        CheckBox Checkbox;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        HashMap<String, Object> res = (HashMap<String, Object>) getItem(position);
        // Concatenating with an empty string turns a missing key into the text "null" instead of
        // throwing.
        String abs_path = ""+res.get("itemAbsPath");
        String type = ""+res.get("itemType");
        // itemType holds "true" for a directory; any other value, missing included, parses as
        // false and the row is treated as a file.
        boolean isDir = Boolean.parseBoolean(type);
        
        //-------------------
        if(convertView==null){
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.file_browser_listitems, null);
            holder.Checkbox = (CheckBox) convertView.findViewById(R.id.CheckBox1);
            holder.imageView = (ImageView) convertView.findViewById(R.id.File_ResImageView);
            holder.DirText = (TextView) convertView.findViewById(R.id.DirTextView);
            holder.FileText = (TextView) convertView.findViewById(R.id.FileTextView);
            holder.FileSizeText = (TextView) convertView.findViewById(R.id.FileSizeTextView);
            holder.LastModifiedText = (TextView) convertView.findViewById(R.id.LastModifiedTimeTextView);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // A recycled row's ImageView may still have a load pending for its previous file;
        // cancelling it keeps that result from landing on this row.
        ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
        if(isDir == true){ 
        	holder.DirText.setText(""+res.get("itemDirText"));
            holder.FileText.setText("");
            // itemFileImage must hold a drawable resource id as text; any other value makes
            // parseInt throw NumberFormatException.
            holder.imageView.setImageResource(Integer.parseInt(""+res.get("itemFileImage"))); 
            holder.FileSizeText.setText("");
            holder.LastModifiedText.setText(""+res.get("itemTime"));
            holder.Checkbox.setVisibility(View.GONE);
        }else{
            String fileName = ""+res.get("itemFileText"); 
                     
			holder.FileText.setText(""+ fileName);
			holder.DirText.setText("");
			
			String ext = FileUtils.getExtension(fileName);
			boolean isVideo;
			if(IconParser.file_Icon(ext) == R.drawable.video){
				isVideo = true;
			}else{
				isVideo = false;
			}
			
		if(IconParser.file_Icon(ext) == R.drawable.image && !"tif".equals(ext)){
				ImageLoader.getInstance().displayImage("file://" + abs_path, holder.imageView, options);
			}else if(isVideo){
				ImageLoader.getInstance().displayImage("file://" + abs_path, holder.imageView, options);
			}else if (IconParser.file_Icon(ext) == R.drawable.video){
				Bitmap bm = ThumbnailUtils.createVideoThumbnail(abs_path, MediaStore.Video.Thumbnails.MICRO_KIND);
				if(bm != null){
					holder.imageView.setImageBitmap(bm);
				}else{
					holder.imageView.setImageResource(Integer.parseInt(""+res.get("itemFileImage")));
				}
			}else{
	            	holder.imageView.setImageResource(Integer.parseInt(""+res.get("itemFileImage")));
	        	}
			//------------------------
            holder.FileSizeText.setText(""+res.get("itemSize"));
            holder.LastModifiedText.setText(""+res.get("itemTime"));
            // The checked state comes from itemListCheckBox, and only the exact value "selected"
            // counts as checked.
            if(multiMode == true){
            	holder.Checkbox.setVisibility(View.VISIBLE);
            }
            String check = ""+res.get("itemListCheckBox");
    		
    		if("selected".equals(check)){
    			holder.Checkbox.setChecked(true);
    		}else{
    			holder.Checkbox.setChecked(false);
    		}
        }
        return convertView;
    }  
}
