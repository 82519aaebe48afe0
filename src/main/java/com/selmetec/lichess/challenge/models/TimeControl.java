/*
 * Time control nested inside a challenge, filled by Jackson from JSON, with limit and increment
 * kept as Integer so a missing value stays null.
 */
package com.selmetec.lichess.challenge.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON fields are ignored, as in Challenge.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeControl {
	Integer increment, limit;
	String show, type;

	public Integer getIncrement() {
		return increment;
	}

	public Integer getLimit() {
		return limit;
	}

	public String getShow() {
		return show;
	}

	public String getType() {
		return type;
	}

	public void setIncrement(Integer increment) {
		this.increment = increment;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setShow(String show) {
		this.show = show;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "TimeControl [type=" + type + ", limit =" + limit + ", increment =" + increment + " ,show =" + show
				+ "]";
	}

}
