/*
 * Holds the SDK's process-wide parts in one object: lateinit parts that initialization must set
 * before anything reads them, a clock that can be swapped, and one request-id generator. The
 * AppLovin SDK is looked up from context on every read, so context has to be set first.
 */
package com.garsavan.ads.service_locator

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.InitConfig
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.AdRules
import com.garsavan.ads.service.RequestIdGenerator
import com.garsavan.ads.service.TimeProvider

/**
 * The SDK's shared parts. Context, repositories and rules are set by initialization.
 */
internal object SdkServiceLocator {

    /**
     * The lowest test-mode level of the init response at which test device ids are passed to
     * AppLovin.
     */
    const val MIN_UNITY_TEST_MODE_LEVEL = 2

    lateinit var context: Context
    lateinit var eventsRepository: EventsRepository
    lateinit var configRepository: ConfigRepository
    lateinit var adRules: AdRules

    /**
     * Replaceable, so tests can install their own clock; it defaults to the system wall clock.
     */
    var timeProvider: TimeProvider = object : TimeProvider {
        override fun currentTimeMillis(): Long = System.currentTimeMillis()
    }

    val requestIdGenerator = RequestIdGenerator()

    val applovinSdk: AppLovinSdk
        get() = AppLovinSdk.getInstance(context)

    /**
     * The SDK that [com.garsavan.ads.GarsavanAds.applovinInitialize] initializes.
     */
    val applovinInitializer: AppLovinSdk
        get() = applovinSdk

    fun hasEventsRepository(): Boolean = ::eventsRepository.isInitialized

    /**
     * With MIN_UNITY_TEST_MODE_LEVEL as the minimum, a level of 1 gives false and 2 gives true.
     */
    fun enableTestMode(initConfig: InitConfig, minTestModeLevel: Int): Boolean =
        initConfig.testModeLevel >= minTestModeLevel
}
