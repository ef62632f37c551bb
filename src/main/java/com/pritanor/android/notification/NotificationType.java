/*
 * Each constant pairs with the lowercase string found in a payload's type field. The constant's
 * name and its value differ, so a payload has to be compared with value.
 */
package com.pritanor.android.notification;

/** The payload types whose media files a replaced scheduled notification leaves behind. */
public enum NotificationType {
    CAROUSEL_PORTRAIT("carousel_portrait"),
    CAROUSEL_LANDSCAPE("carousel_landscape"),
    AUDIO("audio"),
    GIF("gif"),
    BIG_IMAGE("big_image");

    /** The payload's "type" for this type. */
    public final String value;

    NotificationType(String value) {
        this.value = value;
    }
}
