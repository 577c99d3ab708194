/*
 * Parses argv in one left-to-right pass into a command, an optional subcommand for store, and a
 * flag map that has and value query.
 */
package com.miteto.polylo.cli

/**
 * Минимальный разбор аргументов командной строки: позиционная команда (для `store` — ещё
 * подкоманда) и набор флагов, часть из которых требует значения.
 */
data class Args(val command: String?, val flags: Map<String, String?>, val sub: String? = null) {

    fun has(name: String): Boolean = flags.containsKey(name)

    fun value(name: String): String? = flags[name]

    companion object {
        private val VALUED = setOf("--config", "--lang", "--status", "--fail-under", "--dir")

        fun parse(argv: Array<String>): Args {
            var command: String? = null
            var sub: String? = null
            // A repeated flag keeps its first position, but the last value wins.
            val flags = linkedMapOf<String, String?>()
            var i = 0
            while (i < argv.size) {
                val a = argv[i]
                when {
                    // Splits at the first '=', so --dir=a=b gives key --dir and value a=b; any
                    // flag may use this form.
                    a.startsWith("--") && a.contains("=") -> {
                        flags[a.substringBefore("=")] = a.substringAfter("=")
                    }
                    a in VALUED -> {
                        // ++i consumes the value, so the loop's i++ then steps past it.
                        flags[a] = argv.getOrNull(++i)
                            ?: throw CliException("После $a нужно значение", 2)
                    }
                    // Any other dash argument is stored with a null value, so has is true for it
                    // but value returns null.
                    a.startsWith("-") -> flags[a] = null
                    command == null -> command = a
                    // Only store takes a second positional argument; any other extra one fails
                    // with exit code 2.
                    command == "store" && sub == null -> sub = a
                    else -> throw CliException("Лишний аргумент: $a", 2)
                }
                i++
            }
            return Args(command, flags, sub)
        }
    }
}
