/*
 * The lazy delegate reads the resource on first access only and caches the result; use closes the
 * stream after loading.
 */
package com.miteto.polylo.cli

import java.util.Properties

/**
 * Версия CLI из ресурса `polylo-cli-version.properties` (ключ `VERSION_NAME`);
 * без ресурса или ключа — `dev`.
 */
object CliVersion {
    val name: String by lazy {
        CliVersion::class.java.getResourceAsStream("/polylo-cli-version.properties")
            ?.use { stream -> Properties().apply { load(stream) }.getProperty("VERSION_NAME") }
            ?: "dev"
    }
}
