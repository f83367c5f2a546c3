/*
 * The app store reported in device info, sent by its constant name.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal enum class AppStoreType {
    GooglePlayStore
}
