/*
 * Drives UnityBanners against the activity's content view. It covers a banner made through the
 * bridge, clicks tracked under the load's request id, gravity and margin for each position, reuse
 * of one view per ad unit, visibility, destroy, and a load with no fill. Each banner appears as a
 * GarsavanAdView child of the overlay that lastContentView returns.
 */
package com.garsavan

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxStandIn
import com.garsavan.ads.adapter.applovin.banner.GarsavanAdView
import com.garsavan.unity_bridge.UnityBridge
import com.garsavan.unity_bridge.internal.UnityBanners
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test

class BannerTest : SdkTestBase() {
    private lateinit var banners: UnityBanners
    /**
     * A getter, so each read finds whichever view was laid last at that moment.
     */
    private val overlay get() = lastContentView()

    @Before
    fun createBannerManager() {
        initialize()
        banners = UnityBanners(activity)
    }

    /**
     * Waits for the first callback, which is the load result, then takes the overlay's first
     * child. After each create the overlay holds one banner.
     */
    private fun create(adUnitId: String, position: Int): Pair<Recorder, GarsavanAdView> {
        val recorder = call("banner load") { banners.createBanner(adUnitId, position, it) }
        return recorder to overlay.getChildAt(0) as GarsavanAdView
    }

    @Test
    fun bridgeCreatesAndLoadsABanner() {
        val recorder = Recorder()
        UnityBridge.createBanner("banner-a", -1, recorder)
        waitUntil("banner revenue") { recorder.calls.size == 2 }
        assertEquals(listOf("loaded:banner-a", "revenue:banner-a"), recorder.calls)
        flushEvents(2)
        // The load's SEQUENTIAL_CALL event and the REVENUE event share one request id.
        assertEquals(1, (events("SEQUENTIAL_CALL") + events("REVENUE")).map { it["requestId"] }.distinct().size)
    }

    @Test
    fun tapIsAClickTrackedWithTheLoadsRequestId() {
        val (recorder, banner) = create("banner-a", 0)
        (banner.getChildAt(0)).performClick()
        waitUntil("click") { recorder.calls.size == 3 }
        assertEquals("clicked:banner-a", recorder.calls.last())
        flushEvents(3)
        assertEquals(events("SEQUENTIAL_CALL").single()["requestId"], events("CLICKED").single()["requestId"])
    }

    @Test
    fun positionsHeightAndReuse() {
        // Position -1 maps to bottom center and 0 to top center; any other value maps to top
        // center with that value as the top margin, as 120 does here.
        val expected = mapOf(-1 to (Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL to 0), 0 to (Gravity.TOP or Gravity.CENTER_HORIZONTAL to 0), 120 to (Gravity.TOP or Gravity.CENTER_HORIZONTAL to 120))
        for ((position, placement) in expected) {
            val (_, banner) = create("banner$position", position)
            val params = banner.layoutParams as FrameLayout.LayoutParams
            assertEquals(placement, params.gravity to params.topMargin)
            assertEquals(activity.resources.getDimensionPixelSize(R.dimen.banner_height), banner.getChildAt(0).layoutParams.height)
            assertEquals(1, overlay.childCount)
        }
        // Creating banner120 again at position 0 reuses its view but moves it to the top with no
        // margin.
        val top = create("banner120", 0).second.layoutParams as FrameLayout.LayoutParams
        assertEquals("a reused banner moved to the top", Gravity.TOP or Gravity.CENTER_HORIZONTAL to 0, top.gravity to top.topMargin)
        // A, then B, then A again: A's own view is reused, on screen, and holds the new ad.
        val (_, first) = create("banner-a", -1)
        val firstAd = first.getChildAt(0)
        create("banner-b", 0)
        val (recorder, again) = create("banner-a", -1)
        assertSame(first, again)
        assertNotSame(firstAd, again.getChildAt(0))
        again.getChildAt(0).performClick()
        waitUntil("click on the reused view") { "clicked:banner-a" in recorder.calls }
    }

    @Test
    fun showHideAndDestroy() {
        val (_, banner) = create("banner-a", -1)
        banners.hide("banner-a")
        assertEquals(View.GONE, banner.visibility)
        banners.show("banner-a")
        assertEquals(View.VISIBLE, banner.visibility)
        banners.destroy("unknown")
        banners.destroy("banner-a")
        assertEquals(0, overlay.childCount)
        assertEquals(View.GONE, overlay.visibility)
        // Destroy also empties the banner itself, not only the overlay, and an unknown id does not
        // throw.
        assertEquals(0, banner.childCount)
    }

    @Test
    fun bannerWithoutFillFails() {
        MaxStandIn.setAdUnit("banner-empty", fill = false)
        val (recorder, _) = create("banner-empty", 0)
        assertEquals(listOf("loadFailed:Banner ad load failed: No fill"), recorder.calls)
        flushEvents(1)
        // The JSON value is compared as text.
        assertEquals("false", events("SEQUENTIAL_CALL").single()["isSuccess"].toString())
    }
}
