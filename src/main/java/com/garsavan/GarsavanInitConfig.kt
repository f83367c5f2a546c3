package com.garsavan

/**
 * The credentials of the app in the Garsavan platform and the id of the playing user.
 */
data class GarsavanInitConfig(
    val apiKey: String,
    val appId: String,
    val userId: String
)
