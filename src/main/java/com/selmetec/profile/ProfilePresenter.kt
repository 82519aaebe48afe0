/*
 * Fills the profile screen through a ProfileListView. It builds the menu rows, reads the player
 * and game counts from AppUtils, and maps the stored chess.com and Lichess link state to view
 * calls. It also starts friend loading through FriendManager and firmware checks through
 * AppVersionTask, passing itself as the callback to both, so their results arrive later at its
 * override methods. Accepted friends are counted and reported. An "ichess" warning in a config
 * response calls showIchessEnabled on the view.
 */
package com.selmetec.profile

import android.app.Activity
import android.content.Context
import com.valledor.chess.R
import com.dorvinex.chessapp.async.AppVersionTask
import com.dorvinex.chessapp.pojo.GameCount
import com.dorvinex.chessapp.util.AppUtils
import com.dorvinex.chessmoves.model.Player
import com.selmetec.friend.Friend
import com.selmetec.friend.FriendInfo
import com.selmetec.friend.FriendListener
import com.selmetec.friend.FriendManager
import com.selmetec.friend.FriendMapper
import com.selmetec.friend.FriendStatus
import com.selmetec.createprofile.CredentialsHelper
import com.selmetec.intro.productstatus.ConfigResponse
import com.selmetec.lichess.LichessUtil
import com.squareoffnow.selmetec.model.ErrorResponse
import org.json.JSONObject

class ProfilePresenter(private var presenter: ProfileListView) :
    FriendListener,
    AppVersionTask.ServerCallback {

    companion object {
    }

    fun prepareProfile(
        player: Player,
        context: Context,
        view: ProfileView
    ) {

    }
    /* ---------- DATA BUILDERS ---------- */



    fun getCurrentPlayer(context: Context): Player {
        return AppUtils.getCurrentPlayer(context)
    }

    fun loadProfileData(context: Context): ProfileModel {
        // Both parts are read from AppUtils on each call; nothing is cached.
        return ProfileModel(getCurrentPlayer(context), getGameCount3(context))
    }

    /**
     * Hands the menu rows to the view.
     */
    fun buildMenu(context: Context?, playedCount: Long, isichess: Boolean) {
        // With a null context the view receives no items.
        if (context != null) presenter.showItems(buildMenuItems(context, playedCount, isichess))
    }

    /**
     * Lichess row: linked when an access token is stored.
     */
    fun refreshLinks(context: Context?) {
        // Context is passed on even when null; a stored token leads to showLoading and no token to
        // showNoItems, which stand for the linked and unlinked states.
        if (LichessUtil.getAccessTokenFromPreference(context) != null) presenter.showLoading() else presenter.showNoItems()
    }

    /**
     * chess.com row: linked when its credentials are stored.
     */
    fun refreshProfile(context: Context?) {
        // A null context counts as unlinked and leads to showContent.
        if (context != null && CredentialsHelper.hasChessComCredentials(context)) presenter.showRetry() else presenter.showContent()
    }

    /**
     * A linked account asks to sign out, otherwise the link flow starts.
     */
    fun toggleChessCom(context: Context?) {
        // A null context, like missing credentials, takes the hideContent branch.
        if (context != null && CredentialsHelper.hasChessComCredentials(context)) presenter.showNetworkError() else presenter.hideContent()
    }

    fun toggleLichess(context: Context?) {
        // Same split as toggleChessCom but keyed on the Lichess token: hideLoading when a token is
        // stored, showEmptyState otherwise.
        if (LichessUtil.getAccessTokenFromPreference(context) != null) presenter.hideLoading() else presenter.showEmptyState()
    }

    fun loadGameStatus(context: Context?) {
        // Counts are re-read from AppUtils on each call rather than taken from a ProfileModel.
        if (context != null) presenter.showPlayedCount(getGameCount3(context).playedCnt.toInt())
    }

    /**
     * Returns six rows, or seven with the ichess row placed first. For example, isichess false
     * gives boardcenter, gamehistory, support, setting, termsandcondition, privacy. playedCount
     * fills the history subtitle's format argument. The type strings are what ProfileAdapter
     * switches on, so renaming one here breaks that row's tap without any error.
     */
    fun buildMenuItems(
        context: Context,
        playedCount: Long,
        isichess: Boolean
    ): ArrayList<ProfileItem> {

        val boardcenter = ProfileItem(
            "boardcenter",
            R.drawable.ic_profile_brd,
            context.getString(R.string.board_center),
            context.getString(R.string.board_center_subtitle)
        )

        val gamehistory = ProfileItem(
            "gamehistory",
            R.drawable.ic_profile_history,
            context.getString(R.string.games_history),
            context.getString(R.string.history_subtitle, playedCount)
        )

        val support = ProfileItem(
            "support",
            R.drawable.ic_profile_support,
            context.getString(R.string.support_help),
            context.getString(R.string.support_help_subtitle)
        )

        val setting = ProfileItem(
            "setting",
            R.drawable.ic_profile_setting,
            context.getString(R.string.app_settings),
            context.getString(R.string.settings_subtitle)
        )

        val ichess = ProfileItem(
            "ichess",
            R.drawable.ic_profile_ichess,
            context.getString(R.string.ichess),
            context.getString(R.string.ichess_subtitle)
        )
        val termsCondition = ProfileItem(
            "termsandcondition",
            R.drawable.ic_profile_file,
            context.getString(R.string.terms_condition),
            context.getString(R.string.term_subtitle)
        )
        val privacyPolicy = ProfileItem(
            "privacy",
            R.drawable.ic_profile_lock,
            context.getString(R.string.privacy_policy),
            context.getString(R.string.privacy_subtitle)
        )
        val items = arrayListOf<ProfileItem>()
        if (isichess) {
            items.add(ichess)
        }
        items.add(boardcenter)
        items.add(gamehistory)

        items.add(support)
        items.add(setting)
        items.add(termsCondition)
        items.add(privacyPolicy)
        return items
    }
    fun checkFirmwareUpdate(
        context: Context,
        activity: Activity,
        player: Player,
        firmware: String?,
        hardware: String?,
        macid: String?
    ) {
        // This presenter is passed as the task's callback; execute starts it, and results come
        // back through the ServerCallback methods here.
        AppVersionTask(context, activity, player, firmware, hardware, macid, this).execute()

    }

    override fun goForRegistration() {


    }

    override fun onFriendsLoaded(list: List<Friend>?) {
        // A null list leaves the friend count unchanged.
        if (list != null) {
            val friendInfos = ArrayList<FriendInfo>()
            for (friend in list) {
                val friendInfo: FriendInfo = FriendMapper.toFriendInfo(friend)
                // The stored status is an int compared with the enum's ordinal, so only accepted
                // friends count; with three friends of which two are accepted, showFriendCount
                // receives 2.
                if(friend.friendStatus == FriendStatus.ACCEPTED.ordinal){
                    friendInfos.add(friendInfo)
                }
            }
            presenter.showFriendCount(friendInfos.size)
        }
    }

    override fun onFriendsFailed(response: ErrorResponse?) {

    }

    override fun onConfigSuccess(configResponse: ConfigResponse?) {
        // A null response or a null warning list does nothing.
        val warnings = configResponse?.warnings
        if (warnings != null) {
            for (warning in warnings) {
                // The comparison ignores case, so "IChess" also matches; each matching entry calls
                // showIchessEnabled, so duplicate entries call it again.
                if (warning.lowercase() == "ichess") {
                    presenter.showIchessEnabled()
                }


            }
        }
    }

    override fun onRefreshComplete() {

    }

    override fun onMemberActivationDone(
        member: JSONObject?,
        freeplan: JSONObject?,
        planName: String
    ) {
    }

    fun loadFriends(id:String){
        // Results come back to this presenter's FriendListener methods, which forward them to
        // the view.
        FriendManager.getInstance().fetchFriends(id,this)
    }

    override fun showFwUpdateDialog(check_update_lbl: String?, message: String?) {

    }

    fun getGameCount3(context: Context): GameCount {
        return AppUtils.getGameCount(context)
    }


}
