package com.garsavan

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.util.TestUserUtil
import com.garsavan.unity_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties

class InitializationTest : SdkTestBase() {

    /**
     * The configuration AppLovin was initialized with; the !! fails the test if there is none.
     */
    private val applovin get() = AppLovinSdk.getInstance(activity).configuration!!

    @Test
    fun emptyCredentialsAreRefusedByName() {
        for ((config, name) in listOf(
            GarsavanInitConfig("", "app", "player") to "ApiKey",
            GarsavanInitConfig("key", "", "player") to "AppId",
            GarsavanInitConfig("key", "app", "") to "UserId"
        )) {
            val error = assertThrows(IllegalArgumentException::class.java) {
                GarsavanSdk.initialize(config, RuntimeEnvironment.getApplication(), Recorder())
            }
            // The message doubles as the assertion's failure text, so a mismatch shows it.
            assertTrue(error.message!!, error.message!!.startsWith(name))
        }
    }

    @Test
    fun normalUserInitializesAppLovinFromTheBackEnd() {
        assertEquals(listOf("initialized:true"), initialize().calls)
        assertEquals("sdk-key", applovin.sdkKey)
        assertEquals(listOf("device"), applovin.testDeviceAdvertisingIds)
        assertEquals(
            listOf("POST /configs/v1/apps/app?keys=adunits_applovin", "POST /configs/v1/apps/app?keys=ads_configuration"),
            backend.requests
        )
    }

    @Test
    fun testIdsNeedTheMinimumTestModeLevel() {
        startBackend(appData(testModeLevel = 1))
        initialize()
        // Level 1 is below MIN_UNITY_TEST_MODE_LEVEL, which is 2, so no test ids reach AppLovin.
        assertEquals(emptyList<String>(), applovin.testDeviceAdvertisingIds)
    }

    @Test
    fun holdoutUserIsInitializedWithoutAds() {
        // initialized:false means initialization succeeded without ads; later loads and shows fail
        // with the holdout reason.
        assertEquals(listOf("initialized:false"), initialize(userId = "holdout").calls)
        val recorder = Recorder()
        UnityBridge.loadInterstitial(recorder)
        UnityBridge.showRewarded(recorder)
        assertEquals(listOf("loadFailed:User in holdout group", "showFailed:User in holdout group"), recorder.calls)
    }

    @Test
    fun testUserPropertyReplacesTheUserId() {
        ShadowSystemProperties.override(TestUserUtil.TEST_USER_ID_PROP, "holdout")
        // The property names the holdout user, so it replaces player and gives the holdout result.
        assertEquals(listOf("initialized:false"), initialize(userId = "player").calls)
    }

    @Test
    fun unknownAppWrongKeyAndSilentServerFail() {
        val failures = mutableListOf(initialize(appId = "other").calls.single(), initialize(apiKey = "wrong").calls.single())
        backend.stop()
        failures += initialize().calls.single()
        failures.forEach { assertTrue(it, it.startsWith("initFailed:could not initialize SDK: ")) }
        // Only two requests are logged: the unknown app and the wrong key made one each, and the
        // stopped server logs none.
        assertEquals(
            listOf("POST /configs/v1/apps/other?keys=adunits_applovin", "POST /configs/v1/apps/app?keys=adunits_applovin"),
            backend.requests
        )
    }

    @Test
    fun repeatCallIsAnsweredAtOnceFromTheState() {
        initialize()
        val repeat = Recorder()
        UnityBridge.initialize("key", "app", "player", repeat)
        assertEquals(listOf("initialized:true"), repeat.calls)
        // Still only the first initialization's two requests, so the repeat call fetched nothing.
        assertEquals(2, backend.requests.size)
    }
}
