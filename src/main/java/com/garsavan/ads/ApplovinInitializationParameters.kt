/*
 * Holds what AppLovin MAX is started with: SDK key and test-device advertising ids.
 */
package com.garsavan.ads

internal data class ApplovinInitializationParameters(
    val sdkKey: String,
    val testDeviceAdvertisingIds: List<String>
)
