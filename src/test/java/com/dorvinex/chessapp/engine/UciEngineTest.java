/*
 * Drives two engines built by EngineFactory through the EngineEvents.Listener callbacks, using a
 * position where the only legal reply is Kxh7. Each test has the same order: create the engine
 * with a listener, call start2, call search with a FEN position, wait for onBestMove, check the
 * move, then call shutdown. The two tests differ in how they wait. The first blocks on latches.
 * The second keeps idling the Robolectric main looper so that the reply can arrive.
 */
package com.dorvinex.chessapp.engine;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UciEngineTest {

    /** The engine process starts, limits its strength and answers a position with a move. */
    @Test
    public void playsAMoveForThePosition() throws Exception {
        // Each latch needs one countdown. The test thread waits on it with a 10 second limit, so a
        // silent engine fails the test rather than hanging it.
        final CountDownLatch ready = new CountDownLatch(1), moved = new CountDownLatch(1);
        // The callback can run on another thread, so an AtomicReference carries the move back to
        // the test thread.
        final AtomicReference<String> best = new AtomicReference<>();
        Engine engine = EngineFactory.createEngine(1, RuntimeEnvironment.getApplication(), new EngineEvents.Listener() {
            @Override
            public void onBestMove(String move) {
                best.set(move);
                moved.countDown();
            }

            @Override
            public void onEngineReady() {
                ready.countDown();
            }
        });
        engine.start2();
        // The test sends setElo and search only after onEngineReady has fired, so both reach an
        // engine that has finished starting.
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        engine.setElo(1500);
        // black to move, only Kxh7 gets out of check
        engine.search("position fen 7k/7Q/8/8/8/8/8/K7 b - - 0 1", 0, 0);
        assertTrue(moved.await(10, TimeUnit.SECONDS));
        // The expected move is in UCI long algebraic form: the king goes from h8 to h7, which is
        // the only legal move for black.
        assertEquals("h8h7", best.get());
        engine.shutdown();
    }

    /** The cloud engine (lichess cloud evaluation) answers a position that the cloud has no evaluation for. */
    @Test
    public void cloudEnginePlaysAMoveWhereTheCloudHasNone() throws Exception {
        standin.StandInServer.start();
        final CountDownLatch moved = new CountDownLatch(1);
        final AtomicReference<String> best = new AtomicReference<>();
        // This factory argument, 2, gives the engine that the test's javadoc calls the cloud
        // engine. The ready callback is left empty, and the test does not wait for it before
        // searching.
        Engine engine = EngineFactory.createEngine(2, RuntimeEnvironment.getApplication(), new EngineEvents.Listener() {
            @Override
            public void onBestMove(String move) {
                best.set(move);
                moved.countDown();
            }

            @Override
            public void onEngineReady() {
            }
        });
        engine.start2();
        engine.search("position fen 7k/7Q/8/8/8/8/8/K7 b - - 0 1", 0, 0);
        // This loop runs for up to 100 rounds of 100 ms each, which is about 10 seconds. After
        // each round it drains the main looper, so callbacks posted there can run and count down
        // the latch. If no move arrives, best stays null and the assertion below fails.
        for (int i = 0; i < 100 && !moved.await(100, TimeUnit.MILLISECONDS); i++)
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals("h8h7", best.get());
        engine.shutdown();
    }
}
