package com.garsavan.ads.util

/**
 * Utility to resolve test user IDs via system properties
 */
internal object TestUserUtil {

    internal const val TEST_USER_ID_PROP = "debug.garsavan.test_user_id"
    internal const val TAG = "TEST_USER_UTIL"

    /**
     * Returns test user ID from system property or fallback
     */
    fun resolvePlayerId(userId: String): String {
        val resolvedUserId = AndroidHandler.getAndroidSystemProperty(TEST_USER_ID_PROP)

        // A missing or blank property falls through to the caller's userId. Any non-blank value
        // replaces it for every call.
        if (!resolvedUserId.isNullOrBlank()) {
            GarsavanLogger.debug(TAG, "Using test user ID from system property: $resolvedUserId")
            return resolvedUserId
        }

        GarsavanLogger.debug(TAG,
            "System property '$TEST_USER_ID_PROP' not found or empty via reflection. Using provided userId: $userId")
        return userId
    }
}
