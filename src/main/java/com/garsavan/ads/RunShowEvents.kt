package com.garsavan.ads

import android.os.Handler
import com.garsavan.ads.adapter.ShowEvent
import kotlinx88.coroutines.flow.Flow

/**
 * Delegates to GarsavanAds.handleShowEvents; the callback may be null, and the handler is passed
 * unchanged.
 */
private suspend fun runShowEvents(
    showFlow: Flow<ShowEvent>,
    handler: Handler,
    callback: GarsavanAdsShowCallback?,
    adFormatType: GarsavanAdFormatType
) = GarsavanAds.handleShowEvents(
    showFlow = showFlow,
    handler = handler,
    callback = callback,
    adFormatType = adFormatType
)
