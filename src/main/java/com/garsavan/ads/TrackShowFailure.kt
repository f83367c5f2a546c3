/*
 * Reports a failed show to the events repository with a message built from the format name and
 * error, e.g. error "timeout" gives "Show failed for <name>, Error: timeout".
 */
package com.garsavan.ads

private suspend fun trackShowFailure(
    adFormatType: GarsavanAdFormatType,
    error: String
) = GarsavanAds.eventsRepository.trackAdShowFailed(
    "",
    adFormatType.name,
    "",
    null,
    false,
    "Show failed for ${adFormatType.name}, Error: $error",
    ""
)
