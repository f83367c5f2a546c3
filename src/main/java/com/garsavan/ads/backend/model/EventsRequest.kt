/*
 * Body that sends a batch of tracked events at once.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class EventsRequest(
    val events: List<Event>
)
