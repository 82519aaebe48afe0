/*
 * Callbacks the profile menu adapter fires when a row is tapped, one for each row type string it
 * recognises.
 */
package com.selmetec.profile

interface ProfileActionListener {

    fun onBoardCenterClick()
    fun onGameHistoryClick()
    fun onSupportClick()
    fun onSettingClick()
    fun onIchessClick()
    fun onLeaderboardClick()
    fun onPrivacyClick()
    fun onPlusClick()
    fun onShopClick()
    fun onAppGuideClick()
    fun onTermsClick()
}
