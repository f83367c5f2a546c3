/*
 * Puts every Android log call behind one flag that setEnableLogs sets; while the flag is false,
 * every level drops its message.
 */
package com.garsavan.ads.util

import android.util.Log

/**
 * Logs through android.util.Log once logs are enabled; off by default.
 */
internal object GarsavanLogger {
    private const val TLOG_TAG = "GarsavanTrace"

    /**
     * Volatile, so a flag set on one thread is seen by log calls on other threads.
     */
    @Volatile
    private var enableLogs = false

    fun setEnableLogs(enabled: Boolean) {
        enableLogs = enabled
    }

    fun debug(tag: String, message: String) {
        if (enableLogs) Log.d(tag, message)
    }

    fun info(tag: String, message: String) {
        if (enableLogs) Log.i(tag, message)
    }

    fun warn(tag: String, message: String) {
        if (enableLogs) Log.w(tag, message)
    }

    fun error(tag: String, message: String) {
        if (enableLogs) Log.e(tag, message)
    }

    /**
     * A trace line under one shared tag.
     */
    fun tlog(message: String) = debug(TLOG_TAG, message)
}
