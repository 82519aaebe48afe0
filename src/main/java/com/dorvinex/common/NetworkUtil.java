package com.dorvinex.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Plain HTTP downloads.
 */
public class NetworkUtil {

    /** HTTP GET; an error status throws. */
    public static InputStream downloadStream(String url) throws IOException {
        return new URL(url).openConnection().getInputStream();
    }
}
