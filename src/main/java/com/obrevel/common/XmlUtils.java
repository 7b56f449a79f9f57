/*
 * Advances an XML pull parser past the whole subtree of its current tag by counting nesting depth.
 */
package com.obrevel.common;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
	// Skips the content of the current tag, including all nested tags.
	public static void skipTagContent(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Depth starts at 1 for the tag already open. Each start raises it and each end lowers it,
		// so the loop stops right after the matching END_TAG.
		for (int level = 1; level > 0;) {
			int eventType = parser.next();
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
				case XmlPullParser.START_TAG:
					++level;
					break;

				case XmlPullParser.END_DOCUMENT:
				case XmlPullParser.END_TAG:
					--level;
					break;
			}
		}
	}

}
