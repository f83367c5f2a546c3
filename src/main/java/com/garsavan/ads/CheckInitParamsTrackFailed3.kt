/*
 * Reports an SDK initialization failure to the events repository with the given details.
 */
package com.garsavan.ads

internal suspend fun checkInitParamsTrackFailed3(errorDetails: String) {
    GarsavanAds.eventsRepository.trackSdkInitializeFailed(errorDetails = errorDetails)
}
