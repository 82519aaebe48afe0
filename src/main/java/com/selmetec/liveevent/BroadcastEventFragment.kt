/*
 * Shows the live broadcast games stored under the Firebase "broadcastlist" node, filtered for the
 * current player, and opens a chosen game. onStart attaches a value listener, each data change
 * rebuilds the whole list of Item rows, and onStop detaches the listener again. A tapped row
 * arrives through onDataSelected, which stores its id in gameId and shows StreamGameDialog. When
 * onActivityResult reports success for request code 1, the game is fetched once from
 * "broadcast/<id>" and opened through board setup or directly. Analytics values gathered by
 * trackEvent are sent together in onDestroy.
 */
package com.selmetec.liveevent

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.valledor.chess.R
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager
import com.dorvinex.chessapp.ble.dfu.BoardUtil
import com.dorvinex.chessapp.pojo.live.Item
import com.dorvinex.chessapp.ui.MainActivity
import com.dorvinex.chessapp.ui.StreamGameDialog
import com.dorvinex.chessapp.util.AppUtils
import com.dorvinex.chessapp.util.ChallengeNavigator
import com.dorvinex.chessmoves.model.Challenge
import com.dorvinex.chessmoves.model.Player
import com.selmetec.ble.commands.BoardCommand
import com.selmetec.boardview.ActualBoardSetupScreen
import com.selmetec.challenge.ChallengeManager
import com.selmetec.wifisetup.LiveGameListener

/**
 * Implements LiveGameListener, and is passed to LiveEventAdapter as that listener, so a tapped row
 * comes back through onDataSelected.
 */
class BroadcastEventFragment : Fragment(), LiveGameListener {

    /**
     * Set from the "game_id" argument or by the latest onDataSelected; onStart and
     * onActivityResult both read it.
     */
    private var gameId: String? = null
    private var broadcastRecycler: RecyclerView? = null
    private var emptyLayout: LinearLayout? = null
    private var player: Player? = null
    /**
     * Keyed by action name, so a repeated action overwrites the earlier value and only the last
     * one is sent in onDestroy.
     */
    private val analyticsData = HashMap<String, Any>()
    /**
     * Kept so onStop can detach the exact listener object; null while the fragment is stopped.
     */
    private var broadcastListener: ValueEventListener? = null

    companion object {
        /**
         * Stores the id under "game_id", the same key onCreate reads back from the fragment
         * arguments.
         */
        fun newInstance(gameid: String): BroadcastEventFragment {
            val args = Bundle()
            args.putString("game_id", gameid)
            val fragment = BroadcastEventFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            // Without arguments or the key, gameId stays null and onStart opens no dialog.
            gameId = args.getString("game_id")
        }

        AppUtils.logScreenView(activity, "users_games", "SelmetecBroadCastEventList")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_selmetec_broadcast, container, false)
        broadcastRecycler = view.findViewById(R.id.broadcastevent)
        broadcastRecycler?.layoutManager = LinearLayoutManager(context)
        emptyLayout = view.findViewById(R.id.nogames)
        // The empty state starts hidden; showItems later chooses between it and the list once data
        // arrives.
        emptyLayout?.visibility = View.GONE
        // Read once per view creation; isPlayerListed and openChallenge both use this copy.
        player = AppUtils.getPlayer(context)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sending in onDestroy puts every event tracked over the fragment's lifetime into one
        // logEvent call.
        sendEvent()
    }

    override fun onStart() {
        super.onStart()
        // Attached on every start and removed on every stop, so updates arrive only while started.
        // Because gameId keeps its value, the stream dialog is shown again on each start once an
        // id is set.
        loadBroadcastList()
        if (gameId != null) {
            showStreamGameDialog()
        }
    }

    override fun onStop() {
        super.onStop()
        // Removal uses the same path and the same listener object that loadBroadcastList
        // registered.
        broadcastListener?.let { FirebaseDatabase.getInstance().reference.child("broadcastlist").removeEventListener(it) }
        broadcastListener = null
    }

    fun sendEvent() {
        AppUtils.logEvent(context, "userbroadcast_plus", analyticsData)
    }

    // Loads rooms the current player is allowed to access. A room is visible if
    // "privatelist" is missing/empty (open to everyone) or contains this player's id.
    private fun loadBroadcastList() {
        broadcastListener = FirebaseDatabase.getInstance().reference.child("broadcastlist")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val items = ArrayList<Item>()
                    // Each child is one room, checked in order: private list, a present
                    // "Challenge" node, the excluded result code, then age.
                    for (child in snapshot.children) {
                        val privateListRef = child.child("privatelist")
                        val playerIds = ArrayList<String>()
                        if (privateListRef.exists()) {
                            for (entry in privateListRef.children) {
                                // Concatenating with "" turns any stored type into a string for
                                // comparison with playerId, e.g. a Long 42 becomes "42".
                                playerIds.add("" + entry.value)
                            }
                        }
                        if (!isPlayerListed(playerIds)) {
                            continue
                        }
                        val challengeRef = child.child("Challenge")
                        if (!challengeRef.exists()) {
                            continue
                        }
                        // Later fields are read with safe calls, so a missing player or game state
                        // gives null values instead of failing.
                        val challenge = challengeRef.getValue(Challenge::class.java)
                        // Games with result code 99 are left out
                        if (challenge?.gameState?.result == 99) {
                            continue
                        }
                        val item = Item()
                        item.setWhite(challenge?.white?.displayName)
                        item.setBlack(challenge?.black?.displayName)
                        item.setFcGameId(challenge?.challengeId)
                        item.setWhiteelo(challenge?.white?.elo)
                        item.setBlackelo(challenge?.black?.elo)
                        item.setResult(formatResultScore(challenge?.gameState?.result))
                        item.setUserresult(resultDescription(challenge?.gameState?.result))
                        // String concatenation means a missing create date is stored as the text
                        // "null".
                        item.setLastModified("" + challenge?.challengeCreateDate)
                        val createdAt = challenge?.challengeCreateDate
                        val result = challenge?.gameState?.result
                        // The item is always built, but it is added only when the age check
                        // passes.
                        if (shouldShowChallenge(createdAt, result)) {
                            items.add(item)
                        }
                    }
                    // A fresh adapter replaces the old one on every change; an empty list switches
                    // to the empty layout.
                    showItems(items)
                }

                override fun onCancelled(error: DatabaseError) {
                }
            })
    }

    // Games without a final result are only shown for one day after creation.
    private fun shouldShowChallenge(createdAt: Long?, result: Int?): Boolean {
        if (createdAt != null) {
            // Example: created 30 hours ago gives 108000000 ms, above 86400000, so an unfinished
            // game is hidden; at 5 hours it is shown.
            val elapsed = System.currentTimeMillis() - createdAt
            // Only result null, -1 or 3 is time-limited; any other result, or a null create date,
            // is always shown.
            if (result == null || result == -1 || result == 3) {
                return elapsed < 86400000L
            }
        }
        return true
    }

    private fun isPlayerListed(playerIds: ArrayList<String>): Boolean {
        // An empty list means the room is open; otherwise the player's id must match one entry,
        // and a null own id never matches.
        if (playerIds.isNotEmpty()) {
            val ownId = player?.playerId
            for (playerId in playerIds) {
                if (ownId != null && ownId == playerId) {
                    return true
                }
            }
            return false
        }
        return true
    }

    private fun showItems(items: ArrayList<Item>) {
        if (items.isNotEmpty()) {
            emptyLayout?.visibility = View.GONE
            broadcastRecycler?.visibility = View.VISIBLE
            // The fragment is handed to the adapter so row taps reach onDataSelected.
            val adapter = LiveEventAdapter(items, this)
            broadcastRecycler?.adapter = adapter
        } else {
            broadcastRecycler?.visibility = View.GONE
            emptyLayout?.visibility = View.VISIBLE
        }
    }

    // Checks whether the selected game still exists before opening it;
    // if it does not, tells the user.
    private fun loadBroadcastGame(gameId: String, isOnboard: Boolean) {
        // Reads "broadcast", not "broadcastlist"; a single-value listener needs no removal.
        FirebaseDatabase.getInstance().reference.child("broadcast").child(gameId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val challenge = snapshot.getValue(Challenge::class.java)
                    // The type is set before the watchability check; for a null challenge the call
                    // is skipped and isWatchable receives null.
                    challenge?.setChallengeType(15)
                    if (ChallengeManager.isWatchable(challenge)) {
                        openChallenge(challenge, isOnboard)
                    } else {
                        Toast.makeText(requireContext(), getString(R.string.this_game_dose_not_exist), Toast.LENGTH_LONG).show()
                        // Recorded into analyticsData and sent with the rest in onDestroy.
                        trackEvent("disappointment", "gamenot_exist")
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                }
            })
    }

    // 0 = White won, 2 = Black won, 1 = Draw; null otherwise.
    private fun resultDescription(result: Int?): String? {
        if (result != null) {
            if (result == 0) {
                return "White won"
            }
            if (result == 2) {
                return "Black won"
            }
            if (result == 1) {
                return "Draw"
            }
        }
        return null
    }

    /**
     * Maps 0 to "1-0", 2 to "0-1", 1 to "½-½"; any other code, or null, keeps "*".
     */
    private fun formatResultScore(result: Int?): String? {
        var score = "*"
        if (result != null) {
            if (result == 0) {
                score = "1-0"
            }
            if (result == 2) {
                score = "0-1"
            }
            if (result == 1) {
                score = "\u00bd-\u00bd"
            }
        }
        return score
    }

    fun trackEvent(action: String, key: Any) {
        // Setting an existing action again replaces its earlier value.
        analyticsData[action] = key
    }

    fun showStreamGameDialog() {
        val dialog = StreamGameDialog.newInstance()
        dialog.show(childFragmentManager, "StreamGameDialog")
    }

    override fun onDataSelected(tag: String, actionData: String?, position: Int) {
        // The tag becomes the game id that onActivityResult later loads.
        gameId = tag
        showStreamGameDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // -1 equals Activity.RESULT_OK; "is_onboard" defaults to true when the intent or the extra
        // is missing.
        if (resultCode == -1 && requestCode == 1) {
            val isOnboard = data?.getBooleanExtra("is_onboard", true) ?: true
            if (gameId != null) {
                loadBroadcastGame(gameId!!, isOnboard!!)
            }
        }
    }

    // Opens the chosen game. When a board is connected and the game is to be played on it,
    // the board setup screen is shown first; otherwise navigation goes straight to the challenge.
    fun openChallenge(challenge: Challenge?, isOnboard: Boolean) {
        // Tracked before the branch so both paths record it.
        trackEvent("action", "submit")

        // The board path needs both a connected device and isOnboard; if either is false the game
        // starts directly.
        if (BoardUtil.isConnected(BleDeviceManager.getInstance().connectedDevice) && isOnboard) {
            // The command object is picked for MainActivity.defaultLabel, and the command is sent
            // before the setup dialog opens.
            val boardCommand = BoardCommand.selectCommandForVersion(MainActivity.defaultLabel)
            boardCommand.sendCommand("14#1*")
            val actualBoardSetupScreen =
                ActualBoardSetupScreen.newInstance("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1") { _, _ ->
                    ChallengeNavigator.startGame(challenge, player, activity as AppCompatActivity?)
                }
            // Not cancelable, so back presses and outside taps do not dismiss the setup dialog.
            actualBoardSetupScreen.isCancelable = false
            actualBoardSetupScreen.show(childFragmentManager, "dialog")
        } else {
            ChallengeNavigator.startGame(challenge, player, activity as AppCompatActivity?)
        }
    }
}
