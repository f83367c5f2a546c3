/*
 * Describes the device to the back end: store, timezone, locale and version.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceInfo(
    val appStoreType: AppStoreType,
    val timezone: String,
    val locale: String,
    val version: String
)
