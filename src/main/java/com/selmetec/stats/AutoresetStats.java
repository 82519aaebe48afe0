/*
 * Holds one record of the board's automatic reset, filled through a builder with chained setters.
 * build hands back the same instance the setters write into, so a setter called after build still
 * changes the returned record. Each newBuilder call starts a fresh record.
 */
package com.selmetec.stats;

/**
 * Timing of the board's automatic reset after a game.
 */
public class AutoresetStats {
    /**
     * The fields are package-private and have no getters, so only classes in com.selmetec.stats
     * can read them.
     */
    long startTime;
    long endTime;
    int autoreset;
    String challengeId;
    int fromP1;
    int gameType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AutoresetStats stats = new AutoresetStats();

        public Builder setStartTime(long startTime) { stats.startTime = startTime; return this; }
        public Builder setEndTime(long endTime) { stats.endTime = endTime; return this; }
        public Builder setAutoreset(int autoreset) { stats.autoreset = autoreset; return this; }
        public Builder setChallengeId(String challengeId) { stats.challengeId = challengeId; return this; }
        public Builder setFromP1(int fromP1) { stats.fromP1 = fromP1; return this; }
        public Builder setGameType(int gameType) { stats.gameType = gameType; return this; }

        public AutoresetStats build() {
            return stats;
        }
    }
}
