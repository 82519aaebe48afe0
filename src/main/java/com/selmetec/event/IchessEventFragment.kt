/*
 * Shows the ichess web page whose link newInstance put in the arguments, using the base web
 * fragment's loader.
 */
package com.selmetec.event

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selmetec.webviews.BaseWebFragment

/**
 * The ichess page at the link the config gave ("ichesslink").
 */
class IchessEventFragment : BaseWebFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Loaded after super.onCreateView has built the web view, and again each time the view is
        // created.
        loadUrl(requireArguments().getString("link"))
        return view
    }

    companion object {
        fun newInstance(link: String): IchessEventFragment {
            val fragment = IchessEventFragment()
            val args = Bundle()
            args.putString("link", link)
            fragment.arguments = args
            return fragment
        }
    }
}
