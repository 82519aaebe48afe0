/*
 * Shows the user's notification list and records analytics for the list screen and for taps on its
 * rows. onCreateView wires the views and asks AppUtils for an AuthRequest. The callback passes
 * through onAuthRequest into loadNotificationList. That method fetches the list on an IO coroutine
 * and switches to the main thread to fill the RecyclerView or show the empty view. The fragment is
 * handed to the adapter as its LiveGameListener, so row taps come back through onDataSelected. The
 * companion holds JSON and preference key names that UserConfigManager also reads.
 */
package com.selmetec.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valledor.chess.R
import com.dorvinex.chessapp.util.AppUtils
import com.dorvinex.chessmoves.model.Player
import com.selmetec.util.AnalysisService
import com.selmetec.wifisetup.LiveGameListener
import com.squareoffnow.selmetec.model.AuthRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationListScreen : Fragment(), LiveGameListener {
    /**
     * These view references stay null until onCreateView assigns them, and every later use goes
     * through ?.
     */
    private var progressBar: ProgressBar? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: LinearLayout? = null
    private var backButton: ImageView? = null

    /**
     * The private keys are reachable from outside only through the getter functions below.
     */
    companion object{
        private val inAppNotificationKey = "showInAppNotification";
        private val homeBannerKey = "showHomeBanner";
        @JvmField val imgLinkKey = "img_link";
        @JvmField val notiIdKey = "noti_id";
        @JvmField val actionTitleKey = "action_title";
        @JvmField val webLinkKey = "web_link";
        @JvmField val titleKey = "title";
        @JvmField val notifIconKey = "notif_icon";
        @JvmField val descriptionKey = "description";
        @JvmField val configDataKey = "configdata";
        private val shownNotifIdKey = "shownnotifid";
        @JvmField val bannerShownKey = "bannershown";
        @JvmField val countdownTimeKey = "countdown_time";
        @JvmField val showCountdownKey = "showCountdown";
        @JvmField val showActionButtonKey = "showActionButton";
        @JvmField val STATUS_DISMISSED = "dismissed";

        /**
         * Builds a map with action, message_id and screenname and sends it as a "notification"
         * event; a tap on message "m1" here sends action pos_click and screenname
         * notificationscreen.
         */
        @JvmStatic
        fun trackEvent(
            msgid: String,
            action: String,
            eventFrom: String,
            context: Context
        ) {
            AppUtils.logDebug("notification tracked id = $msgid");
            var hashMap= HashMap<String, Any>();
            hashMap["action"] = action;
            hashMap["message_id"] = msgid;
            hashMap["screenname"] = eventFrom;
            AppUtils.trackEvent(context,"notification",hashMap);
        }

        fun getInAppNotificationKey(): String {
            return inAppNotificationKey;
        }

        fun getHomeBannerKey(): String {
            return homeBannerKey;
        }

        fun getShownNotifIdKey(): String {
            return shownNotifIdKey;
        }
    }

    private fun onBackClicked(view: View?) {
        // The handler reacts only to the view whose id is back, and does nothing once the fragment
        // has no activity.
        if(view?.id == R.id.back){
            activity?.onBackPressed();
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is tracked once per fragment creation, not each time its view is rebuilt.
        AppUtils.trackScreen(activity,"notification_list","NotificationListScreen");
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view=inflater.inflate(R.layout.layout_notification_list, container, false)

        recyclerView=view.findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView?.layoutManager=LinearLayoutManager(context)

        progressBar=view.findViewById(R.id.progressBar)
        emptyView = view.findViewById(R.id.listnotfound)

        backButton= view.findViewById(R.id.back);

        // The empty view starts hidden; the progress bar stays as the layout defines it until the
        // load finishes.
        emptyView?.visibility= View.GONE

        backButton?.setOnClickListener { onBackClicked(it) };

        val player = AppUtils.getPlayer(context);

        // The load starts only from the auth callback, so the progress bar stays visible until
        // that callback fires.
        if(context!=null) {

            AppUtils.getAuthRequest(){ authRequest ->
                onAuthRequest(player,authRequest);
            }
        }

        return view;
    }

    private fun onAuthRequest(player: Player, authRequest: AuthRequest) {
        loadNotificationList(player,authRequest);
    }

    fun loadNotificationList(player: Player, authRequest: AuthRequest) {
        // This scope is not bound to the fragment's lifecycle, so the main-thread block can run
        // after the fragment is detached; the context checks below decide whether an adapter is
        // built.
        CoroutineScope(Dispatchers.IO).launch {

            val notificationList= AnalysisService.getNotificationList(player.playerId,authRequest)
            println("notification list = $notificationList");
            withContext(Dispatchers.Main) {

                // The progress bar is hidden in every outcome, including when no context is
                // attached.
                progressBar?.visibility= View.GONE

                // Code 200 with a non-empty list fills the adapter; code 200 with a null or empty
                // list, or any other code, shows the empty view instead.
                if(notificationList.code!=null && notificationList.code==200){
                    if(context!=null){
                        if(notificationList.notificationList!=null && !notificationList.notificationList.isEmpty()){
                            if(context!=null){

                                // The fragment is passed as the listener, so each row tap reaches
                                // onDataSelected with that row's link, message id and position.
                                val notificationAdapter = NotificationAdapter(notificationList.notificationList, this@NotificationListScreen, requireContext())

                                recyclerView?.adapter=notificationAdapter

                            }

                        }else{
                            emptyView?.visibility= View.VISIBLE
                            recyclerView?.visibility= View.GONE
                        }
                    }
                }else{
                    emptyView?.visibility= View.VISIBLE
                    recyclerView?.visibility= View.GONE
                }

            }
        }
    }

    /**
     * The tap is tracked only when a message id exists and a context is attached, but the link is
     * handed to openLink in every case.
     */
    override fun onDataSelected(link: String?, msgId: String?, position: Int) {
        if(msgId!=null){
            context?.let {it ->
                trackEvent(
                    msgId, "pos_click", "notificationscreen",
                    it
                )
            }
        }
        AppUtils.openLink(activity,link);
    }
}
