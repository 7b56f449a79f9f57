/*
 * Negative button of the phrase edit dialog built by TagSetActivity.update; it only dismisses the
 * dialog, so nothing is stored.
 */
package com.obrevel.ces.app.view;

import android.content.DialogInterface;

class TagAddCancelListener implements
		DialogInterface.OnClickListener {
	final TagSetActivity activity;
	TagAddCancelListener(TagSetActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(DialogInterface dialog,int which) {
		dialog.dismiss();
	}
}
