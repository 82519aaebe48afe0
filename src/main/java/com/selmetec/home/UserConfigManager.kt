/*
 * Fetches a user config JSON from the server and passes its home banner and in-app notification to
 * a ConfigListener. Each is passed only when its top-level flag is true and its noti_id differs
 * from the id stored as already shown. fetchConfig either queues a Volley GET or reuses the raw
 * string cached on the single shared instance. A response goes through onConfigResponse into
 * applyConfig, which also saves the raw string under configdata in the myPref preferences. The
 * static helpers write preference values, record dismissed banners, and build a CommonBanner from
 * that saved copy. The key names all come from NotificationListScreen.
 */
package com.selmetec.home

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.dorvinex.chessapp.helper.UrlHelper
import com.dorvinex.chessmoves.model.Player
import org.json.JSONException
import org.json.JSONObject

class UserConfigManager {
    /**
     * This holds the raw text of the last response that parsed as JSON; once it is set, this
     * instance never fetches again.
     */
    private var cachedConfig: String? = null

    interface ConfigListener {
        fun onInAppNotification(inAppNotification: JSONObject)
        fun onHomeBanner(homeBanner: JSONObject)
    }

    companion object {
        @Volatile
        private var instance: UserConfigManager? = null

        /**
         * Every call locks on the companion; the first caller creates the instance and later
         * callers share it, along with its cachedConfig.
         */
        @JvmStatic
        fun getOrCreateInstance(): UserConfigManager {
            return synchronized(this) {
                instance ?: UserConfigManager().also { instance = it }
            }
        }

        @JvmStatic
        fun saveConfigValue(value: String?, key: String?, context: Context) {
            val sharedPreferences = context.getSharedPreferences("myPref", Context.MODE_PRIVATE)
            val editor = sharedPreferences?.edit()
            editor?.putString(key, value)
            editor?.apply()
        }

        /**
         * A dismissed banner's id is stored as the shown one, so applyConfig does not show it
         * again.
         */
        @JvmStatic
        fun updateBannerStatus(bannerId: String?, status: String, context: Context) {
            // Any status other than dismissed is ignored and nothing is stored.
            if (status == NotificationListScreen.STATUS_DISMISSED) {
                saveConfigValue(bannerId, NotificationListScreen.bannerShownKey, context)
            }
        }

        /**
         * Reads the copy that applyConfig saved, not the in-memory cache, so it can work in a new
         * process after an earlier fetch. It returns null when nothing was saved or the saved
         * config has no commonAdBanner. All six fields must be present, since getString raises
         * JSONException for a missing one, and nothing here catches it.
         */
        @JvmStatic
        fun getCommonBanner(context: Context): CommonBanner? {
            val sharedPreferences = context.getSharedPreferences("myPref", Context.MODE_PRIVATE)
            val cachedConfig = sharedPreferences.getString(NotificationListScreen.configDataKey, null)
            if (cachedConfig != null) {
                val jsonObject = JSONObject(cachedConfig)
                if (jsonObject.has("commonAdBanner")) {
                    val commonBanner = jsonObject.getJSONObject("commonAdBanner");

                    val title = commonBanner.getString(NotificationListScreen.titleKey);
                    val actiontitle = commonBanner.getString(NotificationListScreen.actionTitleKey);
                    val notifIcon = commonBanner.getString(NotificationListScreen.notifIconKey);
                    val weblink = commonBanner.getString(NotificationListScreen.webLinkKey);
                    val notiid = commonBanner.getString(NotificationListScreen.notiIdKey);
                    val description = commonBanner.getString(NotificationListScreen.descriptionKey);

                    // The constructor takes weblink before notifIcon, which is the reverse of the
                    // order in which they were read above.
                    return CommonBanner(title,actiontitle,weblink,notifIcon,notiid,description);
                }
            }
            return null;
        }
    }

    fun fetchConfig(
        fwVer: String,
        hwVer: String,
        macid: String,
        player: Player,
        requestQueue: RequestQueue,
        listener: ConfigListener,
        context:Context
    ) {
        if (cachedConfig == null) {
            // Each value is inserted into the query string exactly as given.
            val url = "${UrlHelper.getBaseUrl()}api/getuserconfig?fw_ver=$fwVer&hw_ver=$hwVer&macid=$macid&player_id=${player.playerId}&country=${player.country}"

            val stringRequest = StringRequest(com.android.volley.Request.Method.GET, url,
                Response.Listener<String>{onConfigResponse(listener,context, it) },
                Response.ErrorListener { onConfigError(it) })

            // The reply arrives later through onConfigResponse. Errors go to onConfigError, which
            // does nothing, so cachedConfig stays null and the next call fetches again.
            requestQueue.add(stringRequest)
        } else {
            val jsonObject = JSONObject(cachedConfig)
            // The !! is needed because cachedConfig is a mutable property that cannot be
            // smart-cast; the else branch only runs when it was non-null.
            applyConfig(jsonObject,cachedConfig!!,listener,context)
        }
    }

    private fun onConfigResponse(listener:ConfigListener,context:Context,response: String?) {
        if (response != null) {
            // An unparsable response returns before caching, so the next fetchConfig tries the
            // network again.
            val jsonObject = try {
                JSONObject(response)
            } catch (e: JSONException) {
                e.printStackTrace()
                return
            }
            // The cache is set before applyConfig runs, so later calls reuse this response even if
            // applying it fails partway.
            cachedConfig = response

            applyConfig(jsonObject,response,listener,context)
        }
    }

    private fun onConfigError(error: VolleyError) {
    }

    /**
     * A section reaches the listener when its flag is true and the stored id is absent or differs
     * from its noti_id. For example, a stored "7" against noti_id "7" is skipped, while noti_id
     * "8" is shown. A JSONException at any step skips everything after it, including saving
     * dataString.
     */
    private fun applyConfig(jsonObject: JSONObject,dataString:String,listener:ConfigListener,mContext:Context) {
        try {
            val sharedPreferences = mContext.getSharedPreferences("myPref", Context.MODE_PRIVATE)

            // Apply home banner
            if (jsonObject.has("homeBanner")) {
                val homeBanner = jsonObject.getJSONObject("homeBanner");

                val bannerShownId = sharedPreferences.getString(NotificationListScreen.bannerShownKey, null);
                // The flag sits at the top level of the config, not inside homeBanner; if it is
                // missing, getBoolean throws and the in-app section is skipped too.
                if (jsonObject.getBoolean(NotificationListScreen.getHomeBannerKey())) {
                    // Together, these two branches mean "no id stored, or a different id stored";
                    // an equal id leads to no call.
                    if (bannerShownId != null && bannerShownId != homeBanner.getString(NotificationListScreen.notiIdKey)) {
                        listener.onHomeBanner(homeBanner)
                    }else if(bannerShownId == null){
                        listener.onHomeBanner(homeBanner)
                    }
                }
            }

            // Apply in-app notification
            if (jsonObject.has("inAppNotification")) {
                val inAppNotification = jsonObject.getJSONObject("inAppNotification");

                //if true show notification
                if (jsonObject.getBoolean(NotificationListScreen.getInAppNotificationKey())) {
                    // The in-app notification is checked against its own key, shownnotifid,
                    // separately from the banner's stored id.
                    val shownNotifId =
                        sharedPreferences.getString(NotificationListScreen.getShownNotifIdKey(), null)

                    val notifId = inAppNotification.getString(NotificationListScreen.notiIdKey);

                    if (shownNotifId != null && shownNotifId != notifId) {
                        listener.onInAppNotification(inAppNotification)
                    }else if(shownNotifId == null){
                        listener.onInAppNotification(inAppNotification)
                    }
                }
            }

            // The raw config is saved only if both sections ran without a JSONException;
            // getCommonBanner reads this saved copy.
            val editor = sharedPreferences.edit()
            editor.putString(NotificationListScreen.configDataKey, dataString)
            editor.apply()   //cache api data

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * An immutable holder whose getters return the constructor values; equality covers all six
     * fields.
     */
    class CommonBanner(private val title:String?,
                       private val actionTitle:String?,
                       private val webLink:String?,
                       private val notifIcon:String?,
                       private val notiId:String?,
                       private val description:String?){

        fun getTitle(): String? {
            return title;
        }

        fun getDescription(): String? {
            return description;
        }

        fun getNotiId(): String? {
            return notiId;
        }

        fun getNotifIcon(): String? {
            return notifIcon;
        }

        fun getActionTitle(): String? {
            return actionTitle;
        }

        fun getWebLink(): String? {
            return webLink;
        }

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o !is CommonBanner) return false

            if (title != o.title) return false
            if (actionTitle != o.actionTitle) return false
            if (webLink != o.webLink) return false
            if (notifIcon != o.notifIcon) return false
            if (notiId != o.notiId) return false
            if (description != o.description) return false

            return true
        }

        override fun hashCode(): Int {
            // The six fields are combined with multiplier 31, and a null field counts as 0,
            // matching the fields that equals compares.
            var result = title?.hashCode() ?: 0
            result = 31 * result + (actionTitle?.hashCode() ?: 0)
            result = 31 * result + (webLink?.hashCode() ?: 0)
            result = 31 * result + (notifIcon?.hashCode() ?: 0)
            result = 31 * result + (notiId?.hashCode() ?: 0)
            result = 31 * result + (description?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "CommonBanner(title=$title, actiontitle=$actionTitle, web_link=$webLink, notif_icon=$notifIcon, noti_id=$notiId, description=$description)"
        }
    }
}
