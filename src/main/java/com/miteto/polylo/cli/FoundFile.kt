/*
 * A located file paired with its language and namespace.
 */
package com.miteto.polylo.cli

import java.io.File

data class FoundFile(val file: File, val language: String, val namespace: String)
