package com.obrevel.ces.app.model;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;

/**
 * 表单的值: 每个键对应一个输入视图、一个FieldInfo或者一个字符串, 值从它们取得。
 */
public class ViewContainer {
	private final Map<String, Object> items = new LinkedHashMap<String, Object>();

	public void add(String key, Object viewOrValue) {
		items.put(key, viewOrValue);
	}

	public Object get(String key) {
		return items.get(key);
	}

	public View getView(String key) {
		Object o = items.get(key);
		return o instanceof View ? (View) o : null;
	}

	public Set<String> keys() {
		return items.keySet();
	}

	/**
	 * An EditText gives its text, a Spinner the name of the chosen option (position 0 is the
	 * "--请选择--" prompt when the list has one more entry than the options), any other view the
	 * value of its FieldInfo tag, a FieldInfo its value, a String itself. Never null.
	 */
	public String getValue(String key) {
		Object o = items.get(key);
		String value = null;
		if (o instanceof EditText) {
			value = ((EditText) o).getText().toString();
		} else if (o instanceof Spinner) {
			Spinner spinner = (Spinner) o;
			Object tag = spinner.getTag();
			List options = tag instanceof FieldInfo ? ((FieldInfo) tag).options : null;
			if (options != null) {
				int index = spinner.getSelectedItemPosition() - (spinner.getCount() > options.size() ? 1 : 0);
				if (index >= 0 && index < options.size()) value = ((NameValuePair) options.get(index)).getName();
			}
		} else if (o instanceof View) {
			Object tag = ((View) o).getTag();
			if (tag instanceof FieldInfo) value = ((FieldInfo) tag).value;
		} else if (o instanceof FieldInfo) {
			value = ((FieldInfo) o).value;
		} else if (o instanceof String) {
			value = (String) o;
		}
		return value == null ? "" : value;
	}

	/**
	 * A View replaces what the key holds. A String goes into the registered view's text and its
	 * FieldInfo tag, or into a registered FieldInfo; otherwise it becomes the key's value.
	 */
	public void setValue(String key, Object value) {
		Object o = items.get(key);
		if (value instanceof View || !(o instanceof View || o instanceof FieldInfo)) {
			items.put(key, value);
			return;
		}
		String s = (String) value;
		if (o instanceof FieldInfo) {
			((FieldInfo) o).value = s;
			return;
		}
		View view = (View) o;
		if (view.getTag() instanceof FieldInfo) ((FieldInfo) view.getTag()).value = s;
		if (view instanceof TextView) ((TextView) view).setText(s);
	}
}
