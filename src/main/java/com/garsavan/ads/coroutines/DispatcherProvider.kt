/*
 * Groups the main, io and unconfined coroutine dispatchers behind one interface, created by the
 * factory function.
 */
package com.garsavan.ads.coroutines

import kotlinx.coroutines.CoroutineDispatcher

internal fun DispatcherProvider(): DispatcherProvider = DispatcherProviderImpl()

internal interface DispatcherProvider {
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher
    val unconfined: CoroutineDispatcher
}
