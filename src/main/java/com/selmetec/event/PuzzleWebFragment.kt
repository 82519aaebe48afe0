/*
 * Shows a web page from the "url" argument. It reports the screen as event or puzzle according to
 * the "isevent" flag given to newInstance.
 */
package com.selmetec.event

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dorvinex.chessapp.util.AppUtils
import com.selmetec.webviews.BaseWebFragment

/**
 * The puzzle web page for the player, or an event page (isEvent), at the given URL.
 */
class PuzzleWebFragment : BaseWebFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag changes only the tracked screen name; the same URL is loaded either way.
        val screen = if (requireArguments().getBoolean("isevent")) "event" else "puzzle"
        AppUtils.trackScreen(context, screen, "PuzzleWebFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Loaded once the base class has created the web view.
        loadUrl(requireArguments().getString("url"))
        return view
    }

    companion object {
        fun newInstance(url: String, isEvent: Boolean): PuzzleWebFragment {
            val fragment = PuzzleWebFragment()
            val args = Bundle()
            args.putString("url", url)
            args.putBoolean("isevent", isEvent)
            fragment.arguments = args
            return fragment
        }
    }
}
