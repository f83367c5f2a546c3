package com.garsavan.ads.coroutines

/**
 * Named like the interface so callers create the default implementation with constructor syntax.
 */
internal fun DispatcherProvider(): DispatcherProvider = DispatcherProviderImpl()
