/*
 * Receives the outcome of initialization: a completed start, or a failure with its message.
 */
package com.garsavan

interface GarsavanInitCallback {
    /**
     * True for a normal user; false for a user in the holdout group, who gets no ads.
     */
    fun onInitialized(success: Boolean)
    fun onInitializationFailed(error: String)
}
