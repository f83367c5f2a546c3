/*
 * Stand-in for the AppLovin MAX SDK object (an ad service SDK, not rebuilt): it keeps the
 * initialization configuration and the settings, and reports initialization on the main looper.
 */
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

class AppLovinSdk private constructor() {

    val settings = AppLovinSdkSettings()

    var configuration: AppLovinSdkInitializationConfiguration? = null
        private set

    val sdkKey: String
        get() = configuration?.sdkKey.orEmpty()

    fun initialize(configuration: AppLovinSdkInitializationConfiguration, listener: SdkInitializationListener) {
        this.configuration = configuration
        Handler(Looper.getMainLooper()).post { listener.onSdkInitialized() }
    }

    /**
     * Takes no argument here, while the SDK's listener is handed an AppLovinSdkConfiguration in
     * onSdkInitialized.
     */
    fun interface SdkInitializationListener {
        fun onSdkInitialized()
    }

    companion object {
        const val VERSION = "13.3.1"
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk = instance
    }
}

class AppLovinSdkSettings {
    private val extraParameters = mutableMapOf<String, String?>()

    fun setExtraParameter(key: String, value: String?) {
        extraParameters[key] = value
    }
}

class AppLovinSdkInitializationConfiguration private constructor(
    val sdkKey: String,
    val testDeviceAdvertisingIds: List<String>
) {
    class Builder internal constructor(private val sdkKey: String) {
        private var testDeviceAdvertisingIds: List<String> = emptyList()

        fun setTestDeviceAdvertisingIds(ids: List<String>) = apply { testDeviceAdvertisingIds = ids }

        fun build() = AppLovinSdkInitializationConfiguration(sdkKey, testDeviceAdvertisingIds)
    }

    companion object {
        @JvmStatic
        fun builder(sdkKey: String, context: Context) = Builder(sdkKey)
    }
}
