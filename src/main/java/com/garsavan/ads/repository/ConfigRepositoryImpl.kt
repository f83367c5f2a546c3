/*
 * Builds backend requests from the fixed user, device and locale data and turns the backend's
 * replies into Results for ad-unit and configuration lookups. initializeGarsavan sends an init
 * request and, on success, chains into getAdsConfiguration, which caches the ad formats and the
 * rewarded-interstitial fallback flag that getAdFormats and the flag property later expose.
 * fetchAdUnitIds sends a per-format request tagged with the current country code and treats an
 * empty unit list as failure. Before any successful configuration fetch, the cached formats stay
 * null and the flag stays false.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.model.AdFormats
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.Ads
import com.garsavan.ads.backend.model.AdsConfigurationRequest
import com.garsavan.ads.backend.model.AdsConfigurationResponse
import com.garsavan.ads.backend.model.AppStoreType
import com.garsavan.ads.backend.model.ApplovinAd
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.DeviceInfo
import com.garsavan.ads.service.CountryCodeProvider
import com.garsavan.ads.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone

internal class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val countryCodeProvider: CountryCodeProvider,
    private val userId: String,
    private val version: String,
    private val timeZone: TimeZone,
    private val locale: Locale
) : ConfigRepository {

    /**
     * Written only by getAdsConfiguration on a successful reply; a success whose adsConfiguration
     * is null resets it to null.
     */
    private var adFormats: AdFormats? = null
    /**
     * Changed only when a successful configuration reply carries feature flags; otherwise it keeps
     * its last value.
     */
    override var REWARDED_INTERSTITIAL_FALLBACK_ENABLED = false

    companion object {
        private const val TAG = "ConfigRepository"
    }

    override suspend fun initializeGarsavan(): Result<AdUnitsResponse> {
        // The init request uses the INTER format, an empty country code and the fixed request id
        // "init".
        val request = createRequest(GarsavanAdFormatType.INTER, "", "init")
        // getAdsConfiguration is awaited inside onSuccess, so the cache is filled before this
        // returns, but its outcome does not change the returned Result, which holds the init
        // reply's applovin ad units; a send failure passes through unchanged.
        return configApiClient.sendRequest(request).fold(
            onSuccess = { configResponse ->
                getAdsConfiguration()
                Result.success(configResponse.adunitsApplovin)
            },
            onFailure = {
                Result.failure(it)
            }
        )
    }

    override suspend fun fetchAdUnitIds(
        adFormatType: GarsavanAdFormatType,
        requestId: String
    ): Result<List<AdUnit>> {
        val request =
            createRequest(adFormatType, countryCodeProvider.invoke(), requestId)
        return configApiClient.sendRequest(request).fold(
            onSuccess = { response ->
                if (response.adunitsApplovin.adUnits.isEmpty()) {
                    Result.failure(Exception("Garsavan backend did *not* return AdUnitIds"))
                } else {
                    Result.success(response.adunitsApplovin.adUnits)
                }
            },
            onFailure = {
                Result.failure(it)
            }
        )
    }

    override suspend fun getAdsConfiguration(): Result<AdsConfigurationResponse> {
        val request = AdsConfigurationRequest(
            userId = this.userId,
            deviceInfo = DeviceInfo(
                appStoreType = AppStoreType.GooglePlayStore,
                timezone = timeZone.id,
                locale = locale.toLanguageTag(),
                version = version
            )
        )

        val result = configApiClient.fetchAdsConfiguration(request);
        
        // On success the flag and formats are cached; on failure the error is only logged and the
        // earlier cache stays as it was.
        if (result.isSuccess) {
            val response = result.getOrThrow()
            // Store and cache the configuration here
            response.adsConfiguration?.featureFlags?.let { featureFlags ->
                REWARDED_INTERSTITIAL_FALLBACK_ENABLED = featureFlags.rewardedInterstitialFallbackEnabled
            }
            this.adFormats = response.adsConfiguration?.adFormats
            GarsavanLogger.info(TAG, "Fetched ads configuration: $response")
        } else {
            val error = result.exceptionOrNull()
            GarsavanLogger.error(TAG, "Failed to fetch ads configuration: ${error?.message}")
        }
        
        // The same Result from the client is returned, so callers see the raw outcome whether or
        // not caching happened.
        return result
    }

    /**
     * The format is sent by enum name, for example INTER becomes "INTER", and the platform field
     * is always "android".
     */
    private fun createRequest(
        adFormatType: GarsavanAdFormatType,
        countryCode: String,
        requestId: String
    ) = ConfigRequest(
        userId = userId,
        deviceInfo = DeviceInfo(
            appStoreType = AppStoreType.GooglePlayStore,
            timezone = timeZone.id,
            locale = locale.toLanguageTag(),
            version = version
        ),
        ads = Ads(
            applovin = ApplovinAd(
                adFormat = adFormatType.name,
                countryCode = countryCode,
                platform = "android",
                requestId = requestId
            )
        )
    )

    // Fixed ad units for debugging; not referenced by the request flow
    private fun getDebugAdUnits(type: GarsavanAdFormatType): List<AdUnit> = when (type) {
        GarsavanAdFormatType.INTER -> listOf(
            AdUnit("YOUR_INTER_AD_UNIT_ID_1", 120),
            AdUnit("YOUR_INTER_AD_UNIT_ID_2", 120)
        )

        GarsavanAdFormatType.BANNER -> listOf(
            AdUnit("YOUR_BANNER_AD_UNIT_ID", 120)
        )
        GarsavanAdFormatType.REWARD -> listOf(
            AdUnit("YOUR_REWARD_AD_UNIT_ID_1", 120),
            AdUnit("YOUR_REWARD_AD_UNIT_ID_2", 120)
        )
        GarsavanAdFormatType.MREC -> TODO()
    }.also {
        // also runs after the list is built, so the warning is logged on every call that yields a
        // list.
        GarsavanLogger.warn(TAG, "Using DEBUG ad units")
    }

    /**
     * Returns null until a configuration fetch has succeeded with ad formats.
     */
    override fun getAdFormats(): AdFormats? {
        return adFormats
    }
}
