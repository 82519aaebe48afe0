/*
 * Immutable row data; type picks the click callback and icon visibility.
 */
package com.selmetec.profile

data class ProfileItem(
    val type: String,
    val imageid: Int,
    val title: String,
    val subtitle: String
)
