/*
 * Implements the command-line subcommands on top of the api. push uploads the base-language and
 * translation files that match each configured pattern. pull and storePull download content and
 * write it under the repository root. status prints per-language progress. translate starts an AI
 * job and can poll it until it ends. release publishes, and storePush packs local store metadata
 * and uploads it. Every file write goes through write, which skips unchanged content and checks
 * the path before writing. The injected pause lets the polling delay be replaced.
 */
package com.miteto.polylo.cli

import java.io.File

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Форматы, хранящие все языки проекта в одном файле (xcstrings). */
val MULTI_LANGUAGE_FORMATS = setOf("xcstrings")

// Все команды работают поверх PolyloApi.
// Код возврата: 0 — успех, 1 — проверка не пройдена
// (status --fail-under, задача перевода завершилась не успехом).
class Commands(
    private val config: PolyloConfig,
    private val api: PolyloApi,
    private val out: Output,
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {

    // Makes one api.import call and prints one report line for each matched file. total counts
    // those calls across all specs.
    suspend fun push(
        dryRun: Boolean,
        archiveMissing: Boolean,
        translations: Boolean,
        languages: List<String>,
        review: Boolean = false,
        reviewed: Boolean = false,
    ): Int {
        // These flags are checked before any upload, so rejecting them with exit code 2 never
        // leaves a partial push.
        if (review && reviewed) throw CliException(
            "--review и --mark-reviewed вместе не бывают",
            2,
        )
        var total = 0

        for (spec in config.files) {
            // When the pattern has no language placeholder, language is null and every matched
            // file is treated as a base-language file.
            val base = spec.pattern.find(
                config.root,
                language = if (spec.pattern.hasLanguage) config.baseLanguage else null,
                defaultNamespace = spec.namespace,
            )
            // This only suppresses the warning below. For example, a spec with no base file but
            // with a de file prints nothing.
            val hasTranslations = spec.pattern.hasLanguage &&
                spec.pattern.find(config.root, language = null, defaultNamespace = spec.namespace).isNotEmpty()
            // Предупреждаем, только если по маске не нашлось ни базовых файлов, ни переводов.
            if (base.isEmpty() && !hasTranslations) {
                out.line(
                    "⚠ ${spec.path}: файлы базового языка (${config.baseLanguage}) не найдены",
                )
            }
            // Only base uploads pass archiveMissing through. Translation uploads always send
            // false, so only the base language can archive keys.
            for (src in base) {
                total++
                val diff = api.import(
                    spec = spec,
                    language = config.baseLanguage,
                    namespace = src.namespace,
                    bytes = src.file.readBytes(),
                    dryRun = dryRun,
                    archiveMissing = archiveMissing,
                )
                report(src, diff)
            }
            // An empty languages list means every found language except the base.
            if (translations && spec.pattern.hasLanguage) {
                // Searching with language null returns files of all languages. The filter then
                // drops the base language and any language not requested.
                val others = spec.pattern.find(config.root, language = null, defaultNamespace = spec.namespace).filter {
                    it.language != config.baseLanguage &&
                        (languages.isEmpty() || it.language in languages)
                }
                for (src in others) {
                    total++
                    val diff = api.import(
                        spec = spec,
                        language = src.language,
                        namespace = src.namespace,
                        bytes = src.file.readBytes(),
                        dryRun = dryRun,
                        archiveMissing = false,
                        review = review,
                        reviewed = reviewed,
                    )
                    report(src, diff)
                }
            }
        }
        // Checked after all uploads. It fires only when no spec matched either a base file or a
        // translation.
        if (total == 0) throw CliException("Не найдено ни одного файла по путям из polylo.yml")
        if (dryRun) out.line("Это была проверка (--dry-run): ничего не записано.")
        return 0
    }

    // Builds the summary from diff.counts, where any absent count reads as 0. getValue throws if
    // counts itself is absent.
    private fun report(file: FoundFile, diff: JsonObject) {
        val c = diff.getValue("counts").jsonObject
        fun n(k: String) = c[k]?.jsonPrimitive?.int ?: 0
        val rel = file.file.relativeTo(config.root).invariantSeparatorsPath
        val parts = buildList {
            add("новых ${n("added")}")
            add("изменено ${n("changed")}")
            add("без изменений ${n("unchanged")}")
            // Optional parts appear only when nonzero. For example, added 2, changed 0, unchanged
            // 5 prints just the three fixed parts.
            if (n("missing") > 0) add("нет в файле ${n("missing")}")
            if (n("restored") > 0) add("из архива ${n("restored")}")
            if (n("skipped") > 0) add("пропущено ${n("skipped")}")
        }
        out.line("${diff["language"]?.jsonPrimitive?.content} $rel: ${parts.joinToString(", ")}")
        val archived = diff["archived"]?.jsonPrimitive?.int ?: 0
        if (archived > 0) out.line("  в архив: $archived")
        // The hint is shown only when keys are missing and nothing was archived, meaning
        // --archive-missing was not set for this upload.
        if (n("missing") > 0 && archived == 0) out.line(
            "  ключей нет в файле: ${n("missing")} — в архив их уберёт --archive-missing",
        )
        (diff["warnings"] as? JsonArray)?.take(10)?.forEach {
            out.line("  ⚠ ${it.jsonPrimitive.content}")
        }
    }

    // Validates the requested languages against the project, then exports each spec per namespace
    // and language and writes the result through write.
    suspend fun pull(languages: List<String>, statuses: String?): Int {
        // Активные языки берём из проекта.
        val project = api.project()
        val active = project.getValue("languages").jsonArray
            .map { it.jsonObject }
            .filter { it["status"]?.jsonPrimitive?.content == "ACTIVE" }
            .map { it.getValue("code").jsonPrimitive.content }
        // An empty request means all ACTIVE languages. For example, wanted [de, xx] with active
        // [en, de] leaves [xx], and the command throws before any export.
        val wanted = languages.ifEmpty { active }
        val invented = wanted - active.toSet()
        if (invented.isNotEmpty()) {
            throw CliException(
                "Этих языков нет среди активных в проекте: ${invented.joinToString()}",
            )
        }
        var written = 0

        for (spec in config.files) {
            // Если в маске есть namespace, выгружаем пакет на каждый найденный.
            val namespaces = if (spec.pattern.hasNamespace) {
                spec.pattern.find(
                    config.root,
                    language = if (spec.pattern.hasLanguage) config.baseLanguage else null,
                ).map { it.namespace }.distinct()
            } else {
                listOf(spec.namespace)
            }
            if (namespaces.isEmpty()) out.line(
                "⚠ ${spec.path}: нет файлов базового языка — не знаю, какие namespace выгружать",
            )
            for (namespace in namespaces) {
                // For patterns without a language placeholder, only multi-language formats are
                // exported. Other formats are skipped without a message.
                if (!spec.pattern.hasLanguage) {
                    // Многоязычные форматы выгружаются одним файлом на все языки.
                    if (spec.format in MULTI_LANGUAGE_FORMATS) {
                        // The base language is appended and duplicates are dropped. For example,
                        // wanted [de] with base en exports [de, en].
                        val bytes = api.export(
                            spec, (wanted + config.baseLanguage).distinct(), namespace, statuses,
                        )
                        written += write(
                            spec.pattern.resolve(config.root, language = "", namespace = namespace),
                            bytes,
                        )
                    }
                    continue
                }
                for (lang in wanted) {
                    val target = spec.pattern.resolve(config.root, lang, namespace)
                    // Базовый язык перезаписываем только там, где файл уже есть.
                    if (lang == config.baseLanguage && !target.exists()) continue
                    val bytes = api.export(spec, listOf(lang), namespace, statuses)
                    // write returns 1 only when bytes were actually written, so written counts
                    // real changes.
                    written += write(target, bytes)
                }
            }
        }
        out.line("Готово: обновлено файлов — $written.")
        return 0
    }

    /**
     * Проверяет, что файл пишется внутри репозитория и не через символическую ссылку.
     */
    private fun checkInsideRoot(file: File) {
        // The canonical root has its own symlinks resolved, and the prefix comparisons below rely
        // on it.
        val root = config.root.canonicalFile
        // Ссылки проверяем до canonicalFile: он их раскрывает.
        var cursor: File? = file.absoluteFile
        // Walks upward from the file itself, checking every component for a symlink. The walk
        // stops at the root's absolute form, so the root and its ancestors are not checked.
        // Components that do not exist yet are not links.
        while (cursor != null && cursor != config.root.absoluteFile) {
            if (java.nio.file.Files.isSymbolicLink(cursor.toPath())) throw CliException(
                "Путь ${file.relativeTo(config.root).path} идёт через символическую ссылку — не пишу",
            )
            cursor = cursor.parentFile
        }
        // Конечный путь после нормализации должен остаться внутри репозитория,
        // иначе `../../x` уйдёт за его границу.
        val target = file.absoluteFile.normalize()
        // The trailing separator keeps a sibling such as /repo2 from matching root /repo.
        val rootPrefix = root.path.removeSuffix(File.separator) + File.separator
        // Passes if the normalized path starts with the canonical root prefix, or if the parent's
        // canonical path is the root or lies below it. For example, /repo/a/../../x normalizes to
        // /x, both tests fail, and the method throws.
        val inside = target.path.startsWith(root.path + File.separator) ||
            target.parentFile?.canonicalFile?.path?.let { it == root.path || it.startsWith(rootPrefix) } == true
        if (!inside) {
            throw CliException("Путь ${file.path} выходит за пределы репозитория — не пишу")
        }
    }

    // Returns 1 if the file was written and 0 if its content was already identical.
    private fun write(file: File, bytes: ByteArray): Int {
        val rel = file.relativeTo(config.root).invariantSeparatorsPath
        // Identical content returns before the path check and before any directory is created.
        if (file.isFile && file.readBytes().contentEquals(bytes)) {
            out.line("= $rel")
            return 0
        }
        // The check runs before mkdirs so that no directories are created outside the root.
        checkInsideRoot(file)
        file.parentFile?.mkdirs()
        // Не `follow symlinks`: ссылка, возникшая после проверки (гонка), не заставит
        // писать по её цели.
        java.nio.file.Files.write(
            file.toPath(),
            bytes,
            java.nio.file.StandardOpenOption.CREATE,
            java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
            java.nio.file.StandardOpenOption.WRITE,
            java.nio.file.LinkOption.NOFOLLOW_LINKS,
        )
        // ↓ marks a written file, and = above marks an unchanged one.
        out.line("↓ $rel")
        return 1
    }

    // Prints the per-language progress rows sorted by language code. The result is 1 if any
    // non-base language is below failUnder.
    suspend fun status(failUnder: Int?): Int {
        val project = api.project()
        val base = project.getValue("project").jsonObject
            .getValue("baseLanguage").jsonPrimitive.content
        val rows = project.getValue("progress").jsonArray.map { it.jsonObject }
        out.line("Проект ${project.getValue("project").jsonObject.getValue("slug").jsonPrimitive.content}, базовый язык $base")
        var failed = false
        fun n(o: JsonObject, k: String) = (o[k]?.jsonPrimitive?.int ?: 0)
        for (row in rows.sortedBy { it.getValue("language").jsonPrimitive.content }) {
            val lang = row.getValue("language").jsonPrimitive.content
            val percent = n(row, "percent")
            val mark = when {
                lang == base -> "исходник"
                // The base language never fails. The threshold is strict: with failUnder 80, a
                // percent of 79 fails and 80 passes. Choosing this label also sets failed.
                failUnder != null && percent < failUnder -> "✗ ниже $failUnder%".also { failed = true }
                else -> ""
            }
            // Pads the language code to six characters and the percent to three digits. trimEnd
            // drops the trailing spaces when the mark is empty.
            out.line(
                "%-6s %3d%%  готово %d из %d, на проверку %d, устарело %d, пусто %d  %s"
                    .format(
                        lang, percent,
                        n(row, "ready"), n(row, "total"),
                        n(row, "needsReview"), n(row, "outdated"), n(row, "empty"),
                        mark,
                    )
                    .trimEnd(),
            )
        }
        if (failed) out.line("Готовность ниже порога $failUnder% — проверка не пройдена.")
        return if (failed) 1 else 0
    }

    suspend fun translate(languages: List<String>, dryRun: Boolean, wait: Boolean): Int {
        val started = api.startAiJob(languages, dryRun)
        // A dry run only prints the estimate fields and never reaches polling.
        if (dryRun) {
            out.line(
                "Оценка: переводов ${started.text("units")}, слов исходника ${started.text("words")}, " +
                    "примерно $${started.text("costUsd")} (модель ${started.text("model")}).",
            )
            started["budgetLeftUsd"]?.jsonPrimitive?.contentOrNull?.let {
                out.line("Осталось в месячном лимите: $$it.")
            }
            return 0
        }
        // text returns an empty string for a missing id, and toLong then throws
        // NumberFormatException.
        val jobId = started.text("id").toLong()
        out.line("AI-задача №$jobId: переводов ${started.text("totalUnits")}, оценка $${started.text("estimatedCostUsd")}.")
        if (!wait) return 0

        var job = started
        var shownPercent = -1
        // Waits POLL_MS before each fetch. If the job is already past QUEUED or RUNNING when it
        // starts, no poll happens at all.
        while (job.text("status") in setOf("QUEUED", "RUNNING")) {
            pause(POLL_MS)
            job = api.aiJob(jobId)
            // A missing or non-numeric percent counts as 0.
            val percent = job.text("percent").toIntOrNull() ?: 0
            // Печатаем строку, только когда процент изменился.
            if (percent != shownPercent) {
                out.line(
                    "  $percent% — готово ${job.text("doneUnits")} из ${job.text("totalUnits")}, " +
                        "из памяти ${job.text("tmUnits")}, не удалось ${job.text("failedUnits")}",
                )
                shownPercent = percent
            }
        }
        val status = job.text("status")
        out.line("Задача №$jobId: $status, потрачено $${job.text("costUsd")}.")
        job["error"]?.jsonPrimitive?.contentOrNull?.let { out.line("Причина: $it") }
        // Any final status other than DONE gives exit code 1.
        return if (status == "DONE") 0 else 1
    }

    // A null result from publishRelease means nothing changed since the current release, and the
    // command still returns 0.
    suspend fun release(): Int {
        val release = api.publishRelease()
        if (release == null) {
            out.line("Переводы не менялись с текущего релиза — публиковать нечего.")
            return 0
        }
        val number = release["number"]?.jsonPrimitive?.contentOrNull
        val languages = release["languages"]?.jsonArray?.joinToString(", ") { it.jsonPrimitive.content }.orEmpty()
        out.line("Опубликован релиз №$number: $languages. Приложения получат его при следующей проверке манифеста.")
        // Пакеты размером не больше 4 байт считаем пустыми и предупреждаем о них.
        val packages = (release["packages"]?.jsonArray ?: emptyList()).map { it.jsonObject }
        // A missing or non-integer sizeBytes counts as 0, so that package is listed as empty. The
        // !! throws if a package has no language.
        val thin = packages
            .filter { (it["sizeBytes"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0) <= 4 }
            .map { it["language"]!!.jsonPrimitive.content }
        if (thin.isNotEmpty()) out.line(
            "⚠ Пустые пакеты: ${thin.joinToString(", ")} — нет переводов со статусом «проверено» или AI. " +
                "Переводы «на проверку» в релиз не идут: подтвердите их в Polylo или " +
                "загрузите проверенные файлы через `polylo push --translations --mark-reviewed`.",
        )
        return 0
    }

    // Writes only regular entries under metadata/ to root/dir/<entry name>. Each one goes through
    // write, so unchanged files are not rewritten.
    suspend fun storePull(dir: String): Int {
        val archive = api.storeExport()
        var written = 0
        java.util.zip.ZipInputStream(archive.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Directory entries are skipped because mkdirs in write creates the parent
                // folders.
                if (!entry.isDirectory && entry.name.startsWith("metadata/")) {
                    // Имена из архива ненадёжны: `..` или пустой сегмент могут увести
                    // запись за пределы репозитория.
                    if (entry.name.split('/').any { it == ".." || it.isEmpty() }) {
                        entry = zip.nextEntry; continue
                    }
                    // dir is not split into segments here. checkInsideRoot inside write still
                    // applies to the final path.
                    val target = File(config.root, "$dir/${entry.name}")
                    // readBytes reads only up to the end of the current entry.
                    written += write(target, zip.readBytes())
                }
                entry = zip.nextEntry
            }
        }
        out.line("Готово: обновлено файлов — $written.")
        return 0
    }

    // Packs every .txt file under dir/metadata into an in-memory zip, uploads it, and prints one
    // count line per language diff plus any warnings.
    suspend fun storePush(dir: String, dryRun: Boolean): Int {
        val metadata = File(config.root, "$dir/metadata")
        if (!metadata.isDirectory) {
            throw CliException(
                "Нет папки ${metadata.relativeTo(config.root).path} — ожидается fastlane metadata",
                2,
            )
        }
        // Упаковываем только .txt-файлы; символические ссылки пропускаем.
        val zipped = java.io.ByteArrayOutputStream()
        var files = 0
        // Inside this block, out is the ZipOutputStream and shadows the Output field.
        java.util.zip.ZipOutputStream(zipped).use { out ->
            metadata.walkTopDown()
                .filter { it.isFile && it.extension == "txt" && !java.nio.file.Files.isSymbolicLink(it.toPath()) }
                .forEach { file ->
                    out.putNextEntry(
                        java.util.zip.ZipEntry(
                            "metadata/${file.relativeTo(metadata).invariantSeparatorsPath}",
                        ),
                    )
                    out.write(file.readBytes())
                    out.closeEntry()
                    files++
                }
        }
        // Nothing is uploaded when no file was packed, and the command exits with code 2.
        if (files == 0) throw CliException(
            "В ${metadata.relativeTo(config.root).path} нет текстовых файлов описаний",
            2,
        )
        val report = api.storeImport(zipped.toByteArray(), dryRun)
        // Counts are printed as raw strings, with "0" when a count is absent.
        fun n(c: JsonObject, k: String) = c[k]?.jsonPrimitive?.content ?: "0"
        val diffs = report["diffs"]?.jsonArray.orEmpty().map { it.jsonObject }
        for (diff in diffs) {
            val counts = diff["counts"]!!.jsonObject
            out.line(
                "${diff["language"]!!.jsonPrimitive.content}: " +
                    "новых ${n(counts, "added")}, изменено ${n(counts, "changed")}, " +
                    "без изменений ${n(counts, "unchanged")}",
            )
        }
        report["warnings"]?.jsonArray.orEmpty().forEach {
            out.line("⚠ ${it.jsonPrimitive.content}")
        }
        if (dryRun) out.line("Это была проверка (--dry-run): ничего не записано.")
        return 0
    }

    // Returns an empty string when the key is missing or its value is JSON null.
    private fun JsonObject.text(key: String): String =
        this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    private companion object {
        // Delay in milliseconds between polls of a running AI job.
        const val POLL_MS = 3000L
    }
}
