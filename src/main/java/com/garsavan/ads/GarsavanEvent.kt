/*
 * Builds an internal report by setting its fields in a block, then logs it. Once the service
 * locator holds an events repository, it also queues the category, action and message; sdkVersion
 * is only logged, because the repository adds its own.
 */
package com.garsavan.ads

import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.GarsavanLogger

/**
 * A report built with [newEvent] and sent with [send].
 */
internal class GarsavanEvent private constructor() {
    /**
     * REPORT and ERROR are what an event carries when the builder block leaves them unset.
     */
    var category: EventCategory = EventCategory.REPORT
    var action: EventAction = EventAction.ERROR
    var message: String? = null
    var sdkVersion: String? = null

    /**
     * Queued through the events repository once initialization has made one; before that the
     * event is only logged.
     */
    suspend fun send() {
        GarsavanLogger.info(TAG, "$category $action $message (sdk $sdkVersion)")
        if (SdkServiceLocator.hasEventsRepository()) {
            SdkServiceLocator.eventsRepository.trackReport(category, action, message)
        }
    }

    companion object {
        private const val TAG = "GarsavanEvent"

        fun newEvent(block: GarsavanEvent.() -> Unit): GarsavanEvent = GarsavanEvent().apply(block)
    }
}
