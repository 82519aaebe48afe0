/*
 * Holds a game id in a base class; the nested subclass fills gameId from a URL id and adds a
 * timestamp string, and toString prints both.
 */
package com.selmetec.pojo;

public class GameInfoBase {
	public String gameId;

	public static class ChessComGameInfo extends GameInfoBase {
		public String gameTimeStamp;

		public ChessComGameInfo(String urlId, String gameTimeStamp) {
			super.gameId = urlId;
			this.gameTimeStamp = gameTimeStamp;
		}

		@Override
		public String toString() {
			return "ChessComGameInfo [gameTimeStamp=" + gameTimeStamp + ", gameId="
					+ gameId + "]";
		}

	}
}
