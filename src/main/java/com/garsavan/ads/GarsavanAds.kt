/*
 * Public entry point of the ad SDK, holding all of its state in one singleton. initialize builds
 * the repositories, adapters and loaders and publishes several of them through SdkServiceLocator.
 * It then launches a coroutine that fetches the remote config and either starts AppLovin, which
 * ends in the NORMAL state, or records HOLDOUT. The nullable initialization state gates every load
 * and show, and failures before initialization reach the caller's callback directly. Otherwise,
 * load results and show events travel from coroutines on the shared scope to the app callbacks
 * through handler posts. For banners, createBannerAdView must come before loadBannerAd, which
 * streams adapter events into tracking and callbacks.
 */
package com.garsavan.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import androidx.annotation.VisibleForTesting
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.adapter.LoadEvent
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import com.garsavan.ads.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.adapter.applovin.banner.AdViewAdapter
import com.garsavan.ads.adapter.applovin.banner.BannerEvent
import com.garsavan.ads.adapter.applovin.banner.GarsavanAdView
import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.EventsApiClient
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.initialization.InitializationType
import com.garsavan.ads.initialization.ProdOrDevEnvironment
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.ConfigRepositoryImpl
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.AdLoader
import com.garsavan.ads.service.AdRulesImpl
import com.garsavan.ads.service.CountryCodeProvider
import com.garsavan.ads.service_locator.SdkServiceLocator
import com.garsavan.ads.util.AndroidHandler
import com.garsavan.ads.util.GarsavanLogger
import com.garsavan.ads.util.TestUserUtil
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge

object GarsavanAds {
  private const val TAG = "GarsavanAds"

  @VisibleForTesting
  internal const val SDK_NOT_INITIALIZED_MSG = "SDK not initialized"

  @VisibleForTesting
  internal const val USER_IN_HOLDOUT_MSG = "User in holdout group"

  /**
   * The SupervisorJob keeps one failing coroutine from cancelling the scope and the other SDK
   * jobs. The scope itself is never cancelled; deinitialize cancels the individual stored jobs
   * instead.
   */
  private val scope = CoroutineScope(DispatcherProvider().unconfined + SupervisorJob())

  /**
   * A null value means initialization has not finished, failed or was reset. In those cases
   * initialize runs again, while NORMAL or HOLDOUT make it answer at once from this value.
   */
  @VisibleForTesting
  internal val _initializationState = MutableStateFlow<InitializationType?>(null)

  @VisibleForTesting
  @JvmStatic
  internal val initializationState: StateFlow<InitializationType?>
    get() = _initializationState.asStateFlow()

  /**
   * These lateinit fields are assigned only by initialize, after the guards and parameter checks
   * pass. Reading them earlier throws UninitializedPropertyAccessException.
   */
  internal lateinit var eventsRepository: EventsRepository
  private lateinit var configRepository: ConfigRepository
  private lateinit var fullscreenAdapter: FullscreenAdapter
  internal lateinit var interstitialAdLoader: AdLoader
  internal lateinit var rewardedAdLoader: AdLoader

  /**
   * The stored jobs are checked with isActive to drop or replace duplicate requests, and are
   * cancelled by deinitialize.
   */
  private var initJob: Job? = null
  private var interstitialLoadJob: Job? = null
  private var rewardedLoadJob: Job? = null
  private lateinit var adViewAdapter: AdViewAdapter
  private var bannerJob: Job? = null

  /**
   * Being synchronized, two concurrent calls cannot both pass the state and job guards. A call
   * made while a job is active returns without ever invoking its callback. The context is stored
   * before the guards, so even a repeated call refreshes it.
   */
  @Synchronized
  internal fun initialize(config: GarsavanInitConfig, context: Context, callback: GarsavanInitCallback) {
    SdkServiceLocator.context = context.applicationContext
    val currentState = _initializationState.value
    if (currentState != null) {
      GarsavanLogger.info(TAG, "SDK already initialized")
      // An already initialized SDK reports true only for NORMAL. HOLDOUT reports false.
      callback.onInitialized(currentState == InitializationType.NORMAL)
      return
    }
    if (initJob?.isActive == true) {
      GarsavanLogger.info(TAG, "SDK initialization already in progress")
      return
    }
    // The empty check runs on the resolved id, not on config.userId as passed in.
    val userId: String = TestUserUtil.resolvePlayerId(config.userId)
    // This throws IllegalArgumentException before any repository or adapter is built, so an
    // invalid call leaves the previous objects in place.
    checkInitializationParameters(config.apiKey, config.appId, userId)
    GarsavanLogger.info(TAG, "user id: $userId")
    // Both API clients share this base URL, and it is always taken from the PROD environment here.
    val baseApiUrl: String = ProdOrDevEnvironment.PROD.provide(appId = config.appId)
    eventsRepository = EventsRepository(
      eventsApiClient = EventsApiClient(
        apiKey = config.apiKey,
        baseEndpoint = baseApiUrl,
        timeProvider = SdkServiceLocator.timeProvider
      ),
      appId = config.appId,
      timeProvider = SdkServiceLocator.timeProvider,
      playerId = userId,
      sdkVersion = "1.13.4"
    ).apply {
      // Publishing the instance here matters for order, because fullscreenAdapter below reads
      // eventsRepository and configRepository back from SdkServiceLocator and must get these new
      // instances.
      SdkServiceLocator.eventsRepository = this
    }
    configRepository = ConfigRepositoryImpl(
      configApiClient =
        ConfigApiClient(
          apiKey = config.apiKey,
          appId = config.appId,
          baseEndpoint = baseApiUrl
        ),
      countryCodeProvider =
        CountryCodeProvider(
          countryCodeSupplier = { Locale.getDefault().country }
        ),
      userId = userId,
      version = "1.13.4",
      timeZone = TimeZone.getDefault(),
      locale = Locale.getDefault()
    ).apply {
      SdkServiceLocator.configRepository = this
    }
    // The ad rules read the same config repository, which decides whether isInterstitialReady,
    // isRewardedReady and showAd let an ad through.
    SdkServiceLocator.adRules = AdRulesImpl(
      configRepository = configRepository,
      timeProvider = SdkServiceLocator.timeProvider
    )
    adViewAdapter = AdViewAdapter()
    fullscreenAdapter = FullscreenAdapter(
      scope = scope,
      eventsRepository = SdkServiceLocator.eventsRepository,
      configRepository = SdkServiceLocator.configRepository,
      initializer = ApplovinInitializer(applovinSdk = SdkServiceLocator.applovinSdk),
      versionParser = ApplovinVersionParser(AppLovinSdk.VERSION)
    )
    // The interstitial and rewarded loaders share one FullscreenAdapter and config repository and
    // differ only in adFormatType.
    interstitialAdLoader = AdLoader(
      configRepository = configRepository,
      fullscreenAdapter = fullscreenAdapter,
      adFormatType = GarsavanAdFormatType.INTER,
      requestIdGenerator = SdkServiceLocator.requestIdGenerator
    )
    rewardedAdLoader = AdLoader(
      configRepository = configRepository,
      fullscreenAdapter = fullscreenAdapter,
      adFormatType = GarsavanAdFormatType.REWARD,
      requestIdGenerator = SdkServiceLocator.requestIdGenerator
    )
    // Keeping the job lets the isActive guard above reject overlapping calls while the config
    // fetch runs.
    initJob = initializeJob(
      handler = AndroidHandler.createHandler(),
      callback = callback,
      apiKey = config.apiKey,
      appId = config.appId,
      baseApiUrl = baseApiUrl
    )
  }

  /**
   * Fetches the remote config and branches on its type. NORMAL configures ad units and hands over
   * to applovinInitialize. HOLDOUT posts the state and reports false. On failure the state stays
   * null, so a later initialize call can start over.
   */
  private fun initializeJob(
    handler: Handler,
    callback: GarsavanInitCallback,
    apiKey: String,
    appId: String,
    baseApiUrl: String
  ): Job {
    return scope.launch {
      val configInitResult: Result<InitConfig> = configRepository.fetch()
      configInitResult.fold(
        onSuccess = { initConfig: InitConfig ->
          when (initConfig.type) {
            InitializationType.NORMAL -> {
              // Test device ids pass only when test mode is enabled; otherwise takeIf yields null
              // and orEmpty turns it into an empty list.
              val enableTestMode: Boolean =
                SdkServiceLocator.enableTestMode(initConfig, SdkServiceLocator.MIN_UNITY_TEST_MODE_LEVEL)
              // The init response's ad units are configured before any load creates an ad instance.
              fullscreenAdapter.configureAdUnits(initConfig.adUnits)
              // This returns as soon as AppLovin initialization is requested, so initJob can be
              // complete while the state is still null. Until the completion posts NORMAL, loads
              // and shows keep failing with the not initialized message.
              applovinInitialize(
                handler = handler,
                callback = callback,
                applovinInitializer = SdkServiceLocator.applovinInitializer,
                initializationParameters =
                  ApplovinInitializationParameters(
                    sdkKey = initConfig.applovinKey,
                    testDeviceAdvertisingIds = initConfig.testIds.takeIf { enableTestMode }.orEmpty(),
                  ),
              )
            }

            // The state is set inside the same posted block that runs the callback, so the
            // callback already sees HOLDOUT.
            InitializationType.HOLDOUT -> handler.post {
              _initializationState.value = InitializationType.HOLDOUT
              callback.onInitialized(false)
            }
          }
        },
        onFailure = { error: Throwable ->
          val msg = "could not initialize SDK: ${error.message}"
          GarsavanLogger.error(TAG, msg)
          // Reported once this job has ended, so a retry made from the callback is not taken for
          // an initialization still in progress.
          coroutineContext.job.invokeOnCompletion {
            handler.post {
              callback.onInitializationFailed(msg)
            }
          }
        }
      )
    }
  }

  /**
   * Initializes the AppLovin SDK; once it is ready, the state becomes NORMAL on the handler thread
   * and the callback reports true.
   */
  internal fun applovinInitialize(
    handler: Handler,
    callback: GarsavanInitCallback,
    applovinInitializer: AppLovinSdk,
    initializationParameters: ApplovinInitializationParameters
  ) {
    // The builder uses SdkServiceLocator.context, which initialize sets to the application context
    // first thing.
    val configuration = AppLovinSdkInitializationConfiguration
      .builder(initializationParameters.sdkKey, SdkServiceLocator.context)
      .setTestDeviceAdvertisingIds(initializationParameters.testDeviceAdvertisingIds)
      .build()
    applovinInitializer.initialize(configuration) {
      // The state changes on the handler thread right before the callback. Loads started from
      // inside onInitialized therefore pass the early failure check.
      handler.post {
        _initializationState.value = InitializationType.NORMAL
        callback.onInitialized(true)
      }
    }
  }

  /**
   * The checks run in the order apiKey, appId, userId, and only the first empty value is reported
   * and thrown. The error event is sent from a launched coroutine, so the throw does not wait for
   * it.
   */
  private fun checkInitializationParameters(apiKey: String, appId: String, userId: String) {
    if (apiKey.isEmpty()) {
      val errorMsg = "Initialization failed: ApiKey is empty"
      GarsavanLogger.error(TAG, errorMsg)
      scope.launch {
        GarsavanEvent.newEvent {
          category = EventCategory.REPORT
          action = EventAction.ERROR
          message = errorMsg
          sdkVersion = "1.13.4"
        }.send()
      }
      throw IllegalArgumentException("ApiKey must be set before initializing")
    }
    if (appId.isEmpty()) {
      val errorMsg = "Initialization failed: AppId is empty"
      GarsavanLogger.error(TAG, errorMsg)
      scope.launch {
        GarsavanEvent.newEvent {
          category = EventCategory.REPORT
          action = EventAction.ERROR
          message = errorMsg
          sdkVersion = "1.13.4"
        }.send()
      }
      throw IllegalArgumentException("AppId must be set before initializing")
    }
    if (userId.isEmpty()) {
      val errorMsg = "Initialization failed: UserId is empty"
      GarsavanLogger.error(TAG, errorMsg)
      scope.launch {
        GarsavanEvent.newEvent {
          category = EventCategory.REPORT
          action = EventAction.ERROR
          message = errorMsg
          sdkVersion = "1.13.4"
        }.send()
      }
      throw IllegalArgumentException("UserId must be set before initializing")
    }
  }

  /**
   * Cancels all sdk coroutines and resets initialization state. For internal or testing purposes
   * only.
   */
  @VisibleForTesting
  fun deinitialize() {
    // Each cancel is wrapped on its own so one failure cannot skip the rest. The lateinit objects
    // stay assigned, while the scope and any un-stored show or async coroutines keep running.
    runCatching { initJob?.cancel() }
    runCatching { interstitialLoadJob?.cancel() }
    runCatching { rewardedLoadJob?.cancel() }
    runCatching { bannerJob?.cancel() }
    // Resetting to null makes loads fail early again and lets initialize run the full setup once
    // more.
    _initializationState.value = null
  }

  /**
   * Only the view created last is kept as the adapter's current view, which loadBannerAd then
   * checks for.
   */
  @Synchronized
  @JvmStatic
  fun createBannerAdView(): GarsavanAdView {
    return adViewAdapter.createAdView()
  }

  @JvmStatic
  fun loadBannerAd(adUnitId: String, callback: GarsavanAdsBannerCallback) {
    if (bannerJob?.isActive == true) {
      GarsavanLogger.warn(TAG, "Banner job already in progress")
      bannerJob?.cancel()
    }
    val handler = AndroidHandler.createHandler()
    val requestId = SdkServiceLocator.requestIdGenerator.invoke()
    bannerJob = scope.launch {
      // The check runs inside the coroutine, so a missing view is reported through the handler
      // like other load results.
      if (adViewAdapter.currentAdView == null) {
        GarsavanLogger.error(TAG, "No banner ad view available. Call createBannerAdView() first.")
        handler.post {
          callback.onAdLoadFailed("No banner ad view available")
        }
        return@launch
      }
      adViewAdapter.loadAd(adUnitId)
      // The job stays active for as long as the events flow keeps emitting, until the next
      // loadBannerAd or destroyBannerAd cancels it.
      adViewAdapter.events.collect { event ->
        handleBannerEvent(event, handler, callback, requestId)
      }
    }
  }

  @JvmStatic
  fun destroyBannerAd() {
    // The adapter is destroyed before the collecting job is cancelled.
    adViewAdapter.destroy()
    bannerJob?.cancel()
  }

  /**
   * Each banner event is tracked and then posted to the app callback. Displayed and Hidden are
   * ignored, and DisplayFailed is tracked without any callback. similarId is empty except for
   * revenue, which uses the ad's placementTag.
   */
  private suspend fun handleBannerEvent(
    event: BannerEvent,
    handler: Handler,
    callback: GarsavanAdsBannerCallback,
    requestId: String
  ) {
    when (event) {
      is BannerEvent.Loaded -> {
        val ad = event.ad
        eventsRepository.trackSequentialCall(
          requestId = requestId,
          similarId = "",
          adFormat = ad.adFormat,
          networkName = ad.networkName,
          adUnitId = ad.adUnitId,
          isSuccess = true,
          errorMessage = null,
          revenue = ad.revenue,
          listingId = ad.creativeId,
          isRateLimited = false,
          latency = ad.latency,
          sdkAdType = "BANNER"
        )
        handler.post {
          callback.onAdLoadSuccess(ad)
        }
      }

      is BannerEvent.LoadFailed -> {
        // For an error whose message is timeout, the message reads "Banner ad load failed:
        // timeout".
        val errorMessage = "Banner ad load failed: ${event.error.message}"
        eventsRepository.trackSequentialCall(
          requestId = requestId,
          similarId = "",
          adFormat = "BANNER",
          networkName = null,
          adUnitId = event.adUnitId,
          isSuccess = false,
          errorMessage = errorMessage,
          revenue = null,
          listingId = null,
          isRateLimited = false,
          latency = null,
          sdkAdType = "BANNER"
        )
        handler.post {
          callback.onAdLoadFailed(errorMessage)
        }
      }

      is BannerEvent.Clicked -> {
        val ad = event.ad
        // A missing networkName is tracked as an empty string. The same holds for the revenue and
        // display failure branches below.
        eventsRepository.trackAdClicked(
          requestId = requestId,
          similarId = "",
          adUnitId = ad.adUnitId,
          adFormat = ad.adFormat,
          networkName = ad.networkName ?: "",
          listingId = ad.creativeId,
          isRateLimited = false
        )
        handler.post {
          callback.onAdClicked(ad)
        }
      }

      is BannerEvent.Revenue -> {
        val ad = event.ad
        eventsRepository.trackAdRevenue(
          requestId = requestId,
          similarId = ad.placementTag,
          adUnitId = ad.adUnitId,
          adFormat = ad.adFormat,
          networkName = ad.networkName ?: "",
          revenue = ad.revenue,
          listingId = ad.creativeId,
          rateLimited = false,
          sdkAdType = "BANNER"
        )
        handler.post {
          callback.onAdRevenuePaid(ad)
        }
      }

      is BannerEvent.Displayed -> {
      }

      is BannerEvent.Hidden -> {
      }

      is BannerEvent.DisplayFailed -> {
        val ad = event.ad
        eventsRepository.trackAdShowFailed(
          requestId = requestId,
          adFormat = ad.adFormat,
          networkName = ad.networkName ?: "",
          listingId = ad.creativeId,
          isRateLimited = false,
          errorMessage = "Banner ad display failed: ${event.error.message}",
          adUnitId = ad.adUnitId
        )
      }
    }
  }

  /**
   * Loads an interstitial ad. Call this method after initialization to preload ads.
   *
   * @param callback The callback to be notified of ad load events
   */
  @Synchronized
  @JvmStatic
  fun loadInterstitial(callback: GarsavanAdsLoadCallback) {
    // When the state is not NORMAL, the callback runs synchronously on the caller thread instead
    // of through the handler. A call made while a load is active is dropped without a callback.
    val adType = GarsavanAdFormatType.INTER
    if (shouldFailLoadEarly(adType, callback)) {
      return
    }
    if (interstitialLoadJob?.isActive == true) {
      GarsavanLogger.warn(TAG, "$adType ad loading already in progress")
      return
    }
    val handler = AndroidHandler.createHandler()
    interstitialLoadJob = scope.launch {
      val result = interstitialAdLoader.load(
        context = SdkServiceLocator.context,
        placementFormat = adType
      )
      handleLoadEvent(result, handler, callback, adType)
    }
  }

  /**
   * Shows a previously loaded interstitial ad.
   *
   * @param activity The activity to show the ad in
   * @param callback The callback to be notified of ad show events
   */
  @JvmStatic
  fun showInterstitial(activity: Activity, callback: GarsavanAdsShowCallback) {
    val handler = AndroidHandler.createHandler()
    showAd(activity, GarsavanAdFormatType.INTER, handler, callback)
  }

  /**
   * Checks if an interstitial ad is ready to be shown.
   *
   * @return true if an interstitial ad is ready to be shown, false otherwise
   */
  @JvmStatic
  fun isInterstitialReady(): Boolean {
    val adType = GarsavanAdFormatType.INTER
    // The ad rules are consulted first, so a capped format reports false even when the adapter
    // holds a loaded ad.
    return if (!SdkServiceLocator.adRules.canShowAd(adType)) {
      // AdCapping is enabled, ad can't be shown
      false
    } else fullscreenAdapter.isAdReady(
      adFormatType = adType
    )
  }

  /**
   * Loads a rewarded ad. Call this method after initialization to preload ads.
   *
   * @param callback The callback to be notified of ad load events
   */
  @Synchronized
  @JvmStatic
  fun loadRewarded(callback: GarsavanAdsLoadCallback) {
    // The guards match loadInterstitial: an early failure calls back directly, and an overlapping
    // call is dropped silently.
    val adType = GarsavanAdFormatType.REWARD
    if (shouldFailLoadEarly(adType, callback)) {
      return
    }
    if (rewardedLoadJob?.isActive == true) {
      GarsavanLogger.warn(TAG, "$adType ad loading already in progress")
      return
    }
    val handler = AndroidHandler.createHandler()
    rewardedLoadJob = scope.launch {
      val adLoadEvent = if (!configRepository.REWARDED_INTERSTITIAL_FALLBACK_ENABLED) {
        rewardedAdLoader.load(
          context = SdkServiceLocator.context,
          placementFormat = adType
        )
      } else {
        // Load rewarded and interstitial in parallel; fall back to the rewarded result
        // if neither yields a matching event first
        GarsavanLogger.info(
          TAG,
          "loadRewarded called with REWARDED_INTERSTITIAL_FALLBACK_ENABLED. Will load both rewarded and interstitial"
        )
        // Both loads run as async children of the SDK scope rather than of rewardedLoadJob.
        // Cancelling that job therefore does not stop them, and the losing load keeps running
        // after a winner is picked.
        val rewardedDeferred = scope.async {
          rewardedAdLoader.load(
            context = SdkServiceLocator.context,
            placementFormat = adType
          )
        }
        val deferredResults = listOf(
          rewardedDeferred,
          scope.async {
            // The interstitial loader is called with placementFormat REWARD, the same adType as
            // the rewarded request.
            interstitialAdLoader.load(
              context = SdkServiceLocator.context,
              placementFormat = adType
            )
          }
        )
        val flows = deferredResults.map { deferred ->
          flow {
            emit(deferred.await())
          }
        }
        // The first Success or Error from either load wins, and NoFill results are skipped. For
        // example, if rewarded gives NoFill and interstitial gives Success, the interstitial
        // Success is returned. If both give NoFill, firstOrNull yields null and the already
        // finished rewarded result is used.
        flows.merge().firstOrNull {
          it is LoadEvent.Success || it is LoadEvent.Error
        } ?: rewardedDeferred.await()
      }
      handleLoadEvent(adLoadEvent, handler, callback, adType)
    }
  }

  /**
   * Shows a previously loaded rewarded ad.
   *
   * @param activity The activity to show the ad in
   * @param callback The callback to be notified of ad show events
   */
  @JvmStatic
  fun showRewarded(activity: Activity, callback: GarsavanAdsShowCallback) {
    val handler = AndroidHandler.createHandler()
    showAd(activity, GarsavanAdFormatType.REWARD, handler, callback)
  }

  /**
   * Checks if a rewarded ad is ready to be shown.
   *
   * @return true if a rewarded ad is ready to be shown, false otherwise
   */
  @JvmStatic
  fun isRewardedReady(): Boolean {
    val adType = GarsavanAdFormatType.REWARD
    return if (!SdkServiceLocator.adRules.canShowAd(adType)) {
      // AdCapping is enabled, ad can't be shown
      false
    } else fullscreenAdapter.isAdReady(
      adFormatType = adType
    )
  }

  /**
   * Only Error results are tracked here, presumably because the loader handles tracking for the
   * others. Every result, including Success and NoFill, is delivered through the handler.
   */
  private suspend fun handleLoadEvent(
    event: LoadEvent,
    handler: Handler,
    callback: GarsavanAdsLoadCallback,
    adType: GarsavanAdFormatType
  ) {
    when (event) {
      is LoadEvent.Success -> {
        handler.post {
          callback.onAdLoadSuccess(event.garsavanAd)
        }
      }

      is LoadEvent.NoFill -> {
        handler.post {
          callback.onAdLoadFailed(event.error)
        }
      }

      is LoadEvent.Error -> {
        // The ad unit id is empty because Error covers a failure to fetch ad units. For INTER, the
        // message starts with "Fetching ad units for INTER failed from BE."
        eventsRepository.trackSequentialCall(
          requestId = event.requestId,
          similarId = null,
          adFormat = adType.name,
          networkName = null,
          adUnitId = "",
          isSuccess = false,
          errorMessage = "Fetching ad units for $adType failed from BE. ${event.error}",
          revenue = null,
          listingId = null,
          isRateLimited = false,
          latency = null,
          sdkAdType = adType.name
        )
        handler.post {
          callback.onAdLoadFailed(event.error)
        }
      }
    }
  }

  /**
   * Returns true after reporting the initialization error to the callback on the caller thread and
   * sending an error event. It returns false only in the NORMAL state, where
   * getInitializationErrorOrNull yields null.
   */
  private fun shouldFailLoadEarly(
    adType: GarsavanAdFormatType,
    callback: GarsavanAdsLoadCallback
  ): Boolean = getInitializationErrorOrNull()?.let { initializationError ->
    callback.onAdLoadFailed(initializationError)
    scope.launch {
      GarsavanEvent.newEvent {
        category = EventCategory.REPORT
        action = EventAction.ERROR
        message = "Loading $adType failed $initializationError"
        sdkVersion = "1.13.4"
      }.send()
    }
    true
  } ?: false

  private fun showAd(
    activity: Activity,
    adType: GarsavanAdFormatType,
    handler: Handler,
    callback: GarsavanAdsShowCallback
  ) {
    // The return inside let exits showAd, so the elvis branch runs only when the state is NORMAL.
    // On that early path the show callback is called directly with an empty ad, not posted.
    val flow = getInitializationErrorOrNull()?.let { initializationError ->
      scope.launch {
        GarsavanEvent.newEvent {
          category = EventCategory.REPORT
          action = EventAction.ERROR
          message = "Showing $adType failed $initializationError"
          sdkVersion = "1.13.4"
        }.send()
      }
      callback.onAdShowFailed(
        GarsavanAdInternal.createEmptyGarsavanAd(),
        initializationError
      )
      return
    } ?: if (SdkServiceLocator.adRules.canShowAd(adType)) {
      fullscreenAdapter.showAd(
        adFormatType = adType,
        activity = activity
      )
    } else {
      // AdCapping is enabled
      flowOf(ShowEvent.Failed(GarsavanAdInternal.createEmptyGarsavanAd(), "AdCapping is enabled"))
    }
    // This collecting coroutine is not stored, so deinitialize does not cancel it.
    scope.launch {
      handleShowEvents(
        flow = flow,
        handler,
        callback,
        adType
      )
    }
  }

  /**
   * Every event is posted to the app callback on the handler. Revenue, Clicked and Hidden events
   * first go through their handleShowEvents helpers, so the callback is posted only after those
   * calls return.
   */
  internal suspend fun handleShowEvents(
    flow: Flow<ShowEvent>,
    handler: Handler,
    callback: GarsavanAdsShowCallback,
    adType: GarsavanAdFormatType
  ) {
    flow.collect { state ->
      when (state) {
        is ShowEvent.Closed -> {
          handler.post {
            callback.onAdClosed(state.garsavanAd)
          }
        }

        is ShowEvent.Failed -> {
          handler.post {
            callback.onAdShowFailed(state.garsavanAd, state.error)
          }
        }

        is ShowEvent.Revenue -> {
          handleShowEventsRevenue(state, adType)
          handler.post {
            callback.onAdRevenuePaid(state.garsavanAd)
          }
        }

        is ShowEvent.Clicked -> {
          handleShowEventsClick(state.garsavanAd)
          handler.post {
            callback.onAdClicked(state.garsavanAd)
          }
        }

        is ShowEvent.Displayed -> {
          handler.post {
            callback.onAdDisplayed(state.garsavanAd)
          }
        }

        is ShowEvent.Hidden -> {
          handleShowEventsHidden(state.garsavanAd)
          handler.post {
            callback.onAdHidden(state.garsavanAd)
          }
        }

        is ShowEvent.Rewarded -> {
          handler.post {
            callback.onAdRewarded(state.garsavanAd)
          }
        }
      }
    }
  }

  /**
   * NORMAL is the only state that allows loads and shows. A null state gives the not initialized
   * message, and HOLDOUT gives the holdout message.
   */
  private fun getInitializationErrorOrNull(): String? = when (_initializationState.value) {
    null -> SDK_NOT_INITIALIZED_MSG
    InitializationType.NORMAL -> null
    InitializationType.HOLDOUT -> USER_IN_HOLDOUT_MSG
  }
}
