/*
 * Chosen from the init response's holdout flag.
 */
package com.garsavan.ads.initialization

/**
 * NORMAL users get ads; HOLDOUT users are kept out of them.
 */
internal enum class InitializationType {
    NORMAL,
    HOLDOUT
}
