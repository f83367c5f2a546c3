/*
 * Records an initialization failure as a sequential-call event, passing the format name in two
 * positions and the error message, with the remaining fields empty, null or false.
 */
package com.garsavan.ads

private suspend fun trackInitFailure(
    adFormatType: GarsavanAdFormatType,
    initErrorMsg: String
) = GarsavanAds.eventsRepository.trackSequentialCall(
    "",
    null,
    adFormatType.name,
    null,
    "",
    false,
    initErrorMsg,
    null,
    null,
    false,
    null,
    adFormatType.name
)
