package com.pritanor.android.notification

import com.pritanor.android.notification.model.NotificationData

/** A stored notification: its payload and what the payload describes. */
class NotificationEntry(val payload: String, val data: NotificationData)
