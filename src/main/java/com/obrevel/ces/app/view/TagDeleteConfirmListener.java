package com.obrevel.ces.app.view;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class TagDeleteConfirmListener implements
DialogInterface.OnClickListener{
	final TagSetActivity activity;
	TagDeleteConfirmListener(TagSetActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String str = activity.getReply();
		// The adjoining separator is removed with the phrase, e.g. deleting "b" from "a@~b@~c"
		// gives "a@~c", and deleting "a" gives "b@~c".
		if (str.indexOf(activity.selectedTag) > 0) { // 非第一个
			str = str.replace("@~" + activity.selectedTag, "");
		} else { // 第一个
			if (str.indexOf("@~") > 0) { // 第一个但不只有一个
				str = str.replace(activity.selectedTag + "@~", "");
			} else { // 第一个但只有一个
				str = str.replace(activity.selectedTag, "");
			}
		}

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
