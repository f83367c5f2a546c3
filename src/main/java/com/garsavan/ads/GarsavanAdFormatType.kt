/*
 * The ad formats for which ad unit ids can be fetched.
 */
package com.garsavan.ads

enum class GarsavanAdFormatType {
    INTER,
    REWARD,
    BANNER,
    MREC
}
