package com.obrevel.common;

import java.util.Vector;

public class StringUtils {

	public static void appendXMLContent(StringBuffer buffer, String content) {
		if (content == null) {
			return;
		}

		int length = content.length();
		String entity;
		for (int i = 0; i < length; i++) {
			char c = content.charAt(i);
			switch (c) {
			case '<':
				entity = "&lt;";
				break;
			case '>':
				entity = "&gt;";
				break;
			case '&':
				entity = "&amp;";
				break;
			case '"':
				entity = "&quot;";
				break;
			case '\'':
				entity = "&apos;";
				break;
			default:
				// Control characters and all non-ASCII characters are written as hex character
				// references; for example 'é' (0xE9) becomes "&#xe9;", and a surrogate pair one
				// reference to its code point.
				if (c < 0x20 || c > 0x7E) {
					buffer.append("&#x");
					int codePoint = Character.codePointAt(content, i);
					buffer.append(Integer.toString(codePoint, 16));
					i += Character.charCount(codePoint) - 1;
					// The char is reused to append the closing ';' through the shared append
					// below.
					c = ';';
				}
				buffer.append(c);
				// continue skips the entity append that follows the switch, which only the
				// named-entity cases reach.
				continue;
			}
			buffer.append(entity);
		}
	}

	/**
	 * 判断字符串字否为空。
	 * <p>
	 * 如果字符串为NULL，或为""则返回true。
	 * 如果字符串不为NULL并且包含非空白的文字则返回false。
	 * 
	 * <blockquote><pre>
	 * isEmpty(null)     = true
	 * isEmpty("")       = true
	 * isEmpty("  ")     = true
	 * isEmpty("Yes")    = false
	 * isEmpty("  Yes")  = false
	 * isEmpty("Yes  ")  = false
	 * isEmpty("  Yes  ")= false
	 * </pre></blockquote>
	 * 
	 * @param str 字符内容
	 * 
	 * @return 字符内容是否为NULL或为长度为零的空字符串
	 */
	public static boolean isEmpty(String str) {
		// Unlike isNotEmpty, whitespace-only text counts as empty here.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 判断字符串字否为空。
	 * <p>
	 * 如果字符串不为NULL并且长度大于零则返回true。
	 * 如果字符串为NULL，或为""则返回false。
	 * <blockquote><pre>
	 * isNotEmpty(null)     = false
	 * isNotEmpty("")       = false
	 * isNotEmpty("  ")     = true
	 * isNotEmpty("Yes")    = true
	 * isNotEmpty("  Yes")  = true
	 * isNotEmpty("Yes  ")  = true
	 * isNotEmpty("  Yes  ")= true
	 * </pre></blockquote>
	 * 
	 * @param str 字符内容
	 * @return 字符内容是否不为NULL并且也不为长度为零的空字符串
	 */
	public static boolean isNotEmpty(String str) {
		// Whitespace-only strings count as not empty here, so isNotEmpty is not the negation of
		// isEmpty.
		return str != null && str.length() > 0;
	}

	/**
	 * 如果对象不为null，返回对象的toString。 否则返回空字符串。
	 * <p>
	 * 
	 * @param o 对象
	 * 
	 * @return 对象的toString。
	 */
	public static String notNullValue(Object o) {
		if (o != null) {
			return o.toString();
		}
		return "";
	}

	public static int parseInt(String str, int def) {
		try {
			if (isNotEmpty(str)) {
				// The text is trimmed before parsing, so " 12 " gives 12; a parse failure returns
				// def.
				return Integer.parseInt(str.trim());
			}
		} catch (Exception e) {

		}
		return def;
	}

	public static String pickNotEmpty(String a, String b) {
		if (isNotEmpty(a)) {
			return a;
		} else if (isNotEmpty(b)) {
			return b;
		} else {
			// a、b都为空时返回一个空字符串，而不是null。
			return "";
		}
	}

	public static String pickNotEmpty(String a, String b, String c) {
		if (isNotEmpty(a)) {
			return a;
		} else if (isNotEmpty(b)) {
			return b;
		} else if (isNotEmpty(c)) {
			return c;
		} else {
			// a、b、c都为空时返回一个空字符串，而不是null。
			return "";
		}
	}

	public static String replaceAll(String text, String must, String with) {
		// Blank text gives "" rather than the original whitespace.
		if (isEmpty(text)) {
			return "";
		}

		int pos = text.indexOf(must);
		if (pos == -1) {
			return text;
		}

		final int mustLength = must.length();
		final StringBuffer buffer = new StringBuffer(text.length());
		buffer.append(text.substring(0, pos));

		while (pos != -1) {
			buffer.append(with);
			int startpos = pos + mustLength;
			// The search resumes after the replaced match, so text inserted by with is never
			// matched again; "aaa" with "aa" yields one replacement.
			pos = text.indexOf(must, startpos);
			if (pos == -1) {
				buffer.append(text.substring(startpos));
			} else {
				buffer.append(text.substring(startpos, pos));
			}
		}
		return buffer.toString();
	}

	/**
	 * 将txt字符串中最后一个sub字符串替换成new字符串．
	 * <p>
	 * 
	 * @param text
	 *            原始字符串
	 * @param must
	 *            被替换的字符串．
	 * @return 返回替换后的字符串．
	 */
	public static String replaceLast(String text, String must, String with) {
		if (isEmpty(text)) {
			return "";
		}

		int pos = text.indexOf(must);
		if (pos == -1) {
			return text;
		}

		// Walks forward over non-overlapping matches; the last one found is the one replaced.
		int lastPos = 0;
		final int mustLength = must.length();
		while (pos != -1) {
			lastPos = pos;
			pos = text.indexOf(must, pos + mustLength);
		}
		return text.substring(0, lastPos) + with
				+ text.substring(lastPos + mustLength);
	}

	public static final Vector split(String text, char must, Split run) {
		if (run == null) {
			return split(text, must, false);
		}

		final Vector archives = new Vector();

		// 取空则直接返回一个空数组
		if (isEmpty(text)) {
			return archives;
		}

		int pos = text.indexOf(must);
		String temp;
		Object object;
		int no = 0;

		while (pos != -1) {
			// 先取得字段的内容，如果没有在宾主之间的文字，
			// 比如::中间没有任何文字，则用空字符串来表示。
			temp = (pos > 0) ? text.substring(0, pos) : "";
			// The callback receives the field index counted before skipping, along with the
			// results gathered so far.
			object = run.run(temp, no, archives);
			// 仅放入非跳过对象
			if (object != Split.NULL) {
				archives.addElement(object);
			}
			no++;
			pos++;

			text = text.substring(pos);
			pos = text.indexOf(must);
		}

		// 最后存入数组
		object = run.run(text, no, archives);
		// 仅放入非跳过对象
		if (object != Split.NULL) {
			archives.addElement(object);
		}
		return archives;
	}

	/**
	 * 根据特定的字符分割字符串，返回一个数组．
	 * 
	 * @param text
	 *            字符串
	 * @param must
	 *            分割符字符
	 * @return 字符串数组
	 */
	public static final Vector split(String text, char must, boolean ignoreEmpty) {
		final Vector archives = new Vector();

		// 取空则直接返回一个空数组
		if (isEmpty(text)) {
			return archives;
		}

		int pos = text.indexOf(must);
		String temp;

		while (pos != -1) {
			// 先取得字段的内容，如果没有在宾主之间的文字，
			// 比如::中间没有任何文字，则用空字符串来表示。
			temp = (pos > 0) ? text.substring(0, pos) : "";

			// 如果要忽略无文字部分，且末尾有内容才放入数组
			if (!ignoreEmpty || temp.length() != 0) {
				archives.addElement(temp);
			}
			pos++;

			text = text.substring(pos);
			pos = text.indexOf(must);
		}

		// 如果要忽略无文字部分，且末尾有内容才放入数组
		if (!ignoreEmpty || text.length() != 0) {
			archives.addElement(text);
		}
		return archives;
	}

	public static final Vector split(String text, String must, Split run) {
		if (run == null) {
			return split(text, must, false);
		}

		final Vector archives = new Vector();

		// 取空则直接返回一个空数组
		if (isEmpty(text)) {
			return archives;
		}

		int pos = text.indexOf(must);
		String temp;
		Object object;
		int no = 0;

		while (pos != -1) {
			// 先取得字段的内容，如果没有在宾主之间的文字，
			// 比如::中间没有任何文字，则用空字符串来表示。
			temp = (pos > 0) ? text.substring(0, pos) : "";
			object = run.run(temp, no, archives);
			// 仅放入非跳过对象
			if (object != Split.NULL) {
				archives.addElement(object);
			}
			no++;
			// 跳过整个分割字符串
			pos += Math.max(must.length(), 1);

			text = text.substring(pos);
			pos = text.indexOf(must);
		}

		// 最后存入数组
		object = run.run(text, no, archives);
		// 仅放入非跳过对象
		if (object != Split.NULL) {
			archives.addElement(object);
		}
		return archives;
	}

	/**
	 * 根据特定的字符分割字符串，返回一个数组．
	 * 
	 * @param text
	 *            字符串
	 * @param must
	 *            分割字符
	 * 
	 * @return 字符串数组
	 */
	public static final Vector split(String text, String must,
			boolean ignoreEmpty) {
		final Vector archives = new Vector();

		// 取空则直接返回一个空数组
		if (isEmpty(text)) {
			return archives;
		}

		int pos = text.indexOf(must);
		final int mustLength = must.length();
		String temp;

		while (pos != -1) {
			// 先取得字段的内容，如果没有在宾主之间的文字，
			// 比如::中间没有任何文字，则用空字符串来表示。
			temp = (pos > 0) ? text.substring(0, pos) : "";

			// 如果要忽略无文字部分，且末尾有内容才放入数组
			if (!ignoreEmpty || temp.length() != 0) {
				archives.addElement(temp);
			}

			// An empty separator with this overload never advances, so must has to be non-empty
			// here.
			text = text.substring(pos + mustLength);
			pos = text.indexOf(must);
		}

		// 如果要忽略无文字部分，且末尾有内容才放入数组
		if (!ignoreEmpty || text.length() != 0) {
			archives.addElement(text);
		}
		return archives;
	}

	/**
	 * 将inString采用delim字符分割为一个字符串数组，如果是"abcd#"需要分割成"abcd"和空字符串。
	 * 
	 * @param inString
	 *            需要转换的字符串
	 * @param delim
	 *            字段标识字符串
	 * @return 字符串数组
	 */
	public static final String[] splitLengthTwoArray(String inString, char delim) {
		// Only the first delimiter splits the string, so "a#b#c" gives "a" and "b#c"; a null input
		// throws.
		String[] result = null;
		int i = inString.indexOf(delim);
		if (i != -1) {
			result = new String[] { inString.substring(0, i),
					inString.substring(i + 1) };
		} else {
			result = new String[] { inString, "" };
		}
		return result;
	}

	public static String toLowerCase(String str) {
		return str == null ? null : str.toLowerCase();
	}

	public static String toLowerCaseNotNull(String str) {
		return str == null ? "" : str.toLowerCase();
	}

	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	public static String trimNotNull(String str) {
		return str == null ? "" : str.trim();
	}

}
