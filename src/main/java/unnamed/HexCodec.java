/*
 * Converts between int values and uppercase hex strings of up to eight characters, packing four
 * bits into each character.
 */
package unnamed;

/**
 * 用于转换16进制编解码的类
 */
public final class HexCodec
{
    private static final char[] HEX_DIGITS =
    { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /*
     * 将16进制字符(0-9a-fA-F)串 -> 整数
     */
    public static int hexToInt(final String hex)
    {
        int i = 0;
        // Nine or more digits would need over 32 bits, so longer strings are rejected before any
        // shifting.
        if (hex.length() > 8)
        {
            throw new IllegalArgumentException("MSEQ length is greater than 8");
        }

        for (final byte c : hex.getBytes())
        {
            // Each character shifts the earlier digits up one nibble; for "1F", '1' gives 1, then
            // 1<<4 is 16 and 'F' (ASCII 70, low three bits 6, plus 9 is 15) gives 31.
            i <<= 4;
            // 数字字符取低4位，字母字符取低3位加9
            if (c < 64)
            {
                i |= c & 0x0F;
            }
            else
            {
                i |= (byte) ((byte) (c & 0x07) + 9);
            }
        }

        return i;
    }

    /*
     * 整数 -> 16进制字符(0-9A-F)串
     */
    public static String intToHex(int n)
    {
        final char[] c = new char[8];
        // Fills from the right and always yields eight digits with leading zeros, so 31 becomes
        // "0000001F" and -1 becomes "FFFFFFFF".
        for (int i = 8; i > 0; i--)
        {
            c[i - 1] = HEX_DIGITS[n & 0xF];
            n >>= 4;
        }

        return new String(c);
    }
}
