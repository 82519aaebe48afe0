/*
 * Binds a list of live-event game items to RecyclerView rows and reports row taps.
 * onBindViewHolder fills each row with formatted names, ratings, the per-side result split from
 * the result string, the user's result and a formatted date. The adapter and every view holder
 * share the same items list. A tap therefore looks up the item at the holder's current position
 * and passes its game id and that position to the listener.
 */
package com.selmetec.liveevent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valledor.chess.R
import com.dorvinex.chessapp.history.GameHistoryAdapter
import com.dorvinex.chessapp.pojo.live.Item
import com.dorvinex.chessapp.util.AppUtils
import com.selmetec.wifisetup.LiveGameListener

class LiveEventAdapter(items: ArrayList<Item>, listener: LiveGameListener) : RecyclerView.Adapter<LiveEventAdapter.LiveEventViewHolder>() {

    private val items: ArrayList<Item>
    private val listener: LiveGameListener

    init {
        this.items = items
        this.listener = listener

    }

    override fun getItemCount(): Int {

        return items.size
    }

    override fun onBindViewHolder(holder: LiveEventViewHolder, position: Int) {

        // Every view is set in both branches, to a value or to blank or hidden. Recycled rows
        // still hold the previous item's values, so each one must be overwritten.
        val item: Item = items.get(position)
        holder.whiteNameView?.setText(AppUtils.formatName(item.white, true))
        holder.blackNameView?.setText(AppUtils.formatName(item.black, true))
        if(item.whiteelo != null) holder.whiteEloView?.setText(item.whiteelo.toString()) else holder.whiteEloView?.setText("")
        if(item.blackelo != null) holder.blackEloView?.setText(item.blackelo.toString()) else holder.blackEloView?.setText("")
        holder.whiteResultView?.setText(parseWhiteResult(item.result))
        holder.blackResultView?.setText(parseBlackResult(item.result))

        holder.resultLayout?.visibility= View.VISIBLE
        if (item.userresult != null) holder.resultTextView?.setText(item.userresult) else holder.resultTextView?.setText("")
        try {
            // lastModified must parse as a Long. If it does not, or if formatting throws, the date
            // is hidden instead of the bind failing.
            val date= item.lastModified.toLong()
            val formatedDate = GameHistoryAdapter.formatDate(date)
            holder.dateView?.setText(formatedDate)
            holder.dateView?.setVisibility(View.VISIBLE)
        } catch (ex: Exception) {
            holder.dateView?.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the text before the first hyphen: "1-0" gives "1" and "1/2-1/2" gives "1/2". Results
     * of two characters or fewer, such as "*", give "*".
     */
    private  fun parseWhiteResult(result:String):String{
        var whiteResult ="*"
        if(result.length>2)
            whiteResult = result.split("-")[0]

        return whiteResult
    }
    /**
     * Takes the second hyphen-separated part, so "0-1" gives "1". Short results again give "*".
     */
    private  fun parseBlackResult(result:String):String{
        var blackResult ="*"
        if(result.length>2)
            blackResult = result.split("-")[1]

        return blackResult
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveEventViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.live_event_row, parent, false)
        return LiveEventViewHolder(view, items, listener)
    }

    /**
     * Receives the adapter's own items list and listener, so clicks index the same data the rows
     * were bound from.
     */
    class LiveEventViewHolder(itemView: View, private val items: ArrayList<Item>,private val listener: LiveGameListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val whiteNameView: TextView?
        var blackNameView: TextView?
        var resultLayout:RelativeLayout?
        var whiteEloView: TextView?
        var blackEloView: TextView?
        var whiteResultView: TextView?
        var blackResultView: TextView?
        var resultTextView: TextView?
        var dateView: TextView?



        init {

            // The lookups are nullable and every bind uses ?., so a row layout missing one of
            // these ids just leaves that field unset.
            whiteNameView = itemView.findViewById<TextView>(R.id.whitename)
            blackNameView = itemView.findViewById<TextView>(R.id.blackname)
            whiteEloView = itemView.findViewById<TextView>(R.id.whiteelo)
            blackEloView = itemView.findViewById<TextView>(R.id.blackelo)
            whiteResultView= itemView.findViewById<TextView>(R.id.whiteresult)
            blackResultView= itemView.findViewById<TextView>(R.id.blackresult)
            resultTextView= itemView.findViewById<TextView>(R.id.resulttext)
            resultLayout= itemView.findViewById<RelativeLayout>(R.id.resultview)
            dateView= itemView.findViewById<TextView>(R.id.date)

            itemView.setOnClickListener(this)

        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION while a row is being removed or before layout, and
            // indexing with it would fail.
            if (position == RecyclerView.NO_POSITION) return
            val item = items.get(position)
            listener.onDataSelected(item.fcGameId, null, position)
        }
    }

}
