/*
 * Queues and runs the delivery of tracked events. schedule hands an empty intent to
 * JobIntentService under JOB_ID. EventDeliveryService then reads every pending row through
 * EventTracker, posts them all in one request, and deletes exactly the ids it sent when the
 * endpoint accepts them. Nothing is retried within a run; rows that stay pending go out with the
 * next run.
 */
package com.pritanor.android.workmgr

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.JobIntentService
import com.pritanor.android.event.EventTracker
import com.pritanor.android.logger.AppLogger
import org.json.JSONArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Schedules the background job that delivers the tracked events to the event endpoint. */
class WorkScheduler private constructor() {

    companion object {
        /** Job id of the delivery job: every request goes to the same queue. */
        const val JOB_ID = 1002

        private val instance = WorkScheduler()

        @JvmStatic
        fun getInstance() = instance
    }

    fun schedule(context: Context) {
        // The intent carries nothing; the job reads its work from pendingEvent.
        JobIntentService.enqueueWork(context, EventDeliveryService::class.java, JOB_ID, Intent())
    }
}

/**
 * The delivery job: posts the pending events as one JSON array to the event endpoint (the manifest's
 * com.pritanor.android.EVENT_ENDPOINT) and deletes them once it answers 2xx; otherwise keeps them.
 */
class EventDeliveryService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val logTag = EventDeliveryService::class.java.simpleName
        val tracker = EventTracker.getInstance(this)
        val events = tracker.getPendingEvents()
        if (events.isEmpty()) {
            return
        }
        try {
            // A meta-data bundle without this key gives a null endpoint. URL then throws
            // MalformedURLException, which is an IOException, so the catch below logs it and the
            // rows stay.
            val endpoint = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                .metaData.getString("com.pritanor.android.EVENT_ENDPOINT")
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body is one JSON array of the event objects in row order, without their ids.
            connection.outputStream.use { it.write(JSONArray(events.values).toString().toByteArray()) }
            val status = connection.responseCode
            // Any 2xx counts as delivered: 204 deletes the rows, while 400 or 500 keeps them.
            if (status in 200..299) {
                // Deletes only the ids read before the post, so an event tracked while the request
                // ran waits for the next run.
                tracker.deleteEvents(events.keys)
            } else {
                AppLogger.error(logTag, "the event endpoint answered $status; ${events.size} events kept")
            }
        } catch (e: IOException) {
            AppLogger.error(logTag, "no answer from the event endpoint (${e.message}); ${events.size} events kept")
        }
    }
}
