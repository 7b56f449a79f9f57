package com.obrevel.common;

public class NumberUtils {

	/**
	 * 将字符串解释为一个双精度浮点型数值．
	 * <p>
	 * 
	 * @param s
	 *            待转换双精度浮点型数值的字符串．
	 * @return 由字符串s转换得到的双精度浮点型数值
	 */
	public static double parseDouble(String s) {
		return parseDouble(s, 0);
	}

	/**
	 * 将字符串解释为一个双精度浮点型数值．
	 * <p>
	 * 
	 * @param str
	 *            待转换双精度浮点型数值的字符串．
	 * @param def
	 *            字符串str为空或不是合法的双精度浮点型数值的默认返回值．
	 * @return 由字符串str转换得到的双精度浮点型数值
	 */
	public static double parseDouble(String str, double def) {
		// Blank or null input returns def, as does any text the parser rejects; a value is never
		// thrown out of this method.
		str = StringUtils.trim(str);
		if (StringUtils.isEmpty(str)) {
			return def;
		}
		try {
			return Double.parseDouble(str);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 将字符串解释为一个浮点型数值．
	 * <p>
	 * 
	 * @param s
	 *            待转换浮点型数值的字符串．
	 * @return 由字符串s转换得到的浮点型数值
	 */
	public static float parseFloat(String s) {
		return parseFloat(s, 0);
	}

	/**
	 * 将字符串解释为一个浮点型数值．
	 * <p>
	 * 
	 * @param str
	 *            待转换浮点型数值的字符串．
	 * @param def
	 *            字符串str为空或不是合法的浮点型数值的默认返回值．
	 * @return 由字符串str转换得到的浮点型数值
	 */
	public static float parseFloat(String str, float def) {
		str = StringUtils.trim(str);
		if (StringUtils.isEmpty(str)) {
			return def;
		}
		try {
			return Float.parseFloat(str);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 将字符串解释为一个整形数值．
	 * <p>
	 * 
	 * @param s
	 *            待转换整形数值的字符串．
	 * @return 由字符串s转换得到的整形数值
	 */
	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	/**
	 * 将字符串解释为一个整形数值．
	 * <p>
	 * 
	 * @param str
	 *            待转换整形数值的字符串．
	 * @param def
	 *            字符串str为空或不是合法的整型数值的默认返回值．
	 * @return 由字符串str转换得到的整形数值
	 */
	public static int parseInt(String str, int def) {
		str = StringUtils.trim(str);
		if (StringUtils.isEmpty(str)) {
			return def;
		}
		try {
			// Out-of-range values such as "99999999999" cause NumberFormatException and so also
			// return def.
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * 将字符串解释为一个长整形数值．
	 * <p>
	 * 
	 * @param s
	 *            待转换长整形数值的字符串．
	 * @return 由字符串s转换得到的长整形数值
	 */
	public static long parseLong(String s) {
		return parseLong(s, 0);
	}

	/**
	 * 将字符串解释为一个长整形数值．
	 * <p>
	 * 
	 * @param str
	 *            待转换长整形数值的字符串．
	 * @param def
	 *            字符串str为空或不是合法的长整型数值的默认返回值．
	 * @return 由字符串str转换得到的长整形数值
	 */
	public static long parseLong(String str, long def) {
		str = StringUtils.trim(str);
		if (StringUtils.isEmpty(str)) {
			return def;
		}
		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
