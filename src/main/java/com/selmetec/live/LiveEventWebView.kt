/*
 * Firebase Realtime Database models for one player and one move of a live event, nested in an
 * otherwise empty class.
 */
package com.selmetec.live

import androidx.annotation.Keep
import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties

class LiveEventWebView {
    /**
     * Every parameter has a default, which gives the no-argument constructor the database reader
     * needs. Stored keys with no matching property are ignored.
     */
    @IgnoreExtraProperties
    @Keep
    data class EventPlayer(var fed: String = "", var name: String = "", var rating: String = "0") {
        @Exclude
        fun toMap(): Map<String, Any?> {
            return mapOf(
                    "fed" to fed,
                    "name" to name,
                    "rating" to rating
            )
        }
    }

    @IgnoreExtraProperties
    @Keep
    data class EventMove(var move: String = "", var clock: String = "") {
        @Exclude
        fun toMap(): Map<String, Any?> {
            return mapOf(
                    "move" to move,
                    "clock" to clock
            )
        }
    }
}
