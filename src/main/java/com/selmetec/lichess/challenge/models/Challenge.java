/*
 * Jackson data object for one challenge read from a JSON response, held in plain fields and
 * exposed through getters and setters so Jackson can fill it. The challenger and target users, the
 * variant and the time control are nested objects, and the rest are flat strings and a rated flag.
 */
package com.selmetec.lichess.challenge.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmetec.lichess.ResponseVO;

/**
 * JSON fields without a matching property are dropped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Challenge extends ResponseVO{
	String id, speed, status, color;
	Player challenger, destUser;
	Variant variant;
	/**
	 * A primitive, so it reads as false when the JSON has no rated field.
	 */
	boolean rated;
	TimeControl timeControl;

	public Player getChallenger() {
		return challenger;
	}
	public String getColor() {
		return color;
	}
	public Player getDestUser() {
		return destUser;
	}
	public String getId() {
		return id;
	}
	public String getSpeed() {
		return speed;
	}
	public String getStatus() {
		return status;
	}
	public TimeControl getTimeControl() {
		return timeControl;
	}
	public Variant getVariant() {
		return variant;
	}
	public boolean isRated() {
		return rated;
	}
	public void setChallenger(Player challenger) {
		this.challenger = challenger;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public void setDestUser(Player destUser) {
		this.destUser = destUser;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setRated(boolean rated) {
		this.rated = rated;
	}
	public void setSpeed(String speed) {
		this.speed = speed;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTimeControl(TimeControl timeControl) {
		this.timeControl = timeControl;
	}
	public void setVariant(Variant variant) {
		this.variant = variant;
	}
	@Override
	public String toString() {
		// The label reads ChallengeVO, not the class name, so search logs for that text.
		return "ChallengeVO [id=" + id + ", status=" + status  + ", challenger=" + challenger + ", destUser="
				+ destUser + ", variant=" + variant + ", rated=" + rated + ", speed=" + speed + ", timeControl="
				+ timeControl +  ", color=" + color + "]";
	}


}
