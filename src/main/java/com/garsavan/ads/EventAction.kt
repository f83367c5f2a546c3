/*
 * Names the action of a tracked event, which is sent with its category.
 */
package com.garsavan.ads

internal enum class EventAction {
    ERROR,
    SEQUENTIAL_CALL,
    CLICKED,
    HIDDEN,
    REVENUE,
    SHOW_FAILED,
    SDK_INITIALIZE_FAILED
}
