/*
 * Hosts test screens: at creation it adds the store fragment to content_main, while the other
 * helpers show a game-over screen built from sample data or the engine-level dialog. onClick picks
 * a helper by matching a view's string tag against the labels listed in SCREEN_TAGS. Of the
 * live-session callbacks, sendTestChatMessage sends a fixed chat text through the shared session's
 * live client; onLiveStatus, onChatMessage and onLiveEventText have empty bodies.
 */
package com.dorvinex.chessapp.test;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.chess.live.client.chat.ChatMessage;
import com.chess.live.client.chat.ChatUser;
import com.chess.live.common.chat.ChatTarget;
import com.chess.live.common.chat.ChatTargetType;
import com.valledor.chess.R;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.chessapp.pojo.LocalPlayer;
import com.dorvinex.chessapp.ui.SelectEngineLevelDialog;
import com.dorvinex.chessapp.ui.aftergame.GameOverFragment;
import com.selmetec.chesscom.live.ChessComSession;
import com.selmetec.chesscom.live.LiveClient;
import com.selmetec.store.StoreFragment;

import java.util.ArrayList;

public class TestActivity extends AppCompatActivity implements View.OnClickListener, LiveClient.LiveListener, ChessComSession.LiveCallback {
    private static final String TAG = TestActivity.class.getSimpleName();

    /**
     * These labels are the exact strings onClick switches on, so a view's tag must equal one of
     * them to trigger anything.
     */
    private final static String[] SCREEN_TAGS = {"Game Over Screen", "Game Overlay", "Board Fragment", "Engine Level"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        showStoreFragment();

    }

    void showStoreFragment()
    {
        StoreFragment orderFragment = StoreFragment.newInstance();
        // The store fragment is added rather than replacing another, under the tag "store".
        getSupportFragmentManager().beginTransaction().add(R.id.content_main,orderFragment,"store").commit();
    }

    /**
     * Builds game-over data in the standard chess starting position, with a PGN whose header
     * fields are all unknown and whose result is "*", plus two default LocalPlayer objects.
     */
    private GameOverPojo createSampleGameOverPojo() {
        GameOverPojo gameOverPojo = new GameOverPojo();
        gameOverPojo.fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        gameOverPojo.lastPly = 1;
        gameOverPojo.challengeId = "chalID";
        gameOverPojo.mode = 7;
        gameOverPojo.pgn = "[Event \"?\"]\n[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n[White \"?\"]\n[Black \"?\"]\n[Result \"*\"]\n\n*\n";
        gameOverPojo.userResult = 99;
        gameOverPojo.whitePlayer = new LocalPlayer();
        gameOverPojo.blackPlayer = new LocalPlayer();
        return gameOverPojo;
    }

    private void showEngineLevelDialog() {
        SelectEngineLevelDialog engineLevelDialog = SelectEngineLevelDialog.newInstance(1);
        engineLevelDialog.show(getSupportFragmentManager(), "dialog fragment");

    }

    private void showBoardFragment() {
    }

    private void showGameOverScreen() {
        GameOverPojo gameOverPojo = createSampleGameOverPojo();

        // Shown with an empty list and null for the last two arguments, on top of whatever
        // content_main already holds.
        GameOverFragment fragment = GameOverFragment.newInstance(new ArrayList<>(), gameOverPojo, null, null);
        getSupportFragmentManager().beginTransaction().add(R.id.content_main, fragment, "gameoverfrag").commit();
    }

    private void showGameOverlay() {
    }

    @Override
    public void onClick(View v) {
        // The tag must be a non-null String: a switch on a null string throws, and a tag matching
        // no label does nothing.
        String tag = (String) v.getTag();
        switch (tag) {
            case "Game Over Screen": {
                showGameOverScreen();
                break;
            }
            case "Game Overlay": {
                showGameOverlay();
                break;
            }
            case "Board Fragment": {
                showBoardFragment();
                break;
            }
            case "Engine Level": {
                showEngineLevelDialog();
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void sendTestChatMessage() {
        // Sends a fixed text to a player target built from a literal id, through the live client
        // of the session obtained for this activity.
        ChessComSession.getInstance(this).liveClient.sendMessage(new ChatTarget(ChatTargetType.Player, 123L), "hellosdf");
    }

    @Override
    public void onLiveStatus(String status) {

    }

    @Override
    public void onChatMessage(ChatMessage chatMessage, ChatUser user) {

    }

    @Override
    public void onLiveEventText(String text) {

    }
}
