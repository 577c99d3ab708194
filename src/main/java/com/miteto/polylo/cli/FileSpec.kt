/*
 * Describes one configured file set; its path pattern is built once, at construction, from path,
 * source, languages and baseLanguage.
 */
package com.miteto.polylo.cli

data class FileSpec(
    val path: String,
    val format: String,
    val namespace: String = "",
    val items: String = "",
    val translate: List<String> = emptyList(),
    val groupBy: String = "id",
    val source: String = "",
    val languages: Map<String, String> = emptyMap(),
    val baseLanguage: String = "",
) {
    val pattern = PathPattern(path, source, languages, baseLanguage)
}
