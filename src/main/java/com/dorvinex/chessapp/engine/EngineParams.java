/*
 * Value holder for engine settings derived from a skill level through lookup tables. Both
 * factories leave time at 0, and forSkillLevel also leaves estRating at 0.
 */
package com.dorvinex.chessapp.engine;

public class EngineParams {
    /**
     * Twenty entries indexed by skillLevel - 1, so valid levels run from 1 to 20. Level 10 reads
     * index 9 and gets depth 6, while level 0 or 21 throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] DEPTH_BY_SKILL = new int[]{
            1, 1, 2, 3, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9, 10, 10, 11, 12, 13, 14
    };

    /**
     * Also twenty entries, one per skill level; this class does not read it.
     */
    public static final int[] ELO_BY_SKILL = new int[] {
            800, 900, 1100, 1200, 1326, 1360, 1404, 1449, 1493, 1550, 1671, 1716, 1842, 1983, 2116, 2205, 2295, 2606, 3185, 3380
    };


    public int skillLevel;
    public int depth;
    public int time;
    public int estRating;

    public static EngineParams forSkillLevel(final int skillLevel) {
        final EngineParams engineParams = new EngineParams();
        engineParams.skillLevel = skillLevel;
        engineParams.depth = DEPTH_BY_SKILL[skillLevel - 1];
        return engineParams;
    }

    public static EngineParams forSkillLevelAndRating(final int skillLevel, int estRating) {
        final EngineParams engineParams = new EngineParams();
        engineParams.skillLevel = skillLevel;
        engineParams.depth = DEPTH_BY_SKILL[skillLevel - 1];
        engineParams.estRating = estRating;
        return engineParams;
    }

    public String toString() {
        return "EngineParams{" +
                "skillLevel=" + skillLevel +
                ", depth=" + depth +
                ", time=" + time +
                ", estRating=" + estRating +
                '}';
    }
}
