/*
 * Binds ProfileItem rows into RecyclerView cells and turns taps into ProfileActionListener calls.
 * The adapter and every view holder share the same items list and listener. onCreateViewHolder
 * inflates a row and hands both to the holder. onBindViewHolder fills the row's image, title and
 * subtitle. The holder's click handler reads the tapped item's type string to choose the callback.
 */
package com.selmetec.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valledor.chess.R

class ProfileAdapter(
    private val items: ArrayList<ProfileItem>,
    private val listener: ProfileActionListener
) : RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        val item = items[position]
        // Views may be null if the row layout lacks an id, so the safe calls skip that field
        // rather than crash.
        holder.itemimage?.setImageResource(item.imageid)
        holder.title?.text = item.title
        holder.subtitle?.text = item.subtitle
        // Only support rows show the extra icon; the else branch is needed because a recycled
        // holder keeps the previous row's visibility.
        if (item.type == "support") {
            holder.icon?.visibility = View.VISIBLE
        } else {
            holder.icon?.visibility = View.GONE
        }

    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): ProfileViewHolder {
        // attachToRoot is false because RecyclerView adds the view itself.
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.profile_action_itemrow, viewGroup, false)
        return ProfileViewHolder(
            view,
            items,
            listener
        )

    }

    class ProfileViewHolder(
        view: View,
        private val items: ArrayList<ProfileItem>,
        private val listener: ProfileActionListener
    ) : RecyclerView.ViewHolder(view), View.OnClickListener {

        var itemimage: ImageView? = null
            private set
        var title: TextView? = null
            private set
        var subtitle: TextView? = null
            private set
        var icon: ImageView? = null
            private set

        init {
            itemimage = view.findViewById(R.id.itemimg)
            title = view.findViewById(R.id.itemtitle)
            subtitle = view.findViewById(R.id.itemsubtitle)
            icon = view.findViewById(R.id.texticon)
            view.setOnClickListener(this)

        }
        override fun onClick(v: View?) {

            // Position is read at tap time rather than stored at bind, so it stays right after
            // items move; NO_POSITION shows up while the holder is being removed or before layout,
            // and the tap is dropped.
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            // Type strings must match those built by ProfilePresenter.buildMenuItems; any other
            // type falls through with no callback.
            when (items[position].type) {
                "boardcenter" -> {
                    listener.onBoardCenterClick()
                }
                "gamehistory" -> {
                    listener.onGameHistoryClick()
                }
                "support" -> {
                    listener.onSupportClick()
                }
                "setting" -> {
                    listener.onSettingClick()
                }
                "ichess"->{
                    listener.onIchessClick()
                }
                "leaderboard"->{
                    listener.onLeaderboardClick()
                }
                "termsandcondition"->{
                    listener.onTermsClick()
                }
                "privacy"->{
                    listener.onPrivacyClick()
                }
                "appguide"->{
                    listener.onAppGuideClick()
                }
                "plus"->{
                    listener.onPlusClick()
                }
                "shop"->{
                    listener.onShopClick()
                }

            }

        }
    }
}
