package com.garsavan.ads.backend.model

import com.garsavan.ads.EventAction
import com.garsavan.ads.EventCategory
import kotlinx.serialization.Serializable

/**
 * One tracked event; the fields after [timestamp] are set where the event has them.
 */
@Serializable
internal data class Event(
    val eventId: String,
    val category: EventCategory,
    val action: EventAction,
    val appId: String,
    val userId: String,
    val sdkVersion: String,
    val timestamp: Long,
    val requestId: String? = null,
    val similarId: String? = null,
    val adFormat: String? = null,
    val networkName: String? = null,
    val adUnitId: String? = null,
    val isSuccess: Boolean? = null,
    val errorMessage: String? = null,
    val revenue: Double? = null,
    val listingId: String? = null,
    val isRateLimited: Boolean? = null,
    val latency: Long? = null,
    val sdkAdType: String? = null
)
