package com.garsavan.ads.service

import java.util.UUID

/**
 * Returns a new random UUID string on each call, used as a request id.
 */
internal class RequestIdGenerator {
    operator fun invoke(): String {
        return UUID.randomUUID().toString()
    }
}
