/*
 * Applies the edit dialog's text to tagStr: with an empty selectedTag it appends a new phrase, and
 * otherwise it renames the selected one. Empty input changes nothing. Otherwise the result is
 * committed, with "#" standing for an empty list, and the list is rebuilt from getReply().
 */
package com.obrevel.ces.app.view;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obrevel.common.StringUtils;

class TagAddConfirmListener implements
		DialogInterface.OnClickListener {
	final TagSetActivity activity;
	TagAddConfirmListener(TagSetActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String tagStr = activity.getReply();
		String input = activity.tagEditText.getText().toString();

		if (input.length() > 0) { // 新增：不为空
			if (activity.selectedTag.length() > 0) { // 编辑
				// A new name replaces the old one at the same index, so the phrase keeps its
				// position.
				if (!activity.tagArr.contains(input)) { // 不存在，可以编辑完成
					activity.tagArr.set(activity.tagArr.indexOf(activity.selectedTag), input); // 编辑意在保存顺序
					tagStr = TextUtils.join("@~", activity.tagArr);
				} else {
					// Renaming to a phrase already listed drops the selected one instead, e.g.
					// editing "c" to "a" in "a@~b@~c" gives "a@~b", and editing "a" to "b" in
					// "a@~b" gives "b".
					if (!activity.selectedTag.equals(input)) {
						if (tagStr.indexOf(activity.selectedTag) > 0) { // 非第一个
							tagStr = tagStr.replace("@~" + activity.selectedTag, "");
						} else if (tagStr.indexOf(activity.selectedTag) == 0) {
							if (tagStr.indexOf("@~") > 0) { // 第一个但不只有一个
								tagStr = tagStr.replace(activity.selectedTag + "@~",
										"");
							} else { // 第一个但只有一个
								tagStr = tagStr.replace(activity.selectedTag, "");
							}
						}
					}
				}
			} else { // 新增
				// Adding a phrase that is already listed leaves tagStr as it was, though it is
				// still saved.
				if (!activity.tagArr.contains(input)) {
					if (tagStr.length() > 0) {
						tagStr = tagStr + "@~";
					}
					tagStr = tagStr
							+ activity.tagEditText.getText()
									.toString();
				}
			}

			// 保存回去
			SharedPreferences.Editor editor = activity.settings.edit();
			editor.putString("tagStr", StringUtils.isEmpty(tagStr) ? "#"
					: tagStr);
			editor.commit();
			// 刷回界面
			activity.setValue(activity.getReply());
		}
	}
}
