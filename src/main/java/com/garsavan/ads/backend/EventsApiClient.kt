/*
 * Buffers events in memory and posts them in batches to the ingest endpoint, backing off after
 * failed sends. queueEvent stores each event under its id, then starts a send when the queue is
 * large enough and no send has failed since the last success, or when enough time has passed since
 * the last attempt. sendEvents runs one at a time under sendMutex, copies up to 100 of the oldest
 * events (or all of them when the app pauses), posts them, and removes only those events once the
 * server accepts them. The queue is guarded by queueMutex, while failCount and
 * lastDispatchAttemptTime are volatile fields read and written without a lock.
 */
package com.garsavan.ads.backend

import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.ads.ApplicationLifecycleObserver
import com.garsavan.ads.backend.model.Event
import com.garsavan.ads.backend.model.EventsRequest
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.service.TimeProvider
import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.LinkedHashMap
import kotlin.Result
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EventsApiClient(
    private val apiKey: String,
    baseEndpoint: String,
    private val timeProvider: TimeProvider
) : BaseApiClient() {

    companion object {
        private const val TAG = "EventsApiClient"
    }

    private val url = "$baseEndpoint/ingest/v1/events"
    /**
     * Starts at construction time, so the time trigger cannot fire until more than a minute after
     * the client is created.
     */
    @Volatile
    private var lastDispatchAttemptTime = timeProvider.currentTimeMillis()
    private val dispatchTimeThreshold = 60 * 1000L
    @Volatile
    private var failCount = 0

    // Cubic backoff in seconds after failures, clamped to 100 ms .. 60 s.
    private fun getFailTimeOffset() =
        (failCount.toDouble().pow(3.0).toLong() * 1000).coerceIn(100L, dispatchTimeThreshold)

    private val eventQueueSizeThreshold = 100
    private val eventQueueMaxSize = 1000

    private val scope = CoroutineScope(DispatcherProvider().main)
    private val appLifecycleObserver = ApplicationLifecycleObserver(
        scope,
        ProcessLifecycleOwner.get().lifecycle
    )

    /**
     * With access order set to true, re-putting an existing eventId replaces its event and moves
     * it to the end without growing the map. Iteration therefore runs from the least recently put
     * entry. After each insert, the eldest entry is dropped once the size reaches
     * eventQueueMaxSize.
     */
    private val eventQueue = object : LinkedHashMap<String, Event>(eventQueueMaxSize, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Event>?): Boolean {
            val shouldRemove = size >= eventQueueMaxSize
            if (shouldRemove) {
                GarsavanLogger.warn(
                    TAG,
                    "Event queue size reached: $size/$eventQueueMaxSize - oldest event will be removed"
                )
            }
            return shouldRemove
        }
    }
    private val queueMutex = Mutex()
    // One send at a time, so no send takes the events that an earlier one is still sending.
    private val sendMutex = Mutex()

    init {
        // The callback runs on the main-dispatcher scope, and sendEvents moves itself to the IO
        // dispatcher. A pause sends every queued event, not just one batch.
        appLifecycleObserver.onPauseEvent = {
            scope.launch {
                GarsavanLogger.info(TAG, "App paused, flushing events")
                sendEvents(fullFlush = true)
            }
        }
    }

    suspend fun queueEvent(event: Event): Result<Boolean> = withContext(DispatcherProvider().io) {
        GarsavanLogger.debug(TAG, "Queuing event: $event")

        val queueSize = queueMutex.withLock {
            eventQueue.put(event.eventId, event)
            eventQueue.size
        }

        val timeSinceLastDispatch = timeProvider.currentTimeMillis() - lastDispatchAttemptTime

        // While failCount is above zero, only the time trigger can retry. Its wait is 60 s plus
        // the backoff: 0 failures gives 60.1 s, 2 failures gives 68 s, and 4 or more failures give
        // 120 s because 64 s is clamped to 60 s.
        val shouldSendBySize = queueSize >= eventQueueSizeThreshold && failCount == 0
        val shouldSendByTime = timeSinceLastDispatch > dispatchTimeThreshold + getFailTimeOffset()

        if (shouldSendBySize || shouldSendByTime) {
            sendEvents()
        }

        Result.success(true)
    }

    /**
     * Callers of queueEvent that trigger a send suspend here until any earlier send finishes.
     */
    private suspend fun sendEvents(fullFlush: Boolean = false): Result<Boolean> = sendMutex.withLock {
        withContext(DispatcherProvider().io) {
            val events =
                queueMutex.withLock {
                    // take copies the events into a list, so the request is not affected by later
                    // changes to the map. Without fullFlush it takes the first 100 entries, which
                    // are the oldest in access order.
                    eventQueue.values.take(if (fullFlush) eventQueue.values.size else eventQueueSizeThreshold) }

            // An empty queue counts as a success, so it clears the failure count and restarts the
            // timer.
            if (events.isEmpty()) {
                GarsavanLogger.debug(TAG, "No events to send.")
                lastDispatchAttemptTime = timeProvider.currentTimeMillis()
                failCount = 0
                return@withContext Result.success(true)
            }

            val eventsRequest = EventsRequest(events)
            // The backoff counts from this attempt, whether it succeeds or fails.
            lastDispatchAttemptTime = timeProvider.currentTimeMillis()

            return@withContext try {
                val response: HttpResponse = client.post(url) {
                    setBody(eventsRequest)
                    contentType(contentType)
                    header(ConfigApiClient.API_KEY_HEADER, apiKey)
                }

                if (response.status.isSuccess()) {
                    val sizeBefore = queueMutex.withLock { eventQueue.size }
                    GarsavanLogger.info(
                        TAG,
                        "Events sent successfully. Queue size before removal: $sizeBefore. Removing ${events.size} events."
                    )

                    failCount = 0
                    lastDispatchAttemptTime = timeProvider.currentTimeMillis()

                    queueMutex.withLock {
                        // Removal is by id, so events queued during the request stay in the queue.
                        // An event re-queued under a sent id during the request is removed as
                        // well.
                        events.forEach { eventQueue.remove(it.eventId) }
                    }

                    val sizeAfter = queueMutex.withLock { eventQueue.size }
                    GarsavanLogger.info(TAG, "Events removed. New queue size: $sizeAfter")

                    Result.success(true)
                } else {
                    // On failure nothing is removed, so the same events are sent again on the next
                    // attempt, and the backoff grows.
                    failCount += 1
                    GarsavanLogger.info(TAG, "Failed to send events: ${response.status}")
                    Result.failure(Exception("Failed to send events: ${response.status}"))
                }
            } catch (e: Exception) {
                failCount += 1
                handleApiException(e, TAG)
                Result.failure(Exception("Failed to send events due to exception: ${e.message}", e))
            }
        }
    }
}
