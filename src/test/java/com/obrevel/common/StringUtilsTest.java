/*
 * Checks that appendXMLContent escapes < and writes 好 and U+1F600, a surrogate pair, each as one
 * hex reference.
 */
package com.obrevel.common;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StringUtilsTest {

	@Test
	public void xmlContentWritesACharacterBeyondTheBasicPlaneAsOneReference() {
		StringBuffer xml = new StringBuffer();
		StringUtils.appendXMLContent(xml, "好<\uD83D\uDE00");
		assertEquals("&#x597d;&lt;&#x1f600;", xml.toString());
	}
}
