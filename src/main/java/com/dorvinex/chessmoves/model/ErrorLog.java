/*
 * Holds one error log upload as a plain bean, with a no-argument constructor and a getter and
 * setter pair for each field, so a JSON mapper can build and read it. Only os is a primitive, so
 * an upload whose os was never set reads 0, the same as Android.
 */
package com.dorvinex.chessmoves.model;

/**
 * An error log upload: the buffered log text with the player and device it came from.
 */
public class ErrorLog {

    private String playerId;
    private String log;
    private String device;
    /**
     * 0 for Android.
     */
    private int os;
    private String osVersion;

    public ErrorLog() {
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getOs() {
        return os;
    }

    public void setOs(int os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
