/*
 * Drives each CLI command end to end against FakeApi and checks the HTTP requests sent (path,
 * query parameters, body bytes) as well as the exact lines printed. Files live in a per-test
 * temporary repository built by repo, which commands find through --config, and printed paths are
 * relative to it. PROJECT is the canned project answer used by the polylo helper. Exit codes
 * follow one pattern: 0 on success, 1 for runtime and server failures, and 2 for usage errors.
 */
package com.miteto.polylo.cli

import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.channels.UnresolvedAddressException
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Progress rows come out of order (fr, en, de), so the sorted status output shows that sorting
 * happens. Only de has ready and total, so the others print 0 of 0. xx is DISABLED, which is what
 * makes a request for it fail the active-language check.
 */
const val PROJECT = """{"project":{"slug":"demo","baseLanguage":"en"},
  "languages":[{"code":"en","status":"ACTIVE"},{"code":"de","status":"ACTIVE"},{"code":"fr","status":"ACTIVE"},{"code":"xx","status":"DISABLED"}],
  "progress":[{"language":"fr","percent":79},{"language":"en","percent":100},{"language":"de","percent":80,"ready":4,"total":5}]}"""

class CommandsTest {
    @TempDir
    lateinit var dir: File

    /**
     * This is a getter because dir is only injected after construction, and an eager initializer
     * would read an uninitialized lateinit.
     */
    private val config get() = File(dir, "polylo.yml").path

    /** Answers the project, exports `<lang>:<namespace>`, and [other] for anything else. */
    private fun polylo(other: (HttpRequestData) -> Pair<Int, Any> = { 404 to "" }) = FakeApi {
        // Routes on the encoded path. An export echoes lang:namespace as its body, so each written
        // file shows which request produced it; for example, de with the empty namespace yields
        // "de:".
        when (it.url.encodedPath) {
            "/api/v1/project" -> 200 to PROJECT
            "/api/v1/files/export" -> 200 to "${it.param("lang")}:${it.param("namespace")}"
            else -> other(it)
        }
    }

    /**
     * use closes the ZipOutputStream and writes the central directory before toByteArray reads the
     * buffer.
     */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
    }.toByteArray()

    @Test
    fun `push sends base and translation files with their flags`() {
        // fr.json exists, but --lang de limits the translations to de, so exactly two uploads
        // happen: base en and de.
        repo(dir, "polylo.yml" to JSON_CONFIG, "locales/en.json" to "{\"a\":\"A\"}", "locales/de.json" to "{\"a\":\"Ä\"}", "locales/fr.json" to "{}")
        val api = FakeApi {
            // Every upload reports its own lang, so each summary line in the output can be tied to
            // the file it came from.
            200 to """{"language":"${it.param("lang")}","counts":{"added":1,"unchanged":2,"missing":1},"archived":1,"warnings":["w"]}"""
        }
        val result = cli("push", "--config", config, "--translations", "--lang", "de", "--review", "--archive-missing", "--dry-run", client = api.client)
        assertEquals(0, result.code)
        val (en, de) = api.requests.also { assertEquals(2, it.size) }
        val names = listOf("format", "lang", "namespace", "dryRun", "archiveMissing", "review")
        // Comparing the two: archiveMissing is true only on the base upload and review is set only
        // on the translation (null for en). namespace is empty because the pattern has none.
        assertEquals(listOf("json", "en", "", "true", "true", null), names.map { en.param(it) })
        assertEquals(listOf("json", "de", "", "true", "false", "true"), names.map { de.param(it) })
        assertEquals("{\"a\":\"A\"}", String(en.bytes()))
        assertEquals("{\"a\":\"Ä\"}", String(de.bytes()))
        // The summary prints added 1, changed 0 (absent from the response), unchanged 2 and
        // missing 1, then an archived line and one line per warning.
        val report = listOf("новых 1, изменено 0, без изменений 2, нет в файле 1", "  в архив: 1", "  ⚠ w")
        assertEquals(
            listOf("en locales/en.json: " + report[0]) + report.drop(1) + ("de locales/de.json: " + report[0]) + report.drop(1) +
                "Это была проверка (--dry-run): ничего не записано.",
            result.out,
        )
        api.requests.clear()
        // Without --lang every translation file is sent, and --mark-reviewed adds reviewed=true to
        // de and fr but not to the base en upload.
        assertEquals(0, cli("push", "--config", config, "--translations", "--mark-reviewed", client = api.client).code)
        assertEquals(listOf("en" to null, "de" to "true", "fr" to "true"), api.requests.map { it.param("lang") to it.param("reviewed") })
    }

    @Test
    fun `pull writes changed files at the pattern's paths`() {
        // The second pattern uses namespace "other", and no other/en.json exists there.
        val yml = JSON_CONFIG + "  - path: other/{lang}.json\n    format: json\n    namespace: other\n"
        repo(dir, "polylo.yml" to yml, "locales/en.json" to "old", "locales/de.json" to "de:")
        File(dir, "locales/de.json").setLastModified(1_000_000)
        val api = polylo()
        val result = cli("pull", "--config", config, "--status", "reviewed", client = api.client)
        assertEquals(0, result.code)
        val exports = api.to("/api/v1/files/export")
        // en is exported for locales, where en.json exists, but not for other; de and fr are
        // exported for both patterns.
        assertEquals(listOf("en:", "de:", "fr:", "de:other", "fr:other"), exports.map { "${it.param("lang")}:${it.param("namespace")}" })
        // The lowercase --status value reaches every export upper-cased as REVIEWED.
        assertTrue(exports.all { it.param("status") == "REVIEWED" })
        // ↓ marks files that were written and = marks files whose content already matched; the
        // count of 4 leaves out the unchanged file.
        assertEquals(
            listOf("↓ locales/en.json", "= locales/de.json", "↓ locales/fr.json", "↓ other/de.json", "↓ other/fr.json", "Готово: обновлено файлов — 4."),
            result.out,
        )
        assertEquals("en:", File(dir, "locales/en.json").readText())
        assertEquals("fr:other", File(dir, "other/fr.json").readText())
        assertEquals(1_000_000, File(dir, "locales/de.json").lastModified())
        assertFalse(File(dir, "other/en.json").exists())
    }

    @Test
    fun `status prints sorted rows and fails under the threshold`() {
        repo(dir, "polylo.yml" to JSON_CONFIG)
        val api = polylo()
        // With --fail-under 80, fr at 79% falls short and de at exactly 80% passes, so the
        // threshold is inclusive and the run exits 1.
        val result = cli("status", "--config", config, "--fail-under", "80", client = api.client)
        assertEquals(1, result.code)
        // status makes exactly one request, to the default server's project endpoint, when
        // POLYLO_URL is unset.
        assertEquals("https://app.polylo.dev/api/v1/project", api.requests.single().url.toString())
        // Rows are sorted by language code and padded to fixed columns. The base language is
        // tagged as the source, and any row below the threshold gets the ✗ note.
        assertEquals(
            listOf(
                "Проект demo, базовый язык en",
                "de      80%  готово 4 из 5, на проверку 0, устарело 0, пусто 0",
                "en     100%  готово 0 из 0, на проверку 0, устарело 0, пусто 0  исходник",
                "fr      79%  готово 0 из 0, на проверку 0, устарело 0, пусто 0  ✗ ниже 80%",
                "Готовность ниже порога 80% — проверка не пройдена.",
            ),
            result.out,
        )
    }

    @Test
    fun `translate estimates, waits for the job and reports a failure`() {
        repo(dir, "polylo.yml" to JSON_CONFIG)
        // Job states are handed to successive GET polls in order, so an extra poll would find the
        // queue empty.
        val polls = ArrayDeque<String>()
        val api = FakeApi {
            // GETs are status polls. Every POST is a job request, and its JSON body decides
            // whether to answer with an estimate or a queued job.
            if (it.method == HttpMethod.Get) return@FakeApi 200 to polls.removeFirst()
            val body = Json.parseToJsonElement(String(it.bytes())).jsonObject
            // A JsonPrimitive true prints as "true". A missing dryRun prints "null" and takes the
            // job branch.
            200 to if (body["dryRun"].toString() == "true") {
                """{"units":3,"words":12,"costUsd":0.5,"model":"m","budgetLeftUsd":9.5}"""
            } else {
                """{"id":7,"status":"QUEUED","totalUnits":2,"estimatedCostUsd":0.1}"""
            }
        }
        val estimate = cli("translate", "--config", config, "--dry-run", "--lang", "de", client = api.client)
        assertEquals(0, estimate.code)
        assertEquals(listOf("Оценка: переводов 3, слов исходника 12, примерно $0.5 (модель m).", "Осталось в месячном лимите: $9.5."), estimate.out)
        // The estimate body carries only the --lang languages and dryRun, and no polling follows,
        // so it is the only request.
        assertEquals("""{"languages":["de"],"dryRun":true}""", String(api.requests.single().bytes()))

        // doneUnits is percent / 50, so 50% gives 1 of 2 and 100% gives 2 of 2.
        fun job(status: String, percent: Int, extra: String = "") =
            """{"status":"$status","percent":$percent,"doneUnits":${percent / 50},"totalUnits":2,"tmUnits":0,"failedUnits":0,"costUsd":0.1$extra}"""
        // Two identical RUNNING polls produce one progress line, so only changes are printed; the
        // DONE poll ends the wait.
        polls += listOf(job("RUNNING", 50), job("RUNNING", 50), job("DONE", 100))
        val done = cli("translate", "--config", config, client = api.client)
        assertEquals(0, done.code)
        assertEquals(
            listOf(
                "AI-задача №7: переводов 2, оценка $0.1.",
                "  50% — готово 1 из 2, из памяти 0, не удалось 0",
                "  100% — готово 2 из 2, из памяти 0, не удалось 0",
                "Задача №7: DONE, потрачено $0.1.",
            ),
            done.out,
        )
        // All three polls use the id 7 returned when the job was created.
        assertEquals(3, api.to("/api/v1/ai-jobs/7").size)

        // A FAILED state carrying an error makes translate exit 1 and print the reason after the
        // summary line.
        polls += job("FAILED", 0, ",\"error\":\"quota\"")
        val failed = cli("translate", "--config", config, client = api.client)
        assertEquals(1, failed.code)
        assertEquals(listOf("Задача №7: FAILED, потрачено $0.1.", "Причина: quota"), failed.out.takeLast(2))
    }

    @Test
    fun `release reports empty packages, and a 409 as nothing to publish`() {
        repo(dir, "polylo.yml" to JSON_CONFIG)
        // The first release call publishes; the second gets a 409 conflict.
        val answers = ArrayDeque(listOf(
            200 to """{"number":3,"languages":["de","fr"],"packages":[{"language":"de","sizeBytes":120},{"language":"fr","sizeBytes":2}]}""",
            409 to """{"message":"nothing changed"}""",
        ))
        val api = FakeApi { answers.removeFirst() }
        val published = cli("release", "--config", config, client = api.client)
        assertEquals(0, published.code)
        assertTrue(published.out[0].startsWith("Опубликован релиз №3: de, fr."))
        // fr's 2-byte package is listed as empty, and de's 120 bytes is not.
        assertTrue(published.out[1].startsWith("⚠ Пустые пакеты: fr — "))
        val nothing = cli("release", "--config", config, client = api.client)
        assertEquals(0, nothing.code)
        // The 409 counts as success: exit 0 and a single explanatory line instead of a server
        // error.
        assertEquals(listOf("Переводы не менялись с текущего релиза — публиковать нечего."), nothing.out)
    }

    @Test
    fun `store push sends the metadata texts and store pull writes them back`() {
        // The .md file under the same metadata tree must not be uploaded.
        repo(dir, "polylo.yml" to JSON_CONFIG, "fastlane/metadata/en-US/name.txt" to "Name",
            "fastlane/metadata/android/de-DE/title.txt" to "Titel", "fastlane/metadata/en-US/notes.md" to "no")
        val api = FakeApi {
            // The export zip holds one metadata entry and a README.txt outside metadata/, which
            // pull must skip.
            if (it.method == HttpMethod.Get) return@FakeApi 200 to zip("metadata/en-US/name.txt" to "Name 2", "README.txt" to "no")
            200 to """{"diffs":[{"language":"en-US","counts":{"added":1}}],"warnings":["empty"]}"""
        }
        val pushed = cli("store", "push", "--config", config, "--dry-run", client = api.client)
        assertEquals(0, pushed.code)
        assertEquals(listOf("en-US: новых 1, изменено 0, без изменений 0", "⚠ empty", "Это была проверка (--dry-run): ничего не записано."), pushed.out)
        // Push sends a single request whose body is a zip, and its entries are read back to check
        // names and contents.
        val sent = api.requests.single()
        assertEquals("true", sent.param("dryRun"))
        val entries = mutableMapOf<String, String>()
        ZipInputStream(sent.bytes().inputStream()).use { z ->
            generateSequence { z.nextEntry }.forEach { entries[it.name] = String(z.readBytes()) }
        }
        // Entry names drop the fastlane/ prefix, and only the .txt files are included.
        assertEquals(mapOf("metadata/android/de-DE/title.txt" to "Titel", "metadata/en-US/name.txt" to "Name"), entries)

        val pulled = cli("store", "pull", "--config", config, "--dir", "out", client = api.client)
        assertEquals(0, pulled.code)
        // --dir out places the metadata tree under out/ inside the repository, and only the
        // metadata entry is written.
        assertEquals(listOf("↓ out/metadata/en-US/name.txt", "Готово: обновлено файлов — 1."), pulled.out)
        assertEquals("Name 2", File(dir, "out/metadata/en-US/name.txt").readText())
    }

    @Test
    fun `path patterns map languages, the source and namespaces both ways`() {
        // The pattern gives a separate source path for base language en and maps es-MX to the
        // folder name es-rMX.
        val pattern = PathPattern("res/values-{lang}/{namespace}.xml", "res/values/{namespace}.xml", mapOf("es-MX" to "es-rMX"), "en")
        // relative applies the table for es-MX, uses unmapped fr as is, and sends en to the source
        // path.
        assertEquals("res/values-es-rMX/strings.xml", pattern.relative("es-MX", "strings"))
        assertEquals("res/values-fr/strings.xml", pattern.relative("fr", "strings"))
        assertEquals("res/values/strings.xml", pattern.relative("en", "strings"))
        assertEquals("es-MX" to "strings", pattern.match("res/values-es-rMX/strings.xml"))
        // match reverses the table, and it also reads the underscore folder pt_BR as pt-BR without
        // any table entry.
        assertEquals("pt-BR" to "menu", pattern.match("res/values-pt_BR/menu.xml"))
        assertEquals("en" to "strings", pattern.match("res/values/strings.xml"))
        // Matching is anchored at the pattern's start, so the same layout nested under lib/ gives
        // null.
        assertEquals(null, pattern.match("lib/res/values-fr/strings.xml"))
        for (path in listOf("res/values/strings.xml", "res/values-es-rMX/strings.xml", "res/values-fr/strings.xml")) {
            File(dir, path).apply { parentFile.mkdirs() }.writeText("")
        }
        // find filters by language when one is given; without a filter it finds all three files,
        // including the base one via the source path.
        assertEquals(listOf("es-MX"), pattern.find(dir, "es-MX").map { it.language })
        assertEquals(listOf("en" to "strings"), pattern.find(dir, "en").map { it.language to it.namespace })
        assertEquals(3, pattern.find(dir).size)
    }

    @Test
    fun `writes stay inside the repository`() {
        // The repository sits in a subdirectory so that outside is within dir but beyond the
        // repository root.
        val root = File(dir, "repo")
        val outside = File(dir, "outside").apply { mkdirs() }
        repo(root, "polylo.yml" to JSON_CONFIG)
        // locales becomes a symlink pointing out of the repository. Pull must refuse to write
        // through it and exit 1, leaving outside empty.
        Files.createSymbolicLink(File(root, "locales").toPath(), outside.toPath())
        val config = File(root, "polylo.yml").path
        val linked = cli("pull", "--config", config, "--lang", "de", client = polylo().client)
        assertEquals(1, linked.code)
        assertTrue("символическую ссылку" in linked.err.single())
        assertEquals(0, outside.list()!!.size)

        // The archive mixes a valid entry with a dot-dot entry and an empty path segment, and only
        // the first may ever be written.
        val archive = zip("metadata/en-US/name.txt" to "ok", "metadata/../evil.txt" to "x", "metadata//x.txt" to "x")
        val api = FakeApi { 200 to archive }
        // --dir ../elsewhere resolves outside the repository, so the run fails before anything is
        // created there.
        val escaped = cli("store", "pull", "--config", config, "--dir", "../elsewhere", client = api.client)
        assertEquals(1, escaped.code)
        assertTrue("выходит за пределы репозитория" in escaped.err.single())
        assertFalse(File(dir, "elsewhere").exists())

        // With a --dir inside the repository, the pull succeeds but the dot-dot and double-slash
        // entries are dropped, leaving exactly one file.
        assertEquals(0, cli("store", "pull", "--config", config, "--dir", "f", client = api.client).code)
        val written = File(root, "f").walk().filter { it.isFile }.map { it.relativeTo(root).invariantSeparatorsPath }
        assertEquals(listOf("f/metadata/en-US/name.txt"), written.toList())
    }

    @Test
    fun `a server error reaches the user with its message`() {
        repo(dir, "polylo.yml" to JSON_CONFIG)
        // A JSON error body supplies the message shown. A non-JSON body like the HTML page falls
        // back to the no-description text.
        val answers = ArrayDeque(listOf(500 to """{"message":"boom"}""", 502 to "<html>"))
        val api = FakeApi { answers.removeFirst() }
        val described = cli("status", "--config", config, client = api.client)
        assertEquals(1, described.code)
        assertEquals(listOf("polylo: Сервер ответил 500: boom"), described.err)
        assertEquals(listOf("polylo: Сервер ответил 502: без описания"), cli("status", "--config", config, client = api.client).err)
        // A resolver failure thrown by the engine becomes a connection error with the polylo
        // prefix rather than a crash.
        val offline = FakeApi { throw UnresolvedAddressException() }
        assertEquals(listOf("polylo: нет связи с сервером (адрес не найден)"), cli("status", "--config", config, client = offline.client).err)
    }

    @Test
    fun `conflicting flags and inactive languages stop before any upload or export`() {
        repo(dir, "polylo.yml" to JSON_CONFIG, "locales/en.json" to "{}")
        val api = polylo()
        // --review with --mark-reviewed is a usage error, exit 2, raised before any HTTP request.
        val flags = cli("push", "--config", config, "--translations", "--review", "--mark-reviewed", client = api.client)
        assertEquals(2, flags.code)
        assertEquals(listOf("polylo: --review и --mark-reviewed вместе не бывают"), flags.err)
        assertTrue(api.requests.isEmpty())
        // Languages are checked against the project's active ones. Only the project is fetched, no
        // export runs, and just the disabled xx is named.
        val inactive = cli("pull", "--config", config, "--lang", "de,xx", client = api.client)
        assertEquals(1, inactive.code)
        assertEquals(listOf("polylo: Этих языков нет среди активных в проекте: xx"), inactive.err)
        assertEquals(listOf("/api/v1/project"), api.requests.map { it.url.encodedPath })
    }

    @Test
    fun `gateway errors are retried and other server errors are not`() {
        repo(dir, "polylo.yml" to JSON_CONFIG)
        // Answers are used in order. 502, 503 and 504 are retried until the 200, making four
        // requests. The next call gets 500, which is not retried and fails after one more request.
        val answers = ArrayDeque(listOf(502 to "", 503 to "", 504 to "", 200 to PROJECT, 500 to ""))
        // The retry plugin comes in through FakeApi's configure hook, and baseDelayMs 1 keeps the
        // back-off short.
        val api = FakeApi({ installPolyloRetry(baseDelayMs = 1) }) { answers.removeFirst() }
        assertEquals(0, cli("status", "--config", config, client = api.client).code)
        assertEquals(4, api.requests.size)
        assertEquals(1, cli("status", "--config", config, client = api.client).code)
        assertEquals(5, api.requests.size)
    }
}
