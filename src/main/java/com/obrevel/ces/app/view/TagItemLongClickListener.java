/*
 * Marks the long-pressed phrase as selectedTag for TagDeleteConfirmListener and opens the delete
 * confirmation; returning true consumes the press so no item click follows.
 */
package com.obrevel.ces.app.view;

import android.view.View;
import android.widget.AdapterView;

class TagItemLongClickListener implements AdapterView.OnItemLongClickListener{
	final TagSetActivity activity;
	TagItemLongClickListener(TagSetActivity activity){
		this.activity=activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		activity.selectedTag = (String) activity.tagArr.get(position);
		activity.delete();
		return true;
	}
}
