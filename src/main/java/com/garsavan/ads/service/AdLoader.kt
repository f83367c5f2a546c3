/*
 * Loads one fullscreen ad per call. It makes a new request id, fetches the configured ad unit ids
 * for the loader's own format, then asks the fullscreen adapter to load from those units and maps
 * the result to a public ad. Every outcome comes back as a LoadEvent rather than a thrown
 * exception: a config failure gives Error and an adapter failure gives NoFill.
 */
package com.garsavan.ads.service

import android.content.Context
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.LoadEvent
import com.garsavan.ads.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.util.GarsavanLogger

internal class AdLoader(
    private val configRepository: ConfigRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,
    private val requestIdGenerator: RequestIdGenerator,
) {


    private var _requestId = ""

    companion object {
        private const val TAG = "AdLoader"
    }

    suspend fun load(
        context: Context,
        placementFormat: GarsavanAdFormatType,
    ): LoadEvent {
        val requestId = requestIdGenerator.invoke()

        this._requestId = requestId
        // fold is inline, so the return inside onFailure exits load itself with an Error carrying
        // the request id and the message, or "Unknown error" when the message is null.
        val adUnitIds = configRepository
            .fetchAdUnitIds(adFormatType, requestId = requestId)
            .fold(
                onSuccess = { it },
                onFailure = {
                    return LoadEvent.Error(
                        requestId,
                        it.message ?: "Unknown error"
                    )
                }
            )
        GarsavanLogger.info(
            TAG,
            "AdUnitIds to be used for fetching $adFormatType $adUnitIds"
        )
        // Units are fetched for the constructor's format, while placementFormat is only passed
        // through to the adapter.
        val loadAdOperation = fullscreenAdapter.loadAd(
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            context = context,
            adUnits = adUnitIds,
            requestId = requestId,
        )
        // An adapter failure becomes NoFill and, unlike Error, carries no request id.
        return loadAdOperation.fold(
            onSuccess = {
                LoadEvent.Success(it.toGarsavanAd())
            },
            onFailure = {
                LoadEvent.NoFill(it.message ?: "Unknown error")
            }
        )
    }

    private fun GarsavanAdInternal.toGarsavanAd(): GarsavanAd {
        return GarsavanAd.createGarsavanAd(adUnitId, revenue, networkName, placementTag, adFormat, creativeId, latency)
    }

}
