/*
 * Computes the SHA-1 digest of a string and returns it as 40 lowercase hex characters;
 * RdHttpClient uses it to build the Signature header.
 */
package com.rd.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA1 {

    /**
     * The private constructor keeps the class static-only.
     */
    private SHA1() {
    };

    /**
     * 功能：SHA加密
     *
     * @param s
     *            加密对象
     * @return String 加密后的字符串
     */
    public static String toSHA1(String s) {
        String result = "";
        // getBytes uses the platform default charset, so non-ASCII input hashes that encoding. A
        // null argument throws, and a missing algorithm yields "".
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // 字节数组转换为 十六进制 数
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking makes the byte unsigned: byte -1 becomes "ff", and 0x0a becomes "a",
                // which the padding turns into "0a".
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
