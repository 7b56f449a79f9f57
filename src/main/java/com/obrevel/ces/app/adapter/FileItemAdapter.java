package com.obrevel.ces.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrevel.ces.app.R;
import com.obrevel.common.FileUtils;

import java.io.File;
import java.util.List;

public class FileItemAdapter extends BaseAdapter{
	
	private Context context;
	private List items;
	private List paths;
	private int checkedIndex;
	private LayoutInflater mInflater;
	
	public FileItemAdapter(Context c, List items, List paths){
		this.context = c;
		mInflater = LayoutInflater.from(context);
		this.items = items;
		this.paths = paths;
	}

	@Override
	public int getCount(){
		return items.size();
	}

	@Override
	public int getViewTypeCount(){
		return 2;
	}

	@Override
	public int getItemViewType(int position){
		if("goparent".equals(items.get(position))){
			return 1;
		}	
		return ((File)paths.get(position)).isFile()?0:1;
	}

	/**
	 * 根据所在位置得到对应的文件
	 * @return File
	 */
	public File getFile(int position){
		return (File)paths.get(position);
	}
	
	@Override
	public Object getItem(int position){
		return items.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.item_file,parent,false);
			holder=new ViewHolder(convertView);
			convertView.setTag(holder);
			
			if(getItemViewType(position)==1){
				holder.tv_fileSize.setVisibility(View.INVISIBLE);
			}			
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		if("goparent".equals(items.get(position))){
			holder.tv_fileName.setText("返回上一级");
		}else{
			File file = (File)paths.get(position);
			holder.tv_fileName.setText(file.getName());
			
			if(!file.isDirectory()){
				holder.tv_fileName.setCompoundDrawablesWithIntrinsicBounds(getImgID(file), 0, 0, 0);
				holder.tv_fileSize.setText(FileUtils.getPrettyFileSize(file.length()));
				return convertView;
			}
		}
		holder.tv_fileName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_folder, 0, 0, 0);
		return convertView;
	}
	
	public int getImgID(File file){
		String str = file.getName();
		String substr = str.substring(str.lastIndexOf(".") + 1);
		int image;
		if ("doc".equals(substr) || "docx".equals(substr)) {
			image = R.drawable.image_word_96;
		} else if ("xls".equals(substr) || "xlsx".equals(substr) || "csv".equals(substr)) {
			image = R.drawable.image_excel_96;
		} else if ("ppt".equals(substr) || "pptx".equals(substr)) {
			image = R.drawable.image_ppt_96;
		} else if ("txt".equals(substr)) {
			image = R.drawable.image_txt_96;
		} else if ("html".equals(substr) || "htm".equals(substr)) {
			image = R.drawable.image_html_96;
		} else if ("pdf".equals(substr)) {
			image = R.drawable.image_pdf_96;
		} else if ("rar".equals(substr) || "iso".equals(substr)) {
			image = R.drawable.image_iso_96;
		} else if ("zip".equals(substr) || "7z".equals(substr) || "tar".equals(substr) || "z".equals(substr)) {
			image = R.drawable.image_zip_96;
		} else if ("png".equals(substr) || "gif".equals(substr) || "jpg".equals(substr) || "jpeg".equals(substr) || "bmp".equals(substr) || "tiff".equals(substr)) {
			image = R.drawable.image_bmp_96;
		} else if ("mp3".equals(substr) || "wav".equals(substr) || "mid".equals(substr) || "midi".equals(substr) || "wma".equals(substr)) {
			image = R.drawable.image_mp3_96;
		} else if ("mp4".equals(substr) || "avi".equals(substr) || "3gp".equals(substr) || "3g2".equals(substr) || "wmv".equals(substr) || "rm".equals(substr) || "rmvb".equals(substr)) {
			image = R.drawable.image_wmv_96;
		} else {
			image = R.drawable.image_unknow_96;
		}
		return image;
	}
}
