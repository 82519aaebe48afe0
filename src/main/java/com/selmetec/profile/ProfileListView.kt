/*
 * View contract the presenter drives; extending ProfileView means implementers also supply
 * friend-count and ichess callbacks.
 */
package com.selmetec.profile

interface ProfileListView : ProfileView {

    fun showLoading()
    fun showItems(items: ArrayList<ProfileItem>)
    fun showPlayedCount(count: Int)
    fun showNoItems()
    fun showFriendsList()
    fun showNetworkError()
    fun hideLoading()
    fun showRetry()
    fun hideContent()
    fun showContent()
    fun showEmptyState()
}
