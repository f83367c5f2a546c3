package com.garsavan

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import com.applovin.mediation.MaxStandIn
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsBannerCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.initialization.ProdOrDevEnvironment
import com.garsavan.ads.service.TimeProvider
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.TestUserUtil
import com.garsavan.standin.BackendStandIn
import com.garsavan.unity_bridge.UnityBridge
import com.unity3d.player.UnityPlayer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemProperties

/**
 * Each test gets a new activity as the game's, a back-end stand-in on 127.0.0.1 that the base-url
 * setting points at, a clock of its own, and an SDK that is not initialized.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    lateinit var backend: BackendStandIn
    lateinit var controller: ActivityController<Activity>
    val activity: Activity get() = controller.get()
    /**
     * Installed in the SDK by setUpSdk; tests move now forward to pass rule windows and send
     * triggers without waiting.
     */
    internal val clock = Clock()

    internal class Clock : TimeProvider {
        var now = 1_000_000_000L
        override fun currentTimeMillis() = now
    }

    @Before
    fun setUpSdk() {
        MaxStandIn.reset()
        GarsavanAds.deinitialize()
        SdkServiceLocator.timeProvider = clock
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        UnityPlayer.currentActivity = activity
        startBackend(appData())
    }

    @After
    fun stopBackend() = backend.stop()

    fun startBackend(data: String) {
        // A test may start its own back end after setUpSdk has started one, so the old one is
        // stopped first.
        if (::backend.isInitialized) backend.stop()
        backend = BackendStandIn.start(data)
        ShadowSystemProperties.override(ProdOrDevEnvironment.BASE_URL_PROP, backend.url)
        // An empty value reads as not set, which clears any test user set by an earlier test.
        ShadowSystemProperties.override(TestUserUtil.TEST_USER_ID_PROP, "")
    }

    /** Runs the main looper until the condition holds, or fails after five seconds. */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        // The deadline uses the wall clock, not the test clock, which moves only when a test moves
        // it.
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            // Posted callbacks run only when the main looper is idled here.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // A short sleep gives background threads, such as back-end requests, time between
            // checks.
            Thread.sleep(5)
        }
        fail("timed out waiting for $what")
    }

    /** Makes a bridge call with a new recorder, and waits for its first callback. */
    fun call(what: String, bridgeCall: (Recorder) -> Unit): Recorder = Recorder().also { recorder ->
        bridgeCall(recorder)
        waitUntil(what) { recorder.calls.isNotEmpty() }
    }

    fun initialize(userId: String = "player", apiKey: String = "key", appId: String = "app"): Recorder {
        return call("initialization") { UnityBridge.initialize(apiKey, appId, userId, it) }
    }

    /** The view laid last over the activity: an ad placeholder or the banner overlay. */
    fun lastContentView(): ViewGroup = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) as ViewGroup }

    /**
     * The ad view must hold exactly one Button, the Close button, or single throws.
     */
    fun closeAd() = lastContentView().let { ad -> (0 until ad.childCount).map(ad::getChildAt) }.filterIsInstance<Button>().single().performClick()

    /**
     * Sends the tracked events as the app goes to the background, and waits for the back end.
     * Tracking is fire and forget, so an event may be queued after a pause has taken the queue:
     * it waits for the next pause, which comes every 200 ms until the count arrives.
     */
    fun flushEvents(count: Int) {
        // Zero means no pause has happened yet, so the first check pauses without resuming first.
        var nextPause = 0L
        waitUntil("$count events") {
            if (System.currentTimeMillis() >= nextPause) {
                // The activity must be resumed before it can be paused again.
                if (nextPause > 0) controller.resume()
                controller.pause()
                nextPause = System.currentTimeMillis() + 200
            }
            backend.events.size >= count
        }
    }

    /**
     * Event values are JSON elements whose toString keeps a string's quotes, so the action is
     * compared in quotes.
     */
    fun events(action: String) = backend.events.filter { it["action"].toString() == "\"$action\"" }

    /** Records every callback as "name:detail", in order. */
    class Recorder : GarsavanInitCallback, GarsavanAdsBannerCallback, GarsavanAdsShowCallback {
        /**
         * Thread-safe lists, because callbacks may arrive off the main thread while tests read
         * them.
         */
        val calls: MutableList<String> = CopyOnWriteArrayList()
        val ads: MutableList<GarsavanAd> = CopyOnWriteArrayList()
        private fun record(name: String, detail: Any?, ad: GarsavanAd? = null) {
            calls += "$name:$detail"
            ad?.let { ads += it }
        }
        override fun onInitialized(success: Boolean) = record("initialized", success)
        override fun onInitializationFailed(error: String) = record("initFailed", error)
        override fun onAdLoadSuccess(ad: GarsavanAd) = record("loaded", ad.adUnitId, ad)
        override fun onAdLoadFailed(error: String) = record("loadFailed", error)
        override fun onAdClicked(ad: GarsavanAd) = record("clicked", ad.adUnitId, ad)
        override fun onAdRevenuePaid(ad: GarsavanAd) = record("revenue", ad.adUnitId, ad)
        override fun onAdDisplayed(ad: GarsavanAd) = record("displayed", ad.adUnitId, ad)
        /**
         * A show failure records only the error, not the ad's unit id.
         */
        override fun onAdShowFailed(ad: GarsavanAd, error: String) = record("showFailed", error)
        override fun onAdHidden(ad: GarsavanAd) = record("hidden", ad.adUnitId, ad)
        override fun onAdClosed(ad: GarsavanAd) = record("closed", ad.adUnitId, ad)
        override fun onAdRewarded(ad: GarsavanAd) = record("rewarded", ad.adUnitId, ad)
    }

    companion object {
        /**
         * A format that is enabled with no limits and no delay.
         */
        const val NO_RULES = """{"enabled":true}"""

        /** One app, "app" with key "key": two interstitial units, one rewarded, a holdout user. */
        fun appData(
            fallback: Boolean = false,
            interstitial: String = NO_RULES,
            rewarded: String = NO_RULES,
            testModeLevel: Int = 2,
            interUnits: String = """{"adUnitId":"inter-a","timeoutSecs":5},{"adUnitId":"inter-b","timeoutSecs":5}"""
        ) = """{"apps":[{"appId":"app","apiKey":"key","applovinKey":"sdk-key","testIds":["device"],
            "testModeLevel":$testModeLevel,"holdoutUserIds":["holdout"],
            "adUnits":{"INTER":[$interUnits],"REWARD":[{"adUnitId":"reward-a","timeoutSecs":5}]},
            "adsConfiguration":{"featureFlags":{"rewardedInterstitialFallbackEnabled":$fallback},
            "adFormats":{"interstitial":$interstitial,"rewarded":$rewarded}}}]}"""
    }
}
