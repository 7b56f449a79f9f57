/*
 * Null-tolerant helpers that copy arrays into Vectors, count arrays and Vectors with null treated
 * as empty, and join a list of strings with a separator.
 */
package com.obrevel.common;

import java.util.List;
import java.util.Vector;

public class Arrays {

	public static Vector asVector(Object[] array) {
		final Vector archives = new Vector();
		if (array != null) {
			for (Object obj : array) {
				archives.addElement(obj);
			}
		}
		return archives;
	}

	public static Vector asVector(Object[] array, boolean ignoreReuse) {
		if (ignoreReuse) {
			final Vector archives = new Vector();
			if (array != null) {
				int length = array.length;
				for (int i = 0; i < length; i++) {
					// The duplicate test uses indexOf, which compares with equals, so the first
					// occurrence is kept and order is preserved.
					if (archives.indexOf(array[i]) == -1) {
						archives.addElement(array[i]);
					}
				}
			}
			return archives;
		} else {
			return asVector(array);
		}
	}

	/**
	 * 返回参数array的长度, 当array为null时返回0, 否则返回array.length.
	 * <p>
	 * 
	 * @param array
	 *            某个数组
	 */
	public static int getLength(Object[] array) {
		if (array == null) {
			return 0;
		}
		return array.length;
	}

	/**
	 * 返回数组的尺寸，如果数组为空将返回0
	 * 
	 * @param v
	 *            目标数组
	 * 
	 * @return 一个整数，表示数组的尺寸
	 */
	public static int getSize(Vector v) {
		if (v == null) {
			return 0;
		}
		return v.size();
	}

	public static String join(List list, String seperator) {
		StringBuilder sb = new StringBuilder();
		// Each element is cast to String, so an element of any other type throws
		// ClassCastException.
		for (Object object : list) {
			sb.append((String) object);
			sb.append(seperator);
		}
		if (sb.length() > 0) {
			// Drops the trailing separator; for example, ["a","b"] with "," builds "a,b," and is
			// cut to "a,b".
			sb.setLength(sb.length() - seperator.length());
		}
		return sb.toString();
	}

}
