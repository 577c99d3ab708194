package com.miteto.polylo.cli

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import java.io.File

/** A fake Polylo API: records each request and answers it with [answer] (status to body). */
class FakeApi(
    configure: HttpClientConfig<*>.() -> Unit = {},
    private val answer: (HttpRequestData) -> Pair<Int, Any>,
) {
    val requests = mutableListOf<HttpRequestData>()
    val client = HttpClient(MockEngine { request ->
        requests += request
        val (status, body) = answer(request)
        respond(body as? ByteArray ?: body.toString().toByteArray(), HttpStatusCode.fromValue(status))
    }) {
        expectSuccess = false
        configure()
    }

    fun to(path: String) = requests.filter { it.url.encodedPath == path }
}

fun HttpRequestData.bytes(): ByteArray = (body as OutgoingContent.ByteArrayContent).bytes()

fun HttpRequestData.param(name: String): String? = url.parameters[name]

class Result(val code: Int, val out: List<String>, val err: List<String>)

/** Runs the CLI as `main` joins it, with [client] in place of the network. */
fun cli(
    vararg argv: String,
    client: HttpClient = FakeApi { 404 to "" }.client,
    env: Map<String, String> = mapOf("POLYLO_TOKEN" to "secret"),
    input: List<String> = emptyList(),
): Result {
    val out = mutableListOf<String>()
    val err = mutableListOf<String>()
    val lines = input.iterator()
    val code = run(arrayOf(*argv), env, client, { out += it }, { err += it }, {}, { if (lines.hasNext()) lines.next() else null })
    return Result(code, out, err)
}

const val JSON_CONFIG = "project: demo\nbaseLanguage: en\nfiles:\n  - path: locales/{lang}.json\n    format: json\n"

/** Writes [files] (path to content) under [dir]; returns the path of its polylo.yml. */
fun repo(dir: File, vararg files: Pair<String, String>): String {
    for ((path, content) in files) File(dir, path).apply { parentFile.mkdirs() }.writeText(content)
    return File(dir, "polylo.yml").path
}
