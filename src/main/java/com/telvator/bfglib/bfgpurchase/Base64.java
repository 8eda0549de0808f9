package com.telvator.bfglib.bfgpurchase;

/**
 * Base64 forms the library sends.
 */
public class Base64
{
    /** The URL- and filename-safe form ('-' and '_'), on one line; padded with '=' when doPadding. */
    public static String encodeWebSafe(byte[] source, boolean doPadding)
    {
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        if (!doPadding)
        {
            flags |= android.util.Base64.NO_PADDING;
        }
        return android.util.Base64.encodeToString(source, flags);
    }
}
