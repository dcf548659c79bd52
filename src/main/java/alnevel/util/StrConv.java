/*
 * Converts full-width characters in a string to their half-width forms with plain code-point
 * arithmetic, leaving every other character unchanged.
 */
package alnevel.util;

public class StrConv {
	
	/**
	 * 全角文字を半角文字に変換
	 * @param aText : 変換する文字列
	 * @return 変換された文字列
	 */
	public static String wideToNarrow(String aText) {
		String retValue = null;
		
		// A null input returns null rather than throwing.
		if (aText != null) {
			char[] chars = aText.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int j = (int) chars[i];
				// The two ranges together cover 0xFF01 to 0xFF5E, and subtracting 0xFEE0 maps them
				// onto 0x21 to 0x7E, so 0xFF21 becomes 0x41 'A'.
				if (0xFF01 <= j && j <= 0xFF3B || 0xFF39 <= j && j <= 0xFF5E) {
							/*		! ～ [                       Y ～ ~		*/
					chars[i] = (char) (j - 0xFEE0);			// 半角の文字と文字コードが一定なので減算のみでOK
				} else if (j == 0x3000) {
					chars[i] = (char) 0x20;
				} else if (j == 0xFFE5) {
					chars[i] = 0x5C;
				}
			}
			retValue = new String(chars);
		}
		return retValue;
	}
}
