package com.twitter;

import java.util.regex.Pattern;

/**
 * Patterns used by EntityExtractor to find URLs in text.
 */
public class TwitterPatterns {
    /**
     * Group 2 is the text before the URL, group 3 the URL, group 4 its protocol (null when the URL
     * has none).
     */
    public static final Pattern VALID_URL_PATTERN = Pattern.compile(
            "(([^\\p{L}\\p{N}@$#/]|^)((https?://)?(?:[\\p{L}\\p{N}][\\p{L}\\p{N}_-]*\\.)+\\p{L}{2,}(?::[0-9]+)?(?:/[^\\s]*)?))",
            Pattern.CASE_INSENSITIVE);

    /**
     * A URL without protocol is not taken when the text just before it ends with one of these.
     */
    public static final Pattern INVALID_PREFIX_PATTERN = Pattern.compile("[-_./]$");

    /**
     * A short link is cut at the end of its path.
     */
    public static final Pattern URL_TRIM_PATTERN = Pattern.compile("^https?://t\\.co/[a-z0-9]+",
            Pattern.CASE_INSENSITIVE);
}
