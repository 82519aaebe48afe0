/*
 * Lists chess games imported from PGN files, stores new imports, and opens a selected game for
 * streaming or analysis. onActivityResult routes results by request code: a file Uri goes to
 * loadPgnFile, a shared PGN string to startSharedGame, and a start request to startGame.
 * loadPgnFile reads the file on an IO coroutine, inserts the game's PGN through the content
 * resolver, then returns to the UI thread to re-init the loader. The loader's cursor rows are
 * parsed into Item objects and shown by ImportedGamesAdapter. A tap comes back through
 * onGameSelected, which builds a LiveGameRelay and then shows a stream dialog or opens analysis,
 * depending on shouldStream.
 */
package com.selmetec.streamgame

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valledor.chess.R
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager
import com.dorvinex.chessapp.ble.dfu.BoardUtil
import com.dorvinex.chessapp.pojo.EngineGamePlay
import com.dorvinex.chessapp.pojo.GameOverPojo
import com.dorvinex.chessapp.pojo.GamePlay
import com.dorvinex.chessapp.pojo.LocalChallenge
import com.dorvinex.chessapp.pojo.LocalPlayer
import com.dorvinex.chessapp.pojo.live.Item
import com.dorvinex.chessapp.pojo.live.LiveGameRelay
import com.dorvinex.chessapp.pojo.live.Pgn
import com.dorvinex.chessapp.ui.GameStartFragment
import com.dorvinex.chessapp.ui.ImportedGamesAdapter
import com.dorvinex.chessapp.ui.MainActivity
import com.dorvinex.chessapp.ui.StreamGameDialog
import com.dorvinex.chessapp.util.AppUtils
import com.dorvinex.chessapp.util.GameSelectListener
import com.dorvinex.chessapp.util.PgnIntentParser
import com.dorvinex.common.controller.PgnParser
import com.selmetec.DatabaseProvider
import com.selmetec.analysis.AnalysisObj
import com.selmetec.analysispro.ui.AnalysisFragment
import com.selmetec.ble.commands.BoardCommand
import com.selmetec.boardview.ActualBoardSetupScreen
import chesspresso.game.Game
import chesspresso.pgn.PGNReader
import chesspresso.pgn.PGNSyntaxError
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as the add icon's click listener, as the loader callback for the imported-games cursor and
 * as the GameSelectListener that the adapter reports taps to.
 */
class ImportedGamesFragment : Fragment(), View.OnClickListener,
    LoaderManager.LoaderCallbacks<Cursor>, GameSelectListener {

    private var progressBar: ProgressBar? = null
    private var addIconView: ImageView? = null
    private var recyclerView: RecyclerView? = null
    private var emptyHolder: LinearLayout? = null
    /**
     * Defaults to true and is overwritten in onCreate from the arguments. It chooses the import
     * dialog texts and, in onGameSelected, chooses streaming or analysis.
     */
    private var shouldStream = true
    /**
     * Assigned only in showStreamDialog. startGame reads it, so a stream dialog must have been
     * shown before startGame runs.
     */
    private lateinit var mGamePlay: LiveGameRelay
    /**
     * Holds one value per action key, so a second trackEvent with the same action replaces the
     * first. The map is logged once in onDestroy.
     */
    private var analyticsParams: HashMap<String, Any>? = HashMap()
    private var bottomSheetDialog: GamesBottomSheet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "== true" turns a missing key into false, but only when arguments exist. Without
        // arguments the default true stays.
        if (arguments != null) shouldStream = arguments?.getBoolean("shouldstream") == true
        AppUtils.trackScreen(activity, "imported_games", "ImportedGames")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_stream_localgames, container, false)
        addIconView = view.findViewById(R.id.addicon)
        recyclerView = view.findViewById(R.id.recyclerview)
        progressBar = view.findViewById(R.id.progressbar)
        emptyHolder = view.findViewById(R.id.emptyholder)
        val textView: TextView = view.findViewById(R.id.placeholdertext)!!
        // Both stay hidden until an import starts or a load reports no rows.
        progressBar?.visibility = View.GONE
        emptyHolder?.visibility = View.GONE
        addIconView?.setOnClickListener(this)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        val controller = AnimationUtils.loadLayoutAnimation(
            context, R.anim.layout_aniamtion_fall_down
        )
        recyclerView?.layoutAnimation = controller
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume with id 0. When a loader with that id already exists, LoaderManager
        // reuses it instead of creating a new one.
        LoaderManager.getInstance(this).initLoader(0, null, this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // Missing extra defaults to true, which lets startGame try the board path. A null
                // Intent throws on the !!.
                startGame(data!!.getBooleanExtra("is_onboard", true))
            }else {
                if (requestCode == 0) {
                    loadPgnFile(data?.data)
                }
                else if(2 ==requestCode){
                    startSharedGame(data?.getStringExtra("pgnstr"))
                }
            }
        }
    }

    private fun loadPgnFile(uri: Uri?) {
        progressBar?.visibility = View.VISIBLE
        // Stream opening and parsing block, so they run on Dispatchers.IO. Each UI change from
        // here goes through runOnUiThread in showImportFailed or scheduleReload.
        CoroutineScope(Dispatchers.IO).launch {
            var inputStream: InputStream? = null
            try {
                // A null uri throws on the !!, and the catch below handles it.
                inputStream = activity?.contentResolver?.openInputStream((uri)!!)
                val br = PGNReader(inputStream, "cry")
                var game: Game?
                val contentValues = ArrayList<ContentValues>()

                // Only the first game of the file is stored
                do {
                    // When br.parseGame() yields null the coroutine returns before bulkInsert, so a file
                    // with no games inserts nothing and schedules no reload.
                    if (br.parseGame().also { game = it } == null) {
                        showImportFailed()
                        return@launch
                    }
                    // Moves the parsed game back to its start position before it is written out as
                    // PGN text.
                    game!!.gotoStart()
                    val pgnString: String = PgnParser.toPgnString(game)

                    val values = ContentValues()
                    values.put("pgn", pgnString)
                    contentValues.add(values)
                } while (contentValues.size != 1)
                // context is null once the fragment is detached, which leaves rowsAdded null so no
                // reload is scheduled.
                val rowsAdded = context?.contentResolver?.bulkInsert(
                    DatabaseProvider.IMPORTED_GAMES_URI,
                    contentValues.toTypedArray()
                )
                contentValues.clear()
                if (rowsAdded != null && rowsAdded > 0) {
                    scheduleReload()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Catches every failure on this path: a null Uri, an unreadable stream, a PGN
                // parse error or a failed insert.
                showImportFailed()
            } finally {
                try {
                    // The finally block also runs after the early return@launch, so the stream is
                    // closed on success, on an empty file and on error.
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun showImportFailed() {
        // When the fragment is detached it returns without a toast and leaves the progress bar as
        // it is.
        val hostActivity = activity ?: return
        hostActivity.runOnUiThread {
            progressBar?.visibility = View.GONE
            Toast.makeText(hostActivity, R.string.error_pgn, Toast.LENGTH_LONG).show()
        }
    }


    override fun onClick(v: View?) {
        if ((v?.id == R.id.addicon)) {
            showImportDialog()
        }
    }

    private fun showImportDialog() {
        // With shouldStream the title and text come from string resources. Otherwise two literal
        // texts are used.
        ImportGameDialog.newInstance(
            if (shouldStream) {
                getString(R.string.bring_your_chess_saga_to_life)
            } else {
                "Unlock your Chess Wisdom"
            }, if (shouldStream) {
                getString(R.string.analyze_every_move_and_gain_strategic_insight)
            } else {
                "Replay your chess games on the app or see them come alive. Import a file or paste the PGN directly."
            }
        ).show(childFragmentManager, "dialog")

    }

    private fun showGames(items: ArrayList<Item>) {
        emptyHolder?.visibility = View.GONE
        dismissBottomSheet()
        // Each load builds a new adapter over the full list, not a diff of the old one.
        val importedGamesAdapter = ImportedGamesAdapter(items, this)
        recyclerView!!.visibility = View.VISIBLE
        recyclerView!!.adapter = importedGamesAdapter
        // Replays the fall-down layout animation set in onActivityCreated for the new rows.
        recyclerView!!.scheduleLayoutAnimation()
    }

    fun showStreamDialog(liveGameplayobj: LiveGameRelay) {
        mGamePlay = liveGameplayobj
        // The gametype value is copied later into GameOverPojo by buildGameOverPojo.
        mGamePlay.gametype = 2

        StreamGameDialog.newInstance()
            .show(childFragmentManager, "StreamGameDialog")
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // No projection, selection or sort order is given, so every column and row comes back in
        // the provider's own order.
        return CursorLoader(requireContext(), DatabaseProvider.IMPORTED_GAMES_URI, null, null, null, null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (data != null) {
            val items = ArrayList<Item>()
            // Rewinds first because a reused loader can redeliver the same cursor after an earlier
            // pass has moved it to the end.
            data.moveToPosition(-1)
            while (data.moveToNext()) {
                // Parse errors on a row are not caught here.
                val gameObject = PgnParser.parseGame(
                    data.getString(data.getColumnIndex("pgn"))
                )
                // Rows are parsed one at a time, so three stored games give a three-item list in
                // cursor order.
                val item = toItem(gameObject)
                items.add(item)
            }
            if (items.size > 0) {
                showGames(items)
            } else {
                // The RecyclerView itself is not hidden here.
                emptyHolder?.visibility = View.VISIBLE
            }
        } else {
            // A null cursor only records an analytics value. The list is left unchanged.
            trackEvent("disappointment", "loaddataerror")
        }
    }

    private fun startGame(isboard: Boolean) {
        trackEvent("action", "submit")
        // Board setup is used only when the caller asks for it and the connected device passes
        // BoardUtil.isBoardDevice. Otherwise the game screen opens directly.
        if (isboard && BoardUtil.isBoardDevice(BleDeviceManager.getInstance().connectedDevice)
        ) {
            BoardCommand.selectCommandForVersion(MainActivity.defaultLabel)
                .sendCommand("14#1*")

            // Passes the standard starting position. The callback ignores both of its arguments
            // and only opens GameStartFragment.
            val boardBottomSheet = ActualBoardSetupScreen.newInstance(
                "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
            ) { _: EngineGamePlay?, _: String? ->
                if (activity == null) return@newInstance
                val gameFragment = GameStartFragment.newInstance(
                    mGamePlay, 0
                )
                requireActivity().supportFragmentManager.beginTransaction()
                    .addToBackStack("HomeScreen")
                    .replace(
                        R.id.content_main,
                        gameFragment,
                        "NewBoardFragment"
                    ).commit()
            }
            // Back presses and outside taps cannot dismiss the setup sheet.
            boardBottomSheet.isCancelable = false
            boardBottomSheet.show(childFragmentManager, "dialog")
        }

        else {
            if (activity == null) return
            val gameFragment = GameStartFragment.newInstance(
                mGamePlay, 0
            )
            // The transaction is added to the back stack as "HomeScreen", so Back returns to this
            // screen.
            requireActivity().supportFragmentManager.beginTransaction()
                .addToBackStack("HomeScreen")
                .replace(
                    R.id.content_main,
                    gameFragment,
                    "NewBoardFragment"
                ).commit()
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {}

    fun trackEvent(action: String, key: Any) {
        analyticsParams?.put(action, key)
    }

    override fun onDestroy() {
        super.onDestroy()
        // All analytics values gathered while the fragment was alive are sent in one event here.
        sendEvent()
    }

    fun sendEvent() {
        AppUtils.logEvent(context, "importedgame_plus", analyticsParams)
    }

    private fun toItem(game: Game): Item {
        val games = Item()
        games.setBlack(game.getBlack())
        games.setWhite(game.getWhite())
        // fcGameId and trnCode both come from game.getEvent(), so they always hold the same text.
        games.setFcGameId(game.getEvent().toString())
        games.setBlackelo(game.getBlackElo())
        games.setWhiteelo(game.getWhiteElo())
        games.setResult(game.getResult().toString())
        games.setTrnCode(game.getEvent().toString())
        // The timestamp is taken when the item is built, so every reload gives each item a new
        // value.
        games.setLastModified(System.currentTimeMillis().toString())
        games.pgn = Pgn()
        // The stored PGN text is rebuilt from the parsed Game and is not the raw file content.
        games.pgn.value=PgnParser.toPgnString(game)

        return games
    }

    companion object {
        fun newInstance(shouldstream: Boolean): ImportedGamesFragment {
            val bundle = Bundle()
            // Key must match the "shouldstream" lookup in onCreate.
            bundle.putBoolean("shouldstream", (shouldstream))
            val tab1 = ImportedGamesFragment()
            tab1.arguments = bundle
            return tab1
        }

    }


    private fun scheduleReload() {
        // Called from the IO coroutine, and requireActivity throws if the fragment has been
        // detached by then.
        requireActivity().runOnUiThread {
            progressBar?.visibility = View.GONE
            LoaderManager.getInstance(this@ImportedGamesFragment).initLoader(0, null, this)

        }
    }



    override fun onGameSelected(data: Any) {
        // The cast throws if the adapter passes anything other than an Item.
        data as Item
        val gameplayobj = toLiveGameRelay(data)
        // Null means the item's PGN failed to parse, and the tap then does nothing.
        if (gameplayobj != null) {
            if (shouldStream) {
                dismissBottomSheet()
                showStreamDialog(gameplayobj)
            } else {
                // Analysis receives an empty list together with the GameOverPojo built from the
                // relay.
                val list = ArrayList<AnalysisObj>()
                val gameOverdata = buildGameOverPojo(gameplayobj)
                try {
                    val pgn = PgnParser.parseGame(
                        gameOverdata.pgn
                    )
                    val mainNode = pgn
                    // Analysis opens only when getTotalNumOfPlies() is positive. Otherwise the user sees a toast
                    // and an analytics event is recorded.
                    if (mainNode.getTotalNumOfPlies() > 0) {
                        requireActivity().supportFragmentManager.beginTransaction().replace(
                            R.id.content_main,
                            AnalysisFragment.newInstance(
                                list,
                                gameOverdata,
                                false), "analysisfrag").addToBackStack(null).commit()

                    } else {
                        Toast.makeText(context, R.string.error_pgn, Toast.LENGTH_LONG)
                            .show()
                        trackEvent("disappointment", "invalid_pgn_fen")
                    }
                } catch (e: PGNSyntaxError) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun dismissBottomSheet() {
        val d = bottomSheetDialog
        if (d != null) {
            d.dismiss()
            bottomSheetDialog = null
        }

    }

    /**
     * Builds two separate player pairs with the same names and ratings, one for the challenge and
     * one for the relay. The user is always marked as White and P1. For example, fcGameId "Club"
     * read at millis 1234 gives challengeId "Club-1234". Returns null when the PGN fails to parse.
     */
    fun toLiveGameRelay(event: Item): LiveGameRelay? {
        try {
            val game = PgnParser.parseGame(event.pgn.value)
            var gameplayobj: LiveGameRelay? = null

            var whitePlayer = LocalPlayer()
            whitePlayer.displayName = (game.getWhite())

            val blackPlayer = LocalPlayer()
            blackPlayer.displayName = (game.getBlack())
            blackPlayer.elo = (game.getBlackElo())
            whitePlayer.elo = (game.getWhiteElo())

            val relayWhite = LocalPlayer()
            relayWhite.displayName = (game.getWhite())

            val relayBlack = LocalPlayer()
            relayBlack.displayName = (game.getBlack())
            relayBlack.elo = (game.getBlackElo())
            relayWhite.elo = (game.getWhiteElo())

            gameplayobj = LiveGameRelay()
            val challenge = LocalChallenge()
            challenge.p1 = whitePlayer
            challenge.p2 = blackPlayer

            challenge.pgn = event.pgn.value
            gameplayobj.challengeId =
                (event.fcGameId + "-" + System.currentTimeMillis())
            gameplayobj.isUserWhite = true
            gameplayobj.isUserP1 = true
            gameplayobj.white = relayWhite
            gameplayobj.black = relayBlack
            gameplayobj.fcGameId = event.fcGameId
            gameplayobj.trnCode = event.trnCode
            gameplayobj.challenge = challenge
            // This mode value is copied into GameOverPojo by buildGameOverPojo.
            gameplayobj.mode = 7

            return gameplayobj
        } catch (e: PGNSyntaxError) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()

        }
        return null
    }

    private fun buildGameOverPojo(liveGamePlay: LiveGameRelay): GameOverPojo {
        val gameObj = GameOverPojo()
        gameObj.challengeId = liveGamePlay.challengeId
        gameObj.result = liveGamePlay.result
        // Uses the relay's isUserWhite. For relays built by toLiveGameRelay that is always true.
        gameObj.userResult = mapResultCode(gameObj.result, liveGamePlay)
        gameObj.mode = liveGamePlay.mode
        gameObj.pgn = liveGamePlay.challenge?.pgn
        gameObj.isFromP1 = liveGamePlay.isUserP1
        gameObj.isUserWhite = liveGamePlay.isUserWhite
        gameObj.whitePlayer = liveGamePlay.white
        gameObj.blackPlayer = liveGamePlay.black
        gameObj.gametype = liveGamePlay.gametype
        // Always marked completed, whatever the result.
        gameObj.isCompleted = true
        return gameObj
    }

    /** Maps a game result to an outcome code seen from the user's side. */
    private fun mapResultCode(result: Int, gamePlay: GamePlay): Int {
        // Checks run top to bottom. User White with result 0 gives 1 and result 2 gives -1. User
        // Black swaps those two. Then 99 stays 99, 1 gives 0, and any other value, such as 5,
        // gives 3.
        return if (gamePlay.isUserWhite && result == 0 || !gamePlay.isUserWhite && result == 2) {
            1
        } else if (gamePlay.isUserWhite && result == 2 || !gamePlay.isUserWhite && result == 0) {
            -1
        } else if (result == 99) {
            99
        } else if (result == 1) {
            0
        } else {
            3
        }
    }

    fun startSharedGame(pgnstr: String?) {
        // A null or empty string returns silently, without a toast.
        if (pgnstr == null || TextUtils.isEmpty(pgnstr)) return
        var game = PgnIntentParser.parse(pgnstr)
        if (game != null) {
            // A valid shared game goes through the same toItem and onGameSelected path as a tapped
            // list item, but it is not stored.
            onGameSelected(toItem(game))
        } else {
            Toast.makeText(
                requireContext(), requireContext().getString(R.string.incorrect_pgn_fen),
                Toast.LENGTH_LONG
            )
                .show()
        }
    }
}
