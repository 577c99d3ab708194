/*
 * Error that carries a process exit code, which defaults to 1; argument errors in Args use 2.
 */
package com.miteto.polylo.cli

class CliException(message: String, val exitCode: Int = 1) : RuntimeException(message)
