package com.garsavan.ads.initialization

import com.garsavan.ads.util.AndroidHandler
import com.garsavan.ads.util.GarsavanLogger

internal enum class ProdOrDevEnvironment(
    private val url: String
) {
    PROD("https://api-gateway.prod-eu.example"),
    DEV("https://api-gateway.dev.example"),
    ;

    /**
     * Only appId selects the URL; the receiving constant does not affect the result.
     * The system property [BASE_URL_PROP], when set and not blank, replaces either URL.
     */
    fun provide(appId: String): String {
        val baseUrlOverride = AndroidHandler.getAndroidSystemProperty(BASE_URL_PROP)
        if (!baseUrlOverride.isNullOrBlank()) return baseUrlOverride
        // Exact, case-sensitive match; every other id gets PROD.
        return if (appId == "YOUR_DEV_APP_ID") {
            GarsavanLogger.warn(
                TAG,
                "Detected account $appId, using dev environment"
            )
            DEV.url
        }else PROD.url
    }

    companion object {
        private const val TAG = "ProdOrDevEnvironment"
        internal const val BASE_URL_PROP = "debug.garsavan.base_url"
    }
}
