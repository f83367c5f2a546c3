/*
 * Creates main-thread handlers and reads Android system properties by reflection, where any
 * reflection failure gives null.
 */
package com.garsavan.ads.util

import android.os.Handler
import android.os.Looper

internal object AndroidHandler {

    /**
     * A handler on the main thread, where callbacks reach the game.
     */
    fun createHandler(): Handler = Handler(Looper.getMainLooper())

    /**
     * Reads an Android system property through the hidden android.os.SystemProperties; null when
     * it can't be read, empty when it is not set.
     */
    fun getAndroidSystemProperty(key: String): String? = runCatching {
        // Invoked with a null receiver because get is static.
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as String?
    }.getOrNull()
}
