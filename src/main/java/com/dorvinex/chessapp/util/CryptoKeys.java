package com.dorvinex.chessapp.util;

import com.dorvinex.chessapp.helper.ApiKeyProvider;

/**
 * Key of the stored purchase list; a setting ("crypto.key"), never in the code.
 */
public class CryptoKeys {
    public static final char[] KEY = ApiKeyProvider.getString("crypto.key", "").toCharArray();
}
