/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, the host that calls this
 * library. Only the activity that the game runs in is kept; the host sets it.
 */
package com.unity3d.player

import android.app.Activity

class UnityPlayer {
    companion object {
        /**
         * Reading this before the host sets it throws here, as a lateinit property, whereas
         * Unity's static field is just null until then.
         */
        @JvmStatic
        lateinit var currentActivity: Activity
    }
}
