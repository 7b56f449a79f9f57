/*
 * Closes readers and streams while ignoring null and swallowing IOException, and formats byte
 * counts as readable sizes. Both getPrettyFileSize overloads divide by 1024 step by step. They
 * pass the value to format, which rounds to two decimals and strips trailing zeros.
 */
package com.obrevel.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class FileUtils {

	/**
	 * A null argument is ignored and any close failure is discarded, so these can be called from
	 * finally blocks without another try.
	 */
	public static void closeReader(Reader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException ignore) {
			}
		}
	}

	public static void closeStream(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignore) {
			}
		}
	}

	public static void closeStream(OutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * 将一个浮点型数转换为含有指定位数小数的字符串．
	 * <p>
	 * 
	 * @param number
	 *            浮点数
	 * @param decimalNumber
	 *            小数位数(0 - 8)
	 * @return 待返回的字符串
	 */
	private static final String format(double number, int decimalNumber) {
		if (decimalNumber <0 || decimalNumber > 8) {
			throw new IllegalArgumentException("decimalNumber <0 or decimalNumber>8");
		}
		// The cast truncates toward zero; whole numbers, or a request for 0 decimals, return only
		// the integer part with no point.
		long intNumber = (long) number;
		if (decimalNumber == 0 || number == intNumber) {
			return Long.toString(intNumber);
		}
		
		// The multiplier is 10^decimalNumber; the maximum of 8 gives 100000000, which fits in an
		// int.
		int multiplier;
		switch (decimalNumber) {
		case 1:
			multiplier = 10;
			break;
		case 2:
			multiplier = 100;
			break;
		case 3:
			multiplier = 1000;
			break;
		default:
			multiplier = 1;
			for (int i = 0; i < decimalNumber; i++) {
				multiplier *= 10;
			}
			break;
		}
		// Rounds the fraction half up; for example, 2.996 with 2 decimals gives 100, which carries
		// into the integer part, so the result is "3".
		int rightNum = (int) ((number - intNumber) * multiplier + 0.5);
		if (rightNum >= multiplier) {
			intNumber++;
			rightNum -= multiplier;
		}
		if (rightNum == 0) {
			return Long.toString(intNumber);
		} else {
			String fractionDigits = String.valueOf(rightNum);
			// 小数部分补足前导零
			while (fractionDigits.length() < decimalNumber) {
				fractionDigits = "0" + fractionDigits;
			}
			int pointIndex = fractionDigits.length() - 1;
			while (fractionDigits.charAt(pointIndex) == '0') {
				pointIndex--;
			}
			return intNumber + "."
					+ fractionDigits.substring(0, pointIndex + 1);
		}
	}

	/**
	 * 将文件的字节长度转换为表示大小的字符串．
	 * <p>
	 * 
	 * @param sizeOfByte
	 *            文件的字节长度
	 * @return 待返回的字符串
	 */
	public static final String getPrettyFileSize(int sizeOfByte) {
		String strLarger;
		double doubleByteSize = sizeOfByte;
		// Sizes under 1024 are printed whole, with the byte suffix and no decimals.
		if (sizeOfByte < 1024) {
			strLarger = sizeOfByte + "字节";
		} else {
			doubleByteSize /= 1024;
			// The 0.005 margin matches format's rounding, so 999.996 KB, which would print as
			// 1000, is shown as 0.98 MB instead.
			if (doubleByteSize + 0.005 < 1000) {
				strLarger = format(doubleByteSize, 2) + "KB";
			} else {
				doubleByteSize /= 1024;
				if (doubleByteSize + 0.005 < 1000) {
					strLarger = format(doubleByteSize, 2) + "MB";
				} else {
					doubleByteSize /= 1024;
					// GB is the largest unit, so very large sizes print values of 1000 or more.
					strLarger = format(doubleByteSize, 2) + "GB";
				}
			}
		}
		return strLarger;
	}

	/**
	 * 将文件的字节长度转换为表示大小的字符串．
	 * <p>
	 * 
	 * @param sizeOfByte
	 *            文件的字节长度
	 * @return 带返回的字符串
	 */
	public static final String getPrettyFileSize(long sizeOfByte) {
		String strLarger;
		double doubleByteSize = sizeOfByte;
		// Same steps as the int overload, for sizes beyond int range.
		if (sizeOfByte < 1024) {
			strLarger = sizeOfByte + "字节";
		} else {
			doubleByteSize /= 1024;
			if (doubleByteSize + 0.005 < 1000) {
				strLarger = format(doubleByteSize, 2) + "KB";
			} else {
				doubleByteSize /= 1024;
				if (doubleByteSize + 0.005 < 1000) {
					strLarger = format(doubleByteSize, 2) + "MB";
				} else {
					doubleByteSize /= 1024;
					strLarger = format(doubleByteSize, 2) + "GB";
				}
			}
		}
		return strLarger;
	}
}
