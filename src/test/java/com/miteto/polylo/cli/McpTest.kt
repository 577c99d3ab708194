/*
 * Tests the mcp command, a JSON-RPC server that reads one request per input line and writes one
 * JSON response per stdout line. The mcp helper feeds all lines into a single cli run, requires
 * exit 0 and parses every output line. Notifications get no line, so the parsed list can be
 * shorter than the input. A tool call is answered with a result holding one text content item and
 * an isError flag, and the tools that reach the API are checked through the recorded FakeApi
 * requests.
 */
package com.miteto.polylo.cli

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.channels.UnresolvedAddressException

class McpTest {
    @TempDir
    lateinit var dir: File

    /** Answers each path with its entry in [bodies], 404 elsewhere. */
    private fun api(vararg bodies: Pair<String, String>) = FakeApi { request ->
        bodies.toMap()[request.url.encodedPath]?.let { 200 to it } ?: (404 to """{"message":"no"}""")
    }

    /**
     * The default --config names a file that does not exist, so every tool except polylo_pull must
     * work without a polylo.yml.
     */
    private fun mcp(api: FakeApi, vararg lines: String, config: String = File(dir, "none.yml").path): List<JsonObject> {
        val result = cli("mcp", "--config", config, client = api.client, input = lines.toList())
        assertEquals(0, result.code)
        return result.out.map { Json.parseToJsonElement(it).jsonObject }
    }

    /**
     * arguments is raw JSON text spliced in unquoted, so callers pass objects such as {"id":5}
     * directly.
     */
    private fun call(tool: String, arguments: String = "{}", id: Int = 1) =
        """{"jsonrpc":"2.0","id":$id,"method":"tools/call","params":{"name":"$tool","arguments":$arguments}}"""

    private fun JsonObject.result() = getValue("result").jsonObject

    /**
     * Requires exactly one content item and returns its text.
     */
    private fun JsonObject.text() = result().getValue("content").jsonArray.single().jsonObject.getValue("text").jsonPrimitive.content

    private fun JsonObject.isError() = result().getValue("isError").jsonPrimitive.boolean

    @Test
    fun `initialize negotiates the version, tools are listed and ping answers`() {
        // A known protocol version is echoed back, while an unknown one is answered with the
        // server's own version.
        val (known, unknown, tools, ping) = mcp(
            api(),
            """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2024-11-05"}}""",
            """{"jsonrpc":"2.0","id":"two","method":"initialize","params":{"protocolVersion":"1999-01-01"}}""",
            """{"jsonrpc":"2.0","id":3,"method":"tools/list"}""",
            """{"jsonrpc":"2.0","id":4,"method":"ping"}""",
        )
        assertEquals("2024-11-05", known.result()["protocolVersion"]!!.jsonPrimitive.content)
        // toString keeps the JSON quotes, which shows the string id "two" comes back as a string
        // and not a number.
        assertEquals("\"two\"", unknown["id"].toString())
        assertEquals("2025-06-18", unknown.result()["protocolVersion"]!!.jsonPrimitive.content)
        assertEquals("polylo", known.result()["serverInfo"]!!.jsonObject["name"]!!.jsonPrimitive.content)
        assertTrue("polylo_search_keys" in known.result()["instructions"]!!.jsonPrimitive.content)
        assertEquals(
            listOf("polylo_project", "polylo_search_keys", "polylo_create_key", "polylo_set_translation", "polylo_translate", "polylo_job", "polylo_pull"),
            tools.result()["tools"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content },
        )
        // ping answers with an empty result object.
        assertEquals(JsonObject(emptyMap()), ping.result())
    }

    @Test
    fun `project and job tools return the API's JSON`() {
        val fake = api("/api/v1/project" to """{"project": {"slug": "demo"}}""", "/api/v1/ai-jobs/5" to """{"id":5,"status":"DONE"}""")
        val (project, job) = mcp(fake, call("polylo_project"), call("polylo_job", """{"id":5}"""))
        // The API body is re-serialized compactly, so the spaces in the fake's JSON disappear.
        assertEquals("""{"project":{"slug":"demo"}}""", project.text())
        assertEquals("""{"id":5,"status":"DONE"}""", job.text())
        // An offline client still exits 0: the failure comes back as a tool error result and not
        // as a protocol error.
        val offline = mcp(FakeApi { throw UnresolvedAddressException() }, call("polylo_project")).single()
        assertTrue(offline.isError() && "Нет связи с сервером" in offline.text())
    }

    @Test
    fun `search keys sends the query and compacts the answer`() {
        val fake = api("/api/v1/keys" to """{"items":[{"key":{"id":1,"namespace":"","name":"hello","description":"","maxLength":null,"isPlural":false},
            "translations":[{"language":"en","text":"Hi","status":"REVIEWED","version":0},
            {"language":"de","text":null,"forms":{"one":"a","other":"b"},"status":"MACHINE","version":2}]}],"total":9,"baseLanguage":"en"}""")
        // A limit of 500 is capped at 100, and language travels as the lang query parameter.
        val answer = mcp(fake, call("polylo_search_keys", """{"query":"hi","language":"de","limit":500}""")).single()
        assertEquals(mapOf("query" to listOf("hi"), "lang" to listOf("de"), "limit" to listOf("100")), fake.requests.single().url.parameters.entries().associate { it.key to it.value })
        // From the key only id and name are kept. Translations become a map by language, and de's
        // null text is dropped while its forms stay.
        assertEquals(
            """{"total":9,"baseLanguage":"en","keys":[{"id":1,"name":"hello","translations":{"en":{"text":"Hi","status":"REVIEWED","version":0},"de":{"forms":{"one":"a","other":"b"},"status":"MACHINE","version":2}}}]}""",
            answer.text(),
        )
    }

    @Test
    fun `create key sends a batch of one and reports errors`() {
        // The fake branches on the request body: any body containing "taken" gets an error entry
        // instead of a created key.
        val fake = FakeApi {
            200 to if ("taken" in String(it.bytes())) """{"created":[],"errors":[{"name":"taken","message":"exists"}]}"""
            else """{"created":[{"id":12,"name":"a.title"}],"errors":[]}"""
        }
        // The fourth call has neither text nor forms.
        val (text, forms, taken, empty) = mcp(
            fake,
            call("polylo_create_key", """{"name":"a.title","text":"Title","description":"d","maxLength":20,"tags":["x"]}"""),
            call("polylo_create_key", """{"name":"a.count","namespace":"ns","forms":{"one":"1 item","other":"# items"}}"""),
            call("polylo_create_key", """{"name":"taken","text":"x"}"""),
            call("polylo_create_key", """{"name":"b"}"""),
        )
        assertEquals("Ключ создан: id 12, «a.title». Переведите его polylo_translate или polylo_set_translation.", text.text())
        // A text key is sent with isPlural false and baseValue.text; a forms key with isPlural
        // true and baseValue.forms. A missing namespace or description becomes "", and a missing
        // maxLength or tags is left out.
        assertEquals(
            listOf(
                """{"keys":[{"name":"a.title","namespace":"","description":"d","maxLength":20,"tags":["x"],"isPlural":false,"baseValue":{"text":"Title"}}]}""",
                """{"keys":[{"name":"a.count","namespace":"ns","description":"","isPlural":true,"baseValue":{"forms":{"one":"1 item","other":"# items"}}}]}""",
            ),
            fake.requests.take(2).map { String(it.bytes()) },
        )
        // The call without a value fails before any request, which is why only three requests
        // reach the API; the taken call's error message becomes its text.
        assertEquals(listOf(false, false, true, true), listOf(text, forms, taken, empty).map { it.isError() })
        assertEquals("exists", taken.text())
        assertEquals(3, fake.requests.size)
    }

    @Test
    fun `set translation sends only the given fields and names the saved state`() {
        // The response lists several languages, and the reply is built from the entry for the
        // language that was saved, de.
        val fake = api("/api/v1/keys/4/translations/de" to """{"translations":[{"language":"fr","status":"EMPTY","version":0,"qaIssues":[]},
            {"language":"de","status":"NEEDS_REVIEW","version":3,"qaIssues":["placeholder {name} is missing"]}]}""")
        val answer = mcp(fake, call("polylo_set_translation", """{"keyId":4,"language":"de","text":"Hallo","version":2}""")).single()
        // Only the given text and version are sent, with the PUT method.
        assertEquals("""{"text":"Hallo","version":2}""", String(fake.requests.single().bytes()))
        assertEquals("PUT", fake.requests.single().method.value)
        // QA issues are appended on a second line as a JSON array.
        assertEquals("Сохранено: de, статус NEEDS_REVIEW, версия 3\nПроверки качества: [\"placeholder {name} is missing\"]", answer.text())
    }

    @Test
    fun `translate passes languages, key ids and dry run to the AI job`() {
        val fake = api("/api/v1/ai-jobs" to """{"units":2}""")
        // The non-numeric key id "x" is dropped before sending, so [5,"x",7] goes out as [5,7].
        val answer = mcp(fake, call("polylo_translate", """{"languages":["de","fr"],"keyIds":[5,"x",7],"dryRun":true}""")).single()
        assertEquals("""{"languages":["de","fr"],"keyIds":[5,7],"dryRun":true}""", String(fake.requests.single().bytes()))
        assertEquals("""{"units":2}""", answer.text())
    }

    @Test
    fun `pull writes files with a polylo yml and is an error without one`() {
        val config = repo(dir, "polylo.yml" to JSON_CONFIG)
        // Project requests get PROJECT, which makes de active; every other request echoes
        // lang:status.
        val fake = FakeApi {
            if (it.url.encodedPath == "/api/v1/project") 200 to PROJECT else 200 to "${it.param("lang")}:${it.param("status")}"
        }
        // The lowercase status reaches the export as REVIEWED, and the text holds the same lines
        // CLI pull prints, joined by newlines.
        val pulled = mcp(fake, call("polylo_pull", """{"languages":["de"],"status":"reviewed"}"""), config = config).single()
        assertEquals("↓ locales/de.json\nГотово: обновлено файлов — 1.", pulled.text())
        assertEquals("de:REVIEWED", File(dir, "locales/de.json").readText())
        // Without the default config file, the pull tool returns an error result naming
        // polylo.yml.
        val unset = mcp(fake, call("polylo_pull")).single()
        assertTrue(unset.isError() && "polylo.yml" in unset.text())
    }

    @Test
    fun `protocol errors are answered by their codes`() {
        // Four lines yield three replies: a parse error, method-not-found for nope, no reply for
        // the id-less notification, and a tool error for the unknown tool.
        val answers = mcp(
            api(),
            "not json",
            """{"jsonrpc":"2.0","id":1,"method":"nope"}""",
            """{"jsonrpc":"2.0","method":"notifications/initialized"}""",
            call("polylo_nope", id = 2),
        )
        val (notJson, unknownMethod, unknownTool) = answers.also { assertEquals(3, it.size) }
        // Unparseable input cannot supply an id, so the error carries a JSON null id.
        assertEquals(JsonNull, notJson["id"])
        // -32700 and -32601 are the JSON-RPC codes for a parse error and an unknown method.
        assertEquals("-32700", notJson["error"]!!.jsonObject["code"].toString())
        assertEquals("-32601", unknownMethod["error"]!!.jsonObject["code"].toString())
        assertEquals("2", unknownTool["id"].toString())
        assertTrue(unknownTool.isError())
        // Without a token the server never starts, and the run exits with usage code 2.
        val untokened = cli("mcp", env = emptyMap())
        assertEquals(2, untokened.code)
        assertTrue(untokened.err.single().startsWith("polylo: Не задан POLYLO_TOKEN"))
    }
}
