/*
 * Converts between dip and pixels, measures font line height, and breaks text into lines that fit
 * a pixel width by measuring one character at a time. The wrap methods share this per-character
 * loop. The maxLines version can ellipsize the last line and reports the block's width and height
 * in a Dimension. The Dimension-only overload calls it with no line limit.
 */
package com.obrevel.common;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;

import com.obrevel.graphics.Dimension;

import java.util.ArrayList;

public class TextUtils {

	/**
 * 将密度-无关像素值根据设备的屏幕密度转成像素值。以适应Android手机和平板电脑。
 * <p>
 * 
 * @param context
 *            上下文
 * @param dip
 *            密度-无关像素值
 * 
 * @return 像素值
 */
public static int dip2px(Context context, float dip) {
	final float scale = context.getResources().getDisplayMetrics().density;
	// Adding 0.5 before truncating rounds to the nearest pixel; for example, 10 dip at density 1.5
	// gives 15.
	return (int) (dip * scale + 0.5f);
}

/**
 * 计算字体高度
 * 
 * @param fmt
 *            FontMetrics
 * 
 * @return 字体的高度
 */
public static float getFontHeight(Paint.FontMetrics fmt) {
	// Ascent is negative in FontMetrics, hence abs; the sum is the baseline-to-baseline distance
	// including leading.
	return fmt.leading + Math.abs(fmt.ascent) + fmt.descent;
}

/**
 * 计算画笔的字体高度
 * <p>
 * 
 * @param paint
 *            画笔
 * @return 画笔的字体高度
 */
public static float getFontHeight(android.graphics.Paint paint) {
	return getFontHeight(paint.getFontMetrics());
}

/**
 * 将像素值转成密度-无关像素值。以适应Android手机和平板电脑。
 * <p>
 * 
 * @param context
 *            上下文
 * @param px
 *            像素值
 * 
 * @return 密度-无关像素值
 */
public static int px2dip(Context context, float px) {
	final float scale = context.getResources().getDisplayMetrics().density;
	return (int) (px / scale + 0.5f);
}
	/**
	 * 按指定宽度折行文本
	 * 
	 * @param text
	 *            准备折行的文本
	 * @param paint
	 *            Paint
	 * @param width
	 *            第一行的宽度
	 * @param nextLineWidth
	 *            其余各行的宽度
	 * 
	 * @return 折行后的文本数组
	 */
	public static String[] wrap(String text, TextPaint paint, int width,
			int nextLineWidth) {
		if (text == null || text.length() == 0) {
			return new String[0];
		}

		float textWidth = paint.measureText(text);
		// Text that fits is returned as a single line even if it contains newline characters.
		if (textWidth <= width) {
			return new String[] { text };
		}

		float wordWidth;
		float lineWidth;

		ArrayList<String> lines = new ArrayList<String>();

		StringBuffer buffer = new StringBuffer();
		String word;
		lineWidth = 0f;
		final int textLength = text.length();

		for (int i = 0; i < textLength; i++) {
			char c = text.charAt(i);

			if (c == '\n') {
				lines.add(buffer.toString());
				buffer.setLength(0);
				lineWidth = 0f;
				continue;
			}

			word = String.valueOf(c);
			wordWidth = paint.measureText(word);
			// Widths are summed per character, so pairs are never measured together; the first
			// line is checked against width, later lines against nextLineWidth.
			lineWidth += wordWidth;
			if ((lines.isEmpty() && lineWidth > width)
					|| (!lines.isEmpty() && lineWidth > nextLineWidth)) {
				// The overflowing character starts the new line; if the very first character is
				// already too wide, an empty line is emitted first.
				lines.add(buffer.toString());
				buffer.setLength(0);
				buffer.append(c);
				lineWidth = wordWidth;
			} else {
				buffer.append(c);
			}
		}

		// The remainder is always added, so text ending in a newline yields a trailing empty line.
		lines.add(buffer.toString());

		String[] array = new String[lines.size()];
		lines.toArray(array);
		return array;
	}

	public static String[] wrap(String text, TextPaint paint, int width,
			int maxLines, boolean ellipsize, Dimension dimension) {
		if (text == null || text.length() == 0) {
			if (dimension != null) {
				dimension.width = 0;
				dimension.height = 0;
			}
			return new String[0];
		}

		float textWidth = paint.measureText(text);
		if (textWidth <= width) {
			if (dimension != null) {
				dimension.width = (int) (textWidth + 0.5);
				final Paint.FontMetrics metrics = paint.getFontMetrics();
				dimension.height = (int) (getFontHeight(metrics) + 0.5);
			}
			return new String[] { text };
		}

		// Zero or negative maxLines means no line limit and turns ellipsizing off.
		if (maxLines <= 0) {
			maxLines = Integer.MAX_VALUE;
			ellipsize = false;
		}
		float wordWidth;
		float lineMaxWidth;
		float lineWidth;

		ArrayList<String> lines = new ArrayList<String>();

		StringBuffer buffer = new StringBuffer();
		String word;
		lineMaxWidth = 0f;
		lineWidth = 0f;
		int lineCount = 0;

		int i = 0;
		final int textLength = text.length();

		// The loop stops after maxLines - 1 breaks, and all remaining characters are appended
		// unmeasured to the last line below.
		for (; i < textLength && lineCount < maxLines - 1; i++) {
			char c = text.charAt(i);

			if (c == '\n') {
				lineMaxWidth = Math.max(lineMaxWidth, lineWidth);
				lines.add(buffer.toString());
				buffer.setLength(0);
				lineCount++;
				lineWidth = 0f;
				continue;
			}

			word = String.valueOf(c);
			wordWidth = paint.measureText(word);
			lineWidth += wordWidth;
			if (lineWidth > width) {
				lines.add(buffer.toString());
				buffer.setLength(0);
				buffer.append(c);
				// The recorded width of the finished line excludes the character that overflowed.
				lineMaxWidth = Math.max(lineMaxWidth, lineWidth - wordWidth);
				lineCount++;
				lineWidth = wordWidth;
			} else {
				buffer.append(c);
			}
		}
		lineMaxWidth = Math.max(lineMaxWidth, lineWidth);

		buffer.append(text.substring(i));
		String line = buffer.toString();
		float lastLineWidth = paint.measureText(line);
		if (ellipsize) {
			if (lineCount == maxLines - 1) {
				// Ellipsizes only when the line limit was hit and the appended remainder made the
				// last line wider than the part measured in the loop.
				if (lastLineWidth > lineWidth) {
					line = android.text.TextUtils.ellipsize(line, paint, width,
							android.text.TextUtils.TruncateAt.END).toString();
					lastLineWidth = paint.measureText(line);
				}
			}
		}
		// Without ellipsizing, the last line holds all remaining text and may exceed width, which
		// lineMaxWidth then reflects.
		lines.add(line);

		lineMaxWidth = Math.max(lineMaxWidth, lastLineWidth);

		String[] array = new String[lines.size()];
		lines.toArray(array);
		if (dimension != null) {
			final Paint.FontMetrics metrics = paint.getFontMetrics();
			int mHeight = (int) (getFontHeight(metrics) + 0.5);
			dimension.width = (int) (lineMaxWidth + 0.5);
			dimension.height = mHeight;
			// Height is font height times line count; for example, 3 lines at font height 20 give
			// 60.
			if (array.length >= 2) {
				dimension.height = array.length * mHeight;
			}
		}
		return array;
	}

	public static String[] wrap(String text, TextPaint paint, int width,
			Dimension dimension) {
		// Passing -1 for maxLines removes the line limit and, with it, ellipsizing, despite the
		// true flag.
		return wrap(text, paint, width, -1, true, dimension);
	}

}
