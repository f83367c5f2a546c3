/*
 * Tests the interstitial rules in the init response through UnityBridge readiness. It covers
 * windowed show limits, disabled or missing rules and a first-show delay, and it moves the test
 * clock forward instead of waiting.
 */
package com.garsavan

import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.unity_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdCappingTest : SdkTestBase() {

    /**
     * Deinitializes first, so a fresh initialization fetches the new back-end data; it then loads,
     * so readiness depends only on the rules.
     */
    private fun initializeAndLoad(interstitial: String) {
        GarsavanAds.deinitialize()
        startBackend(appData(interstitial = interstitial))
        initialize()
        call("load", UnityBridge::loadInterstitial)
    }

    @Test
    fun aLimitRefusesShowsWithinItsWindow() {
        initializeAndLoad("""{"enabled":true,"limits":[{"amount":1,"unit":"MINUTE","limit":1}]}""")
        assertTrue(UnityBridge.isInterstitialReady())
        val show = Recorder()
        UnityBridge.showInterstitial(show)
        waitUntil("revenue") { show.calls.any { it.startsWith("revenue") } }
        closeAd()

        assertFalse(UnityBridge.isInterstitialReady())
        assertEquals(listOf("showFailed:AdCapping is enabled"), call("refusal", UnityBridge::showInterstitial).calls)

        // The window is one minute, so 61 seconds later the single counted show no longer blocks.
        clock.now += 61_000
        assertTrue(UnityBridge.isInterstitialReady())
    }

    @Test
    fun formatRulesAndFirstShowDelay() {
        initializeAndLoad("""{"enabled":false}""")
        assertFalse("disabled format", UnityBridge.isInterstitialReady())
        initializeAndLoad("null")
        assertFalse("format without rules", UnityBridge.isInterstitialReady())
        initializeAndLoad("""{"enabled":true,"firstShowDelay":30}""")
        assertFalse("before the first-show delay", UnityBridge.isInterstitialReady())
        clock.now += 30_000
        assertTrue("after the first-show delay", UnityBridge.isInterstitialReady())
    }

    @Test
    fun limitsCountEachShowInTheirWindow() {
        initializeAndLoad("""{"enabled":true,"limits":[{"amount":2,"unit":"SECOND","limit":2},{"amount":1,"unit":"HOUR","limit":3}]}""")
        // Two shows in a 2-second window reach its limit of 2, and 2,001 ms later they fall out of
        // it. A third show plus 10 more seconds then leaves three shows within the hour, which
        // reaches that limit.
        repeat(2) { SdkServiceLocator.adRules.logAdShown(INTER) }
        assertFalse("two shows within two seconds", UnityBridge.isInterstitialReady())
        clock.now += 2_001
        assertTrue("the seconds window has passed", UnityBridge.isInterstitialReady())
        SdkServiceLocator.adRules.logAdShown(INTER)
        clock.now += 10_000
        assertFalse("three shows within the hour", UnityBridge.isInterstitialReady())
    }
}
