/*
 * Stand-in for AppLovin MAX's ad classes (an ad service SDK, not rebuilt). A shown fullscreen ad
 * lays a plain placeholder over the activity: one solid colour, the word "Ad" and a "Close"
 * button. It is displayed and paid on show, a tap on it is a click, and Close hides it (a rewarded
 * ad grants its reward first). A banner shows a solid placeholder with the word "Ad" once loaded.
 */
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.MaxStandIn
import com.applovin.mediation.StandInAd
import java.util.concurrent.ConcurrentHashMap

abstract class MaxFullscreenAd internal constructor(
    val adUnitId: String,
    private val format: MaxAdFormat,
    private val colour: Int
) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private val extraParameters = mutableMapOf<String, String>()

    @Volatile private var loadedAd: MaxAd? = null

    val isReady: Boolean
        get() = loadedAd != null

    protected fun setAdListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    fun setExtraParameter(key: String, value: String) {
        extraParameters[key] = value
    }

    fun loadAd() = MaxStandIn.load(
        adUnitId,
        format,
        onLoaded = { ad -> loadedAd = ad; listener?.onAdLoaded(ad) },
        onFailed = { error -> loadedAd = null; listener?.onAdLoadFailed(adUnitId, error) }
    )

    fun showAd(activity: Activity) {
        Handler(Looper.getMainLooper()).post { show(activity) }
    }

    protected open fun beforeHidden(ad: MaxAd) {}

    private fun show(activity: Activity) {
        val ad = loadedAd ?: run {
            listener?.onAdDisplayFailed(StandInAd(adUnitId, format, 0.0, null, 0), MaxError(-24, "Ad not ready"))
            return
        }
        loadedAd = null
        val placeholder = FrameLayout(activity).apply {
            setBackgroundColor(colour)
            addView(TextView(activity).apply {
                text = "Ad"
                textSize = 48f
                setTextColor(Color.WHITE)
            }, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
            setOnClickListener { listener?.onAdClicked(ad) }
        }
        placeholder.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener {
                beforeHidden(ad)
                (placeholder.parent as? ViewGroup)?.removeView(placeholder)
                listener?.onAdHidden(ad)
            }
        }, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END))
        activity.addContentView(placeholder, ViewGroup.LayoutParams(MATCH, MATCH))
        listener?.onAdDisplayed(ad)
        revenueListener?.onAdRevenuePaid(ad)
    }
}

private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT

class MaxInterstitialAd(adUnitId: String, context: Context? = null) :
    MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL, Color.rgb(21, 101, 192)) {

    fun setListener(listener: MaxAdListener) = setAdListener(listener)
}

class MaxRewardedAd private constructor(adUnitId: String) :
    MaxFullscreenAd(adUnitId, MaxAdFormat.REWARDED, Color.rgb(46, 125, 50)) {

    private var rewardedListener: MaxRewardedAdListener? = null

    fun setListener(listener: MaxRewardedAdListener) {
        rewardedListener = listener
        setAdListener(listener)
    }

    /**
     * The reward here is always label "reward" and amount 1, granted on every Close tap however
     * soon it comes, while the SDK takes the reward from the ad unit and grants it only once the
     * user has earned it.
     */
    override fun beforeHidden(ad: MaxAd) {
        rewardedListener?.onUserRewarded(ad, MaxReward("reward", 1))
    }

    companion object {
        internal val instances = ConcurrentHashMap<String, MaxRewardedAd>()

        @JvmStatic
        fun getInstance(adUnitId: String, context: Context? = null): MaxRewardedAd =
            instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }
    }
}

class MaxAdView(private val adUnitId: String, context: Context) : FrameLayout(context) {

    private var listener: MaxAdViewAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var loadedAd: MaxAd? = null

    init {
        setOnClickListener { loadedAd?.let { listener?.onAdClicked(it) } }
    }

    fun setListener(listener: MaxAdViewAdListener) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    fun loadAd() = MaxStandIn.load(
        adUnitId,
        MaxAdFormat.BANNER,
        onLoaded = { ad ->
            loadedAd = ad
            if (childCount == 0) showPlaceholder()
            listener?.onAdLoaded(ad)
            revenueListener?.onAdRevenuePaid(ad)
        },
        onFailed = { error -> listener?.onAdLoadFailed(adUnitId, error) }
    )

    fun destroy() {
        loadedAd = null
        listener = null
        revenueListener = null
        removeAllViews()
    }

    private fun showPlaceholder() {
        setBackgroundColor(Color.rgb(230, 81, 0))
        addView(TextView(context).apply {
            text = "Ad"
            setTextColor(Color.WHITE)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
