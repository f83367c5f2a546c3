/*
 * Stand-in for AppLovin MAX's communicator (an ad service SDK, not rebuilt): subscribers are
 * kept per topic; nothing in the stand-in publishes to them.
 */
package com.applovin.communicator

import android.content.Context
import android.os.Bundle

interface AppLovinCommunicatorSubscriber {
    fun getCommunicatorId(): String
    fun onMessageReceived(message: AppLovinCommunicatorMessage)
}

class AppLovinCommunicatorMessage(val messageData: Bundle)

class AppLovinCommunicator private constructor() {

    private val subscribers = mutableMapOf<String, MutableSet<AppLovinCommunicatorSubscriber>>()

    @Synchronized
    fun subscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        subscribers.getOrPut(topic) { mutableSetOf() }.add(subscriber)
    }

    companion object {
        private val instance = AppLovinCommunicator()

        @JvmStatic
        fun getInstance(): AppLovinCommunicator = instance

        @JvmStatic
        fun getInstance(context: Context): AppLovinCommunicator = instance
    }
}
