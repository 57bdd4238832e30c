/*
 * Builds the rows of a popup list, each pairing text[position] with the drawable imageId[position]
 * on the long_click layout.
 */
package com.cyvato.android.view.list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvato.android.R;

public class CustomImageStringAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] text;
    private final int[] imageId;
    public CustomImageStringAdapter(Activity context, String[] text, int[] imageId) {
        super(context, R.layout.long_click, text);
        this.context = context;
        this.text = text;
        this.imageId = imageId;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.long_click, null, true);
        
        TextView txtTitle = (TextView) rowView.findViewById(R.id.longclick_txt);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.longclick_img);
        txtTitle.setText(text[position]);
        imageView.setImageResource(imageId[position]);
        rowView.setBackgroundResource(R.drawable.pop_selector);
        return rowView;
    }
}
