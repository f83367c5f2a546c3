/*
 * Supplies the standard coroutine dispatchers behind the DispatcherProvider interface, so code
 * asks for main, IO or unconfined instead of naming Dispatchers directly.
 */
package com.garsavan.ads.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class DispatcherProviderImpl : DispatcherProvider {
    override val main: CoroutineDispatcher = Dispatchers.Main
    override val io: CoroutineDispatcher = Dispatchers.IO
    override val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
}
