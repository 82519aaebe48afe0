/*
 * Drives a RecyclerView in which every row is of one kind, fixed by the viewType passed to the
 * constructor: 1 for puzzle cards, 2 for bots, 3 for board positions and 4 for event cards.
 * onCreateViewHolder inflates the matching row layout and holder, and onBindViewHolder casts the
 * list item and fills that holder's views. The puzzle, bot and event holders keep a reference to
 * the same items list. A click looks up the item at the holder's current adapter position and
 * hands it, with that position, to the shared HomeItemListener. Any view lookup may return null,
 * so each write to a view is guarded.
 */
package com.selmetec.home

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valledor.chess.R
import com.dorvinex.common.controller.PgnParser
import com.selmetec.lichess.lichessui.BotAdapter
import com.selmetec.lichess.lichessui.BotItem
import com.selmetec.positionsetup.ChoosePosObject
import com.selmetec.views.SelmeTecBoardView

class HomeAdapter(
    private val items: List<Any>,
    private val context: Context,
    private val listener: HomeItemListener,
    private val viewType: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returning the constructor value for every position makes all rows one kind, so items must
     * hold only HomeItem for 1 or 4, BotItem for 2, or ChoosePosObject for 3; any other element
     * fails the cast in onBindViewHolder with a ClassCastException.
     */
    override fun getItemViewType(position: Int): Int {
        return this.viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (viewType == 1) {
            val homeItem = item as HomeItem
            val puzzleViewHolder = holder as PuzzleViewHolder
            if (puzzleViewHolder.title != null) puzzleViewHolder.title.text = homeItem.title
            if (puzzleViewHolder.icon != null) puzzleViewHolder.icon.setImageResource(homeItem.icon)
            if (puzzleViewHolder.card != null) puzzleViewHolder.card.setBackgroundResource(
                homeItem.cardColor
            )
            var str: String? = homeItem.subtitle
            // A locked puzzle shows the lock icon, tinted with the highlight colour only when
            // SDK_INT is above 21, and swaps its subtitle for the required_subscription string.
            if (homeItem.locked) {
                if (puzzleViewHolder.lockIcon != null) puzzleViewHolder.lockIcon.visibility =
                    View.VISIBLE
                if (Build.VERSION.SDK_INT > 21 && puzzleViewHolder.lockIcon != null) puzzleViewHolder.lockIcon
                    .backgroundTintList =
                    ContextCompat.getColorStateList(context, homeItem.highlightTextColor)
                str = context.getString(R.string.required_subscription)
            } else {
                if (puzzleViewHolder.lockIcon != null) puzzleViewHolder.lockIcon.visibility =
                    View.GONE
            }
            // The item's own subtitle, not str, decides visibility: a locked item whose subtitle
            // is null keeps the subtitle hidden and never shows the subscription text, while a
            // locked item with any subtitle shows the subscription text in its place.
            if (homeItem.subtitle != null) {
                if (puzzleViewHolder.subtitle != null) puzzleViewHolder.subtitle.visibility =
                    View.VISIBLE
                if (puzzleViewHolder.subtitle != null) puzzleViewHolder.subtitle.text = str
                if (puzzleViewHolder.subtitle != null) puzzleViewHolder.subtitle.setTextColor(
                    context.resources.getColor(homeItem.highlightTextColor))
            } else {
                if (puzzleViewHolder.subtitle != null) puzzleViewHolder.subtitle.visibility =
                    View.GONE
            }
        } else if (viewType == 2) {
            val botViewHolder = holder as BotViewHolder
            val botItem = item as BotItem
            if (botViewHolder.botName != null) botViewHolder.botName.setText(botItem.botname)
            // The avatar is picked from the row position alone, not from any field of the bot.
            if (botViewHolder.icon != null) botViewHolder.icon.setImageResource(BotAdapter.getAvatarImage(position))
            // An elo of 0 hides the ELO line; otherwise, for example, 1500 is shown as "ELO :
            // 1500".
            if (botItem.elo != 0) {
                val format: String =
                    java.lang.String.format("ELO : %s", botItem.elo)
                if (botViewHolder.elo != null) botViewHolder.elo.visibility = View.VISIBLE
                if (botViewHolder.elo != null) botViewHolder.elo.setText(format)
            } else {
                if (botViewHolder.elo != null) botViewHolder.elo.visibility = View.GONE
            }
        } else if (viewType == 3) {
            val holderPos = holder as PosViewHolder
            holderPos.onBindModel(item as ChoosePosObject)
        } else if (viewType == 4) {
            val homeItem2 = item as HomeItem
            val eventViewHolder = holder as EventViewHolder

            if (eventViewHolder.title != null) eventViewHolder.title.setText(homeItem2.title)
            if (eventViewHolder.icon != null) eventViewHolder.icon.setImageResource(homeItem2.icon)
            if (eventViewHolder.card != null) eventViewHolder.card.setBackgroundResource(
                homeItem2.cardColor
            )

            // Event rows always show the go arrow, tinted with the item's highlight colour; the
            // null-safe call skips the tint when the layout has no goicon view.
            if (eventViewHolder.goIcon != null) eventViewHolder.goIcon.visibility = View.VISIBLE

            eventViewHolder.goIcon?.setColorFilter(ContextCompat.getColor(context, homeItem2.highlightTextColor))
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        i: Int
    ): RecyclerView.ViewHolder {
        // i is the value from getItemViewType, so it always equals the adapter's viewType.
        if (i == 1) {
            return PuzzleViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.puzzle_row, parent, false),
                items,
                context,
                listener
            )
        }
        if (i == 2) {
            return BotViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.bot_home_row, parent, false),
                items,
                context,
                listener
            )
        }
        // Any value other than 1, 2 and 4 falls through to the position row, but only viewType 3
        // is bound in onBindViewHolder, so other values leave those rows unfilled.
        if (i != 4) {
            return PosViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.custom_pos_home_row, parent, false), context, listener
            )
        }
        return EventViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.home_events_row, parent, false),
            items,
            context,
            listener
        )
    }


    /**
     * Puzzle card row; only the card view, when present, takes clicks, so a layout without
     * R.id.card has no click handling.
     */
    class PuzzleViewHolder(
        v: View,
        private val items: List<Any>,
        private val context: Context?,
        private val listener: HomeItemListener?
    ) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val card: LinearLayout? =
            v.findViewById<LinearLayout>(R.id.card)
        val icon: ImageView? = v.findViewById<ImageView>(R.id.icon)
        val lockIcon: ImageView? =
            v.findViewById<ImageView>(R.id.lockicon)
        val subtitle: TextView? = v.findViewById<TextView>(R.id.subtitle)
        val title: TextView? = v.findViewById<TextView>(R.id.title)

        init {
            val linearLayout = this.card
            if (linearLayout != null) {
                linearLayout.setOnClickListener(this)
            }
        }

        override fun onClick(view: View) {
            if (this.listener != null) {
                val adapterPosition = adapterPosition
                // NO_POSITION means the holder is no longer tied to an adapter row, for example
                // while it is being removed, and indexing items with that value would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) return
                listener.onPuzzleClicked(adapterPosition, items[adapterPosition] as HomeItem)
            }
        }

    }


    /**
     * Bot row; unlike the puzzle and event rows, the whole item view takes the click, and the
     * listener is non-null by type, so no null check is made.
     */
    class BotViewHolder(
        v: View,
        private val items: List<Any>,
        private val context: Context?,
        private val listener: HomeItemListener
    ) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val botName: TextView? =
            v.findViewById<TextView>(R.id.botname)
        val elo: TextView? =
            v.findViewById<TextView>(R.id.botelo)
        val icon: ImageView? =
            v.findViewById<ImageView>(R.id.icon)

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // The argument order here is item then position, the reverse of onGoClicked and
            // onPuzzleClicked.
            listener.onBotClicked(items[adapterPosition] as BotItem, adapterPosition)
        }
    }

    /**
     * Event card row; like the puzzle row it listens on the card only, and reports clicks through
     * onGoClicked.
     */
    class EventViewHolder(
        v: View,
        private val items: List<Any>,
        private val context: Context?,
        private val listener: HomeItemListener?
    ) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val card: LinearLayout? =
            v.findViewById<LinearLayout>(R.id.card)
        val icon: ImageView? =
            v.findViewById<ImageView>(R.id.icon)
        val goIcon: ImageView? =
            v.findViewById<ImageView>(R.id.goicon)
        val title: TextView? =
            v.findViewById<TextView>(R.id.title)

        init {
            val linearLayout = this.card
            if (linearLayout != null) {
                linearLayout.setOnClickListener(this)
            }
        }

        override fun onClick(view: View) {
            if (this.listener != null) {
                val adapterPosition = adapterPosition
                if (adapterPosition == RecyclerView.NO_POSITION) return
                listener.onGoClicked(adapterPosition, items[adapterPosition] as HomeItem)
            }
        }


    }

    /**
     * Position preview row; it keeps no items list, so its click reports only the adapter
     * position.
     */
    class PosViewHolder(
        v: View,
        private val context: Context?,
        private val listener: HomeItemListener?
    ) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val boardView: SelmeTecBoardView? =
            v.findViewById<SelmeTecBoardView>(R.id.boardView)
        val subtitle: TextView? =
            v.findViewById<TextView>(R.id.subtitle)
        val title: TextView? =
            v.findViewById<TextView>(R.id.title)

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            if (this.listener != null) {
                listener.onBoardClicked(adapterPosition)
            }
        }

        /**
         * Converts the stored FEN string to a board byte array with PgnParser and hands it to the
         * board view, then sets the title and subtitle text.
         */
        fun onBindModel(choosePosObject: ChoosePosObject) {
            val board: ByteArray = PgnParser.fenToBoard(choosePosObject.fen)

            if (boardView != null) {
                boardView.setBoardPosition(board)
            }
            if (title != null) {
                title.text = choosePosObject.title
            }
            if (subtitle != null) {
                subtitle.text = choosePosObject.subtitle
            }
        }
    }

    /**
     * Callbacks for row clicks; each row kind calls exactly one of them.
     */
    interface HomeItemListener {
        fun onBoardClicked(i: Int)

        fun onBotClicked(botItem: BotItem?, i: Int)

        fun onGoClicked(i: Int, homeItem: HomeItem?)

        fun onPuzzleClicked(i: Int, homeItem: HomeItem?)
    }

    companion object {
        private val TAG: String = HomeAdapter::class.java.simpleName
    }
}
