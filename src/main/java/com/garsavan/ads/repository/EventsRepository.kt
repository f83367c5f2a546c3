/*
 * Turns SDK happenings into Event records and hands each to the events API client's queueEvent.
 * Every public method ends in queue, which builds a base event and then lets the method's block
 * copy in its own fields. The base event has a new random id, the app, user and SDK version given
 * at construction, and the time read from TimeProvider at the moment of tracking.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.EventAction
import com.garsavan.ads.EventCategory
import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.backend.model.Event
import com.garsavan.ads.service.TimeProvider
import java.util.UUID

/**
 * Builds each tracked event with the app, user and SDK version, and queues it for sending.
 */
internal class EventsRepository(
    private val eventsApiClient: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val playerId: String,
    private val sdkVersion: String
) {

    /**
     * Records one ad request and fills the most fields of any method here; revenue and latency may
     * be null, while sdkAdType and isRateLimited are always given.
     */
    suspend fun trackSequentialCall(
        requestId: String,
        similarId: String?,
        adFormat: String,
        networkName: String?,
        adUnitId: String,
        isSuccess: Boolean,
        errorMessage: String?,
        revenue: Double?,
        listingId: String?,
        isRateLimited: Boolean,
        latency: Long?,
        sdkAdType: String
    ): Result<Boolean> = queue(EventCategory.AD, EventAction.SEQUENTIAL_CALL) {
        // copy keeps the base event's id, category, action, app, user, version and time, and sets
        // only the fields named here.
        it.copy(
            requestId = requestId, similarId = similarId, adFormat = adFormat, networkName = networkName,
            adUnitId = adUnitId, isSuccess = isSuccess, errorMessage = errorMessage, revenue = revenue,
            listingId = listingId, isRateLimited = isRateLimited, latency = latency, sdkAdType = sdkAdType
        )
    }

    /**
     * Clicked and hidden events share trackShowEvent and differ only in their action.
     */
    suspend fun trackAdClicked(
        requestId: String,
        similarId: String?,
        adUnitId: String,
        adFormat: String,
        networkName: String,
        listingId: String?,
        isRateLimited: Boolean
    ): Result<Boolean> = trackShowEvent(EventAction.CLICKED, requestId, similarId, adUnitId, adFormat, networkName, listingId, isRateLimited)

    suspend fun trackAdHidden(
        requestId: String,
        similarId: String?,
        adUnitId: String,
        adFormat: String,
        networkName: String,
        listingId: String?,
        isRateLimited: Boolean
    ): Result<Boolean> = trackShowEvent(EventAction.HIDDEN, requestId, similarId, adUnitId, adFormat, networkName, listingId, isRateLimited)

    /**
     * The rateLimited argument is stored as isRateLimited, as the other methods store theirs.
     */
    suspend fun trackAdRevenue(
        requestId: String,
        similarId: String?,
        adUnitId: String,
        adFormat: String,
        networkName: String,
        revenue: Double,
        listingId: String?,
        rateLimited: Boolean,
        sdkAdType: String
    ): Result<Boolean> = queue(EventCategory.AD, EventAction.REVENUE) {
        it.copy(
            requestId = requestId, similarId = similarId, adUnitId = adUnitId, adFormat = adFormat,
            networkName = networkName, revenue = revenue, listingId = listingId, isRateLimited = rateLimited,
            sdkAdType = sdkAdType
        )
    }

    /**
     * Unlike click and hide, a show failure carries no similarId but does carry errorMessage.
     */
    suspend fun trackAdShowFailed(
        requestId: String,
        adFormat: String,
        networkName: String,
        listingId: String?,
        isRateLimited: Boolean,
        errorMessage: String,
        adUnitId: String
    ): Result<Boolean> = queue(EventCategory.AD, EventAction.SHOW_FAILED) {
        it.copy(
            requestId = requestId, adFormat = adFormat, networkName = networkName, listingId = listingId,
            isRateLimited = isRateLimited, errorMessage = errorMessage, adUnitId = adUnitId
        )
    }

    suspend fun trackSdkInitializeFailed(errorDetails: String): Result<Boolean> =
        trackReport(EventCategory.REPORT, EventAction.SDK_INITIALIZE_FAILED, errorDetails)

    /**
     * Also called by GarsavanEvent.send; the message, which may be null, goes into errorMessage
     * whatever the action.
     */
    suspend fun trackReport(category: EventCategory, action: EventAction, message: String?): Result<Boolean> =
        queue(category, action) { it.copy(errorMessage = message) }

    private suspend fun trackShowEvent(
        action: EventAction,
        requestId: String,
        similarId: String?,
        adUnitId: String,
        adFormat: String,
        networkName: String,
        listingId: String?,
        isRateLimited: Boolean
    ): Result<Boolean> = queue(EventCategory.AD, action) {
        it.copy(
            requestId = requestId, similarId = similarId, adUnitId = adUnitId, adFormat = adFormat,
            networkName = networkName, listingId = listingId, isRateLimited = isRateLimited
        )
    }

    /**
     * Example: trackAdClicked("r1", null, "u1", "INTER", "NetA", null, false) builds an AD event
     * with action CLICKED, a fresh UUID, the current time and those fields set. Revenue, latency
     * and errorMessage stay null, and the queue call's Result is returned unchanged.
     */
    private suspend fun queue(category: EventCategory, action: EventAction, details: (Event) -> Event): Result<Boolean> =
        eventsApiClient.queueEvent(
            details(
                Event(
                    eventId = UUID.randomUUID().toString(),
                    category = category,
                    action = action,
                    appId = appId,
                    userId = playerId,
                    sdkVersion = sdkVersion,
                    timestamp = timeProvider.currentTimeMillis()
                )
            )
        )
}
