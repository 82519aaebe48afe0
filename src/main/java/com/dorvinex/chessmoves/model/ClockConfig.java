package com.dorvinex.chessmoves.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Time control of a challenge. Times are in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClockConfig {

    /**
     * 0 for a game clock (base plus increment), otherwise a per-move clock.
     */
    private Integer clockType;
    private long basetime;
    private long increment;
    /**
     * 1 once the clock may start.
     */
    private int clockReady;

    public ClockConfig() {
    }

    public Integer getClockType() {
        return clockType;
    }

    public void setClockType(Integer clockType) {
        this.clockType = clockType;
    }

    public long getBasetime() {
        return basetime;
    }

    public void setBasetime(long basetime) {
        this.basetime = basetime;
    }

    public long getIncrement() {
        return increment;
    }

    public void setIncrement(long increment) {
        this.increment = increment;
    }

    public int getClockReady() {
        return clockReady;
    }

    public void setClockReady(int clockReady) {
        this.clockReady = clockReady;
    }
}
