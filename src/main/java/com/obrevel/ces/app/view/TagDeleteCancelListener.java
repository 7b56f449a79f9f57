/*
 * Negative button of the delete confirmation from TagSetActivity.delete; it only dismisses the
 * dialog, leaving the phrase list unchanged.
 */
package com.obrevel.ces.app.view;

import android.content.DialogInterface;

class TagDeleteCancelListener implements
		DialogInterface.OnClickListener {
	final TagSetActivity activity;
	TagDeleteCancelListener(TagSetActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
