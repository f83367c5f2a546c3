/*
 * Shows a green, full-width view 50dp tall with a single text line. loadAd writes a random digit
 * into the text, and destroy replaces the text with "DESTROYED". The view is not removed or
 * released.
 */
package com.garsavan.unity_bridge

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.random.Random

/**
 * Multiplies dp by the system display density and truncates the result, so 50 at a density of 2.75
 * gives 137 pixels.
 */
private fun Int.toPx(): Int {
    return (this * Resources.getSystem().displayMetrics.density).toInt()
}

internal class MockGarsavanAdView(
    context: Context
) : FrameLayout(context) {

    companion object {
        private const val TAG = "MockGarsavanAdView"
        private const val HEIGHT_DP = 50
    }

    /**
     * The text view matches the container's full width and 50dp height, so it fills the green
     * area.
     */
    private val mockMaxAdView: TextView = TextView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, HEIGHT_DP.toPx())
        textSize = 20f
    }

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, HEIGHT_DP.toPx())
        setBackgroundColor(Color.GREEN)
        addView(mockMaxAdView)
    }

    fun loadAd() {
        // nextInt(10) returns 0 through 9, so the text is always one digit.
        mockMaxAdView.text = Random.nextInt(10).toString()
    }

    fun destroy() {
        mockMaxAdView.text = "DESTROYED"
    }
}
