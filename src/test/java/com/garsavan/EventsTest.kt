package com.garsavan

import android.os.Looper
import com.garsavan.ads.EventAction
import com.garsavan.ads.EventCategory
import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.standin.BackendStandIn
import com.garsavan.unity_bridge.UnityBridge
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EventsTest : SdkTestBase() {
    private var tracked = 0

    /**
     * Builds a repository outside the SDK on the test clock. Idling the main looper runs anything
     * posted during construction before tracking starts.
     */
    private fun newRepository(): EventsRepository =
        EventsRepository(EventsApiClient("key", backend.url, clock), "app", clock, "player", "1.13.4")
            .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * runBlocking waits for each trackReport to finish before the next assertion; tracked numbers
     * the messages across calls.
     */
    private fun EventsRepository.track(count: Int) = runBlocking {
        repeat(count) { trackReport(EventCategory.REPORT, EventAction.ERROR, "report ${tracked++}") }
    }

    private fun ingests() = backend.requests.count { it.contains("/ingest/") }

    private fun messages() = backend.events.map { it["errorMessage"].toString().trim('"') }

    /**
     * Restarts on the same port, so the URL already given to the repository stays valid.
     */
    private fun restartBackend() {
        backend = BackendStandIn.start(appData(), URI(backend.url).port)
    }

    @Test
    fun trackedEventsReachTheBackEndOnceWithAppUserAndVersion() {
        initialize()
        call("load", UnityBridge::loadInterstitial)
        flushEvents(2)
        controller.resume().pause()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, backend.events.size)
        backend.events.forEach { event ->
            assertEquals(listOf("app", "player", "1.13.4"), listOf("appId", "userId", "sdkVersion").map { event[it].toString().trim('"') })
        }
    }

    @Test
    fun oneHundredQueuedEventsAreSentInOneRequest() {
        val repository = newRepository()
        repository.track(99)
        assertEquals(0, ingests())
        repository.track(1)
        assertEquals(1, ingests())
        assertEquals(100, backend.events.size)
    }

    @Test
    fun eventsAreSentOnceAMinuteHasPassed() {
        val repository = newRepository()
        repository.track(1)
        // Moving 60,101 ms puts the second track just past the one-minute trigger, so both events
        // go in one request.
        clock.now += 60_101
        repository.track(1)
        assertEquals(listOf(1, 2), listOf(ingests(), backend.events.size))
    }

    @Test
    fun failedSendsKeepTheEventsAndBackOff() {
        val repository = newRepository()
        backend.stop()
        repository.track(100)
        restartBackend()
        repository.track(1)
        clock.now += 60_500
        repository.track(1)
        assertEquals("the size trigger waits, and the back-off adds a second", 0, ingests())
        // One more second passes the back-off, and one request sends reports 0 to 99; the three
        // later reports stay queued.
        clock.now += 1_000
        repository.track(1)
        assertEquals((0 until 100).map { "report $it" }, messages())
        backend.stop()
        clock.now += 60_101
        repository.track(1)
        restartBackend()
        clock.now += 1_000
        repository.track(1)
        assertEquals("the back-off counts from the failed attempt", 0, ingests())
        // The pause sends the rest, reports 100 to 104, although the back-off has not passed.
        controller.pause()
        waitUntil("the rest") { backend.events.size == 5 }
        assertEquals((100 until 105).map { "report $it" }, messages())
    }

    @Test
    fun eventsQueuedWhileASendIsInFlightAreSentOnce() {
        val repository = newRepository()
        // Runs 300 concurrent tracks on IO threads; every message arriving exactly once shows that
        // none is lost or repeated while sends are in flight.
        runBlocking(Dispatchers.IO) {
            repeat(300) { launch { repository.trackReport(EventCategory.REPORT, EventAction.ERROR, "report $it") } }
        }
        flushEvents(300)
        assertEquals("events sent, distinct events", listOf(300, 300), listOf(messages().size, messages().toSet().size))
    }

    @Test
    fun pauseSendsTheWholeQueueOfAtMostAThousand() {
        val repository = newRepository()
        backend.stop()
        repository.track(1005)
        restartBackend()
        controller.pause()
        waitUntil("flush") { backend.events.isNotEmpty() }
        assertEquals(1, ingests())
        // Of 1,005 queued reports, reports 6 to 1004 arrive in one request, so the oldest were
        // dropped.
        assertEquals((6 until 1005).map { "report $it" }, messages())
    }
}
