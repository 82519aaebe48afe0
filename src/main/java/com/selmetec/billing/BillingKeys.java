/*
 * Holds fixed names and one endpoint as char arrays that callers turn into strings.
 * GoogleBillingManager.verifyPurchase does this with verifyPurchaseChars and hands the string to
 * VerifyPurchaseAsync.
 */
package com.selmetec.billing;

public class BillingKeys {

    /**
     * Each new String(...) built over one of these arrays copies its characters as they are at
     * that moment.
     */
    public static final char[] pkgNameChars = { 'p', 'k', 'g', 'N', 'a', 'm', 'e' };
    public static final char[] productIdChars = { 'p', 'r', 'o', 'd', 'u', 'c', 't', 'I', 'd' };
    public static final char[] tokenChars = { 't', 'o', 'k', 'e', 'n' };
    public static final char[] hashChars = { 'h', 'a', 's', 'h' };
    public static final char[] gcmIdChars = { 'g', 'c', 'm', 'i', 'd' };
    public static final char[] userIdChars = { 'u', 's', 'e', 'r', 'i', 'd' };
    public static final char[] queryPurchaseUrlChars = { 'h', 't', 't', 'p', 's', ':', '/', '/', 's', 't', 'o', 'r',
            'e', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 'a', 'p', 'i', '/', 'q', 'u', 'e', 'r', 'y', 'p', 'u',
            'r', 'c', 'h', 'a', 's', 'e', 'a', 'm', 'z' };

    public static final char[] verifyPurchaseChars = { 'v', 'e', 'r', 'i', 'f', 'y', 'P', 'u', 'r', 'c', 'h', 'a', 's', 'e' };

}
