/*
 * Runs a bottom sheet that shows a Bluetooth board search, then either the connected board or a
 * failure with a retry button. onCreateView loads three message lists and picks one matching
 * triplet (searching, connected, failed) into currentMessages. Later calls to connectBoard or
 * showFailure read entry 1 or entry 2 of that triplet. The shared BleDeviceManager singleton is
 * stopped on cancel and on failure, and restarted on retry. The started flag, set in onStart and
 * cleared in onStop, gates each delayed dismissal, so a coroutine that wakes after the sheet has
 * stopped does nothing.
 */
package com.selmetec.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valledor.chess.R
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager
import com.dorvinex.chessapp.util.AppUtils
import com.selmetec.intro.productstatus.ProductStatusViewModel
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConnectionDialog : BottomSheetDialogFragment() {
    /**
     * Filled by loadMessages; pickMessages dereferences these lists with !!, so it must not run
     * before loadMessages.
     */
    private var searchMessages: List<String>? = null
    private var connectedMessages: List<String>? = null
    private var failedMessages: List<String>? = null
    /**
     * Triplet chosen for the current attempt: index 0 is the searching line, 1 the connected line,
     * 2 the failed line.
     */
    private var currentMessages: List<String>? = null
    private var boardImageView: ImageView? = null
    private var greenTickView: ImageView? = null
    private var waveAnimation: LottieAnimationView? = null
    private var boardNameView: TextView? = null
    private var connectedLayout: LinearLayout? = null
    private var scanAgainButton: Button? = null
    private var titleView: TextView? = null
    /**
     * True only between onStart and onStop; the delayed dismissals read it both before and after
     * waiting.
     */
    private var started: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.AppBottomSheetDialogTheme)
        AppUtils.trackScreen(activity,"board_connection","ConnectionScreen")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.layout_connecting_board, container, false)

        // Look up the views
        waveAnimation = view.findViewById(R.id.waveanim)
        boardNameView = view.findViewById(R.id.boardname)
        connectedLayout = view.findViewById(R.id.connectedview)
        boardImageView = view.findViewById(R.id.boardimg)
        val cancelIcon = view.findViewById<ImageView>(R.id.cancelicon)
        scanAgainButton = view.findViewById(R.id.scanagain)
        greenTickView = view.findViewById(R.id.greentick)
        titleView = view.findViewById(R.id.title)

        // Must come before pickMessages, which reads the three lists.
        loadMessages()

        // Start with the "searching" message
        val messages = pickMessages()
        currentMessages = messages
        titleView?.text = messages[0]

        scanAgainButton?.visibility = View.GONE
        connectedLayout?.visibility = View.GONE
        waveAnimation?.setAnimation("blue_ripple.json")
        waveAnimation?.playAnimation()
        waveAnimation?.loop(true)

        greenTickView?.visibility = View.GONE

        // Add listeners
        cancelIcon?.setOnClickListener { onCancelClicked(it) }
        scanAgainButton?.setOnClickListener { onScanAgainClicked(it) }

        return view
    }

    private fun loadMessages() {
        searchMessages = listOf(
            getString(R.string.quest_to_find_your_royal_chessbpoard),
            getString(R.string.our_knight_to_scout_for_your_chessboard),
            getString(R.string.queen_is_on_royal_mission_to_your_board)
        )

        connectedMessages = listOf(
            getString(R.string.we_have_connected_to_your_royal_chessboard),
            getString(R.string.knight_have_return_victorious),
            getString(R.string.the_queen_power_is_unmatched)
        )

        failedMessages = listOf(
            getString(R.string.alas_the_quest_gose_on_we_couldnt_find_board),
            getString(R.string.even_our_knight_came_up_short),
            getString(R.string.it_appears_our_queen_has_encountered_an_unexpected_hurdle)
        )
    }

    // One message per stage: searching, connected, failed
    private fun pickMessages(): List<String> {
        // nextInt(3) yields 0, 1 or 2. The same index is used for all three lists, so the searching,
        // connected and failed lines come from matching positions.
        val randomIndex = Random().nextInt(3)
        // Example: randomIndex 1 gives the second search, connected and failed strings, added in
        // that order.
        val result: MutableList<String> = ArrayList()
        result.add(searchMessages!![randomIndex])
        result.add(connectedMessages!![randomIndex])
        result.add(failedMessages!![randomIndex])
        return result
    }

    private fun onCancelClicked(view: View) {
        val bleDeviceManager: BleDeviceManager = BleDeviceManager.getInstance()
        // Stops the running scan before closing, so it does not keep searching after the sheet is
        // gone.
        bleDeviceManager.stopScan()
        dismiss()
    }

    private fun onScanAgainClicked(view: View?) {
        scanAgainButton?.visibility = View.GONE
        waveAnimation?.visibility = View.VISIBLE
        waveAnimation?.playAnimation()
        // A new triplet is picked on each retry, so the later connected or failed line matches
        // this search line.
        val messages: List<String> = pickMessages()
        currentMessages = messages
        titleView?.text = messages[0]

        // Start scanning again
        val bleDeviceManager: BleDeviceManager = BleDeviceManager.getInstance()
        bleDeviceManager.startScan(8000L, false)
    }

    /**
     * Switches to the failed state: stops the scan, shows the retry button and the failed line
     * (entry 2), and hides the connected view and the tick.
     */
    fun showFailure() {
        // Setting progress to 1 before cancelling leaves the ripple on its final frame, still
        // visible, instead of stopping it mid-loop.
        waveAnimation?.progress = 1f
        waveAnimation?.cancelAnimation()
        waveAnimation?.visibility = View.VISIBLE

        val bleDeviceManager: BleDeviceManager = BleDeviceManager.getInstance()
        bleDeviceManager.stopLeScan()

        scanAgainButton?.visibility = View.VISIBLE
        titleView?.text = currentMessages?.get(2)
        connectedLayout?.visibility = View.GONE
        greenTickView?.visibility = View.GONE
    }

    private fun setBoardImage(boardType: String, animate: Boolean) {
        // Lowercasing lets "SWAP", "Swap" or "swap" all match; for example "NEO" becomes "neo",
        // matches neither test and gets 0.
        val type = boardType.lowercase(Locale.getDefault())
        // Every branch yields a valid board index
        val boardIndex = if (type.contains("swap")) {
            1
        } else if (type.contains("GKS".lowercase())) {
            0
        } else {
            0
        }

        if (boardIndex > -1) {
            // The shown image and name come from detectProduct, not from boardType or boardIndex.
            val product = ProductStatusViewModel.detectProduct(requireContext())
            boardImageView?.setImageResource(product.imageRes)
            boardNameView?.text = product.name


            scanAgainButton?.visibility = View.GONE

            greenTickView?.visibility = View.VISIBLE

            // Close the sheet shortly after the connected board is shown
            CoroutineScope(Dispatchers.Main).launch {
                if (started == true) delay(3000L)
                if (started == true) {
                    dismiss()
                }
            }
        }

        // These run in every case after the branch: the connected line (entry 1) replaces the
        // search text, and the ripple is stopped and hidden.
        connectedLayout?.visibility = View.VISIBLE
        titleView?.text = currentMessages?.get(1)
        waveAnimation?.cancelAnimation()
        waveAnimation?.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        started = true

        // After 8 seconds, closes the sheet only if it is still started and the manager reports a
        // connection; otherwise the sheet stays open.
        CoroutineScope(Dispatchers.Main).launch {
            if (started == true) delay(8000L)
            if (started == true &&
                BleDeviceManager.getInstance().isConnected()
            ) {
                dismiss()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Clearing the flag stops any pending delayed dismissal from acting.
        started = false
    }

    fun connectBoard(boardType: String) {
        // A detached fragment has no context, and requireContext in setBoardImage would throw, so
        // the call is ignored.
        if (context == null) {
            return
        }
        setBoardImage(boardType, true)
    }

    companion object
}
