/*
 * Parses the command line, runs one Polylo command and turns the outcome into a process exit code.
 * run checks for mcp first, then --version and help, then loads the config and token, builds
 * Commands over PolyloApi and runs the chosen command inside runBlocking. Expected failures arrive
 * as CliException, ConnectException, UnresolvedAddressException or IOException and are printed to
 * err with a "polylo:" prefix.
 * main builds the shared CIO HttpClient, closes it after run returns, and exits with the returned
 * code.
 */
package com.miteto.polylo.cli

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.nio.channels.UnresolvedAddressException
import kotlin.system.exitProcess

private const val HELP = """polylo — переводы продукта в Polylo

Команды:
  push      загрузить исходники (файлы базового языка)
              --dry-run           только показать, что изменится
              --archive-missing   убрать в архив ключи, которых нет в файлах
              --translations      загрузить и переводы (файлы других языков)
              --lang de,ru        только эти языки (с --translations)
              --review            переводы — «на проверку», а не «проверено» (с --translations)
              --mark-reviewed     переводы проверены людьми — «проверено», даже если текст
                                  не менялся (с --translations); в релиз и бандл идут они
  pull      скачать переводы по путям из polylo.yml
              --lang de,ru        только эти языки (по умолчанию — все активные)
              --status reviewed   только проверенные людьми
  status    готовность по языкам
              --fail-under 100    код выхода 1, если какой-то язык готов меньше
  translate AI-перевод пустых и устаревших строк (ждёт окончания)
              --lang ru,uk        только эти языки (по умолчанию — все)
              --dry-run           только оценка слов и стоимости
              --no-wait           поставить задачу и выйти
  release   опубликовать OTA-релиз (приложения получат переводы без сборки)
  store pull  описания для Google Play и App Store в папку fastlane (metadata/…)
              --dir fastlane      папка fastlane (по умолчанию fastlane)
  store push  описания из папки fastlane в Polylo
              --dry-run           только показать, что изменится
  mcp       MCP-сервер для AI-ассистента в редакторе кода (stdio): найти ключ,
              завести строку с контекстом, перевести, выгрузить файлы

Общие:
  --config polylo.yml   путь к конфигу (по умолчанию ./polylo.yml)
  --version             версия утилиты

Токен — в переменной POLYLO_TOKEN, адрес сервера — в POLYLO_URL (по умолчанию https://app.polylo.dev)."""

/**
 * The environment, HTTP client, both outputs, the pause function and the input source are all
 * parameters, so a caller can supply its own. The defaults use coroutine delay and read lines from
 * standard input.
 */
fun run(
    argv: Array<String>,
    env: Map<String, String>,
    client: HttpClient,
    out: Output,
    err: Output,
    pause: suspend (Long) -> Unit = { delay(it) },
    input: () -> String? = { readlnOrNull() },
): Int {
    try {
        val args = Args.parse(argv)
        val command = args.command
        // mcp is matched before --version and help, so "polylo mcp --help" starts the server
        // instead of printing help. runMcp does its own token check and works without a config
        // file.
        if (command == "mcp") return runMcp(args, env, client, out, err, pause, input)
        if (args.has("--version")) {
            out.line("polylo ${CliVersion.name}")
            return 0
        }
        // A bare invocation with no command prints help and returns 2. An explicit help or -h
        // request returns 0.
        if (command == null || args.has("--help") || args.has("-h") || command == "help") {
            out.line(HELP)
            return if (command == null) 2 else 0
        }

        // The config and token are needed only from here on, so --version and help work without
        // polylo.yml or POLYLO_TOKEN.
        val config = PolyloConfig.load(File(args.value("--config") ?: "polylo.yml"), env)
        val token = env["POLYLO_TOKEN"]?.trim().orEmpty()
        if (token.isEmpty()) {
            throw CliException(
                "Не задан POLYLO_TOKEN — выпустите токен проекта в Polylo (Проект → Токены)",
                exitCode = 2,
            )
        }
        // Blank entries are dropped, so "--lang de, ,ru" gives [de, ru]. An absent flag gives an
        // empty list, which the help text describes as all languages.
        val languages =
            args.value("--lang")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?: emptyList()
        val commands = Commands(config, PolyloApi(client, config.server, token), out, pause)

        return runBlocking {
            when (command) {
                "push" -> commands.push(
                    dryRun = args.has("--dry-run"),
                    archiveMissing = args.has("--archive-missing"),
                    translations = args.has("--translations"),
                    languages = languages,
                    review = args.has("--review"),
                    reviewed = args.has("--mark-reviewed"),
                )
                "pull" -> commands.pull(
                    languages = languages,
                    statuses = args.value("--status")
                        ?.split(',')?.joinToString(",") { it.trim().uppercase() },
                )
                "status" -> commands.status(
                    failUnder = args.value("--fail-under")?.toIntOrNull()
                        ?.takeIf { it in 0..100 }
                        ?: args.value("--fail-under")?.let {
                            throw CliException("--fail-under — число от 0 до 100", exitCode = 2)
                        },
                )
                "translate" -> commands.translate(
                    languages = languages,
                    dryRun = args.has("--dry-run"),
                    wait = !args.has("--no-wait"),
                )
                "release" -> commands.release()
                "store" -> when (args.sub) {
                    "pull" -> commands.storePull(args.value("--dir") ?: "fastlane")
                    "push" -> commands.storePush(
                        dir = args.value("--dir") ?: "fastlane",
                        dryRun = args.has("--dry-run"),
                    )
                    else -> throw CliException("polylo store pull | push", exitCode = 2)
                }
                else -> throw CliException(
                    "Неизвестная команда «$command». Команды: push, pull, status, translate, release, mcp",
                    exitCode = 2,
                )
            }
        }
    } catch (e: CliException) {
        err.line("polylo: ${e.message}")
        return e.exitCode
    } catch (e: ConnectException) {
        err.line("polylo: нет связи с сервером (${e.message})")
        return 1
    } catch (e: UnresolvedAddressException) {
        err.line("polylo: нет связи с сервером (адрес не найден)")
        return 1
    } catch (e: IOException) {
        err.line("polylo: ошибка сети или файла: ${e.message}")
        return 1
    }
}

/**
 * stdio-режим MCP: запросы построчно из [input], ответы в [out].
 * Без конфига выгрузка файлов недоступна.
 */
private fun runMcp(
    args: Args,
    env: Map<String, String>,
    client: HttpClient,
    out: Output,
    err: Output,
    pause: suspend (Long) -> Unit,
    input: () -> String?,
): Int {
    // This repeats the token check because mcp returns before the main path reaches it.
    val token = env["POLYLO_TOKEN"]?.trim().orEmpty()
    if (token.isEmpty()) {
        throw CliException(
            "Не задан POLYLO_TOKEN — выпустите токен проекта в Polylo (Проект → Токены)",
            exitCode = 2,
        )
    }
    val configFile = File(args.value("--config") ?: "polylo.yml")
    // When the config file is absent, the server comes from POLYLO_URL, or the default address if
    // it is blank. The Commands factory is then null.
    val config = if (configFile.isFile) PolyloConfig.load(configFile, env) else null
    val polyloUrl = env["POLYLO_URL"]?.trim()?.takeIf { it.isNotEmpty() }
        ?: PolyloConfig.DEFAULT_SERVER
    val server = config?.server ?: PolyloConfig.serverUrl(polyloUrl)
    val api = PolyloApi(client, server, token)
    val mcp = McpServer(
        api,
        commands = config?.let { cfg -> { o: Output -> Commands(cfg, api, o, pause) } },
    )
    // Status goes to err because out carries only protocol responses.
    err.line("polylo mcp: сервер $server" + if (config == null) {
        ", polylo.yml не найден — выгрузка файлов недоступна"
    } else "")
    runBlocking {
        while (true) {
            // The loop ends when input returns null at end of stream. Blank lines are skipped, and
            // a null result from handle writes nothing.
            val line = input() ?: break
            if (line.isBlank()) continue
            mcp.handle(line)?.let(out::line)
        }
    }
    return 0
}

fun main(argv: Array<String>) {
    val client = HttpClient(CIO) {
        install(HttpTimeout) {
            // The request timeout is 120 000 ms and the connect timeout is 15 000 ms.
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 15_000
        }
        // With expectSuccess off, Ktor does not throw on non-2xx responses, so status codes are
        // left to the code that made the call.
        expectSuccess = false
        installPolyloRetry()
    }
    // use closes the client before exitProcess runs, because exitProcess never returns and would
    // otherwise skip the close.
    val code = client.use {
        run(
            argv,
            System.getenv(),
            it,
            Output { s -> println(s) },
            Output { s -> System.err.println(s) },
        )
    }
    exitProcess(code)
}
