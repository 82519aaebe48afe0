/*
 * Builds one FEN and one move string per ply from the game's PGN, then fills scores so that
 * scores[i] is the white-side evaluation of fens[i]. The scores either come in all at once from
 * the arguments or are appended one at a time by the engine: onStart starts it, onEngineStarted
 * triggers analyzeNext, and each onAnalysisResult adds a score and asks for the next. showPly
 * redraws the board, text, bar and graph from these lists and the current ply, and it runs again
 * after every new score. onStop ends the engine, and a later onStart resumes at the first position
 * without a score.
 */
package com.selmetec.analysispro.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dorvinex.analysis.AnalysisEngine;
import com.dorvinex.analysis.EngineInfo;
import com.dorvinex.analysis.EngineListener;
import com.dorvinex.chessapp.pojo.GameOverPojo;
import com.dorvinex.common.controller.PgnParser;
import com.dorvinex.common.views.BaseBoardView;
import com.dorvinex.common.views.EvaluationBarView;
import com.mychessapps.enginelib.EngineUtil;
import com.selmetec.analysis.AnalysisObj;
import com.selmetec.views.AnalysisGraphView;
import com.valledor.chess.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import chesspresso.game.Game;
import chesspresso.pgn.PGNSyntaxError;
import chesspresso.position.Position;

/**
 * The analysis of a finished game: its PGN stepped through ply by ply on a board, with the
 * engine's evaluation of each position (bar, graph and text). The evaluations come from the given
 * analysis list when it covers every ply; otherwise the engine works them out here, one position
 * after the other.
 */
public class AnalysisFragment extends Fragment implements EngineListener {
    private static final int DEPTH = 12;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * fens, moves and scores share one index: entry 0 is the start position and entry i is the
     * position after ply i; moves holds an empty string at 0.
     */
    private final List<String> fens = new ArrayList<>();
    private final List<String> moves = new ArrayList<>();
    /**
     * Only ever appended to, so its size is also the index of the next position to analyse.
     */
    private final List<Float> scores = new ArrayList<>();
    private AnalysisEngine engine;
    private GameOverPojo gameOver;
    /**
     * Index into fens of the position on screen.
     */
    private int ply;
    private BaseBoardView board;
    private EvaluationBarView evaluationBar;
    private AnalysisGraphView graph;
    private TextView moveText;

    /** The flag is false at every caller and is not used here. */
    public static AnalysisFragment newInstance(ArrayList<AnalysisObj> analysisList, GameOverPojo gameOverPojo, boolean flag) {
        AnalysisFragment fragment = new AnalysisFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("analysisList", analysisList);
        args.putParcelable("gameOverPojo", gameOverPojo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameOver = requireArguments().getParcelable("gameOverPojo");
        List<AnalysisObj> analysisList = requireArguments().getParcelableArrayList("analysisList");
        try {
            // A failure keeps only the positions read before it, possibly none, and the toast is
            // the only report.
            Game game = PgnParser.parseGame(gameOver.pgn);
            game.gotoStart();
            fens.add(game.getPosition().getFEN());
            moves.add("");
            while (game.hasNextMove()) {
                game.goForward();
                fens.add(game.getPosition().getFEN());
                moves.add(game.getLastMove().toString());
            }
        } catch (PGNSyntaxError | IOException | RuntimeException e) {
            Toast.makeText(getContext(), R.string.error_pgn, Toast.LENGTH_LONG).show();
        }
        // analysisList.get(i) is the analysis after ply i + 1
        if (analysisList != null && analysisList.size() >= fens.size() - 1) {
            // The given scores cover plies 1 to n, so the start position gets a neutral 0. For
            // example, a 40-ply game has 41 fens and needs 40 entries. A shorter list is ignored
            // entirely, and the engine then analyses everything.
            scores.add(0f);
            for (int i = 0; i < fens.size() - 1; i++) scores.add(analysisList.get(i).score);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(android.graphics.Color.WHITE);
        root.setClickable(true);
        LinearLayout boardRow = new LinearLayout(getContext());
        evaluationBar = new EvaluationBarView(getContext(), null);
        // The bar and the board both face the user: for a black user the board is flipped.
        evaluationBar.setDirection(gameOver.isUserWhite);
        board = new BaseBoardView(getContext(), null);
        board.setFlipped(!gameOver.isUserWhite);
        // The bar is a fixed 24 pixels wide, and the board takes the rest of the row.
        boardRow.addView(evaluationBar, new LinearLayout.LayoutParams(24, ViewGroup.LayoutParams.MATCH_PARENT));
        boardRow.addView(board, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        moveText = new TextView(getContext());
        graph = new AnalysisGraphView(getContext(), null);
        LinearLayout buttons = new LinearLayout(getContext());
        Button previous = new Button(getContext());
        previous.setText("<");
        previous.setOnClickListener(v -> showPly(ply - 1));
        Button next = new Button(getContext());
        next.setText(">");
        next.setOnClickListener(v -> showPly(ply + 1));
        buttons.addView(previous);
        buttons.addView(next);
        root.addView(boardRow);
        root.addView(moveText);
        root.addView(buttons);
        root.addView(graph, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        // The views must exist before showPly runs, here and later from engine callbacks.
        showPly(0);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The engine is only needed when some position has no score; it lives from onStart until
        // onStop.
        if (scores.size() < fens.size() && engine == null) {
            engine = new AnalysisEngine(EngineUtil.getEngineFile(getContext()), this);
            try {
                engine.start();
            } catch (IOException e) {
                // A failed start leaves the remaining positions unscored, and showPly simply
                // leaves their score out.
                engine = null;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (engine != null) {
            engine.stop();
            engine = null;
        }
    }

    private void showPly(int newPly) {
        // Out-of-range requests, such as < on the start position, are ignored; this also covers an
        // empty list after a bad PGN.
        if (newPly < 0 || newPly >= fens.size()) return;
        ply = newPly;
        byte[] squares = PgnParser.fenToBoard(fens.get(ply));
        // For a flipped board the array from fenToBoard is reversed end to end, so index i and 63
        // - i swap, e.g. 0 with 63.
        if (board.isFlipped()) {
            byte[] turned = new byte[64];
            for (int i = 0; i < 64; i++) turned[i] = squares[63 - i];
            squares = turned;
        }
        board.setPosition(squares);
        // The move number is (ply + 1) / 2, followed by ". " after White's moves and "... " after
        // Black's: ply 3 gives "2. " plus the move, and ply 4 gives "2... ".
        String text = ply == 0 ? "" : ((ply + 1) / 2) + (ply % 2 == 1 ? ". " : "... ") + moves.get(ply);
        // Positions not yet analysed show no score and leave the bar at its last value.
        if (ply < scores.size()) {
            evaluationBar.setEvaluation(scores.get(ply));
            // Formatted with an explicit sign and US digits, so 0.35 shows as +0.35 whatever the
            // device locale.
            text += String.format(Locale.US, "  %+.2f", scores.get(ply));
        }
        moveText.setText(text);
        // The graph gets the whole list each time, so it grows as the engine adds scores.
        graph.setData(scores, null, !gameOver.isUserWhite, gameOver.result);
    }

    @Override
    public void onEngineStarted() {
        // Engine callbacks are moved to the main thread, where the lists and views are touched.
        handler.post(this::analyzeNext);
    }

    private void analyzeNext() {
        // Stops once the engine is gone or every position has a score.
        if (engine == null || scores.size() >= fens.size()) return;
        String fen = fens.get(scores.size());
        // The second FEN field is the side to move: "w" means White is mated and the score is
        // -100; otherwise Black is mated and the score is +100.
        if (new Position(fen, false).isMate()) {
            // no engine search from a mate: the side to move has lost
            scores.add(fen.split(" ")[1].equals("w") ? -100f : 100f);
            showPly(ply);
            // Recursion moves straight on to the next position; each call adds one score, so the
            // chain ends at the end of the list.
            analyzeNext();
        } else {
            // The result arrives asynchronously in onAnalysisResult, which continues the chain.
            engine.analyze(fen, DEPTH);
        }
    }

    @Override
    public void onAnalysisInfo(EngineInfo lastInfo) {
    }

    @Override
    public void onAnalysisResult(final EngineInfo info) {
        handler.post(() -> {
            // Drops results that arrive after onStop or after the last position already has its
            // score.
            if (engine == null || scores.size() >= fens.size()) return;
            // the engine scores for the side to move; the analysis is for white
            float pawns = info.mateIn != null ? Math.signum(info.mateIn) * 100 : info.scoreCp / 100f;
            // The result belongs to fens[scores.size()], the position just sent. For example, 35
            // centipawns with Black to move is +0.35 for Black and is stored as -0.35; a mate
            // score first becomes ±100 by its sign and then gets the same flip.
            boolean whiteToMove = fens.get(scores.size()).split(" ")[1].equals("w");
            scores.add(whiteToMove ? pawns : -pawns);
            showPly(ply);
            analyzeNext();
        });
    }
}
