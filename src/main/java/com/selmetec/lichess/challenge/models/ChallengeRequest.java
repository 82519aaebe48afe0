/*
 * Request body for creating a challenge, serialized by Jackson with null fields left out. The
 * constructor that is used decides the time control: one with a clock limit and increment, one
 * with a day count, or one with neither, so the unused fields stay null and are never sent.
 */
package com.selmetec.lichess.challenge.models;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Because of NON_NULL, unset Integer and String fields are left out of the JSON, while the
 * primitive rated is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChallengeRequest {

    public enum Color {
        random, white, black
    }
    /**
     * Stays standard unless setVariant is called, and none of the constructors touch it.
     */
    private String variant = "standard";
    private boolean rated;
    private String color;
    private Integer days;
    /**
     * The key is the literal name clock.limit with a dot in it, not a nested clock object;
     * increment below works the same way.
     */
    @JsonProperty("clock.limit")
    private Integer limit;
    @JsonProperty("clock.increment")
    private Integer increment;
    private String fen;
    
    
    /**
     * Sets neither clock nor days, so the JSON carries only variant, rated and color.
     */
    public ChallengeRequest(boolean rated, String color){
    	this.rated = rated; 
    	this.color = color;
    }
    
    public String getColor() {
        return color;
    }

    public Integer getDays() {
        return days;
    }

    public String getFen() {
        return fen;
    }

    public Integer getIncrement() {
        return increment;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getVariant() {
        return variant;
    }

    public boolean isRated() {
        return rated;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDays(Integer days) {
        this.days = days;
    }

    public void setFen(String fen) {
        this.fen = fen;
    }

    public void setIncrement(Integer increment) {
        this.increment = increment;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    /**
     * The int arguments are boxed, so both clock keys are always present and days is left out.
     */
    public ChallengeRequest(boolean rated, String color,
                                     int limit, int increment){
        this.rated = rated;
        this.color = color;
        this.limit = limit;
        this.increment = increment;
    }

    /**
     * Leaves limit and increment null, so only days is sent as the time control.
     */
    public ChallengeRequest(boolean rated, String color, int days){
        this.rated = rated;
        this.color = color;
        this.days = days;
    }
}
