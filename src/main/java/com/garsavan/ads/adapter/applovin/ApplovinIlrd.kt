package com.garsavan.ads.adapter.applovin

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.RequestIdGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Listens to impression-level revenue events from AppLovin MAX's communicator channel and forwards
 * them to the backend via [EventsRepository].
 *
 * Subscribes to the `max_revenue_events` channel via [AppLovinCommunicator]. On AppLovin 13.2 or
 * later it uses [AppLovinCommunicator.getInstance] without a context parameter; otherwise it passes
 * the [Context].
 *
 * For each event, the following fields are extracted (with safe fallbacks):
 * - `revenue` (Double) — ad revenue
 * - `network_name` (String) — mediation network name, or empty string
 * - `max_ad_unit_id` (String) — MAX ad unit identifier, or empty string
 * - `ad_format` (String) — normalised format string (see below)
 *
 * **Format normalisation** — AppLovin reports formats like `"REWARDED_INTERSTITIAL"`. All
 * `REWARDED*` formats are mapped to plain `"REWARD"` before the event is forwarded.
 *
 * @param scope Coroutine scope used to launch event tracking coroutines.
 * @param eventsRepository Repository used to enqueue ad revenue events.
 * @param versionParser Used to determine which `getInstance` overload to call based on the
 *   reported AppLovin SDK version.
 * @param requestIdGenerator Generates a request id for each forwarded revenue event.
 */
@Deprecated(message = "Superseded by custom API call. [GarsavanAdsExternalTracker.notifyAdShowSuccess]")
internal class ApplovinIlrd(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val versionParser: ApplovinVersionParser,
    private val requestIdGenerator: RequestIdGenerator,
) {
    /**
     * Serialised on this instance so concurrent calls don't interleave their subscribe calls.
     */
    @Synchronized
    fun subscribe(context: Context) {
        // The context is only passed to the communicator on SDK versions below 13.2.
        if (versionParser.isVersionAtLeast(13, 2)) {
            AppLovinCommunicator.getInstance().subscribe(callback, MAX_REVENUE_EVENTS)
        } else {
            AppLovinCommunicator.getInstance(context).subscribe(callback, MAX_REVENUE_EVENTS)
        }
    }

    /**
     * One subscriber object serves every subscribe call, so each call registers the same callback
     * and communicator id.
     */
    private val callback = object : AppLovinCommunicatorSubscriber {
        override fun getCommunicatorId(): String = "Garsavan"

        override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
            // Once the scope is cancelled, incoming events are dropped instead of launching
            // coroutines that would never run.
            if (!scope.isActive) {
                return
            }

            // The bundle is read on the callback thread before the coroutine is launched.
            val data = message.messageData

            // The Result returned by sendRevenueEvent is discarded.
            scope.launch { sendRevenueEvent(data) }
        }
    }

    private suspend fun sendRevenueEvent(data: Bundle): Result<Boolean> {
        // A missing ad_format gives an empty string, which passes through unchanged as the format.
        val rawAdFormat = data.getString("ad_format", "")

        // AppLovin reports some formats as "REWARDED_INTERSTITIAL";
        // all rewarded variants are forwarded as "REWARD"
        val format: String = if (rawAdFormat.startsWith("REWARDED", ignoreCase = true)) {
            "REWARD"
        } else {
            // Matching ignores case, so both "REWARDED_INTERSTITIAL" and "rewarded" become
            // "REWARD".
            rawAdFormat
        }

        // A missing revenue key makes Bundle.getDouble return 0.0, so the event is still sent with
        // value 0.0.
        return eventsRepository.trackAdRevenue(
            requestId = requestIdGenerator(),
            similarId = null,
            adUnitId = data.getString("max_ad_unit_id", ""),
            adFormat = format,
            networkName = data.getString("network_name", ""),
            revenue = data.getDouble("revenue"),
            listingId = null,
            rateLimited = false,
            sdkAdType = format,
        )
    }

    companion object {
        private const val TAG = "ApplovinIlrd"
        private const val MAX_REVENUE_EVENTS = "max_revenue_events"
    }
}
