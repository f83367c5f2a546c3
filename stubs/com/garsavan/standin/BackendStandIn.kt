/*
 * Stand-in for the Garsavan back end (the SDK's own server, which can't be had here), on the
 * JDK's HTTP server. It answers from a JSON description of apps (see backend-data.json):
 *   POST /configs/v1/apps/{appId}?keys=adunits_applovin  the ad units of the requested format,
 *        holdout for listed users, the app's AppLovin key, test ids and test-mode level;
 *   POST /configs/v1/apps/{appId}?keys=ads_configuration  the app's ads configuration;
 *   POST /ingest/v1/events  keeps the events and prints one line each.
 * A wrong or missing X-API-KEY gets 401, an unknown app 404.
 * Run alone: BackendStandIn [port] [data file].
 */
package com.garsavan.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class BackendStandIn private constructor(data: String, port: Int) {

    private val apps: List<JsonObject> = Json.parseToJsonElement(data).jsonObject.getValue("apps").jsonArray.map { it.jsonObject }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The events received, oldest first. */
    val events: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** Each request as "METHOD path?query". */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        requests += "${exchange.requestMethod} ${exchange.requestURI}"
        val body = exchange.requestBody.readBytes().decodeToString()
        val apiKey = exchange.requestHeaders.getFirst("X-API-KEY")
        val path = exchange.requestURI.path
        val (status, answer) = runCatching {
            val request = Json.parseToJsonElement(body).jsonObject
            when {
                exchange.requestMethod != "POST" -> 405 to error("Method not allowed")
                path == "/ingest/v1/events" -> ingest(apiKey, request)
                path.startsWith(CONFIGS) -> config(path.removePrefix(CONFIGS), exchange.requestURI.query.orEmpty(), apiKey, request)
                else -> 404 to error("Not found")
            }
        }.getOrElse { 400 to error("Bad request: ${it.message}") }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun config(appId: String, query: String, apiKey: String?, request: JsonObject): Pair<Int, JsonElement> {
        val app = apps.find { it.text("appId") == appId } ?: return 404 to error("Unknown app $appId")
        if (apiKey != app.text("apiKey")) return 401 to error("Invalid API key")
        val key = query.split("&").firstOrNull { it.startsWith("keys=") }?.removePrefix("keys=")
        val section: JsonElement = when (key) {
            "adunits_applovin" -> {
                val format = request["ads"]?.jsonObject?.get("applovin")?.jsonObject?.text("adFormat")
                val holdoutUsers = app["holdoutUserIds"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
                JsonObject(
                    mapOf(
                        "adUnits" to (app["adUnits"]?.jsonObject?.get(format) ?: JsonArray(emptyList())),
                        "holdout" to JsonPrimitive(request.text("userId") in holdoutUsers),
                        "applovinKey" to app.getValue("applovinKey"),
                        "testIds" to (app["testIds"] ?: JsonArray(emptyList())),
                        "testModeLevel" to (app["testModeLevel"] ?: JsonPrimitive(0))
                    )
                )
            }
            "ads_configuration" -> app["adsConfiguration"] ?: JsonObject(emptyMap())
            else -> return 400 to error("Unknown keys $key")
        }
        return 200 to JsonObject(mapOf(key to section))
    }

    private fun ingest(apiKey: String?, request: JsonObject): Pair<Int, JsonElement> {
        val received = request.getValue("events").jsonArray.map { it.jsonObject }
        val allowed = received.all { event ->
            apps.any { it.text("appId") == event.text("appId") && it.text("apiKey") == apiKey }
        }
        if (!allowed) return 401 to error("Invalid API key")
        events.addAll(received)
        received.forEach { event ->
            println("[backend stand-in] event ${event.text("category")}/${event.text("action")} app=${event.text("appId")} user=${event.text("userId")} sdk=${event.text("sdkVersion")}")
        }
        return 200 to JsonObject(mapOf("received" to JsonPrimitive(received.size)))
    }

    private fun JsonObject.text(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

    private fun error(message: String) = JsonObject(mapOf("error" to JsonPrimitive(message)))

    companion object {
        private const val CONFIGS = "/configs/v1/apps/"

        /** Starts on 127.0.0.1; port 0 takes a free one. */
        @JvmStatic
        fun start(data: String, port: Int = 0): BackendStandIn = BackendStandIn(data, port)

        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = start(File(args.getOrElse(1) { "stubs/backend-data.json" }).readText(), args.getOrElse(0) { "8080" }.toInt())
            println("[backend stand-in] listening on ${standIn.url}")
        }
    }
}
