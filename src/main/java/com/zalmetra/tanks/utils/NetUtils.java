package com.zalmetra.tanks.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class NetUtils
{
    private final static char[] HexDigits = "0123456789abcdef".toCharArray();

    /**
     * The MD5 of the string's UTF-8 bytes as 32 lowercase hex digits. Example: "abc" gives
     * 900150983cd24fb0d6963f7d28e17f72.
     */
    public final static String HashMD5(String text)
    {
        byte[] digest;
        try
        {
            digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java and Android runtime must provide MD5.
            throw new RuntimeException(e);
        }
        StringBuilder sb = new StringBuilder(32);
        for (byte b : digest)
        {
            sb.append(HexDigits[(b >> 4) & 0xF]);
            sb.append(HexDigits[b & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Percent-encodes the UTF-8 bytes of text for a URL query value. Letters, digits and "-_.~"
     * are kept; everything else, space included, becomes %XX with uppercase hex. Example:
     * "Zoë B" gives "Zo%C3%AB%20B".
     */
    public final static String EncodeUTF8(String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes)
        {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~')
            {
                sb.append(c);
            }
            else
            {
                sb.append('%');
                sb.append(Character.toUpperCase(HexDigits[(b >> 4) & 0xF]));
                sb.append(Character.toUpperCase(HexDigits[b & 0xF]));
            }
        }
        return sb.toString();
    }
}
