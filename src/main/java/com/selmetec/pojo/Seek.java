/*
 * Plain data for a game seek: an opponent, an int colour, and a Time whose day count starts at 1.
 */
package com.selmetec.pojo;

public class Seek {

	public static class Time {
		public int numOfDays = 1;

		@Override
		public String toString() {
			return "Time [numOfDays=" + numOfDays + "]";
		}

	}

	public String opponent;
	public int color;
	public Time time;

	@Override
	public String toString() {
		return "Seek [opponent=" + opponent + ", color=" + color + ", time="
				+ time + "]";
	}

}
