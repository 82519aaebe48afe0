/*
 * Seek parameters held as plain fields with getters and setters. One constructor fills a clock of
 * time and increment and the other a day count, and the rating range is set in both. Variant and
 * color stay null unless their setters are called.
 */
package com.selmetec.lichess.challenge.models;

public class SeekRequest {

	/**
	 * The only private field; the others are package-private and can be set directly from the same
	 * package.
	 */
	private boolean rated;
	Integer time, increment;
	String variant;
	String color;
	String ratingRange;
	Integer days;

	/**
	 * Leaves days null, which marks this as a clock seek.
	 */
	public SeekRequest(boolean rated, Integer time, Integer increment, String ratingRange) {
		this.rated = rated;
		this.time = time;
		this.increment = increment;
		this.ratingRange = ratingRange;
	}

	public String getColor() {
		return color;
	}

	public Integer getDays() {
		return days;
	}

	public Integer getIncrement() {
		return increment;
	}

	public String getRatingRange() {
		return ratingRange;
	}

	public Integer getTime() {
		return time;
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

	public void setIncrement(Integer increment) {
		this.increment = increment;
	}

	public void setRated(boolean rated) {
		this.rated = rated;
	}

	public void setRatingRange(String ratingRange) {
		this.ratingRange = ratingRange;
	}

	public void setTime(Integer time) {
		this.time = time;
	}

	public void setVariant(String variant) {
		this.variant = variant;
	}

	@Override
	public String toString() {
		// Prints fields that were never set as null.
		return "SeekRequest [rated=" + rated + ", time=" + time + ", increment=" + increment + ", variant=" + variant
				+ ", color=" + color + ", ratingRange=" + ratingRange + ", days= " + days + "]";
	}

	/**
	 * Leaves time and increment null, the reverse of the clock constructor.
	 */
	public SeekRequest(boolean rated, Integer days, String ratingRange) {
		this.rated = rated;
		this.days = days;
		this.ratingRange = ratingRange;
	}
}
