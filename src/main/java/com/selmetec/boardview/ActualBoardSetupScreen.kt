/*
 * Shows a bottom sheet that guides the user to set up a physical board to match a FEN, then starts
 * a game once the board agrees. The FEN comes in through newInstance's arguments. It is drawn on
 * ActualBoardView and sent to the board on each onStart. A local broadcast receiver compares the
 * board status with that FEN and highlights the differing squares, both on screen and on the
 * board. When the states match, or the board sends its start message, startTheGame builds an
 * EngineGamePlay, hands it to the IGamesettingDone listener and dismisses the sheet.
 */
package com.selmetec.boardview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valledor.chess.R
import com.dorvinex.chessapp.pojo.EngineGamePlay
import com.dorvinex.chessapp.ui.MainActivity
import com.dorvinex.chessapp.util.PgnIntentParser
import com.dorvinex.common.controller.PgnParser
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager
import com.selmetec.ble.commands.BoardCommand
import com.selmetec.positionsetup.SetUpPositionOnBoard
import com.selmetec.squareoffpro.BoardPositionComparator
import com.selmetec.squareoffpro.BoardStateParser
import com.selmetec.util.BoardUtill

class ActualBoardSetupScreen : BottomSheetDialogFragment(), ActualBoardView.BoardViewListener {

    private var fen: String? = null
    private var boardView: ActualBoardView? = null
    private var invalidSquareText: TextView? = null
    // Game start control
    private var isStarted = false
    private var startPending = false
    private var gameStarted = false
    /**
     * These hold the last diff strings sent to the board and to the view, so repeated identical
     * status messages are not resent.
     */
    private var lastMoveKey: String? = null
    private var lastPositionKey: String? = null

    private var gameSettingListener: SetUpPositionOnBoard.IGamesettingDone? = null

    override fun onSquareChanged(squareName: String) {}

    override fun onTouch(x: Float, y: Float): Boolean = false

    /**
     * Each call replaces the hint, so only the most recent square is shown.
     */
    override fun showInvalidSquare(squareName: String) {
        invalidSquareText?.text =
            "Please keep the piece on the center at " + squareName + " square"
    }


    fun setGameSettingListener(listener: SetUpPositionOnBoard.IGamesettingDone?) {
        this.gameSettingListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The start-game LED command is sent on creation, before any view exists, using the
        // command set chosen for MainActivity.defaultLabel.
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel)
            .sendLedCommand(BoardCommand.LedCommand.startgame)
        val args = arguments
            // fen stays null when there are no arguments or no "fen" key. In that case
            // startTheGame never starts a game.
            fen = args?.getString("fen")

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(
            R.layout.board_setup_layout,
            container, false
        )
        boardView = view.findViewById(R.id.boardimage)
        if (boardView != null) {
            boardView!!.setListener1(this)
        }

        val btnProb = view.findViewById<TextView>(R.id.stillhaveprob)
        val cancelIcon = view.findViewById<ImageView>(R.id.cancelicon)
        invalidSquareText = view.findViewById<TextView>(R.id.invalidsquaretext)
        // The help button is hidden here, so its click handler below runs only if something makes
        // it visible again.
        btnProb!!.setVisibility(View.GONE)
        // The same fen is parsed again later by the receiver to compare board states against it.
        val mBoard = PgnParser.parseAndgetSquare(fen)
        if (boardView != null) boardView!!.setBoardPosition(mBoard)
        cancelIcon!!.setOnClickListener { view1: View? -> dismiss() }
        btnProb!!.setOnClickListener { view12: View? ->
            val fragment: Fragment = BoardSetupHelpFragment()
            requireActivity().supportFragmentManager
                .beginTransaction()
                .replace(R.id.content_main, fragment)
                .addToBackStack(null)
                .commit()
        }


        // The receiver is registered with the view and unregistered in onDestroyView, so board
        // messages are handled only while the view exists.
        val filter = IntentFilter()
        filter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")
        filter.addAction("com.selmetec.boardstatus")
        filter.addAction("on.move.action")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mBroadcastReceiver, filter)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mBroadcastReceiver)
    }

    override fun onStart() {
        super.onStart()
        isStarted = true
        // This replays a start that was requested while the fragment was stopped.
        if (startPending) {
            startTheGame()
        }
        // The target position is sent to the board on every start, after any pending start has
        // been tried.
        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).setupPosition(
            fen,
            "P3454"
        )
    }

    override fun onStop() {
        super.onStop()
        isStarted = false
    }

    /**
     * startPending is set first, so a request that arrives while the fragment is stopped is kept
     * for onStart. The guard allows a start only with a fen, only while started, and only once. If
     * parseGamePlay returns null, the sheet just closes.
     */
    private fun startTheGame() {
        startPending = true
        if (fen != null && isStarted && !gameStarted) {
            gameStarted = true
            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).startGame()
            val play = PgnIntentParser.parseGamePlay(fen, activity)
            if (play != null) {
                play.mode = 1
                val mFen = PgnIntentParser.extractFen(fen)
                if ((BleDeviceManager.getInstance() != null && BleDeviceManager.getInstance().isConnected)) {
                    takeActionOnGame(play, mFen)
                } else {
                    takeActionOnGame(play, mFen)
                }
            } else {

                dismiss()
            }
        }
    }

    /**
     * The listener is called before dismiss, so it receives the game and FEN while this sheet is
     * still showing.
     */
    private fun takeActionOnGame(play: EngineGamePlay, mFen: String) {
        // Notifies the listener set by newInstance, if there is one.
        gameSettingListener?.onStartGame(play, mFen)
        dismiss()
    }

    // listens to the board's start signal, board status and move events.

    private val mBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            when (intent.action) {
                "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE" -> {
                    val finalmessage = intent.getStringExtra(
                        "com.nordicsemi.nrfUART.EXTRA_DATA"
                    )
                    // Only this exact trimmed message starts the game. Other data on this action
                    // is ignored.
                    if ("14#GO*" == finalmessage?.trim()) {
                        startTheGame()
                    }
                }

                "com.selmetec.boardstatus" -> {
                    // A status broadcast without the extra is dropped by returning early from
                    // onReceive.
                    val board =
                        intent.getStringExtra("com.nordicsemi.nrfUART.EXTRA_DATA")?.trim()
                            ?: return
                    val fromFen = BoardStateParser.getInstance().getBoardStateFromFen(fen)
                    val toFen = BoardStateParser.getInstance().getBoardStateFromStatus(board)
                    // Matching states mean the board is set up, so highlights are cleared and a
                    // start is attempted.
                    if (fromFen == toFen) {
                        boardView?.highlightSquares(null, false)
                        startTheGame()
                        return
                    }
                    // diff lists the squares where the reported board differs from the target.
                    // moveKey drives the board's square display and positionKey drives the
                    // on-screen highlights, and each is checked against its own last value.
                    val diff = BoardPositionComparator().getDifferentSquares(toFen, fromFen)
                    val positionKey = BoardUtill.instance.getSquareString(diff)
                    val piecendsquare = BoardUtill.instance.getPiecenSquare(diff)
                    val moveKey = BoardUtill.instance.getSquareString(diff)
                    // Squares are sent to the board only when the key changes. For example, two
                    // identical status messages in a row cause one showSquares call.
                    if (lastMoveKey == null || moveKey != lastMoveKey) {
                        lastMoveKey = moveKey
                        BoardCommand.selectCommandForVersion(MainActivity.defaultLabel).showSquares(moveKey, true)
                    }
                    // Position logic
                    if (lastPositionKey == null || positionKey != lastPositionKey) {
                        lastPositionKey = positionKey
                        boardView?.highlightSquares(piecendsquare, false)
                    } else {
                        // When the diff repeats, highlights are cleared only if there are no piece
                        // squares left to show.
                        if(piecendsquare.isEmpty()){
                            boardView?.highlightSquares(null, false)
                        }
                    }
                }
                "on.move.action"-> {
                    // A move event clears the last board key, so the next status resends
                    // showSquares even if the diff is unchanged.
                    lastMoveKey = null
                }
            }
        }
    }


    companion object {

        /**
         * fen goes into the arguments Bundle and is read back in onCreate. The listener is kept
         * only in a field, not in the Bundle.
         */
        @JvmStatic
        fun newInstance(
            fen: String,
            listener: SetUpPositionOnBoard.IGamesettingDone
        ): ActualBoardSetupScreen {
            val fragment = ActualBoardSetupScreen()
            val args = Bundle()
            args.putString("fen", fen)
            fragment.arguments = args
            fragment.setGameSettingListener(listener)
            return fragment
        }
    }
}
