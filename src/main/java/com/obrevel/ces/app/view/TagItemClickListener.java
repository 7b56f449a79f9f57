/*
 * Opens the edit dialog for the tapped phrase; position maps straight into tagArr because setValue
 * fills it in the same order as the list rows.
 */
package com.obrevel.ces.app.view;

import android.view.View;
import android.widget.AdapterView;

class TagItemClickListener implements AdapterView.OnItemClickListener{
	final TagSetActivity activity;
	TagItemClickListener(TagSetActivity activity){
		this.activity=activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		activity.update((String)activity.tagArr.get(position));
	}
	
}
