/*
 * Holds the fields of one notification as immutable strings. It is Serializable so a whole item
 * can be put into a fragment's arguments Bundle.
 */
package com.selmetec.home;

import java.io.Serializable;

/**
 * One in-app notification as sent in a push message's content JSON.
 */
public class NotificationItem implements Serializable {
    /**
     * All values are strings as given, including showCountdown.
     */
    public final String title, imageLink, actionTitle, webLink, icon, notificationId, description, showCountdown;

    public NotificationItem(String title, String imageLink, String actionTitle, String webLink, String icon,
                            String notificationId, String description, String showCountdown) {
        this.title = title;
        this.imageLink = imageLink;
        this.actionTitle = actionTitle;
        this.webLink = webLink;
        this.icon = icon;
        this.notificationId = notificationId;
        this.description = description;
        this.showCountdown = showCountdown;
    }
}
