/*
 * Gives back-end clients one Ktor client on OkHttp whose content negotiation uses the same Json as
 * the subclasses, so bodies are encoded and decoded alike.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The HTTP client and JSON settings shared by the back-end clients. Responses of any status are
 * handed to the caller, which checks them.
 */
internal abstract class BaseApiClient {

    protected val json = Json {
        // Lets responses carrying fields these models lack still parse.
        ignoreUnknownKeys = true
    }

    protected val contentType: ContentType = ContentType.Application.Json

    protected val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(json)
        }
    }

    /**
     * Logs and wraps the exception; Result<Nothing> fits any Result<T> that a caller returns.
     */
    protected fun handleApiException(e: Exception, tag: String): Result<Nothing> {
        GarsavanLogger.error(tag, "Request failed: ${e.message}")
        return Result.failure(e)
    }
}
