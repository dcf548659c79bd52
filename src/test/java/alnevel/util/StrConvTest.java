/*
 * Checks that StrConv.wideToNarrow turns full-width letters, digits, symbols and the ideographic
 * space into ASCII, leaves katakana as it is, and returns null for null.
 */
package alnevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StrConvTest {

	@Test
	public void wideToNarrowTurnsFullWidthTextToAscii() {
		assertEquals("ABC 123!z~\\ kana\u30a2", StrConv.wideToNarrow("ＡＢＣ\u3000１２３！ｚ～￥ kana\u30a2"));
		assertEquals("[]", StrConv.wideToNarrow("［］"));
		assertNull(StrConv.wideToNarrow(null));
	}
}
