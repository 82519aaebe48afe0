/*
 * Maps numeric game result and end-reason codes to fixed text labels, and sends named events with
 * a parameter Bundle to Firebase Analytics. The two mapping functions are pure and independent.
 * logEvent needs the Context only to obtain the FirebaseAnalytics instance.
 */
package com.selmetec.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsLogger {

    companion object {

        /**
         * Any value other than 0, 1 or 2, including negatives, maps to "abandoned".
         */
        fun getGameResult(result: Int): String {
            return when (result) {
                0 -> "white_win"
                1 -> "draw"
                2 -> "black_win"
                else -> "abandoned"
            }
        }

        /**
         * Codes not listed fall back to "no_reason". For example, 124 yields "no_reason".
         */
        fun getGameSubResult(reason: Int): String {
            return when (reason) {
                99 -> "resign"
                110 -> "mutual_draw"
                125 -> "checkmate"
                127 -> "abandoned"
                120 -> "time_over"
                121 -> "move_draw_50"
                122 -> "threefold_draw"
                123 -> "insufficient_material"
                else -> "no_reason"
            }
        }

        fun logEvent(event: String, params: Bundle, context: Context) {
            // Obtain the FirebaseAnalytics instance.
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            mFirebaseAnalytics.logEvent(event, params)
        }

    }
}
