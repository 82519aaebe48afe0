/*
 * Shows the signed-in player's profile (photo, flag, names, rating and win/draw/loss counts), the
 * link state of the chess.com and Lichess accounts, and a list of profile actions. onCreate builds
 * a ProfilePresenter with this fragment as its view; onCreateView binds the widgets; onViewCreated
 * reads the profile and asks the presenter to refresh links, profile, friends, game status, the
 * action menu and the firmware check. The presenter answers through the ProfileListView callbacks,
 * several of which, whatever their names, redraw a link button or open a dialog. Button clicks go
 * through onClick and the ProfileActionListener callbacks, and most of these push another fragment
 * into content_main on the back stack. Event parameters collect in one map and are sent once, in
 * onDestroy.
 */
package com.selmetec.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.valledor.chess.R
import com.dorvinex.chessapp.ble.dfu.BleDeviceManager
import com.dorvinex.chessapp.history.GameHistoryFragment
import com.dorvinex.chessapp.pojo.GameCount
import com.dorvinex.chessapp.signup.SignupActivity
import com.dorvinex.chessapp.ui.AppDialogFragment
import com.dorvinex.chessapp.ui.EditProfileFragment
import com.dorvinex.chessapp.ui.leaderboard.LeaderboardFragment
import com.dorvinex.chessapp.util.AppUtils
import com.dorvinex.chessmoves.model.Player
import com.dorvinex.common.ui.DialogListener
import com.dorvinex.fed.FedVO
import com.selmetec.chesscom.live.ChessComSession
import com.selmetec.chesscom.ui.ChessComNoticeDialog
import com.selmetec.chesscom.ui.ChessComSignOutDialog
import com.selmetec.dialogs.NoInternetDialog
import com.selmetec.event.IchessEventFragment
import com.selmetec.friend.FriendMapper
import com.selmetec.intro.productstatus.FirmwareUpdateChecker
import com.selmetec.lichess.LichessLoginView
import com.selmetec.lichess.LichessManager
import com.selmetec.online.OnlineManager
import com.selmetec.setting.AppSettingFragment
import com.selmetec.setting.BoardSettingsFragment2
import com.selmetec.store.StoreFragment
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class ProfileFragment : Fragment(), View.OnClickListener, ProfileListView, ProfileActionListener, DialogListener, LichessLoginView.ILichessLoginListener {

    private var loginIdView: TextView? = null
    private var userImage: CircleImageView? = null
    private var friendsButton: LinearLayout? = null
    private var leaderboardButton: LinearLayout? = null
    private var profileData: ProfileModel? = null
    private var friendCountView: TextView? = null
    private var achievementCountView: TextView? = null
    private var joiningDateView: TextView? = null
    private var displayNameView: TextView? = null
    private var userNameView: TextView? = null
    private var flagImage: CircleImageView? = null
    private var editButton: ImageView? = null
    private var backButton: ImageView? = null
    private var ccLoginText: TextView? = null
    private var lichessLoginText: TextView? = null
    private var actionsRecycler: RecyclerView? = null
    private var wonCountView: TextView? = null
    private var drawCountView: TextView? = null
    private var lostCountView: TextView? = null
    private var eloView: TextView? = null
    private var ccButton: Button? = null
    private var lichessButton: Button? = null
    private var presenter: ProfilePresenter? = null
    /**
     * Every logEvent call in this class uses the key "action", so each call overwrites the last
     * and only the most recent action reaches trackEvent.
     */
    private val eventParams = HashMap<String, Any>()
    private fun trackActivate() {
        logEvent("action", "activate")
    }

    private fun openEditProfile() {
        val editFragment = EditProfileFragment.newInstance()
        val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.addToBackStack(null).replace(R.id.content_main, editFragment, "editprofile").commit()
    }

    private fun sendEmail(email: String?, subject: String?, body: String?) {
        // Only the subject and body are URI-encoded; ACTION_SENDTO with a mailto URI limits the
        // chooser to apps that handle email.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)))
        try {
            startActivity(Intent.createChooser(emailIntent, "Choose Email Client..."))
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Picks the first federation entry whose ISO2 code or country name equals the given value, so
     * a player's country may be stored in either form.
     */
    private fun showCountryFlag(country: String) {
        val fmcmap: Map<String, FedVO> = AppUtils.loadFedTable(context)
        var requiredData: FedVO? = null
        for ((_, value) in fmcmap) {
            if (value.ISO2 == country || value.countryName == country) {
                requiredData = value
                break
            }
        }
        if (requiredData != null) {
            var fed: String = requiredData.ISO2
            // "do" is a reserved word, so this flag drawable is named "dom"
            if ("do".equals(fed, ignoreCase = true)) fed += "m"
            val flagDrawableId: Int = resources.getIdentifier(fed.lowercase(Locale.ROOT), "drawable", requireContext().getPackageName())
            flagImage?.setImageResource(flagDrawableId)
        } else flagImage?.setImageResource(R.drawable.xyz)
    }

    private fun bindProfile() {
        // profileData stays null while the fragment is detached or before onCreate has built the
        // presenter, and every field below then gets null text.
        profileData = if (context == null || presenter == null) null else presenter!!.loadProfileData(context!!)
        val player = if (profileData != null) profileData!!.player else null
        // With a null URL Picasso makes no request and just shows the user_default placeholder.
        Picasso.with(context).load(if (player != null) player.photoUrl else null).placeholder(R.drawable.user_default).into(userImage)
        if (player != null && player.country != null) showCountryFlag(player.country)
        displayNameView?.text = if (player != null) player.displayName else null
        // For example, userName "kasp" displays as "@kasp", while a null userName leaves the text
        // null rather than showing a lone "@".
        userNameView?.text = player?.userName?.let { '@'.toString() + it }
        loginIdView?.text = player?.email?.let { "Email Id: " + it }
        val gameCount = if (profileData != null) profileData!!.stats else null
        eloView?.text = gameCount?.elo?.toString()
        wonCountView?.text = gameCount?.wonCnt?.toString()
        lostCountView?.text = gameCount?.lostcount?.toString()
        drawCountView?.text = gameCount?.drawCnt?.toString()
    }

    private fun openFriendList() {
        logEvent("action", "friend")
        val friendListFragment = FriendMapper.newInstance(null, null)
        val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content_main, friendListFragment, "friendlist").addToBackStack(null).commit()
    }

    private fun confirmSignOut() {
        logEvent("action", "signout")
        // The dialog is tagged with logoutDialogId, which is how onPositiveClick tells that the
        // sign-out confirmation was accepted.
        AppDialogFragment.newInstance(this, getString(R.string.sign_out), getString(R.string.logout_message),
                R.string.sign_out, R.string.cancel, logoutDialogId).show(requireActivity().supportFragmentManager, "logout")
    }

    override fun onSettingClick() {
        val settingFragment = AppSettingFragment()
        val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content_main, settingFragment).addToBackStack(null).commit()
    }

    override fun onTermsClick() {
        AppUtils.openLink(activity, "https://vendor.example/pages/terms-conditions")
    }

    /**
     * Opens the chess.com notice dialog in the child fragment manager.
     */
    override fun hideContent() {
        ChessComNoticeDialog().show(childFragmentManager, "dialog")
    }

    /**
     * Draws the chess.com control in its linked state: "Linked" label, ringed blue button and a
     * sign-out caption; showContent is the not-linked counterpart.
     */
    override fun showRetry() {
        ccLoginText?.text = "Linked"
        ccButton?.setBackgroundResource(R.drawable.blue_ring_btn_onclick)
        ccButton?.setTextColor(resources.getColor(R.color.app_blue))
        ccButton?.text = resources.getText(R.string.sign_out)
    }

    override fun showContent() {
        ccLoginText?.text = resources.getText(R.string.not_linked)
        ccButton?.text = resources.getText(R.string.link_now)
        ccButton?.setBackgroundResource(R.drawable.blue_button_onclick)
        ccButton?.setTextColor(resources.getColor(R.color.white))
    }

    /**
     * Draws the Lichess control in its linked state; showNoItems restores the not-linked look.
     */
    override fun showLoading() {
        lichessLoginText?.text = "Linked"
        lichessButton?.setBackgroundResource(R.drawable.blue_ring_btn_onclick)
        lichessButton?.setTextColor(resources.getColor(R.color.app_blue))
        lichessButton?.text = resources.getText(R.string.sign_out)
    }

    override fun hideLoading() {
        // Asks to confirm the Lichess sign-out; the dialog's result comes back through
        // onActivityResult.
        ChessComSignOutDialog.newInstance(3).show(childFragmentManager, "ChessComSignOutDialog")
    }

    override fun showNetworkError() {
        // Asks to confirm the chess.com sign-out through the same dialog class, with the chess.com
        // code.
        ChessComSignOutDialog.newInstance(1).show(childFragmentManager, "ChessComSignOutDialog")
    }

    override fun showEmptyState() {
        // The listener is registered before the login view is added, so a successful login calls
        // onLichessLoginSuccess and refreshes the link buttons.
        LichessManager.getInstance().setLoginListener(this)
        val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        // add is used rather than replace, so the profile stays underneath the login view.
        transaction.add(R.id.content_main, LichessLoginView()).addToBackStack(null).commit()
    }

    override fun showNoItems() {
        lichessButton?.text = resources.getText(R.string.link_now)
        lichessLoginText?.text = resources.getText(R.string.not_linked)
        lichessButton?.setBackgroundResource(R.drawable.blue_button_onclick)
        lichessButton?.setTextColor(resources.getColor(R.color.white))
    }

    override fun showFriendsList() {
        // Rebuilds the action menu with the flag set to true and the current played count; nothing
        // happens when stats are missing.
        val gameCount = if (profileData != null) profileData!!.stats else null
        if (gameCount != null) {
            val playedCount = gameCount.playedCnt
            presenter?.buildMenu(context, playedCount, true)
        }
    }

    override fun showPlayedCount(count: Int) {
    }

    override fun showFriendCount(count: Int) {
        friendCountView?.text = count.toString()
    }

    override fun showIchessEnabled() {
        showFriendsList()
    }

    override fun onLeaderboardClick() {
        val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content_main, LeaderboardFragment.newInstance())
            .addToBackStack(null).commit()
    }

    override fun onGameHistoryClick() {
        val stats: GameCount? = profileData?.stats
        val gameCount: Long? = stats?.playedCnt
        // Opens the history with the played count, the player's id and the "you" label.
        val historyFragment = GameHistoryFragment.newInstance(gameCount!!,profileData?.player?.playerId,getString(R.string.you),true,true)
        val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.replace(R.id.content_main,historyFragment)
            .addToBackStack(null).commit()
    }

    override fun onIchessClick() {
        val link = PreferenceManager.getDefaultSharedPreferences(context).getString("ichesslink", null)
        // The iChess event page opens only when an "ichesslink" preference has been stored;
        // otherwise the tap does nothing.
        if (link != null) {
            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.content_main, IchessEventFragment.Companion.newInstance(link))
                .addToBackStack(null).commit()
        }
    }

    override fun onPrivacyClick() {
        AppUtils.openLink(activity, "https://vendor.example/pages/privacy-policy")
    }

    override fun onAppGuideClick() {

    }

    override fun onPlusClick() {

    }

    override fun onBoardCenterClick() {
        val sb = PreferenceManager.getDefaultSharedPreferences(context)
        val macAddress = sb.getString("macid", null)
        // Board settings open if a MAC address was saved before or a BLE connection is live; the
        // toast appears only when both are absent.
        if (macAddress == null && !BleDeviceManager.getInstance().isConnected()) {
            Toast.makeText(context, R.string.connect_to_board, Toast.LENGTH_SHORT).show()
        } else {
            val fragment = BoardSettingsFragment2.newInstance()
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.content_main, fragment)
                .addToBackStack(null).commit()
        }
    }

    override fun onShopClick() {
        val type = AppUtils.getNetworkType(context)
        // A network type of 0 takes the no-internet path and shows the dialog instead of the
        // store.
        if (type == 0) {
            NoInternetDialog.newInstance(getString(R.string.no_internet),
                getString(R.string.there_is_no_internet_available_please_check_the_internet_connection),
                getString(R.string.game_loss_expression)
            ).show(childFragmentManager, "nointernet")
        } else {
            val f = StoreFragment.newInstance()
            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.content_main, f, "store").addToBackStack(null)
                .commit()
        }
    }

    override fun onSupportClick() {
        val player: Player? = profileData?.player
        val android_version = Build.VERSION.SDK_INT.toString()
        val device = Build.MANUFACTURER
        val model = Build.MODEL
        val appVersion = "1.0.12(31)"
        val id = player?.playerId
        val sub = player?.regToken
        // Builds a support email whose body carries the OS level, device, app version, player id
        // and registration token; if no player is loaded, those fields print as "null" through
        // string concatenation.
        val email = "Put your query/ feedback here\n\n\n\n\n" +
                "..........................................................\n" +
                "Please don't edit/ remove following information.\n" +
                "Android Version:" + android_version + "\n" +
                "Device: " + device + " " + model + "\n" +
                "App Version: " + appVersion + "\n" +
                "Id: " + id + " " + "" + "\n" +
                "Sub: " + sub + "\n\n"
        sendEmail("support@vendor.example", "Support & help to " + player?.userName, email)
    }

    override fun onLichessLoginSuccess(token: String?) {
        // The token is not used here; refreshing the links lets the presenter redraw the Lichess
        // button.
        presenter?.refreshLinks(context)
    }

    override fun onLichessLoginFailed() {}

    fun logEvent(action: String, key: String) {
        // Stores the key under the given action name, so a later call with the same action
        // overwrites it.
        eventParams[action] = key
    }

    override fun showItems(actionList: ArrayList<ProfileItem>) {
        // Builds a fresh adapter for each list and passes this fragment as its listener.
        val adapter = ProfileAdapter(actionList, this)
        actionsRecycler?.adapter = adapter
    }

    /**
     * Request codes 1 and 3 are the values passed to ChessComSignOutDialog.newInstance in
     * showNetworkError and hideLoading. Code 1 signs out of chess.com and code 3 signs out of
     * Lichess, each only on RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) {
                ChessComSession.getInstance(context).signOut()
                presenter?.refreshProfile(context)
            }
            3 -> if (resultCode == Activity.RESULT_OK) {
                LichessManager.getInstance().signout(context)
                presenter?.refreshLinks(context)
            }
            // Code 11 refreshes the profile whatever the result code is.
            11 -> presenter?.refreshProfile(context)
        }
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // The chess.com and Lichess buttons leave the choice between link and sign-out to the
        // presenter.
        when (id) {
            R.id.edit -> openEditProfile()
            R.id.back -> activity?.onBackPressed()
            R.id.ccbtn -> presenter?.toggleChessCom(context)
            R.id.lichessbtn -> presenter?.toggleLichess(context)
            R.id.friendsbtn -> openFriendList()
            R.id.leaderboardtbtn -> onLeaderboardClick()
            R.id.logout -> confirmSignOut()
            R.id.activatebtn -> trackActivate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter is created here, before the view exists, so that onViewCreated and the
        // click handlers can use it.
        presenter = ProfilePresenter(this)
        AppUtils.trackScreen(requireContext(), "profile", "ProfileScreen")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val root = inflater.inflate(R.layout.layout_profile_screen, container, false)
        backButton = root.findViewById(R.id.back)
        editButton = root.findViewById(R.id.edit)
        editButton?.setOnClickListener(this)
        backButton?.setOnClickListener(this)
        userImage = root.findViewById(R.id.userimage)
        flagImage = root.findViewById(R.id.userflag)
        displayNameView = root.findViewById(R.id.displayname)
        userNameView = root.findViewById(R.id.username)
        joiningDateView = root.findViewById(R.id.joiningdate)
        friendCountView = root.findViewById(R.id.friendcount)
        achievementCountView = root.findViewById(R.id.achievementcount)
        friendsButton = root.findViewById(R.id.friendsbtn)
        leaderboardButton = root.findViewById(R.id.leaderboardtbtn)
        loginIdView = root.findViewById(R.id.loginid)
        friendsButton?.setOnClickListener(this)
        leaderboardButton?.setOnClickListener(this)
        ccLoginText = root.findViewById(R.id.cclogintext)
        lichessLoginText = root.findViewById(R.id.lichesslogintext)
        ccButton = root.findViewById(R.id.ccbtn)
        lichessButton = root.findViewById(R.id.lichessbtn)
        ccButton?.setOnClickListener(this)
        lichessButton?.setOnClickListener(this)
        eloView = root.findViewById(R.id.elorating)
        wonCountView = root.findViewById(R.id.woncount)
        lostCountView = root.findViewById(R.id.lostcount)
        drawCountView = root.findViewById(R.id.drawncount)
        actionsRecycler = root.findViewById(R.id.recyclerview)
        actionsRecycler?.layoutManager = LinearLayoutManager(context)
        // The logout text view is looked up inline and only gets this click listener, so no field
        // keeps it.
        root.findViewById<TextView>(R.id.logout)?.setOnClickListener(this)
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sends the map of collected event parameters once, when the fragment is destroyed.
        trackEvent("profile_plus")
    }

    private val logoutDialogId = 1
    /**
     * Sign-out order: clear all default preferences (which also removes stored values such as
     * "macid" and "ichesslink"), remove the player from the online manager, sign out of Firebase,
     * then finish the activity and open signup.
     */
    override fun onPositiveClick(dialogId: Int) {
        if (dialogId == logoutDialogId) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
            val editor = prefs.edit()
            editor.clear()
            editor.apply()
            val onlineManager = OnlineManager.getInstance()
            // profileData is still in memory here, so the player can be removed even though the
            // preferences were already cleared.
            onlineManager.removePlayer(profileData?.player)
            FirebaseAuth.getInstance().signOut()
            requireActivity().finish()
            // finish() only schedules the activity's close, so the fragment is still attached and
            // can start the signup activity.
            startActivity(Intent(activity, SignupActivity::class.java))
        }
    }

    override fun onNegativeClick(dialogId: Int) {

    }

    fun trackEvent(event: String) {
        // Sends the named event together with the current event parameters to AppUtils.
        AppUtils.trackEvent(context, event, eventParams)
    }
    override fun onStart() {
        super.onStart()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindProfile runs first because it fills profileData, which the friend, menu and firmware
        // steps below read.
        bindProfile()
        presenter?.refreshLinks(context)
        presenter?.refreshProfile(context)
        val player = if (profileData != null) profileData!!.player else null
        // Friends are loaded only when the profile has a player id.
        if (player?.playerId != null) presenter?.loadFriends(player.playerId)
        presenter?.loadGameStatus(context)
        val gameCount = if (profileData != null) profileData!!.stats else null
        if (gameCount != null) {
            // The first menu build passes false; showFriendsList later rebuilds it with true.
            presenter?.buildMenu(context, gameCount.playedCnt, false)
        }
        if (context != null) {
            val productInfo = FirmwareUpdateChecker().buildProductInfo(context!!)
            // The firmware check gets the board's software and hardware versions and MAC id when a
            // software version is known, and empty strings otherwise; it is skipped when no player
            // is loaded.
            if (player != null && productInfo.swVersion != null) {
                presenter?.checkFirmwareUpdate(requireContext(), requireActivity(), player, productInfo.swVersion, productInfo.hwVersion, productInfo.macId)
            } else if (player != null) {
                presenter?.checkFirmwareUpdate(requireContext(), requireActivity(), player, "", "", "")
            }
        }
    }

    companion object {
    }
}
