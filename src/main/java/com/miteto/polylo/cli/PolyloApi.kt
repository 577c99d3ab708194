/*
 * Builds the query parameters for fetching a file, adding the content resolution options only for
 * content-json.
 */
package com.miteto.polylo.cli

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.client.request.HttpRequestBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder

/**
 * Query parameters for a fetched file: always `format`, and for
 * `format=content-json` also the resolution options (`items` / `translate` /
 * `groupBy`).
 */
fun FileSpec.formatParameters(): Map<String, String> =
    buildMap {
        put("format", format)
        if (format == "content-json") {
            put("items", items)
            // An empty list becomes an empty string.
            put("translate", translate.joinToString(","))
            put("groupBy", groupBy)
        }
    }

/*
 * Wraps the Polylo HTTP API for the command-line tool. Each suspend method builds one request
 * against the server base URL and attaches the bearer token and user agent through auth. It then
 * turns the response into a JsonObject through json, or into raw bytes after an explicit check.
 * Every response passes check first, so any non-success status becomes a CliException.
 * publishRelease is the one place that inspects a status itself, before that check. The class
 * holds no mutable state.
 */
/**
 * server is prefixed verbatim to every path such as /api/v1/project, so it carries only the
 * scheme, host and any base path.
 */
class PolyloApi(
    private val client: HttpClient,
    private val server: String,
    private val token: String,
) {
    /** /api/v1/project — проект, к которому привязан токен. */
    suspend fun project(): JsonObject =
        client.get("$server/api/v1/project") { auth() }.json()

    /**
     * /api/v1/files/import. `dryRun` и `archiveMissing` передаются всегда, `review` и `reviewed`
     * добавляются в запрос только когда включены.
     */
    suspend fun import(
        spec: FileSpec,
        language: String,
        namespace: String,
        bytes: ByteArray,
        dryRun: Boolean,
        archiveMissing: Boolean,
        review: Boolean = false,
        reviewed: Boolean = false,
    ): JsonObject =
        client.post("$server/api/v1/files/import") {
            auth()
            // Format-specific query parameters from FileSpec go in first. lang, namespace and the
            // flags are appended after them as further parameters.
            spec.formatParameters().forEach { (name, value) -> parameter(name, value) }
            parameter("lang", language)
            parameter("namespace", namespace)
            // Ktor sends Boolean parameters as the text true or false, so dryRun=false is still
            // present in the query.
            parameter("dryRun", dryRun)
            parameter("archiveMissing", archiveMissing)
            if (review) parameter("review", true)
            if (reviewed) parameter("reviewed", true)
            // The file travels as the raw request body, not as a multipart form.
            contentType(ContentType.Application.OctetStream)
            setBody(bytes)
        }.json()

    suspend fun export(
        spec: FileSpec,
        languages: List<String>,
        namespace: String,
        statuses: String?,
    ): ByteArray =
        client.get("$server/api/v1/files/export") {
            auth()
            spec.formatParameters().forEach { (name, value) -> parameter(name, value) }
            // All languages share one comma-separated lang value, for example listOf("de", "fr")
            // becomes lang=de,fr.
            parameter("lang", languages.joinToString(","))
            parameter("namespace", namespace)
            // With a null statuses the status parameter is left out of the request entirely.
            statuses?.let { parameter("status", it) }
        }.let { response ->
            response.check()
            response.readRawBytes()
        }

    /**
     * Запускает задачу ИИ-перевода. Пустой [keyIds] не передается — тогда сервер сам решает, какие ключи брать.
     */
    suspend fun startAiJob(languages: List<String>, dryRun: Boolean, keyIds: List<Long> = emptyList()): JsonObject =
        client.post("$server/api/v1/ai-jobs") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(
                buildJsonObject {
                    put("languages", JsonArray(languages.map { JsonPrimitive(it) }))
                    // For example, keyIds listOf(5, 7) adds "keyIds":[5,7]; an empty list adds no
                    // keyIds field.
                    if (keyIds.isNotEmpty()) put("keyIds", JsonArray(keyIds.map { JsonPrimitive(it) }))
                    put("dryRun", JsonPrimitive(dryRun))
                }.toString(),
            )
        }.json()

    suspend fun storeExport(): ByteArray =
        client.get("$server/api/v1/store/export") { auth() }.let { response ->
            response.check()
            response.readRawBytes()
        }

    suspend fun storeImport(zip: ByteArray, dryRun: Boolean): JsonObject =
        client.post("$server/api/v1/store/import") {
            auth()
            parameter("dryRun", dryRun)
            // The archive is sent as raw bytes with an application/zip content type.
            contentType(ContentType.parse("application/zip"))
            setBody(zip)
        }.json()

    /** /api/v1/keys — список ключей; [parameters] уходят в запрос как есть. */
    suspend fun keys(parameters: Map<String, String>): JsonObject =
        client.get("$server/api/v1/keys") {
            auth()
            // Each map entry becomes exactly one query parameter, and a Map cannot repeat a name.
            parameters.forEach { (name, value) -> parameter(name, value) }
        }.json()

    /** Создает ключи; тело — сырой JSON. */
    suspend fun createKeys(body: JsonObject): JsonObject =
        client.post("$server/api/v1/keys") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }.json()

    /** Пишет перевод одного ключа на язык; тело — сырой JSON. */
    suspend fun saveTranslation(keyId: Long, language: String, body: JsonObject): JsonObject =
        client.put("$server/api/v1/keys/$keyId/translations/" + URLEncoder.encode(language, Charsets.UTF_8)) {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }.json()

    /** Публикует выпуск. `null` — сервер ответил 409. */
    suspend fun publishRelease(): JsonObject? {
        val response = client.post("$server/api/v1/releases") { auth() }
        // The 409 case is tested before json(), because check would otherwise throw for it. Any
        // other failure status still throws.
        if (response.status.value == 409) return null
        return response.json()
    }

    /** Состояние уже запущенной задачи ИИ. */
    suspend fun aiJob(id: Long): JsonObject =
        client.get("$server/api/v1/ai-jobs/$id") { auth() }.json()

    /**
     * Every request method calls this, so each request carries the same token and a version-tagged
     * user agent.
     */
    private fun HttpRequestBuilder.auth() {
        header(HttpHeaders.Authorization, "Bearer $token")
        header(HttpHeaders.UserAgent, "polylo-cli/${CliVersion.name}")
    }

    private suspend fun HttpResponse.json(): JsonObject {
        check()
        // A body that is valid JSON but not an object makes jsonObject throw
        // IllegalArgumentException rather than CliException.
        return Json.parseToJsonElement(bodyAsText()).jsonObject
    }

    private suspend fun HttpResponse.check() {
        if (status.isSuccess()) return
        // runCatching covers bodies that are not JSON or have no message, so the status code is
        // still reported with the fallback text.
        val description = runCatching {
            Json.parseToJsonElement(bodyAsText()).jsonObject["message"]?.jsonPrimitive?.content
        }.getOrNull() ?: "без описания"
        // For example, a 404 with body {"message":"Not found"} yields "Сервер ответил 404: Not
        // found".
        throw CliException("Сервер ответил ${status.value}: $description")
    }
}
