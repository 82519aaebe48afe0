package com.dorvinex.fed;

/**
 * One country (chess federation) entry: its ISO 3166 two-letter code and its name.
 */
public class FedVO {

    public String ISO2;
    public String countryName;
}
