/*
 * Stand-in for the vendored mirroring server's string helper, written from its caller
 * (ControlMessages): where UTF-8 bytes may be cut so that no character is split.
 */
package com.ixdelin.scrcpy.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** The largest length at most maxLength that does not end inside a multi-byte character. */
    public static int getUtf8TruncationIndex(byte[] utf8, int maxLength) {
        int len = utf8.length;
        if (len <= maxLength) {
            return len;
        }
        len = maxLength;
        // continuation bytes are 10xxxxxx: step back to the start of the cut character
        while ((utf8[len] & 0xC0) == 0x80) {
            len--;
        }
        return len;
    }
}
