/*
 * Posts configuration requests for one app to a config service and turns each reply into a Result.
 * Both suspend methods share the URL built from the base endpoint and app id, the API key header
 * and the same HTTP client. Each method switches to an IO dispatcher and picks which configuration
 * it wants through the "keys" query parameter. Any thrown exception is passed to
 * handleApiException. Neither method depends on the other being called first.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.AdsConfigurationRequest
import com.garsavan.ads.backend.model.AdsConfigurationResponse
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.ConfigResponse
import com.garsavan.ads.backend.model.ConfigServiceResponse
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import kotlinx.coroutines.withContext

internal class ConfigApiClient(
    private val apiKey: String,
    appId: String,
    baseEndpoint: String,
) : BaseApiClient() {

    /**
     * Built once at construction, so both methods post to this same address and differ only in the
     * keys parameter and the request body.
     */
    private val url = "$baseEndpoint/configs/v1/apps/$appId"

    suspend fun sendRequest(configRequest: ConfigRequest): Result<ConfigResponse> =
        withContext(DispatcherProvider().io) {
            GarsavanLogger.info(TAG, "Sending request with body:\n$configRequest")
            try {
                val response: HttpResponse = client.post(url) {
                    // Asks only for the adunits_applovin entry, which is the field checked after
                    // decoding.
                    parameter("keys", DEFAULT_KEYS)
                    contentType(contentType)
                    header(API_KEY_HEADER, apiKey)
                    setBody(configRequest)
                }

                val responseText = response.bodyAsText()
                // The text is decoded explicitly rather than with body(), so that the decoded
                // object can be inspected for a missing entry before it is returned.
                val serviceResponse = json.decodeFromString(
                    deserializer = ConfigServiceResponse.serializer(),
                    string = responseText
                )

                // A missing entry becomes a failure, not an empty config, so a successful result
                // always carries a non-null ad units value.
                if (serviceResponse.adunitsApplovin != null) {
                    Result.success(ConfigResponse(serviceResponse.adunitsApplovin))
                } else {
                    GarsavanLogger.error(
                        TAG,
                        "Empty Applovin bid floors key. Is the application configured correctly in the Garsavan platform?"
                    )
                    Result.failure(Exception("Empty Applovin bid floors config key"))
                }
            } catch (e: Exception) {
                // Network, HTTP and decoding errors all end here, and whatever the handler returns
                // becomes this method's result.
                handleApiException(e, TAG)
            }
        }

    /**
     * Fetches the ads configuration from the `/configs/v1/apps/{appId}` endpoint
     * using the `ads_configuration` key.
     */
    suspend fun fetchAdsConfiguration(
        adsConfigurationRequest: AdsConfigurationRequest,
    ): Result<AdsConfigurationResponse> = withContext(DispatcherProvider().io) {
        GarsavanLogger.info(TAG, "Fetching ads configuration from $url")
        try {
            val response: HttpResponse = client.post(url) {
                parameter("keys", KEYS_ADS_CONFIGURATION)
                contentType(contentType)
                header(API_KEY_HEADER, apiKey)
                setBody(adsConfigurationRequest)
            }
            // Decoded straight into the response type with no check of its fields, unlike
            // sendRequest.
            Result.success(response.body<AdsConfigurationResponse>())
        } catch (e: Exception) {
            handleApiException(e, TAG)
        }
    }

    companion object {
        private const val TAG = "ConfigApiClient"
        private const val DEFAULT_KEYS = "adunits_applovin"
        private const val KEYS_ADS_CONFIGURATION = "ads_configuration"
        /**
         * Internal rather than private, so code outside the companion object can send the same
         * header name.
         */
        internal const val API_KEY_HEADER = "X-API-KEY"

        private val TEST_INTERSTITIAL_CONFIG_RESPONSE = ConfigResponse(
            AdUnitsResponse(
                listOf(
                    AdUnit("bde460c060b9a272", 35000L),
                    AdUnit("37f4c63d4e3723e6", 35000L),
                    AdUnit("8c63ff91a4a47584", 35000L),
                ),
                false,
            )
        )
    }
}
