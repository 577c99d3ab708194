/*
 * Builds the query parameters for fetching a file, adding the content resolution options only for
 * content-json.
 */
package com.miteto.polylo.cli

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
