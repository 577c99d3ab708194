/*
 * As a fun interface, Output can be given as a lambda that receives each line.
 */
package com.miteto.polylo.cli

/** Куда печатать строки. */
fun interface Output {
    fun line(text: String)
}
