/*
 * Shows online bots in a bottom sheet and lets the user start a challenge against one. The bot
 * list is read from LichessManager on a background coroutine and handed to BotAdapter. Picking a
 * bot, directly or through the bundle arguments, may send a board command and show a board setup
 * screen before the game-setting dialog. The onCreateChallenge callback forwards the request to
 * LichessManager, whose challenge callbacks either show a waiting dialog or start the game. The
 * fragment is registered as the manager's listener between onCreateView and onDestroyView, and the
 * analytics events gathered in eventMap are sent once, in onDestroy.
 */
package com.selmetec.lichess.lichessui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valledor.chess.R
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager
import com.dorvinex.chessapp.ble.dfu.BoardUtil
import com.dorvinex.chessapp.ui.MainActivity
import com.dorvinex.chessapp.util.AppUtils
import com.dorvinex.chessapp.util.ChallengeCreateListener
import com.dorvinex.chessapp.util.ChallengeNavigator
import com.dorvinex.chessmoves.model.GameState
import com.dorvinex.chessmoves.model.Player
import com.selmetec.ble.commands.BoardCommand
import com.selmetec.boardview.ActualBoardSetupScreen
import com.selmetec.gamesetting.GameSettingDialogFactory
import com.selmetec.lichess.LichessClient
import com.selmetec.lichess.LichessManager

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LichessBotListScreen : BottomSheetDialogFragment(), IBotSelected,
    LichessManager.ILichessListener,
    ChallengeCreateListener, View.OnClickListener {
    /**
     * The fields username, description, id and adapterPosition are filled from the arguments in
     * onCreate and read in onCreateView to pick a bot straight away; they stay null when no
     * arguments were given.
     */
    private var username: String? = null
    private var description: String? = null
    private var id: String? = null
    private var adapterPosition: Int? = null
    private var recyclerView: RecyclerView? = null
    private var progressbar: ProgressBar? = null

    private var currentPlayer: Player? = null
    /**
     * Kept so that a cancel error reported later by LichessManager can be passed to the dialog
     * that is showing.
     */
    private var botChalDialog: BotChalCreatedDialog? = null

    //click event
    private var eventMap: HashMap<String, Any> = hashMapOf()
    private var count: Int? = null
    /**
     * Set in onCreateChallenge and sent as the level name once the game starts.
     */
    private var mBotName: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.AppBottomSheetDialogTheme)
        if (arguments != null) {
            id = arguments?.getString(ID)
            username = arguments?.getString(USERNAME)
            description = arguments?.getString(DESCRIPTION)
            adapterPosition = arguments?.getInt(ADAPTER_POS)

        }

    }

    override fun onStart() {
        super.onStart()
        // The list is fetched on every start, so returning to the sheet reloads it.
        getBotList()
    }
    private fun getBotList() {
        // onlineBots is read on the IO dispatcher, and the result is posted to Main because
        // showList touches views. A null list leaves the progress bar spinning.
        CoroutineScope(Dispatchers.IO).launch {

            val list = com.selmetec.lichess.LichessManager.getInstance().onlineBots
            CoroutineScope(Dispatchers.Main).launch {
                if (list != null) {
                    showList(list)
                }
            }

        }
    }

    /**
     * The bot is on the opposite side to isWhite: with isWhite == 1 the black player's id is used,
     * otherwise the white player's id.
     */
    private fun showChallengeCreatedDialog(challenge: com.dorvinex.chessmoves.model.Challenge) {
        val botId =
            if (challenge.isWhite == 1) {
                challenge.black.playerId
            } else {
                challenge.white.playerId
            }
        botChalDialog = BotChalCreatedDialog.newInstance(
           botId!!
        );
        botChalDialog?.show(childFragmentManager, "dialog")
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.layout_botlist, container, false)
        val cancelIcon = view.findViewById<View>(R.id.cancelicon) as ImageView
        val backbtn = view.findViewById<View>(R.id.backbtn) as ImageView
        progressbar = view.findViewById(R.id.progressbar)
        recyclerView = view.findViewById(R.id.recyclerview)
        val layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        currentPlayer = AppUtils.getCurrentPlayer(context)
        com.selmetec.lichess.LichessManager.getInstance().setListener(this)
        cancelIcon.setOnClickListener(this)
        backbtn.setOnClickListener(this)
        // The bot is picked automatically only when both id and username arrived in the arguments.
        // The non-null assertions on description and adapterPosition rely on newInstance having
        // set all four.
        if (id != null && username != null) {
            onBotSelected(
                id = id!!,
                username = username!!,
                description = description!!,
                adapterPosition = adapterPosition!!
            )
        }
        return view
    }


    /**
     * A new adapter replaces any earlier one each time this runs, so a refetch in onStart does not
     * add duplicate rows.
     */
    fun showList(mylist: MutableList<BotItem>) {
        val mAdapter = BotAdapter(mylist, this, true)
        recyclerView?.adapter = mAdapter
        progressbar?.visibility = View.GONE
    }

    fun logEvent(action: String, key: String) {
        // Entries are keyed by action, so calling this again with the same action overwrites the
        // earlier value instead of adding one.
        eventMap?.put(action, key)
    }

    fun logNewAnalytics(level: String?) {
        var map = HashMap<String, Any>()
        level?.let { map.put("level_name", it) }
        AppUtils.logAnalyticsEvent(requireContext(), "level_start", map)

    }

    /**
     * Builds the opponent Player from the chosen row, with the same value used as user name and
     * display name.
     */
    override fun onBotSelected(id: String, username: String, description: String, adapterPosition: Int) {
        logEvent("action", "submit")
        val player = Player()
        player.playerId = id
        player.userName = username
        player.displayName = username
        player.userType = 3
        activity?.let {
            val activity = it as AppCompatActivity
            // On these boards the command is sent first, and the settings dialog only opens from
            // the setup screen's callback, after the board is set up for the standard start
            // position.
            if (BoardUtil.isSwapNeoOrSelmeTecPro(BleDeviceManager.getInstance().connectedDevice)) {
                BoardCommand.selectCommandForVersion(MainActivity.defaultLabel)
                    .send("14#1*")
                val actualBoardSetupScreen: DialogFragment =
                    ActualBoardSetupScreen
                        .newInstance("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1") { _, _ ->
                            GameSettingDialogFactory.newInstance(
                                username,
                                description,
                                player,
                                adapterPosition
                            )
                                .show(childFragmentManager, "dialog")
                        }
                // Not cancelable, so the setup screen must be finished before the settings dialog
                // can appear.
                actualBoardSetupScreen.setCancelable(false)
                actualBoardSetupScreen.show(childFragmentManager, "dialog")
            } else {
                // These boards get the same command but skip the setup screen.
                if (BoardUtil.isGksx(BleDeviceManager.getInstance().connectedDevice)) {
                    BoardCommand.selectCommandForVersion(MainActivity.defaultLabel)
                        .send("14#1*")
                }
                GameSettingDialogFactory.newInstance(
                    username,
                    description,
                    player,
                    adapterPosition
                ).show(childFragmentManager, "dialog")
            }
        }


    }

    /**
     * Both the cancel icon and the back button close the sheet.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancelicon -> {
                dismiss()
            }
            R.id.backbtn -> {
                dismiss()
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Analytics are sent only once per fragment instance, with whatever eventMap holds at that
        // point.
        sendEvent()
    }

    override fun onDestroyView() {
        // The listener is cleared before the view goes away, so manager callbacks cannot reach a
        // fragment without a view.
        com.selmetec.lichess.LichessManager.getInstance().setListener(null)
        super.onDestroyView()
    }

    companion object {
        const val TAG = "LichessBotListScreen"

        @JvmField
        var LICHESSBOT = 1
        const val ID = "id"
        const val USERNAME = "username"
        const val ADAPTER_POS = "adappos"
        const val DESCRIPTION = "desc"

        /**
         * Puts all four values in the arguments, which is what lets onCreateView pick that bot
         * without a tap.
         */
        @JvmStatic
        fun newInstance(id: String, username: String, description: String, adapterPosition: Int) =
            LichessBotListScreen().apply {
                arguments = Bundle().apply {
                    putString(ID, id)
                    putString(USERNAME, username)
                    putString(DESCRIPTION, description)
                    putInt(ADAPTER_POS, adapterPosition)
                }
            }


    }

    override fun onCreateChallenge(
        challenge: Player?,
        time: Int,
        incr: Int,
        variant: Int,
        isRated: Boolean,
        color: Boolean,
        isColor: Boolean,
        days: Int,
        min: Int?,
        max: Int?
    ) {
        mBotName = challenge?.userName
        // The activity cast is nullable, so the manager receives null when the fragment is
        // detached.
        com.selmetec.lichess.LichessManager.getInstance().createChallenge(
            currentPlayer, challenge, activity as AppCompatActivity?,
            time,
            incr,
            variant,
            isRated,
            color,
            isColor,
            days,
            min,
            max
        )
    }

    override fun onLichessChallengeCancel(action: LichessClient.ACTIONS?, error: String?) {
            // The error is dropped when no challenge dialog has been shown yet.
            if (error != null && botChalDialog != null) {
                botChalDialog?.onErrorOccured(error)
            }
    }

    override fun onLichessChallengeReceived(challenge: com.dorvinex.chessmoves.model.Challenge?) {
        // A status of 0 shows the waiting dialog. Any other status, or a null challenge or game
        // state, takes the else branch: it logs the level, starts the game and dismisses the
        // sheet.
        val isChallengePending = challenge?.gameState?.status == 0
        if (isChallengePending) {
            showChallengeCreatedDialog(challenge!!)
        } else {
            logNewAnalytics(mBotName)
            ChallengeNavigator.startGame(challenge,currentPlayer, requireActivity() as AppCompatActivity)
            dismiss()
        }
    }

    override fun onLichessGameState(gameState: GameState?) {
    }
    fun sendEvent()
    {
        // Sends the single lichessbot_plus event with the accumulated map, for example
        // {action=submit} after a bot was picked.
        AppUtils.logAnalyticsEvent(context,"lichessbot_plus",eventMap)
    }
}
