/*
 * Holds the data for one home card: an icon, a title, a subtitle, colors, a private type and a
 * lock flag, all fixed after construction. The init block copies the lowercase constructor
 * parameters into the camelCase properties. equals, hashCode and toString are written by hand over
 * all seven values, including the private itemType, so two items are equal only when every field
 * matches. hashCode folds the values together with a multiplier of 31, counting a null subtitle as
 * 0 and locked as 1 or 0.
 */
package com.selmetec.home

class HomeItem(
    val icon: Int, val title: String, subtitle: String?,
    cardcolor: Int, type: Int, highlighttextcolor: Int, islocked: Boolean
) {
    val subtitle: String?
    val cardColor: Int
    private val itemType: Int
    val highlightTextColor: Int
    val locked: Boolean


    init {
        this.subtitle = subtitle
        this.cardColor = cardcolor
        this.itemType = type
        this.highlightTextColor = highlighttextcolor
        this.locked = islocked
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HomeItem) return false

        if (icon != other.icon) return false
        if (title != other.title) return false
        if (subtitle != other.subtitle) return false
        if (cardColor != other.cardColor) return false
        if (itemType != other.itemType) return false
        if (highlightTextColor != other.highlightTextColor) return false
        if (locked != other.locked) return false

        return true
    }

    override fun hashCode(): Int {
        var result = icon
        result = 31 * result + title.hashCode()
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + cardColor
        result = 31 * result + itemType
        result = 31 * result + highlightTextColor
        result = 31 * result + (if (locked) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "HomeItem(icon=$icon, title=$title, subtitle=$subtitle, cardcolor=$cardColor, type=$itemType, highlighttextcolor=$highlightTextColor, islocked=$locked)"
    }


}
