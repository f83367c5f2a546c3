package com.garsavan.ads

import android.os.Handler
import com.garsavan.ads.adapter.ShowEvent
import kotlinx.coroutines.flow.Flow

/**
 * Delegates to GarsavanAds.handleShowEvents; the handler is passed unchanged.
 */
private suspend fun runShowEvents(
    showFlow: Flow<ShowEvent>,
    handler: Handler,
    callback: GarsavanAdsShowCallback,
    adFormatType: GarsavanAdFormatType
) = GarsavanAds.handleShowEvents(
    flow = showFlow,
    handler = handler,
    callback = callback,
    adType = adFormatType
)
