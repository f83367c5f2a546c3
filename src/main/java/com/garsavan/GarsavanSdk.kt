/*
 * Gives apps one static entry point, callable from Java, which passes the config, context and
 * callback unchanged to the internal ads layer that does the work.
 */
package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAds

/**
 * Public entry point of the SDK; hands on to the internal [GarsavanAds].
 */
object GarsavanSdk {

    /**
     * Throws IllegalArgumentException when the api key, app id or user id is empty; otherwise the
     * callback reports the outcome.
     */
    @JvmStatic
    fun initialize(config: GarsavanInitConfig, context: Context, callback: GarsavanInitCallback) {
        GarsavanAds.initialize(config, context, callback)
    }
}
