/*
 * Callback through which a loaded list of bots reaches its consumer.
 */
package com.selmetec.home

import com.selmetec.lichess.lichessui.BotItem

public interface BotListListener {
    fun onLichessBotReceived(botItems: List<BotItem?>)
}
