/*
 * Null-safe emptiness check and lowercase hex encoding of byte arrays.
 */
package velvirio.cn.sc_base;

/**
 * @Description: 字符串工具类
 */
public class StringUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 字节数组转小写十六进制字符串
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0x0f removes sign extension: byte -1 gives (b>>4)&0x0f = 15 and b&0x0f
            // = 15, so the output is "ff".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }
}
