/*
 * Caches the two child views of an inflated file row so getView avoids repeated findViewById
 * calls. tv_fileSize must be a CheckedTextView in the layout, or the cast fails.
 */
package com.obrevel.ces.app.adapter;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.obrevel.ces.app.R;

public class ViewHolder{
	public final View root;
	public final TextView tv_fileName;
	public final CheckedTextView tv_fileSize;
	
	public ViewHolder(View root){
		this.tv_fileName = (TextView)root.findViewById(R.id.tv_fileName);
		this.tv_fileSize = (CheckedTextView)root.findViewById(R.id.tv_fileSize);
		this.root = root;
	}
}
