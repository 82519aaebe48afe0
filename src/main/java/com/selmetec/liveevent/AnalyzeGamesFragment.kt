/*
 * Shows a titled screen with a back button and two tabs: the current player's game history and
 * their imported games. onCreateView attaches the nested adapter to the ViewPager and links the
 * TabLayout to it. Only after that does it swap in custom tab views, because linking is what
 * creates the tabs. A selection listener recolours the titles as the selected tab changes. The
 * adapter builds the first page from the player and game count read through AppUtils.
 */
package com.selmetec.liveevent

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.valledor.chess.R
import com.dorvinex.chessapp.history.GameHistoryFragment
import com.dorvinex.chessapp.pojo.GameCount
import com.dorvinex.chessapp.util.AppUtils
import com.dorvinex.chessmoves.model.Player
import com.selmetec.profile.ProfileModel
import com.selmetec.streamgame.ImportedGamesFragment

class AnalyzeGamesFragment : Fragment() {

    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null
    private var pagerAdapter: AnalyzeGamesPagerAdapter? = null


    /**
     * Must run after setupWithViewPager, which creates one tab per adapter page. So tabCount is 2
     * here, and each position has a TITLES entry.
     */
    private fun setTabLayout() {
        with(tabLayout!!) {
            for (i in 0 until tabCount) {
                val tab = tabLayout!!.getTabAt(i)

                // The first tab is shown in its selected style
                if (i == 0) {
                    tab!!.setCustomView(pagerAdapter!!.getSelectedTabView(i))
                } else {
                    tab!!.setCustomView(pagerAdapter!!.getTabView(i))
                }
            }
        }
    }

    private fun setupViewPager(viewPager: ViewPager?, context: Context?) {
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        pagerAdapter = AnalyzeGamesPagerAdapter(childFragmentManager, context)
        viewPager!!.adapter = pagerAdapter

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val layout = inflater.inflate(R.layout.layout_stream_pager, container, false)
        tabLayout = layout.findViewById(R.id.tabs)
        viewPager = layout.findViewById(R.id.viewpager)

        val txtTitle: TextView = layout.findViewById(R.id.title)!!
        val backbtn: ImageView = layout.findViewById(R.id.backbtn)!!
        txtTitle.setText(R.string.analyze_games_title)
        backbtn.setOnClickListener { activity?.onBackPressed() }

        setupViewPager(viewPager, context)
        // With autoRefresh false, the TabLayout does not rebuild its tabs when the adapter reports
        // a change. This lets the custom views set next survive the notifyDataSetChanged in
        // onStart.
        tabLayout!!.setupWithViewPager(viewPager, false)

        setTabLayout()

        tabLayout!!.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            // Selected titles turn black_tint and unselected ones text_gray_color. Tabs other than
            // the first keep the layout's default colour until they are first unselected.
            override fun onTabSelected(tab: TabLayout.Tab) {
                val tabchild = tab.customView

                val title: TextView = tabchild!!.findViewById(R.id.tabtitle)!!
                val icon: ImageView = tabchild.findViewById(R.id.icon)!!
                title.setTextColor(resources.getColor(R.color.black_tint))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

                val tabchild = tab.customView
                val title: TextView = tabchild!!.findViewById(R.id.tabtitle)!!


                title.setTextColor(resources.getColor(R.color.text_gray_color))


            }

        })
        return layout
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including the first, and asks the pager to re-check its pages.
        pagerAdapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Tab title resources indexed by page position. The list needs an entry for every position
         * below getCount().
         */
        val TITLES = arrayListOf<Int>(
                R.string.your_games,
                R.string.imported_games
        )

    }

    /**
     * context is nullable, yet getItem and getSelectedTabView force it with !!, so a null context
     * fails when either of them runs.
     */
    class AnalyzeGamesPagerAdapter(manager: FragmentManager?, private val context: Context?) : androidx.fragment.app.FragmentPagerAdapter(manager!!) {


        override fun getCount(): Int {
            return 2
        }

        /**
         * FragmentPagerAdapter calls this only when the manager holds no fragment for the position
         * yet. Position 0 gets the played count, id and name, and any other position gets the
         * imported list.
         */
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> {
                    val userData = getUserData(context!!)
                    return GameHistoryFragment.newInstance(userData.stats.playedCnt, userData.player.getPlayerId(),
                            userData.player.getDisplayName(), false, false)
                }

                else -> return ImportedGamesFragment.newInstance(false)

            }


        }

        fun getCurrentPlayer2(context: Context): Player {
            val player = AppUtils.getCurrentPlayer(context)
            return player
        }

        fun getGameCount2(context: Context): GameCount {
            val gameCount = AppUtils.getGameCount(context)
            return gameCount
        }

        /**
         * Reads the player and the game count fresh on each call and wraps them in a ProfileModel.
         */
        fun getUserData(context: Context): ProfileModel {
            return ProfileModel(getCurrentPlayer2(context), getGameCount2(context))
        }

        fun getSelectedTabView(position: Int): View {


            // Inflated with a null parent, so no layout params are applied; they are set
            // explicitly below.
            val tabchild = LayoutInflater.from(context).inflate(R.layout.custom_tab_layout, null)


            val tabTitle = tabchild.findViewById<View>(R.id.tabtitle) as TextView
            tabTitle.isSelected = true
            tabchild.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            tabTitle.setText(TITLES.get(position))
            tabTitle.setTextColor(context?.resources!!.getColor(R.color.black));


            return tabchild
        }

        fun getTabView(position: Int): View {

            val tabChild = LayoutInflater.from(context).inflate(R.layout.custom_tab_layout, null)


            val tabTitle = tabChild.findViewById<View>(R.id.tabtitle) as TextView
            tabTitle.isSelected = true
            tabChild.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            tabTitle.setText(TITLES.get(position))
            return tabChild

        }
    }
}
