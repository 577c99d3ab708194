/*
 * Tests the command-line entry point through the cli helper, which returns the exit code with the
 * captured stdout and stderr lines. Each test pairs an exit code with a message: 0 for success, 2
 * for usage and configuration mistakes, and the help text on a bare call. Configuration cases
 * write a polylo.yml into the temporary directory with repo and pass its path through --config.
 * That way each failure can be traced to one rule in arguments, environment or file.
 */
package com.miteto.polylo.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class CliTest {
    /**
     * JUnit injects a fresh temporary directory for each test, so configs written by repo do not
     * carry over between tests.
     */
    @TempDir
    lateinit var dir: File

    /**
     * single() demands exactly one stderr line, which must start with the program name and contain
     * the message fragment. The whole stderr list is passed as the assertion message, so a failure
     * shows what was actually printed.
     */
    private fun assertFails(result: Result, code: Int, message: String) {
        assertEquals(code, result.code, result.err.toString())
        assertTrue(result.err.single().startsWith("polylo: ") && message in result.err.single(), result.err.toString())
    }

    @Test
    fun `version prints the version from the build`() {
        val result = cli("--version")
        assertEquals(0, result.code)
        // The version is matched as three numeric parts, and the trailing .* lets a suffix such as
        // a pre-release tag pass.
        assertTrue(Regex("polylo \\d+\\.\\d+\\.\\d+.*").matches(result.out.single()), result.out.toString())
    }

    @Test
    fun `help is printed with exit 2 for a bare call and 0 when asked`() {
        // A bare call prints the help on stdout but still exits 2 as a usage error, while asking
        // for help must print identical text and exit 0.
        val bare = cli()
        assertEquals(2, bare.code)
        assertTrue(bare.out.single().contains("Команды:"))
        val asked = cli("help")
        assertEquals(0, asked.code)
        assertEquals(bare.out, asked.out)
    }

    @Test
    fun `an unknown command and a missing token exit 2`() {
        val config = repo(dir, "polylo.yml" to JSON_CONFIG)
        assertFails(cli("frobnicate", "--config", config), 2, "Неизвестная команда «frobnicate»")
        // env = emptyMap() drops the default POLYLO_TOKEN, so even a valid config yields usage
        // code 2.
        assertFails(cli("status", "--config", config, env = emptyMap()), 2, "Не задан POLYLO_TOKEN")
    }

    @Test
    fun `arguments are parsed with their errors`() {
        // Argument errors need no config: a flag without its value and a stray positional argument
        // both exit 2.
        assertFails(cli("pull", "--lang"), 2, "После --lang нужно значение")
        assertFails(cli("pull", "extra"), 2, "Лишний аргумент: extra")
        val config = repo(dir, "polylo.yml" to JSON_CONFIG)
        // The --config=value form is accepted too, so the failure here comes from the unknown
        // command and not from the option.
        assertFails(cli("frobnicate", "--config=$config"), 2, "Неизвестная команда")
    }

    @Test
    fun `polylo yml is validated`() {
        fun load(yml: String, env: Map<String, String> = mapOf("POLYLO_TOKEN" to "secret")) =
            cli("status", "--config", repo(dir, "polylo.yml" to yml), env = env)
        // Each case changes one line of the valid JSON_CONFIG, so the expected fragment pins down
        // which rule fired.
        assertFails(cli("status", "--config", File(dir, "none.yml").path), 2, "Нет файла")
        assertFails(load(JSON_CONFIG + "token: abc\n"), 2, "токену не место в конфиге")
        assertFails(load(JSON_CONFIG + "server: https://x.example\n"), 2, "адрес сервера в конфиге не принимается")
        // ../locales/ makes the file pattern point above the repository root.
        assertFails(load(JSON_CONFIG.replace("locales/", "../locales/")), 2, "должен быть внутри репозитория")
        // The appended line is indented under the files entry, so it sets that entry's source
        // pattern.
        assertFails(load(JSON_CONFIG + "    source: src/{lang}.json\n"), 2, "не должно быть {lang}")
        assertFails(load(JSON_CONFIG.replace("format: json", "format: content-json")), 2, "укажите translate")
        // POLYLO_URL comes from the environment, not the file, and a plain http address is
        // rejected with exit 2.
        assertFails(load(JSON_CONFIG, mapOf("POLYLO_TOKEN" to "t", "POLYLO_URL" to "http://example.com")), 2, "нужен https://")
    }
}
