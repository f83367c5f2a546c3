package com.garsavan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class InitializationTest : SdkTestBase() {

    @Test
    fun emptyCredentialsAreRefusedByName() {
        val context = RuntimeEnvironment.getApplication()
        for ((config, name) in listOf(
            GarsavanInitConfig("", "app", "player") to "ApiKey",
            GarsavanInitConfig("key", "", "player") to "AppId",
            GarsavanInitConfig("key", "app", "") to "UserId"
        )) {
            val error = assertThrows(IllegalArgumentException::class.java) {
                GarsavanSdk.initialize(config, context, Recorder())
            }
            assertTrue(error.message!!, error.message!!.startsWith(name))
        }
    }

    @Test
    fun normalUserInitializes() {
        val recorder = initialize()
        assertEquals(listOf("initialized:true"), recorder.calls)
    }
}
