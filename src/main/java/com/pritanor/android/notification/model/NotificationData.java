/*
 * Carries one notification's fields as its JSON payload gives them and moves them between
 * components as a Parcel. The JSON constructor reads each key once. The Parcel constructor and
 * writeToParcel handle the same thirteen fields in the same order, which Parcel needs because it
 * stores values without names. Only notifId and payload can change after construction.
 */
package com.pritanor.android.notification.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** A notification as its payload describes it; it reaches SMTAlarmService as a parcel. */
public final class NotificationData implements Parcelable {

    private final String campaignId;
    private final String title;
    private final String type;
    private final String imagePath;
    /**
     * The JSON constructor always makes this list; it is empty when the payload has no items
     * array.
     */
    private final ArrayList<NotificationUtils> items;
    private final String scheduledDate;
    private final String scheduleStatus;
    private final String ttl;
    private final String collapseKey;
    private final String publishedDate;
    private int notifId;
    private final int sourceType;
    /**
     * Left null by the JSON constructor; only setPayload or an incoming parcel fills it.
     */
    private String payload;

    /** Each field from the payload's key of the same name; items are objects with a "path". */
    public NotificationData(JSONObject json, int sourceType) {
        // optString with a null fallback gives null for a missing key, so an absent field reads as
        // null rather than as text.
        campaignId = json.optString("campaignId", null);
        title = json.optString("title", null);
        type = json.optString("type", null);
        imagePath = json.optString("imagePath", null);
        items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        // The null check in the loop condition turns a missing or non-array items key into an
        // empty list. Every element is expected to be an object, since optJSONObject returns null
        // for anything else.
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new NotificationUtils(array.optJSONObject(i).optString("path", null)));
        }
        scheduledDate = json.optString("scheduledDate", null);
        scheduleStatus = json.optString("scheduleStatus", null);
        ttl = json.optString("ttl", null);
        collapseKey = json.optString("collapseKey", null);
        publishedDate = json.optString("publishedDate", null);
        // optInt gives 0 when notifId is missing or not a number, and it also accepts a numeric
        // string: "notifId": "41" gives 41.
        notifId = json.optInt("notifId");
        this.sourceType = sourceType;
    }

    /**
     * readSerializable returns a plain Serializable, so the list type comes back only through this
     * unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private NotificationData(Parcel in) {
        // Reads in exactly writeToParcel's order. A field added or moved in one place and not the
        // other shifts every later read.
        campaignId = in.readString();
        title = in.readString();
        type = in.readString();
        imagePath = in.readString();
        items = (ArrayList<NotificationUtils>) in.readSerializable();
        scheduledDate = in.readString();
        scheduleStatus = in.readString();
        ttl = in.readString();
        collapseKey = in.readString();
        publishedDate = in.readString();
        notifId = in.readInt();
        sourceType = in.readInt();
        payload = in.readString();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild the object, for example from an Intent extra
     * after the intent has been parcelled.
     */
    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            return new NotificationData(in);
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(campaignId);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(imagePath);
        // The list goes through Java serialization, which is why NotificationUtils implements
        // Serializable.
        dest.writeSerializable(items);
        dest.writeString(scheduledDate);
        dest.writeString(scheduleStatus);
        dest.writeString(ttl);
        dest.writeString(collapseKey);
        dest.writeString(publishedDate);
        dest.writeInt(notifId);
        dest.writeInt(sourceType);
        dest.writeString(payload);
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getImagePath() {
        return imagePath;
    }

    public ArrayList<NotificationUtils> getItems() {
        return items;
    }

    public String getScheduledDate() {
        return scheduledDate;
    }

    public String getScheduleStatus() {
        return scheduleStatus;
    }

    public String getTtl() {
        return ttl;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public int getNotifId() {
        return notifId;
    }

    public void setNotifId(int notifId) {
        this.notifId = notifId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
