/*
 * Reports whether a load event is the `Success` subtype, using a plain type check.
 */
package com.garsavan.ads

import com.garsavan.ads.adapter.LoadEvent

private suspend fun LoadEvent.isLoadSuccess() = this is LoadEvent.Success
