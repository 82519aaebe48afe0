/*
 * Callbacks the presenter uses for friend count and ichess availability.
 */
package com.selmetec.profile

interface ProfileView {

    fun showFriendCount(count: Int)
    fun showIchessEnabled()
}
