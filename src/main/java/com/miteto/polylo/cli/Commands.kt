package com.miteto.polylo.cli

/** Форматы, хранящие все языки проекта в одном файле (xcstrings). */
val MULTI_LANGUAGE_FORMATS = setOf("xcstrings")
