/*
 * Splits tracked events into general reports and ad events.
 */
package com.garsavan.ads

internal enum class EventCategory {
    REPORT,
    AD
}
