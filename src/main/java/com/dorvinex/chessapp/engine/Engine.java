/*
 * Contract for a chess engine: set its strength, start it, search a position with two clock times,
 * and shut it down.
 */
package com.dorvinex.chessapp.engine;

import java.io.IOException;

public interface Engine {
    void setSkillLevel(int level);

    void setElo(int elo);

    void search(String position, int wtime, int btime);

    void shutdown();

    void start2() throws IOException;
}
