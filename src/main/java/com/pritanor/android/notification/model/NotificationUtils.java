/*
 * Holds the path of one carousel image. It implements Serializable because NotificationData writes
 * its item list with Parcel.writeSerializable.
 */
package com.pritanor.android.notification.model;

import java.io.Serializable;

/** One carousel item of a notification: the path of its downloaded image. */
public final class NotificationUtils implements Serializable {

    private final String path;

    public NotificationUtils(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
