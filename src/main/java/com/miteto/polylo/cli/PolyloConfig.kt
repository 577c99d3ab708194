/*
 * Turns polylo.yml into a PolyloConfig. load parses the YAML with SnakeYAML Engine, rejects the
 * token and server keys, and reads baseLanguage before the file entries because fileSpec copies it
 * into every FileSpec. The server then comes from POLYLO_URL through serverUrl, and root becomes
 * the config file's absolute parent directory. Every failure is thrown as a CliException with exit
 * code 2, so the caller gets one exit path for bad configuration.
 */
package com.miteto.polylo.cli

import java.io.File
import java.net.URI
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

/**
 * polylo.yml — привязка проекта и список файлов.
 *
 * URL сервера в файле не задаётся: сервер выбирается переменной POLYLO_URL.
 */
data class PolyloConfig(
    val project: String,
    val baseLanguage: String,
    val files: List<FileSpec>,
    val server: String,
    /** Каталог, в котором лежит polylo.yml. */
    val root: File,
) {
    companion object {
        /** Сервер по умолчанию; другой задаётся через POLYLO_URL. */
        const val DEFAULT_SERVER = "https://app.polylo.dev"

        /**
         * Checks the language code used in a path: 2 to 24 letters, digits, underscores, pluses or
         * hyphens. For example "pt-BR" passes, while "zh/Hans" fails because of the slash.
         */
        private val LANGUAGE_IN_PATH = Regex("^[A-Za-z0-9_+-]{2,24}$")

        /**
         * Читает polylo.yml. Сервер выбирается здесь: POLYLO_URL переопределяет сервер
         * по умолчанию, в файле он не задаётся. Ключ token в конфиге не принимается —
         * токену не место в коммитимом файле.
         */
        fun load(
            file: File,
            env: Map<String, String> = System.getenv(),
        ): PolyloConfig {
            // isFile is false both for a missing path and for a directory, and both cases get the
            // same message.
            if (!file.isFile) {
                throw CliException(
                    "Нет файла ${file.path} — создайте polylo.yml в корне репозитория (пример — в README Polylo)",
                    exitCode = 2,
                )
            }
            val raw =
                try {
                    // loadFromString returns Any?, so a document that is only a scalar or a list
                    // gets through here and is rejected by the next step.
                    Load(LoadSettings.builder().build()).loadFromString(file.readText())
                } catch (e: Exception) {
                    // Only the first line of the parser message is kept, so the error stays on one
                    // line.
                    throw CliException("${file.name}: это не YAML (${e.message?.lineSequence()?.firstOrNull()})", exitCode = 2)
                }
            // as? only checks that the value is a Map; it does not check the key types.
            val map =
                raw as? Map<String, Any?>
                    ?: throw CliException(
                        "${file.name}: ожидается словарь с полями project, baseLanguage, files",
                        exitCode = 2,
                    )
            // Only the key's presence is checked, so even an empty token: entry is rejected.
            if ("token" in map) {
                throw CliException(
                    "${file.name}: токену не место в конфиге — уберите его и задайте переменную POLYLO_TOKEN",
                    exitCode = 2,
                )
            }

            // baseLanguage is read first because each file entry needs it, so a missing
            // baseLanguage is reported before any problem in files.
            val baseLanguage = str(map, file, "baseLanguage")
            val rawFiles =
                map["files"] as? List<*>
                    ?: throw CliException("${file.name}: не задан список files", exitCode = 2)
            val files =
                rawFiles.mapIndexed { i, item -> fileSpec(item, i + 1, file.name, baseLanguage) }
            if (files.isEmpty()) {
                throw CliException("${file.name}: список files пуст", exitCode = 2)
            }

            // This check runs after the files are validated, so a bad file entry is reported
            // before a server key.
            if ("server" in map) {
                throw CliException(
                    "${file.name}: адрес сервера в конфиге не принимается — задайте переменную POLYLO_URL",
                    exitCode = 2,
                )
            }
            // An unset, empty or whitespace-only POLYLO_URL falls back to DEFAULT_SERVER. The env
            // parameter lets callers pass their own map instead of System.getenv().
            val server = serverUrl(env["POLYLO_URL"]?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_SERVER)

            // root is absolute, so the relative paths in each FileSpec can be resolved against the
            // directory that holds polylo.yml.
            return PolyloConfig(
                project = str(map, file, "project"),
                baseLanguage = baseLanguage,
                files = files,
                server = server,
                root = file.absoluteFile.parentFile,
            )
        }

        /** Проверяет URL сервера: https всегда, http — только для локальной разработки. */
        internal fun serverUrl(value: String): String {
            val uri =
                try {
                    URI(value.trimEnd('/'))
                } catch (e: Exception) {
                    throw CliException("POLYLO_URL: неверный адрес «$value»", exitCode = 2)
                }
            // Both the bare and the bracketed IPv6 loopback forms are listed.
            val local = uri.host in setOf("localhost", "127.0.0.1", "::1", "[::1]")
            if (uri.scheme != "https" && !(uri.scheme == "http" && local)) {
                throw CliException("POLYLO_URL: нужен https:// (http — только для localhost)", exitCode = 2)
            }
            return uri.toString()
        }

        private fun fileSpec(
            item: Any?,
            number: Int,
            configName: String,
            baseLanguage: String,
        ): FileSpec {
            val map =
                item as? Map<String, Any?>
                    ?: throw CliException("$configName: files[$number] — ожидается словарь с path и format", exitCode = 2)
            // Values go through toString, so a YAML number in path or format is taken as text.
            val path = map["path"]?.toString()?.trim().orEmpty()
            val format = map["format"]?.toString()?.trim().orEmpty()
            if (path.isEmpty() || format.isEmpty()) {
                throw CliException("$configName: у files[$number] нужны path и format", exitCode = 2)
            }
            val sourcePath = map["source"]?.toString()?.trim().orEmpty()

            // Пути — относительные, внутри репозитория (защита от path traversal).
            for (p in listOf(path, sourcePath).filter { it.isNotEmpty() }) {
                // ".." only matches a whole segment: "a/../b" is rejected, but "a..b/x" passes.
                if (p.startsWith("/") || p.split('/').any { it == ".." }) {
                    throw CliException(
                        "$configName: путь files[$number] должен быть внутри репозитория (без / в начале и без ..)",
                        exitCode = 2,
                    )
                }
            }
            // {lang} в source — место исходного файла, не переводов.
            if (sourcePath.contains("{lang}")) {
                throw CliException(
                    "$configName: в source у files[$number] не должно быть {lang} — это файл базового языка",
                    exitCode = 2,
                )
            }

            // A missing languages key gives an empty map. Keys and values are turned into trimmed
            // strings.
            val rawLanguages = map["languages"]
            val languages: Map<String, String> =
                when {
                    rawLanguages == null ->
                        emptyMap()
                    rawLanguages is Map<*, *> ->
                        rawLanguages.entries.associate { (k, v) -> "$k".trim() to "$v".trim() }
                    else ->
                        throw CliException(
                            "$configName: languages у files[$number] — словарь «код Polylo: код в пути»",
                            exitCode = 2,
                        )
                }
            // Only the path-side codes (the values) are checked against LANGUAGE_IN_PATH; the keys
            // are not.
            if (languages.values.any { !it.matches(LANGUAGE_IN_PATH) }) {
                throw CliException(
                    "$configName: в languages у files[$number] код в пути — только буквы, цифры, - _ +",
                    exitCode = 2,
                )
            }

            // translate can be a YAML list or a comma-separated string. "title, body" becomes
            // [title, body] with empty parts dropped, but list items are not trimmed.
            val translate =
                when (val raw = map["translate"]) {
                    null -> emptyList()
                    is List<*> -> raw.map { "$it" }
                    else -> raw.toString().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                }
            // content-json is the only format that requires a non-empty translate list.
            if (format == "content-json" && translate.isEmpty()) {
                throw CliException(
                    "$configName: у files[$number] формата content-json укажите translate — какие поля переводить",
                    exitCode = 2,
                )
            }

            // If namespace, items or source are missing, they become empty strings, and groupBy
            // falls back to "id".
            return FileSpec(
                path = path,
                format = format,
                namespace = map["namespace"]?.toString()?.trim().orEmpty(),
                items = map["items"]?.toString()?.trim().orEmpty(),
                translate = translate,
                groupBy = map["groupBy"]?.toString()?.trim().orEmpty().ifEmpty { "id" },
                source = sourcePath,
                languages = languages,
                baseLanguage = baseLanguage,
            )
        }

        private fun str(
            map: Map<String, Any?>,
            file: File,
            key: String,
        ): String {
            // Whitespace-only values count as missing, and non-string scalars such as numbers are
            // turned into text.
            val value = map[key]?.toString()?.trim()
            if (value.isNullOrEmpty()) {
                throw CliException("${file.name}: не задано поле $key", exitCode = 2)
            }
            return value
        }
    }
}
