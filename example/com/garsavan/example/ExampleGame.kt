/*
 * The start: plays the part of the Unity game that calls UnityBridge, and no more. Unity can't run
 * here, so Robolectric hosts an Activity as the game's, the back-end stand-in from stubs/ serves
 * stubs/backend-data.json on 127.0.0.1, and the AppLovin stand-in fills the ads. Every callback is
 * printed with its values, and at the end the events that the back end received.
 * Run with `mvn -Pexample test`.
 */
package com.garsavan.example

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import com.applovin.mediation.MaxStandIn
import com.garsavan.GarsavanInitCallback
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdsBannerCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.standin.BackendStandIn
import com.garsavan.unity_bridge.UnityBridge
import com.unity3d.player.UnityPlayer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties

/**
 * Runs as a single JUnit test, play, whose steps depend on each other in order; the companion's
 * main runs the same test through JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleGame {

    /**
     * Each entry is the call name, an arrow and the event name, without values. It is a
     * thread-safe list, so await can scan it while callbacks append to it.
     */
    private val printed = CopyOnWriteArrayList<String>()

    /** Prints every callback, as the game's C# handlers would receive it. */
    private inner class Printer(private val call: String) : GarsavanInitCallback, GarsavanAdsBannerCallback, GarsavanAdsShowCallback {
        // Builds the printed line from whatever is present: ad fields only when an ad is given,
        // then the detail, joined by spaces. A callback with neither prints just its name.
        private fun print(event: String, ad: GarsavanAd? = null, detail: Any? = null) {
            val adText = ad?.let { "${it.adFormat} unit=${it.adUnitId} revenue=${it.revenue} network=${it.networkName}" }
            println("[game] $call -> $event ${listOfNotNull(adText, detail).joinToString(" ")}")
            printed += "$call -> $event"
        }
        override fun onInitialized(success: Boolean) = print("onInitialized", detail = success)
        override fun onInitializationFailed(error: String) = print("onInitializationFailed", detail = error)
        override fun onAdLoadSuccess(ad: GarsavanAd) = print("onAdLoadSuccess", ad)
        override fun onAdLoadFailed(error: String) = print("onAdLoadFailed", detail = error)
        override fun onAdDisplayed(ad: GarsavanAd) = print("onAdDisplayed", ad)
        override fun onAdShowFailed(ad: GarsavanAd, error: String) = print("onAdShowFailed", detail = error)
        override fun onAdClicked(ad: GarsavanAd) = print("onAdClicked", ad)
        override fun onAdHidden(ad: GarsavanAd) = print("onAdHidden", ad)
        override fun onAdClosed(ad: GarsavanAd) = print("onAdClosed", ad)
        override fun onAdRevenuePaid(ad: GarsavanAd) = print("onAdRevenuePaid", ad)
        override fun onAdRewarded(ad: GarsavanAd) = print("onAdRewarded", ad)
    }

    /** Lets the main thread run until the condition holds, for ten seconds at most. */
    private fun await(condition: () -> Boolean) {
        // If ten seconds pass first, await simply returns without failing, and the script goes on
        // to the next step.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Runs the main-thread tasks queued so far, which Robolectric's looper holds until
            // idled, then sleeps briefly so work on other threads can advance.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Matches by prefix, so any event of that call ends the wait: for loadInterstitial a success
     * or a failure alike. Adding the event name to the prefix narrows the match.
     */
    private fun await(callback: String) = await { printed.any { it.startsWith(callback) } }

    /**
     * Takes the ad or banner container to be the newest child of the content root; the cast throws
     * when that child is not a ViewGroup.
     */
    private fun lastContentView(activity: Activity): ViewGroup =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) as ViewGroup }

    /** The player taps the ad, then its Close button. */
    private fun tapAndClose(activity: Activity) {
        val ad = lastContentView(activity)
        println("[player] taps the ad, then Close")
        // A click on the container counts as a tap on the ad; single then requires exactly one
        // Button among its direct children and throws otherwise.
        ad.performClick()
        (0 until ad.childCount).map(ad::getChildAt).filterIsInstance<Button>().single().performClick()
    }

    @Test
    fun play() {
        ShadowLog.stream = System.out
        val backend = BackendStandIn.start(File("stubs/backend-data.json").readText())
        ShadowSystemProperties.override("debug.garsavan.base_url", backend.url)
        println("[example] back-end stand-in on ${backend.url}")
        MaxStandIn.setAdUnit("inter-low", revenue = 0.2, networkName = "NetworkA")
        MaxStandIn.setAdUnit("inter-high", revenue = 0.8, networkName = "NetworkB")
        MaxStandIn.setAdUnit("inter-empty", fill = false)
        MaxStandIn.setAdUnit("reward-main", revenue = 1.2, networkName = "NetworkC")
        MaxStandIn.setAdUnit("banner-empty", fill = false)

        // setup drives the Activity through create, start and resume; the controller is kept so
        // the player can pause it later.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        // Unity code finds the game's Activity in this static field, so it is set before any
        // bridge call.
        UnityPlayer.currentActivity = activity
        UnityBridge.setLogEnabled(true)

        UnityBridge.initialize("demo-api-key", "demo-app", "player-1", Printer("initialize"))
        await("initialize")

        UnityBridge.loadInterstitial(Printer("loadInterstitial"))
        await("loadInterstitial")
        println("[game] isInterstitialReady = ${UnityBridge.isInterstitialReady()}")
        UnityBridge.showInterstitial(Printer("showInterstitial"))
        await("showInterstitial -> onAdDisplayed")
        tapAndClose(activity)
        await("showInterstitial -> onAdClosed")
        println("[game] isInterstitialReady = ${UnityBridge.isInterstitialReady()} (one interstitial a minute)")
        // This show is awaited on any event, so the step passes whether the show is refused or
        // displayed.
        UnityBridge.showInterstitial(Printer("showInterstitial again"))
        await("showInterstitial again")

        UnityBridge.loadRewarded(Printer("loadRewarded"))
        await("loadRewarded")
        // Besides the load callback, waits until the bridge itself reports the rewarded ad ready,
        // giving up after ten seconds like every await.
        await { UnityBridge.isRewardedReady() }
        println("[game] isRewardedReady = ${UnityBridge.isRewardedReady()}")
        UnityBridge.showRewarded(Printer("showRewarded"))
        await("showRewarded -> onAdDisplayed")
        tapAndClose(activity)
        await("showRewarded -> onAdClosed")

        UnityBridge.createBanner("banner-empty", 0, Printer("createBanner banner-empty"))
        await("createBanner banner-empty")
        UnityBridge.createBanner("banner-main", -1, Printer("createBanner banner-main"))
        await("createBanner banner-main -> onAdRevenuePaid")
        println("[player] taps the banner")
        (lastContentView(activity).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        await("createBanner banner-main -> onAdClicked")
        UnityBridge.hideBanner("banner-main")
        UnityBridge.showBanner("banner-main")
        UnityBridge.destroyBanner("banner-main")
        UnityBridge.destroyBanner("banner-empty")
        shadowOf(Looper.getMainLooper()).idle()
        println("[game] banners hidden, shown and destroyed; banners left on screen: ${lastContentView(activity).childCount}")

        // Builds an ad from the game's own values, with the format passed as the string INTER;
        // nothing is loaded or shown.
        val created = UnityBridge.createGarsavanAd("unity-unit", 0.1, "UnityNetwork", "menu", "INTER", "creative-1", 120)
        println("[game] createGarsavanAd -> ${created.adFormat} unit=${created.adUnitId} revenue=${created.revenue} placement=${created.placementTag}")

        println("[player] leaves the game")
        controller.pause()
        // Waits only until the first event reaches the back end, then prints whatever has arrived
        // by then.
        await { backend.events.isNotEmpty() }
        println("[example] the back end received ${backend.events.size} events:")
        backend.events.forEach { println("  $it") }
        backend.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Prints each failure's trace and ends the JVM with 0 or 1, which also stops any
            // threads still running.
            val result = JUnitCore().run(ExampleGame::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
