/*
 * Thin layer over android.util.Log: one method per log level, each passing tag and message through
 * unchanged.
 */
package com.pritanor.android.logger

import android.util.Log

/** The library's logger: writes to android.util.Log. Java reaches it as AppLogger.instance. */
object AppLogger {

    @JvmField
    val instance = this

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun verbose(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
