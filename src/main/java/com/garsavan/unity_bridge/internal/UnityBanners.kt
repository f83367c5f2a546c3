/*
 * Keeps banner ad views, one per ad unit id, inside a single full-screen FrameLayout overlay laid
 * over the activity's content. createBanner reuses or creates the view, places it from a position
 * code, starts the load through GarsavanAds, then makes it the overlay's only child. show and hide
 * toggle a stored banner's visibility, and destroy drops it from the map and the overlay. All view
 * changes are posted with runOnUiThread.
 */
package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsBannerCallback
import com.garsavan.ads.adapter.applovin.banner.GarsavanAdView
import com.garsavan.ads.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap

internal class UnityBanners(private val activity: Activity) {
    companion object {
        private const val TAG = "UnityBanners"

        /**
         * Position codes: -1 pins the banner to the bottom, 0 pins it to the top, and any larger
         * value is a top margin in pixels.
         */
        private const val POSITION_BOTTOM = -1
        private const val POSITION_TOP = 0
    }

    private val bannerMap = ConcurrentHashMap<String, GarsavanAdView>()

    /**
     * Starts GONE, so the overlay takes no space until createBanner makes it visible.
     */
    private val rootView: FrameLayout by lazy {
        FrameLayout(activity).apply {
            visibility = View.GONE
            isClickable = false
        }
    }

    init {
        activity.runOnUiThread {
            // Added once at construction, so the banner gravity and margin are relative to the
            // whole content area.
            activity.addContentView(
                rootView,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
    }

    fun createBanner(adUnitId: String, topMargin: Int, callback: GarsavanAdsBannerCallback) {
        // A repeated call with the same id reuses the stored view, so each ad unit has at most one
        // view.
        val bannerView = bannerMap.getOrPut(adUnitId) { GarsavanAds.createBannerAdView() }

        GarsavanLogger.info(TAG, "createBanner called with yPosition: $topMargin")

        // Position
        val params = bannerView.layoutParams as FrameLayout.LayoutParams

        when (topMargin) {
            POSITION_BOTTOM -> params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            POSITION_TOP -> {
                params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                params.topMargin = 0
            }
            else -> {
                // Negative values other than -1 change nothing: for -5 the view keeps the gravity
                // and margin from its previous call.
                if (topMargin > 0) {
                    params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    params.topMargin = topMargin
                }
            }
        }

        bannerView.layoutParams = params

        // Load & Show
        GarsavanAds.loadBannerAd(
            adUnitId,
            callback
        )

        activity.runOnUiThread {
            rootView.apply {

                // Replace the current view with this banner
                removeAllViews()
                addView(bannerView)
                visibility = View.VISIBLE
            }
        }
    }

    fun show(adUnitId: String) {
        activity.runOnUiThread {
            val bannerView = bannerMap[adUnitId]
            if (bannerView != null) {
                // Only the banner itself becomes visible, so if destroy has set the overlay to
                // GONE, the banner still cannot be seen.
                bannerView.visibility = View.VISIBLE
            } else {
                GarsavanLogger.warn(TAG,"Show called but Banner not found for adUnitId: $adUnitId")
            }
        }
    }

    fun hide(adUnitId: String) {
        activity.runOnUiThread {
            val bannerView = bannerMap[adUnitId]
            if (bannerView != null) {
                bannerView.visibility = View.GONE
            } else {
                GarsavanLogger.warn(TAG,"Hide called but Banner not found for adUnitId: $adUnitId")
            }
        }
    }

    fun destroy(adUnitId: String) {
        activity.runOnUiThread {
            val adView = bannerMap.remove(adUnitId)
            if (adView != null) {
                // The view is detached before destroy is called, so the overlay never holds a
                // destroyed view.
                rootView.removeView(adView)

                // Hide the root view once it has no children left
                if (rootView.isEmpty()) {
                    rootView.visibility = View.GONE
                }

                adView.destroy()
            }
        }
    }
}

private fun ViewGroup.isEmpty(): Boolean = this.childCount == 0
