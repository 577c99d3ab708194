/*
 * Maps translation files between a language/namespace pair and a path under a root, in both
 * directions, using one template. Rendering substitutes placeholders into the template, or into
 * the source template for the base language. Parsing runs the path against anchored regexes
 * compiled once at construction; the source regex is tried before the main one. The inverse
 * language map turns path tokens back into codes. Scanning walks only the directories a template
 * can reach and sends each file through the same parsing, so rendered and found paths agree.
 */
package com.miteto.polylo.cli

import java.io.File

/**
 * A local file-layout template: where translation files live under a root, with
 * `{lang}` and/or `{namespace}` placeholders, e.g.
 * `res/values-{lang}/strings.xml` or `locales/{lang}/{namespace}.json`.
 *
 * An optional [source] template gives the path of the [baseLanguage] files; it may
 * use `{namespace}` but not `{lang}`.
 *
 * The same template drives both directions of sync:
 *  - [resolve]/[relative]: render a target file path for a Polylo language.
 *  - [find]/[match]: scan existing files and recover their `(language, namespace)`.
 *
 * [languages] maps a Polylo language code to the token used in the path; a code
 * that isn't in the map is used as its own token.
 * Placeholder values are restricted to path-safe characters, which is what makes a
 * path unambiguously reversible.
 */
class PathPattern(
    val template: String,
    val source: String = "",
    val languages: Map<String, String> = emptyMap(),
    val baseLanguage: String = "",
) {
    /**
     * These two flags decide whether match reads the named groups or falls back to the default
     * language and namespace.
     */
    val hasLanguage: Boolean = template.contains("{lang}")
    val hasNamespace: Boolean = template.contains("{namespace}")
    private val regex: Regex = patternRegex(template)
    /**
     * Null when no source template is set, so match goes straight to the main regex.
     */
    private val sourceRegex: Regex? = source.takeIf { it.isNotEmpty() }?.let { patternRegex(it) }
    /**
     * If two codes share a token, associate keeps the last entry, so that code is the one
     * recovered from paths.
     */
    private val fromPath: Map<String, String> = languages.entries.associate { (code, tok) -> tok to code }

    /** Path of the file for [language]/[namespace] relative to the configured `path` root. */
    fun relative(language: String, namespace: String): String =
        if (source.isNotEmpty() && language == baseLanguage) {
            // Ignores {lang}: with baseLanguage "en" and source "res/values/strings.xml", "en"
            // renders there whatever the main template says.
            source.replace("{namespace}", namespace)
        } else {
            // With template "res/values-{lang}/strings.xml" and languages mapping "es-MX" to
            // "es-rMX", this gives "res/values-es-rMX/strings.xml", and unmapped "fr" gives
            // "res/values-fr/strings.xml".
            template.replace("{lang}", languages[language] ?: language).replace("{namespace}", namespace)
        }

    fun resolve(root: File, language: String, namespace: String): File = File(root, relative(language, namespace))

    /**
     * Recovers `(language, namespace)` from a root-relative path, or null if it
     * doesn't fit the template. A path matching [source] belongs to [baseLanguage].
     * Otherwise the language falls back to the token (converting `_` back to `-`)
     * when it isn't a configured code, which is lossless for BCP-47 tags such as
     * `en` or `es-MX`.
     */
    fun match(relative: String, defaultNamespace: String = ""): Pair<String, String>? {
        // The source is checked first, so a path that fits both templates is reported as
        // baseLanguage.
        sourceRegex?.matchEntire(relative)?.let { m ->
            val namespace = if (source.contains("{namespace}")) m.groups["namespace"]!!.value else defaultNamespace
            return baseLanguage to namespace
        }
        // Both regexes are anchored, so partial matches such as an extra directory prefix return
        // null.
        val m = regex.matchEntire(relative) ?: return null
        val language =
            if (hasLanguage) {
                val tok = m.groups["lang"]!!.value
                // An unmapped token "pt_BR" comes back as "pt-BR", while a configured token such
                // as "es-rMX" maps back to its code.
                fromPath[tok] ?: tok.replace('_', '-')
            } else {
                ""
            }
        val namespace = if (hasNamespace) m.groups["namespace"]!!.value else defaultNamespace
        return language to namespace
    }

    /**
     * Walks [root] for files matching the template or the source. Each walk starts
     * at the pattern's longest literal directory prefix and is depth-bounded, so
     * unrelated trees aren't scanned. When [language] is given and `{lang}` is
     * templated, only files of that language are returned. Results are distinct and
     * sorted by path.
     */
    fun find(
        root: File,
        language: String? = null,
        defaultNamespace: String = "",
    ): List<FoundFile> {
        val starts =
            listOf(template, source)
                .filter { it.isNotEmpty() }
                .map { t ->
                    val literal = t.substringBefore('{').substringBeforeLast('/', missingDelimiterValue = "")
                    // For "locales/{lang}/{namespace}.json" the literal prefix is "locales", so
                    // the walk starts at root/locales. A template starting with a placeholder, or
                    // with no slash before it, starts at root.
                    val start = if (literal.isEmpty()) root else File(root, literal)
                    // Counts the slashes left after the literal prefix. The same example gives 2 -
                    // 0 + 1 = 3, and the walk is allowed one level beyond that.
                    val maxDepth = t.count { it == '/' } - literal.count { it == '/' } + 1
                    start to maxDepth
                }
        return starts
            .flatMap { (start, maxDepth) ->
                if (!start.exists()) {
                    emptyList()
                } else {
                    start
                        .walkTopDown()
                        .maxDepth(maxDepth + 1)
                        .filter { it.isFile }
                        .mapNotNull { file ->
                            val rel = file.relativeTo(root).invariantSeparatorsPath
                            val (lang, namespace) = match(rel, defaultNamespace) ?: return@mapNotNull null
                            // Source files report baseLanguage, so they pass this filter only when
                            // that is the requested language.
                            if (language != null && hasLanguage && lang != language) {
                                return@mapNotNull null
                            }
                            // The template and source walks can overlap, so the same file may
                            // appear twice before the path-based dedup.
                            FoundFile(file, lang, namespace)
                        }.toList()
                }
            }.distinctBy { it.file.path }
            .sortedBy { it.file.path }
    }

    companion object {
        /**
         * Produces an anchored regex whose literal runs are quoted and whose placeholders become
         * the named groups "lang" and "namespace" that match reads.
         */
        fun patternRegex(template: String): Regex =
            buildString {
                append('^')
                var rest = template
                while (rest.isNotEmpty()) {
                    when {
                        // Accepts a 2–3 letter primary tag followed by subtags of 2–8 letters or
                        // digits, joined by '-' or '_'.
                        rest.startsWith("{lang}") -> {
                            // Reversible BCP-47: `_`-vs-`-` is disambiguated at
                            // match() time via the configured language inverse.
                            append("(?<lang>[A-Za-z]{2,3}(?:[-_][A-Za-z0-9]{2,8})*)")
                            rest = rest.removePrefix("{lang}")
                        }

                        rest.startsWith("{namespace}") -> {
                            // A namespace cannot cross a directory boundary.
                            append("(?<namespace>[^/]+)")
                            rest = rest.removePrefix("{namespace}")
                        }

                        else -> {
                            // The literal run ends at the nearest placeholder; any other brace is
                            // treated as ordinary text.
                            val next =
                                sequenceOf(rest.indexOf("{lang}"), rest.indexOf("{namespace}"))
                                    .filter { it >= 0 }
                                    .minOrNull() ?: rest.length
                            append(Regex.escape(rest.substring(0, next)))
                            rest = rest.substring(next)
                        }
                    }
                }
                append('$')
            }.toRegex()
    }
}
