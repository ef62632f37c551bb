/*
 * Wraps the JSONObject parse of a payload and the NotificationData built from it, turning a
 * JSONException into an error logged under the class's simple name.
 */
package com.pritanor.android.notification;

import com.pritanor.android.logger.AppLogger;
import com.pritanor.android.notification.model.NotificationData;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayloadParser {

    private final String tag = PayloadParser.class.getSimpleName();

    /** The notification that a JSON payload describes, from the given source; null for a payload that is not JSON. */
    public NotificationData parse(String payload, int source) {
        try {
            return new NotificationData(new JSONObject(payload), source);
        } catch (JSONException e) {
            // String.valueOf keeps the logged message non-null even when the exception carries
            // none.
            AppLogger.instance.error(tag, String.valueOf(e.getMessage()));
            return null;
        }
    }
}
