package com.dorvinex.chessmoves.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A game invitation between p1 (the player who made it) and p2, as stored in the realtime
 * database.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Challenge {

    private String challengeId;
    private Player p1;
    private Player p2;
    private GameState gameState;
    private ClockConfig clock;
    private Integer challengeType;
    private Integer challengeSubType;
    /**
     * Side chosen by p1: 0 white, 1 black, anything else random.
     */
    private Integer color;
    /**
     * 1 when p1 plays white.
     */
    private Integer isWhite;
    private Long challengeCreateDate;

    public Challenge() {
    }

    public String getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    public Player getP1() {
        return p1;
    }

    public void setP1(Player p1) {
        this.p1 = p1;
    }

    public Player getP2() {
        return p2;
    }

    public void setP2(Player p2) {
        this.p2 = p2;
    }

    public GameState getGameState() {
        return gameState;
    }

    public void setGameState(GameState gameState) {
        this.gameState = gameState;
    }

    public ClockConfig getClock() {
        return clock;
    }

    public void setClock(ClockConfig clock) {
        this.clock = clock;
    }

    public Integer getChallengeType() {
        return challengeType;
    }

    public void setChallengeType(Integer challengeType) {
        this.challengeType = challengeType;
    }

    public Integer getChallengeSubType() {
        return challengeSubType;
    }

    public void setChallengeSubType(Integer challengeSubType) {
        this.challengeSubType = challengeSubType;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public Integer getIsWhite() {
        return isWhite;
    }

    public void setIsWhite(Integer isWhite) {
        this.isWhite = isWhite;
    }

    public Long getChallengeCreateDate() {
        return challengeCreateDate;
    }

    public void setChallengeCreateDate(Long challengeCreateDate) {
        this.challengeCreateDate = challengeCreateDate;
    }

    /**
     * The player on white: p1 when isWhite is 1, otherwise p2.
     */
    @JsonIgnore
    public Player getWhite() {
        return isWhite != null && isWhite == 1 ? p1 : p2;
    }

    /**
     * The player on black: p2 when isWhite is 1, otherwise p1.
     */
    @JsonIgnore
    public Player getBlack() {
        return isWhite != null && isWhite == 1 ? p2 : p1;
    }
}
