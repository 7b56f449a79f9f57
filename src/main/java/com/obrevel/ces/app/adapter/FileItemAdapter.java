/*
 * Supplies the rows of a file-browser list from two parallel lists. items holds labels, and the
 * string "goparent" marks a row that leads up a level; paths holds the File at the same index.
 * getItemViewType splits rows into plain files (0) and directories or the go-up row (1), so a
 * recycled row is reused only for its own kind. getView fills a cached ViewHolder, and for files
 * it picks an icon by extension through getImgID and shows a readable size.
 */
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
	
	public FileItemAdapter(Context context, List items, List paths){
		this.context = context;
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
		// The go-up row is tested first, so its paths entry is never asked isFile.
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
			
			// The size is hidden only when the row is inflated. This holds because ListView passes
			// back only a convertView of the same view type, so type-1 rows never show a stale
			// size.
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
			
			// Files return early with their type icon and size. Directories and the go-up row fall
			// through to the folder icon below.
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
		String fileName = file.getName();
		// Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name
		// becomes the extension. Matching is case-sensitive: "notes.TXT" gets the unknown icon,
		// and "a.tar.gz" yields "gz", which is also unknown.
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
		int image;
		if ("doc".equals(ext) || "docx".equals(ext)) {
			image = R.drawable.image_word_96;
		} else if ("xls".equals(ext) || "xlsx".equals(ext) || "csv".equals(ext)) {
			image = R.drawable.image_excel_96;
		} else if ("ppt".equals(ext) || "pptx".equals(ext)) {
			image = R.drawable.image_ppt_96;
		} else if ("txt".equals(ext)) {
			image = R.drawable.image_txt_96;
		} else if ("html".equals(ext) || "htm".equals(ext)) {
			image = R.drawable.image_html_96;
		} else if ("pdf".equals(ext)) {
			image = R.drawable.image_pdf_96;
		} else if ("rar".equals(ext) || "iso".equals(ext)) {
			image = R.drawable.image_iso_96;
		} else if ("zip".equals(ext) || "7z".equals(ext) || "tar".equals(ext) || "z".equals(ext)) {
			image = R.drawable.image_zip_96;
		} else if ("png".equals(ext) || "gif".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) || "bmp".equals(ext) || "tiff".equals(ext)) {
			image = R.drawable.image_bmp_96;
		} else if ("mp3".equals(ext) || "wav".equals(ext) || "mid".equals(ext) || "midi".equals(ext) || "wma".equals(ext)) {
			image = R.drawable.image_mp3_96;
		} else if ("mp4".equals(ext) || "avi".equals(ext) || "3gp".equals(ext) || "3g2".equals(ext) || "wmv".equals(ext) || "rm".equals(ext) || "rmvb".equals(ext)) {
			image = R.drawable.image_wmv_96;
		} else {
			image = R.drawable.image_unknow_96;
		}
		return image;
	}
}
