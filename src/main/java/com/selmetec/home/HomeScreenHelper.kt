/*
 * Bridges the bot lookups of the LichessManager singleton to a BotListListener, always delivering
 * the list on the main thread. Building an instance registers it with the singleton. The singleton
 * then pushes bot lists to onLichessBotReceived and signals onProfileReceived, which starts a
 * fresh fetch through getBotList. A null list from either path is dropped and the listener is not
 * called. The companion also sends failure reports: it first asks AppUtils for an auth request
 * and, in its callback, posts the report on an IO coroutine, discarding any exception.
 */
package com.selmetec.home

import com.dorvinex.chessapp.util.AppUtils
import com.selmetec.lichess.LichessManager
import com.selmetec.lichess.lichessui.BotItem
import com.selmetec.util.AnalysisService
import com.squareoffnow.selmetec.model.AuthRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeScreenHelper  constructor(val listener: BotListListener) : LichessManager.ILichessBotListener {
    init {
        LichessManager.getInstance().setLichessBotListener(this)
    }

    // Loads the bots in the background and hands them to the listener on the main thread
    fun getBotList() {
        CoroutineScope(Dispatchers.IO).launch {
            // Only a non-null result is passed on, switched to the Main dispatcher in a new
            // coroutine.
            LichessManager.getInstance().getOnlineBots()?.let {
                CoroutineScope(Dispatchers.Main).launch {
                    it.let {
                        listener.onLichessBotReceived(it)
                    }
                }
            }
        }
    }

    override fun onLichessBotReceived(bots: List<BotItem?>?) {
        CoroutineScope(Dispatchers.Main).launch {
            bots?.let {
                listener.onLichessBotReceived(it)
            }
        }
    }
    override fun onProfileReceived() {
        getBotList()
    }

    companion object {
        fun sendFailureCases(
            playerId: String,
            email: String,
            appOS: String,
            appVer: String,
            sku: String,
            fw: String,
            mainCategory: String,
            subCategory: String,
            reason: String
        ) {

            // The report is launched only from inside the auth request callback; launchSendFailure
            // accepts a null AuthRequest and passes it through unchanged.
            AppUtils.getAuthRequest { resultApi ->
                launchSendFailure(
                    playerId,
                    email,
                    appOS,
                    appVer,
                    sku,
                    fw,
                    mainCategory,
                    subCategory,
                    reason,
                    resultApi
                )


            }

        }

        private fun launchSendFailure(
            playerId: String,
            email: String,
            appOS: String,
            appVer: String,
            sku: String,
            fw: String,
            mainCategory: String,
            subCategory: String,
            reason: String, resultApi: AuthRequest?
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    AnalysisService.sendFailureReport(
                        playerId,
                        email,
                        appOS,
                        appVer,
                        sku,
                        fw,
                        mainCategory,
                        subCategory,
                        reason,
                        resultApi
                    )

                } catch (e1: Exception) {
                    // reporting is best effort; errors are ignored
                }
            }
        }

    }
}
