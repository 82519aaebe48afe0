/*
 * Presents a bottom-sheet form for setting up a face-to-face game. The user enters an opponent
 * name, picks a side, sets a rated flag and a per-game or per-move clock from a grid, and can
 * broadcast the game to a public audience or a private invitee list. Click, segmented-control and
 * grid callbacks update a handful of fields. submitGame reads those fields back through
 * getTimeControl and getCustomSeconds, hands everything to the parent fragment's
 * F2FChallengeListener and dismisses. A game id made in onCreate is shared by the private list
 * dialog, the share links and the final submission, while analytics entries accumulate in eventMap
 * and are sent once when the fragment is destroyed.
 */
package com.dorvinex.chessapp.ui.facetoface

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.gson.Gson
import com.valledor.chess.R
import com.dorvinex.chessapp.ui.OnlineChallengeCreator
import com.dorvinex.chessapp.util.AppUtils
import com.dorvinex.chessapp.util.F2FChallengeListener
import com.dorvinex.chessapp.util.FriendsSelectionListener
import com.dorvinex.chessapp.util.TimeOptionListener
import com.dorvinex.chessmoves.model.Player
import com.selmetec.gamesetting.TimeControlAdapter

import info.hoang8f.android.segmented.SegmentedGroup

import java.io.IOException
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as its own listener for every wired view and the segmented group, and also takes callbacks
 * from the time grid adapter and the friends selection.
 */
class FacetoFaceGameSetting: BottomSheetDialogFragment(),
    View.OnClickListener,RadioGroup.OnCheckedChangeListener, FriendsSelectionListener,TimeOptionListener {

    /**
     * Side passed to the listener: 0 for white and 1 for black, set by selectWhite and
     * selectBlack. It defaults to white.
     */
    private var selectedSide: Int = 0
    /**
     * Position in the time grid and an index into gameTimeOptions or moveTimeOptions. It is not
     * reset when the game type changes, which stays in range because both lists hold seven
     * entries.
     */
    private var selectedTimeIndex:Int =  0
    /**
     * True when the per-game button is checked, and it chooses which option list drives the grid
     * labels and time values. It starts false, so the per-move grid shows first.
     */
    private var perGame:Boolean = false
    /**
     * Refreshed from the switch in onCreateView and on each toggle. When false, getTimeControl
     * returns 0 and submitGame proceeds whatever the grid holds.
     */
    private var timeEnabled:Boolean = true
    private var ratedGame:Boolean = true

    private lateinit var gridAdapter: TimeControlAdapter
    private var recyclerView: RecyclerView? = null
    private var blackOptionLayout: LinearLayout? = null
    private var whiteOptionLayout: LinearLayout? = null
    private var shareOptionLayout: LinearLayout? = null
    private var segmentedGroup: SegmentedGroup? = null
    private var ratedSwitch: SwitchCompat? = null
    private var timeSwitch: SwitchCompat? = null
    private var customTimeLayout: LinearLayout? = null
    private var timeSettingsLayout: LinearLayout? = null
    private var opponentNameInput: EditText? = null
    private var customMinutesInput: EditText? = null
    private var customSecondsInput: EditText? = null
    private var playButton: Button? = null
    private var broadcastCheckBox: CheckBox? = null
    private var privateListLayout: RelativeLayout? = null
    private var publicListLayout: RelativeLayout? = null
    private var privateListRadio: RadioButton? = null
    private var publicListRadio: RadioButton? = null
    private var copyLinkButton: Button? = null
    private var currentUser: Player? = null

    /**
     * Analytics payload keyed by category. logEvent overwrites, so only the last value for each
     * key (for example the latest disappointment) is sent by sendEvent in onDestroy.
     */
    private val eventMap: HashMap<String, Any> = HashMap()

    private var opponent: Player? = null
    private var listener: F2FChallengeListener? = null
    private var opponentNameText: TextView? = null
    /**
     * Generated once per dialog in onCreate and reused for the private list, the share links and
     * the submitted game, so all of them refer to the same game.
     */
    private var gameId : String? = null
    /**
     * Null until the broadcast box is toggled with a name present. submitGame treats only true as
     * broadcasting.
     */
    private var broadcastPlus: Boolean? = null
    /**
     * Usernames chosen for the private list. It is emptied when the public list is chosen.
     */
    private var invitees:MutableList<String> = mutableListOf()

    companion object{

        // -2 marks the custom time option
        private val gameTimeOptions = listOf(5, 10, 15, 20, 30, 45, -2)
        // Per-game values are minutes and per-move values are seconds, as buildTimeLabels formats
        // them: per-move 120 is labelled through base_mins as 2, while 45 is labelled through sec
        // as 45.
        private val moveTimeOptions = listOf(45, 60, 120, 180, 240, 300, -2)

        // Serializes the opponent with Gson under key f_r. A null opponent leaves the bundle
        // without that key, so opponent stays null in onCreate.
        fun newInstance( opponentPlayer: Player?):FacetoFaceGameSetting{
            val fragment = FacetoFaceGameSetting()
            val argument = Bundle()
            val gson = Gson()
            if (opponentPlayer!= null)
                argument.putString("f_r",gson.toJson(opponentPlayer))
            fragment.arguments = argument
            return fragment
        }

        // Puts the text on the system clipboard, then shows the message as a long toast launched
        // on the main dispatcher so it runs on the UI thread.
        fun copyLinktoShareGame(urltoshare: String?, message: String?, context: Context) {
            val clipboard = ContextCompat.getSystemService(context, ClipboardManager::class.java) as ClipboardManager
            val clip = ClipData.newPlainText("simple text", urltoshare)
            clipboard.setPrimaryClip(clip)
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * Copies the typed name into the opponent, lowercased for userName; with a null opponent both
     * assignments are skipped. The listener is reached only when the time is positive or timing is
     * off. A custom slot with empty minutes still yields -2, which keeps the dialog open with the
     * minutes field's error shown.
     */
    private fun submitGame()
    {
        logEvent("action","submit")
        opponent?.displayName = opponentNameInput?.text.toString()
        opponent?.userName = opponentNameInput?.text.toString().lowercase()

        if (broadcastPlus == true){
            logEvent("action","userbroadcast_plus")
        }

        val timeLimit = getTimeControl()

        if (timeLimit>0 || !timeEnabled) {
            // Passes the negation of perGame, then 0 and two nulls for the following arguments,
            // and collapses the nullable broadcastPlus to a plain Boolean.
            listener!!.onFaceToFaceGameSetup(opponent,selectedSide,timeLimit,getCustomSeconds(),
                !perGame,timeEnabled,ratedGame, 0, null,null,
                broadcastPlus == true, gameId, invitees)
            dismiss()
        }
    }

    /**
     * Reads the opponent back with Jackson from the Gson-written JSON. An IOException is only
     * printed and opponent stays null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppBottomSheetDialogTheme)

        // The dialog must be shown as a child of a fragment that implements F2FChallengeListener.
        // Otherwise this cast throws, and submitGame relies on listener being set.
        listener = parentFragment as F2FChallengeListener

        if (arguments!= null) {
            val player = arguments?.getString("f_r",null)
            val objectMapper = ObjectMapper()
            if (player != null) {
                try {
                    opponent = objectMapper.readValue(player, Player::class.java)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        currentUser = AppUtils.getPlayer(requireContext())
        gameId = OnlineChallengeCreator.generateId()

        AppUtils.logScreenView(activity,"f2f_setting","FacetoFaceGameSetting")
    }

    /**
     * Binds views and wires listeners. The segmented group is checked before its listener is
     * attached, so that initial check does not call updateTimeGrid. The grid is built explicitly
     * once the three-column layout manager is set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.layout_f2f_gamesetting,container,false)

        val closeIcon = view.findViewById<ImageView>(R.id.cancelicon)
        blackOptionLayout = view.findViewById(R.id.select_black)
        whiteOptionLayout = view.findViewById(R.id.select_white)
        timeSwitch = view.findViewById(R.id.timegameswitch)
        ratedSwitch = view.findViewById(R.id.ratedgameswitch)
        customTimeLayout = view.findViewById(R.id.customview)
        playButton = view.findViewById(R.id.playgame)
        customMinutesInput = view.findViewById(R.id.custommin)
        customSecondsInput = view.findViewById(R.id.customsec)
        timeSettingsLayout = view.findViewById(R.id.settime)
        broadcastCheckBox = view.findViewById(R.id.broadcast)
        shareOptionLayout = view.findViewById(R.id.shareoption)
        opponentNameText = view.findViewById(R.id.opponentName)
        segmentedGroup = view.findViewById(R.id.segmentedgroup)
        opponentNameInput = view.findViewById(R.id.opponame)
        privateListLayout = view.findViewById(R.id.privatelist)
        publicListLayout = view.findViewById(R.id.publiclist)
        publicListRadio = view.findViewById(R.id.publiclistradio)
        privateListRadio = view.findViewById(R.id.privatelistradio)
        copyLinkButton = view.findViewById(R.id.copylink)
        val shareLinkButton = view.findViewById<Button>(R.id.sharelink)


        // The share options and the custom time inputs start hidden. onBroadcastToggled and
        // updateCustomTimeVisibility reveal them later.
        shareOptionLayout?.visibility = View.GONE

        val initialGameType = if (perGame) R.id.pergame_button else R.id.permove_button
        segmentedGroup?.check(initialGameType)
        customTimeLayout?.visibility = View.GONE
        segmentedGroup?.setTintColor(Color.BLACK)
        segmentedGroup?.setOnCheckedChangeListener(this)

        recyclerView = view.findViewById(R.id.recyclerview)
        recyclerView?.layoutManager = GridLayoutManager(context,3)
        updateTimeGrid()

        privateListLayout?.setOnClickListener(this)
        publicListLayout?.setOnClickListener(this)
        blackOptionLayout?.setOnClickListener(this)
        whiteOptionLayout?.setOnClickListener(this)
        publicListRadio?.setOnClickListener(this)
        privateListRadio?.setOnClickListener(this)
        copyLinkButton?.setOnClickListener(this)
        shareLinkButton?.setOnClickListener(this)
        closeIcon?.setOnClickListener(this)
        timeSwitch?.setOnClickListener(this)
        ratedSwitch?.setOnClickListener(this)
        playButton?.setOnClickListener(this)

        // Seeds the flags from the layout's initial switch states so they match the UI before any
        // toggle.
        timeEnabled = timeSwitch?.isChecked == true
        ratedGame = ratedSwitch?.isChecked == true
        broadcastCheckBox?.setOnClickListener(this)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        sendEvent()
    }

    /**
     * Builds a short Firebase Dynamic Link to the watch page for the given game id, with a social
     * title, a description naming both players and an image. The result goes to
     * onDynamicLinkComplete through a listener registered with the activity, which scopes the
     * callback to its lifecycle. copyLinkOnly chooses copying over sharing.
     */
    fun createShareLink(forBroadcastGameID: String, userName:String, oppName: String, copyLinkOnly: Boolean){
        val shareLink = "https://chessapp.example/sharegame?id=" + forBroadcastGameID
        val socialTitle = getString(R.string.watch_live_game_on_mikochess)
        val socialDescriptionText = getString(R.string.hey_invited_you_to_watch_their_game_against,userName, oppName)

        val socialImageUrl = "https://assets.chessapp.example/firmwares/notif_assets/broadcast.jpg"
        val socialParameters = DynamicLink.SocialMetaTagParameters.Builder()
        socialParameters.setTitle(socialTitle)
        socialParameters.setDescription(socialDescriptionText)
        socialParameters.setImageUrl(Uri.parse(socialImageUrl))
        val activity = requireActivity()
        FirebaseDynamicLinks.getInstance().createDynamicLink()
            .setLink(Uri.parse(shareLink))
            .setDomainUriPrefix("https://links.chessapp.example")
            .setSocialMetaTagParameters(socialParameters.build())
            .setGoogleAnalyticsParameters(DynamicLink.GoogleAnalyticsParameters.Builder().build())
            .setAndroidParameters(DynamicLink.AndroidParameters.Builder("com.example.chessapp").build())
            .buildShortDynamicLink()
            .addOnCompleteListener(activity) { task: Task<ShortDynamicLink?> ->
                onDynamicLinkComplete(task,copyLinkOnly,activity)
            }

    }

    /**
     * Opens the system chooser with the link as plain text.
     */
    private fun shareLink(uri: Uri, context: Context) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString())
        context.startActivity(Intent.createChooser(shareIntent, "Share link using"))
    }

    /**
     * Copies or shares the short link on success. A missing short link and a failed task both show
     * the same toast, but only the failed task is recorded in eventMap.
     */
    private fun onDynamicLinkComplete(task: Task<ShortDynamicLink?>, copyLinkOnly: Boolean, context: Context){
        if (task.isSuccessful) {
            val shortLink = task.result!!.shortLink
            if (shortLink != null) {
                if (copyLinkOnly) copyLinktoShareGame(shortLink.toString(),context.getString(R.string.copy_done),context)
                else shareLink(shortLink, context)
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.unable_to_generate_link_at_the_moment_please_try_again_later),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            logEvent("disappointment","link_generation_failed")
            Toast.makeText(
                context,
                context.getString(R.string.unable_to_generate_link_at_the_moment_please_try_again_later),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Sends all accumulated eventMap entries under a single event name. It is called from
     * onDestroy.
     */
    fun sendEvent(){
        AppUtils.logAnalyticsEvent(context,"userbroadcast_plus",eventMap)
    }

    fun logEvent(action: String,key: String){
        eventMap[action] = key
    }

    /**
     * Reads the switch after the click has flipped it, mirrors the state into timeEnabled, and
     * shows or hides both the segmented control and the time section.
     */
    private fun toggleTimeSettings() {
        val isChecked = timeSwitch?.isChecked==true
        if (isChecked){
            timeEnabled = true
            segmentedGroup?.visibility = View.VISIBLE
            timeSettingsLayout?.visibility = View.VISIBLE
        }else{
            timeEnabled = false
            timeSettingsLayout?.visibility= View.GONE
            segmentedGroup?.visibility = View.GONE
        }
    }

    /**
     * Requires a non-empty opponent name; otherwise it flags the field and records the failure. On
     * success it logs a separate analytics event immediately and then submits.
     */
    private fun onPlayClicked() {
        val isOpponentReady = !TextUtils.isEmpty(opponentNameInput?.text)

        if (isOpponentReady.not()) {
            opponentNameInput?.error = "This field should not be empty"
            logEvent("disappointment","opponame_is_Empty")
        } else {
            val map = HashMap<String,Any>()
            map["action"] = "userbroadcast_plus"
            AppUtils.logAnalyticsEvent(activity,"pluscard_explore",map)
            submitGame()
        }
    }

    fun selectBlack() {
        selectedSide = 1  // Black
        blackOptionLayout?.setBackgroundResource(R.drawable.blue_rounded_rectangle_20)
        whiteOptionLayout?.setBackgroundResource(R.drawable.rounded_rectangle_20)
    }


    /**
     * Marks the private radio and opens PrivateListDialog as a non-cancelable child dialog tied to
     * the same gameId.
     */
    private fun showPrivateListDialog(){
        privateListRadio?.isChecked = true
        publicListRadio?.isChecked = false
        val dialog = PrivateListDialog.newInstance(gameId)
        dialog.isCancelable = false
        dialog.show(childFragmentManager,"dialog")
    }

    /**
     * A null list keeps the previous invitees. The list is stored as given, not copied, so
     * selectPublicList's clear empties that same list object.
     */
    override fun onFriendsSelected(privateFriendList: MutableList<String>?) {
        if (privateFriendList!=null)
            invitees = privateFriendList
    }

    /**
     * Switches the radios to public and discards any private invitees.
     */
    private fun selectPublicList(){
        privateListRadio?.isChecked = false
        publicListRadio?.isChecked = true
        invitees.clear()
    }

    fun selectWhite() {
        selectedSide = 0  // White
        whiteOptionLayout?.setBackgroundResource(R.drawable.blue_rounded_rectangle_20)
        blackOptionLayout?.setBackgroundResource(R.drawable.rounded_rectangle_20)
    }

    /**
     * Only the two known buttons change perGame, and each rebuilds the grid with the other unit's
     * labels.
     */
    override fun onCheckedChanged(segmentedGroup: RadioGroup?, i: Int) {
        when(i){
            R.id.pergame_button -> {
                perGame = true
                onGameTypeChanged(perGame)
            }
            R.id.permove_button ->{
                perGame = false
                onGameTypeChanged(perGame)
            }
        }
    }

    /**
     * Dispatches by view id. The copy and share cases use !! on gameId and the current user's
     * display name, so both must be non-null there; the opponent name is taken as typed.
     */
    override fun onClick(p0: View?) {
        when(p0?.id){
            R.id.select_white->{selectWhite()}
            R.id.select_black -> {selectBlack()}
            R.id.cancelicon -> {dismiss()}
            R.id.timegameswitch->{toggleTimeSettings()}
            R.id.ratedgameswitch->{onRatedToggled()}
            R.id.playgame->{onPlayClicked()}
            R.id.changebtn ->{closeDialog()}
            R.id.broadcast->{onBroadcastToggled()}
            R.id.privatelist -> {showPrivateListDialog() }
            R.id.publiclist -> {selectPublicList()}
            R.id.privatelistradio -> {showPrivateListDialog()}
            R.id.publiclistradio -> {selectPublicList()}
            R.id.copylink->{
                createShareLink(gameId!!,currentUser?.displayName!!,opponentNameInput?.text.toString(),true)
            }
            R.id.sharelink ->{
                createShareLink(gameId!!,currentUser?.displayName!!,opponentNameInput?.text.toString(),false)
            }
        }
    }

    private fun closeDialog(){
        dismiss()
    }

    /**
     * Broadcasting needs an opponent name, so with the field empty the box is unchecked again.
     * Checking shows the share options and defaults to the public list. Unchecking hides them and
     * clears the public radio, without touching invitees.
     */
    private fun onBroadcastToggled(){
        if (TextUtils.isEmpty(opponentNameInput?.text)) {
            opponentNameInput?.error = "This field should not be empty"
            broadcastCheckBox?.isChecked = false
        }else {
            if (broadcastCheckBox?.isChecked == true){
                shareOptionLayout?.visibility = View.VISIBLE
                    publicListRadio?.isChecked = true
                    broadcastPlus = true
            }else{
                shareOptionLayout?.visibility = View.GONE
                publicListRadio?.isChecked = false
                broadcastPlus = false
            }
        }
    }

    /**
     * Rebuilds the grid; the labels come from the perGame field, which callers set first.
     */
    private fun onGameTypeChanged(perGame:Boolean) {
        updateTimeGrid()
    }

    /**
     * Both option lists have seven entries, so the custom slot is index 6 in either mode. Any
     * other position hides the custom inputs.
     */
    private fun updateCustomTimeVisibility(position: Int) {
        val customIndex = if (perGame) moveTimeOptions.lastIndex else gameTimeOptions.lastIndex
        customTimeLayout?.visibility =      if (position == customIndex) View.VISIBLE
        else View.GONE

    }

    /**
     * Creates a new adapter each time, with this fragment as its TimeOptionListener. This also
     * initializes the lateinit gridAdapter before any selection callback can use it.
     */
    private fun updateTimeGrid() {

        val options = buildTimeLabels(perGame)
        gridAdapter = TimeControlAdapter(options, this)
        recyclerView?.adapter = gridAdapter
    }

    /**
     * Maps the selected index to a value, or returns 0 when timing is off. For example, per-game
     * index 2 gives 15 and per-move index 1 gives 60. The custom slot (-2) reads the minutes field
     * (entering 7 gives 7); if the field is empty, it sets an error and returns -2.
     */
    fun getTimeControl(): Int {
        return if (timeEnabled) {var baseTime = 0
            val values = if (perGame) gameTimeOptions else moveTimeOptions

            baseTime = values[selectedTimeIndex]

            if (baseTime == -1){
                baseTime = 0
            }

            if (baseTime == -2) {
                baseTime = if (!TextUtils.isEmpty(customMinutesInput?.text.toString()))
                    customMinutesInput?.text.toString().toInt()
                else {
                    customMinutesInput?.error = "Enter game time here"
                    baseTime
                }
            }
            baseTime
        }else 0
    }

    /**
     * Extra seconds apply only to a per-game custom time with timing on; every other case returns
     * 0. An empty seconds field also gives 0 and sets a blank error.
     */
    fun getCustomSeconds(): Int {
        var baseTime = 0
        if (perGame){
            val values = gameTimeOptions
            val selectedTime = values[selectedTimeIndex]
            if (timeEnabled && selectedTime == -2) {
                baseTime = if (!TextUtils.isEmpty(customSecondsInput?.text.toString()))
                    customSecondsInput?.text.toString().toInt()
                else {
                    customSecondsInput?.error= ""
                    baseTime
                }
            }
        }
        return baseTime
    }

    /**
     * Produces one label per option in list order, so grid positions match list indexes. Per-game
     * values are shown as minutes. Per-move values divisible by 60 are shown as minutes (180
     * becomes 3) and the rest as seconds (45), while non-positive entries become Custom.
     */
    private fun buildTimeLabels(perGame: Boolean): List<String> {
        val list = mutableListOf<String>()
        if (perGame){
            val values = gameTimeOptions
            for (i in values.indices){
                if (values[i] > 0){
                    val minutesLabel = String.format(getString(R.string.base_mins),values[i])
                    list.add(minutesLabel)
                }else{
                    list.add("Custom")
                }
            }
        }else{
            val values = moveTimeOptions
            for (i in values.indices){
                if (values[i] > 0){
                    val minutesLabel =  if (values[i] % 60 == 0){
                        String.format(getString(R.string.base_mins),values[i]/60)
                    }else{
                        String.format(getString(R.string.sec),values[i])
                    }
                    list.add(minutesLabel)
                }else{
                    list.add("Custom")
                }
            }
        }
        return list
    }

    /**
     * Shows or hides the custom inputs, stores the index, then refreshes the grid so the adapter
     * can redraw the selection.
     */
    override fun onTimeOptionSelected(index: Int, label: String?) {
        updateCustomTimeVisibility(index)
        selectedTimeIndex = index
        gridAdapter.notifyDataSetChanged()
    }

    /**
     * Mirrors the switch state after the click has toggled it.
     */
    private fun onRatedToggled(){
        ratedGame = ratedSwitch?.isChecked == true
    }

}
