/*
 * Covers interstitial and rewarded ads through UnityBridge, with MaxStandIn setting each unit's
 * fill, revenue and network. It tests first-fill delivery, load failures and dropped concurrent
 * loads. It also tests that a show serves the highest-revenue ready unit with its ordered
 * callbacks, plus rewards and the interstitial fallback for the rewarded placement.
 */
package com.garsavan

import com.applovin.mediation.MaxStandIn
import com.garsavan.ads.GarsavanAds
import com.garsavan.unity_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FullscreenAdsTest : SdkTestBase() {

    private fun loadInterstitial() = call("interstitial load", UnityBridge::loadInterstitial)

    /** Shows an ad, taps its placeholder, then its Close button, and returns the show's callbacks. */
    private fun showTapAndClose(show: (Recorder) -> Unit): List<String> {
        val recorder = call("display", show)
        // The last content view is the ad placeholder; clicking it gives the clicked callback
        // before Close is pressed.
        lastContentView().performClick()
        closeAd()
        waitUntil("close") { recorder.calls.any { it.startsWith("closed") } }
        return recorder.calls
    }

    @Test
    fun loadDeliversTheFirstFillAndTracksEachUnit() {
        initialize()
        MaxStandIn.setAdUnit("inter-a", fill = false)
        MaxStandIn.setAdUnit("inter-b", revenue = 0.4, networkName = "NetB")
        val recorder = loadInterstitial()
        // inter-a has no fill, so the load delivers inter-b, yet both units' outcomes are tracked
        // as SEQUENTIAL_CALL events.
        assertEquals(listOf("loaded:inter-b"), recorder.calls)
        with(recorder.ads.single()) {
            assertEquals(0.4, revenue, 0.0)
            assertEquals("NetB", networkName)
            assertEquals("INTER", adFormat)
        }
        assertTrue(UnityBridge.isInterstitialReady())
        flushEvents(2)
        assertEquals(
            setOf("inter-a:false", "inter-b:true"),
            events("SEQUENTIAL_CALL").map { "${it["adUnitId"]}:${it["isSuccess"]}".replace("\"", "") }.toSet()
        )
    }

    @Test
    fun loadFailures() {
        val early = Recorder()
        UnityBridge.loadInterstitial(early)
        // Before initialization the load fails at once, so no wait is needed.
        assertEquals(listOf("loadFailed:SDK not initialized"), early.calls)

        initialize()
        MaxStandIn.setAdUnit("inter-a", fill = false)
        MaxStandIn.setAdUnit("inter-b", fill = false)
        assertEquals(listOf("loadFailed:No ad available"), loadInterstitial().calls)
        assertFalse(UnityBridge.isInterstitialReady())

        GarsavanAds.deinitialize()
        // An empty interUnits gives INTER an empty list of ad units.
        startBackend(appData(interUnits = ""))
        initialize()
        assertEquals(listOf("loadFailed:Garsavan backend did *not* return AdUnitIds"), loadInterstitial().calls)
        flushEvents(1)
        assertTrue(events("SEQUENTIAL_CALL").single()["errorMessage"].toString().contains("Fetching ad units for INTER failed"))
    }

    @Test
    fun loadAskedWhileOneRunsIsDropped() {
        initialize()
        val first = Recorder()
        val second = Recorder()
        UnityBridge.loadInterstitial(first)
        UnityBridge.loadInterstitial(second)
        waitUntil("first load") { first.calls.isNotEmpty() }
        // While the first load runs, the second gets no callback at all, not even a failure.
        assertEquals(emptyList<String>(), second.calls)
    }

    @Test
    fun showPicksTheHighestRevenueAndReportsEachStep() {
        initialize()
        MaxStandIn.setAdUnit("inter-a", revenue = 0.2)
        MaxStandIn.setAdUnit("inter-b", revenue = 0.9)
        // Both units post their loads together, so both are ready once the first one is delivered.
        assertEquals(listOf("loaded:inter-a"), loadInterstitial().calls)
        // Though inter-a was delivered, the show serves inter-b, which has the higher revenue, and
        // every show event carries inter-b's id.
        assertEquals(
            listOf("displayed:inter-b", "revenue:inter-b", "clicked:inter-b", "hidden:inter-b", "closed:inter-b"),
            showTapAndClose(UnityBridge::showInterstitial)
        )
        flushEvents(5)
        val showEvents = events("CLICKED") + events("HIDDEN") + events("REVENUE")
        assertEquals(List(3) { "inter-b" }, showEvents.map { it["adUnitId"].toString().trim('"') })
    }

    @Test
    fun rewardedLoadsShowsAndRewards() {
        initialize()
        assertEquals(listOf("loaded:reward-a"), call("rewarded load", UnityBridge::loadRewarded).calls)
        assertTrue(UnityBridge.isRewardedReady())
        assertEquals(
            listOf("displayed:reward-a", "revenue:reward-a", "clicked:reward-a", "rewarded:reward-a", "hidden:reward-a", "closed:reward-a"),
            showTapAndClose(UnityBridge::showRewarded)
        )
        // The show used up the rewarded ad, so a second show finds none loaded.
        assertEquals(listOf("showFailed:Show error: No loaded REWARD ad."), call("show failure", UnityBridge::showRewarded).calls)
    }

    @Test
    fun fallbackLetsAnInterstitialServeTheRewardedPlacement() {
        startBackend(appData(fallback = true))
        initialize()
        MaxStandIn.setAdUnit("reward-a", fill = false)
        MaxStandIn.setAdUnit("inter-a", revenue = 0.9)
        MaxStandIn.setAdUnit("inter-b", fill = false)
        // With the fallback flag on and reward-a empty, the rewarded load takes an interstitial;
        // it takes inter-a because inter-b has no fill.
        assertEquals(listOf("loaded:inter-a"), call("fallback load", UnityBridge::loadRewarded).calls)
        MaxStandIn.setAdUnit("reward-a", revenue = 0.3)
        UnityBridge.loadRewarded(Recorder())
        waitUntil("rewarded ad ready") { UnityBridge.isRewardedReady() }
        // Although reward-a now fills at 0.3, the show serves inter-a at 0.9 and still gives the
        // rewarded callback.
        assertEquals(
            listOf("displayed:inter-a", "revenue:inter-a", "clicked:inter-a", "rewarded:inter-a", "hidden:inter-a", "closed:inter-a"),
            showTapAndClose(UnityBridge::showRewarded)
        )
    }
}
