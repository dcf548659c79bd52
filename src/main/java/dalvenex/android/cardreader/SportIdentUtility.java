/*
 * Builds command frames made of 0x02, command, length, data, two CRC bytes and 0x03, with the
 * option of putting 0xFF 0x02 in front. The CRC covers the command, length and data bytes. The
 * byte overload masks them to unsigned values and passes them to the int overload, which does the
 * 16-bit computation.
 */
package dalvenex.android.cardreader;

public class SportIdentUtility {

    /**
     * 拡張SportIdentコマンドを生成
     *
     * @param aCommand コマンド
     * @param aArgument 引数
     * @param aUseCompleteSequence trueの場合FF、02、02から始まるシーケンス、falseの場合02から始まるシーケンス
     *
     * @return 拡張SportIdentコマンド
     */
    public static byte[] getSIExtendedCommand(byte aCommand, byte[] aArgument, boolean aUseCompleteSequence) {
        int argumentLength = (aArgument == null ? 0 : aArgument.length);
        byte[] sendBuffer;
        int startPos;

        // バッファ確保
        if (aUseCompleteSequence) {
            // wakeup、command、databyte、Crc0、Crc1、endの長さ
            sendBuffer = new byte[argumentLength + 8];
            sendBuffer[0] = (byte) 0xFF;
            sendBuffer[1] = (byte) 0x02;
            sendBuffer[2] = (byte) 0x02;
            startPos = 3;
        } else {
            // command、databyte、Crc0、Crc1、endの長さ
            sendBuffer = new byte[argumentLength + 6];
            sendBuffer[0] = (byte) 0x02;
            startPos = 1;
        }

        // command byte
        sendBuffer[startPos] = aCommand;

        // data bytes
        sendBuffer[startPos + 1] = (byte) argumentLength;
        if (aArgument != null) {
            for (int i = 0; i < aArgument.length; i++) {
                sendBuffer[startPos + i + 2] = aArgument[i];
            }
        }

        // crc
        byte[] crc = getSICommandCrc(sendBuffer, startPos, startPos + argumentLength + 1);
        sendBuffer[startPos + argumentLength + 2] = crc[0];
        sendBuffer[startPos + argumentLength + 3] = crc[1];

        // end byte
        sendBuffer[startPos + argumentLength + 4] = (byte) 0x03;

        return sendBuffer;
    }

    /**
     * aEndPos is inclusive; the range must hold at least 2 bytes.
     */
    public static byte[] getSICommandCrc(byte[] aSendBuffer, int aStartPos, int aEndPos) {
        int[] intArray = new int[aEndPos - aStartPos + 1];
        int[] ret;

        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = aSendBuffer[aStartPos + i] & 0xFF;
        }

        ret = getSICommandCrc(intArray);

        return new byte[]{(byte)ret[0], (byte)ret[1]};
    }

    /**
     * The first two values seed a 16-bit register. Later values enter as big-endian 16-bit words,
     * shifted in one bit at a time, with 0x8005 XORed in whenever the top bit was set before the
     * shift. A final word is padded: for an odd length, the last value becomes the high byte over
     * zero, and for an even length a zero word is added. With a length of 2, the first two values
     * are returned unchanged.
     */
    public static int[] getSICommandCrc(int[] aIntArray) {
        int ptr = 0;
        int temp;
        int i;

        temp = aIntArray[ptr];
        ptr++;
        temp *= 256;
        temp += aIntArray[ptr];
        ptr++;
        if (aIntArray.length > 2) {
            for (i = (int)Math.floor(aIntArray.length / 2.0); i >= 1; i--) {
                int val;

                // val準備
                if (i > 1) {
                    val = aIntArray[ptr];
                    ptr++;
                    val *= 256;
                    val += aIntArray[ptr];
                    ptr++;
                } else {
                    if (aIntArray.length % 2 == 1) {
                        val = aIntArray[ptr];
                        ptr++;
                        val *= 256;
                    } else {
                        val = 0;
                    }
                }

                for (int j = 0; j < 16; j++) {
                    if (((0x8000 & temp)) != 0) {
                        temp = ((temp + temp) & 0xFFFF);
                        if ((0x8000 & val)!= 0) {
                            temp = ((temp + 1) & 0xFFFF);
                        }
                        temp = ((temp ^ 0x8005) & 0xFFFF);
                    } else {
                        temp = ((temp + temp) & 0xFFFF);
                        if ((0x8000 & val)!= 0) {
                            temp = ((temp + 1) & 0xFFFF);
                        }
                    }
                    val = ((val + val) & 0xFFFF);
                }
            }
        }

        int[] crc = new int[2];
        // Returns the high byte first.
        crc[0] = (temp & 0xFFFF) >> 8;
        crc[1] = (temp & 0xFF);

        return crc;
    }
}
