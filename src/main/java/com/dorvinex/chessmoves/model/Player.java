/*
 * Holds one user as a bean that the realtime database and Jackson can fill through the no-argument
 * constructor and setters. Unknown JSON keys are skipped on reading. The boxed fields (elo,
 * userType, age) stay null when a record lacks them, while the int fields fall back to 0. Only the
 * id, display name, user name and photo setters return the player; the rest return void, so a
 * chain has to end before them.
 */
package com.dorvinex.chessmoves.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user as stored in the realtime database and in JSON. The name, photo and id setters return
 * the player, so they can be chained.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Player {

    private String playerId;
    private String displayName;
    private String userName;
    private String photoUrl;
    private String country;
    private String email;
    private String mobile;
    private String regToken;
    /**
     * Boxed, so a missing rating stays null instead of becoming 0.
     */
    private Integer elo;
    private Integer userType;
    private Integer age;
    /**
     * 1 when the player plays with a board, 2 when not.
     */
    private int isWithSqf;
    private int status;

    public Player() {
    }

    public String getPlayerId() {
        return playerId;
    }

    /**
     * Returns this so that calls like new Player().setPlayerId(id).setDisplayName(name) can be
     * chained.
     */
    public Player setPlayerId(String playerId) {
        this.playerId = playerId;
        return this;
    }

    /** The signed-in account's id, which the player id is. */
    public String getUid() {
        // Has no field or setter of its own. Jackson still writes a "uid" key with the same value
        // as the player id, and ignores that key on reading because it is unknown.
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Player setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public Player setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public Player setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
        return this;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRegToken() {
        return regToken;
    }

    public void setRegToken(String regToken) {
        this.regToken = regToken;
    }

    public Integer getElo() {
        return elo;
    }

    public void setElo(Integer elo) {
        this.elo = elo;
    }

    public Integer getUserType() {
        return userType;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public int getIsWithSqf() {
        return isWithSqf;
    }

    public void setIsWithSqf(int isWithSqf) {
        this.isWithSqf = isWithSqf;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
