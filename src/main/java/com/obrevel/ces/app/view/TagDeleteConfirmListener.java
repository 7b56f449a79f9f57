package com.obrevel.ces.app.view;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

class TagDeleteConfirmListener implements
DialogInterface.OnClickListener{
	final TagSetActivity activity;
	TagDeleteConfirmListener(TagSetActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the phrase itself goes, e.g. deleting "b" from "a@~b@~bc" gives "a@~bc".
		activity.tagArr.remove(activity.selectedTag);
		String str = TextUtils.join("@~", activity.tagArr);

		// 保存回去
		SharedPreferences.Editor editor = activity.settings.edit();
		editor.putString("tagStr", str);
		editor.commit();

		// 刷回界面
		activity.setValue(activity.getReply());

		// 关闭
		dialog.dismiss();
	}

}
